/*
 * Decides on each checkForAlert call whether the latest motion readings mean an impact, a movement
 * alarm, an angle alarm, or the reset of one of them. It reads angle and acceleration snapshots
 * from Motion into a reused SensorData and refreshes the display text. It then runs the impact,
 * angle and movement checks in that order and merges their results. Angle and movement each keep a
 * last-activity timestamp, and an alarm fires once that timestamp is older than the configured
 * period. Charging, phone calls or a held resting position can pause them. State lives in static
 * fields behind a singleton, and construct must run before checkForAlert.
 */
package elverix.nothilfe.domain.business;

import elverix.nothilfe.R;
import elverix.nothilfe.baseclass.InternalStore;
import elverix.nothilfe.broadcast_receiver.SystemBatteryBroadcastReceiver;
import elverix.nothilfe.broadcast_receiver.SystemPhoneCallReceiver;
import elverix.nothilfe.configuration.AlertConfiguration;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.data_transferrable_objects.AccelerationResult;
import elverix.nothilfe.data_transferrable_objects.AngleResult;
import elverix.nothilfe.domain.enumeration.AlertState;
import elverix.nothilfe.domain.enumeration.AlertType;
import elverix.nothilfe.helpers.DateAndTime;
import elverix.nothilfe.helpers.StringIntrinsics;
import elverix.nothilfe.localization.LocalizationManager;

import android.content.Context;

public class Alert extends InternalStore {

    /**
     * All alarm state below is static, so every Alert object shares it, including the new one that
     * construct creates.
     */
    private static Context applicationContext;
    private static AlertType alertType = AlertType.None;
    private static long lastSensorGuiEvent;
    private static String measurementInfo;
    private static String alertInfo;
    private static long lastMovementDetected;
    private static long lastAngleDetected;
    /**
     * Consecutive angle readings in a resting position; reaching 150 starts a pause.
     */
    private static int angleTimeCounter = 0;
    /**
     * Run-on: readings still allowed outside the resting position before the pause ends. It is set
     * to 30 when a pause starts.
     */
    private static int angleClearTimeCounter = 0;
    /**
     * True while a position pause has put its text into alertInfo, so that text is cleared once,
     * when the pause ends.
     */
    private static boolean wasPosition=false;
    private static Alert internalInstance = null;
    private static Motion motion;
    private static AlertConfiguration alertConfiguration;
    private static EmergencyConfiguration emergencyConfiguration;
    /**
     * Reused on every check. checkAngleAlert sets isSuspededAngle, and checkMovementAlert reads it
     * in the same call.
     */
    private SensorData sensorData = new SensorData();


    /**
     * Private, so objects come only from getInstance or construct. The static context is handed to
     * super, so it must be set before this runs, as both callers do.
     */
    private Alert()
    {
        super(applicationContext, "Alert");
    }

    /**
     * Stores the shared context, the Motion source and both configurations, replaces the
     * singleton, blanks the measurement text and restarts the timers. checkForAlert dereferences
     * motion and both configurations, so this must run first.
     */
    public void construct(Context applicationContext, Motion motion,AlertConfiguration alertConfiguration,EmergencyConfiguration emergencyConfiguration){
        this.applicationContext=applicationContext;
        this.motion=motion;
        this.alertConfiguration = alertConfiguration;
        this.emergencyConfiguration = emergencyConfiguration;
        this.internalInstance = new Alert();
        setMeasurementInfo("");
        reset (false, false,false);
    }
    /**
     * Same restart as a plain reset, but it also blanks the measurement text afterwards.
     */
    synchronized public void applicationReset(){
        reset (false,false,false);
        setMeasurementInfo("");
    }

    /**
     * Restarts both activity timers from now, so a full alarm period must pass again before Angle
     * or Movement can fire, and clears the alert type. Only a reset-button or phone/SMS source
     * writes an info text and zeroes the pause counters. If both flags are true, the phone/SMS
     * text wins because it is written second.
     */
    synchronized public void reset (boolean resetFromButton, boolean phoneOrSmsButton, boolean keepSuspend){
        this.setLastAngleDetected(DateAndTime.getCurrentTimestampInMillis());
        setLastMovementDetected(DateAndTime.getCurrentTimestampInMillis());
        this.lastSensorGuiEvent = DateAndTime.getCurrentTimestampInMillis();
        this.setAlertType(AlertType.None);
        if (resetFromButton) {
            this.setAlertInfo(StringIntrinsics.getAlert(applicationContext, LocalizationManager.getResourceString(applicationContext, R.string.alarm_source_reset_button),0,lastSensorGuiEvent));
            angleTimeCounter=0;
            angleClearTimeCounter=0;
        } if(phoneOrSmsButton){
            this.setAlertInfo(StringIntrinsics.getAlert(applicationContext, LocalizationManager.getResourceString(applicationContext, R.string.alarm_source_phone_or_sms_button),0,lastSensorGuiEvent));
            angleTimeCounter=0;
            angleClearTimeCounter=0;}
    }


    /**
     * Creates the single Alert on first use. The context is stored on every call, so later work
     * uses the most recent one.
     */
    public static Alert getInstance(Context applicationContext) {
        Alert.applicationContext = applicationContext;
        if (internalInstance == null){
            internalInstance = new Alert();
        }
        return internalInstance;
    }

    /**
     * Returns one combined AlertType per call. For a disabled angle or movement check, the elapsed
     * time shown is the full configured period; for example, 30 s becomes 30000 ms. With all three
     * checks off it returns None and only the display text is updated.
     */
    synchronized public AlertType checkForAlert(boolean movementMeasurementActive, boolean angleMeasurementActive, boolean impactMeasurementActive, AlertState alertState){
        AlertType alertTypeAnglePreResult =  AlertType.None;
        AlertType alertTypeMovementPreResult =  AlertType.None;
        AlertType alertTypeImpactPreResult =  AlertType.None;
        AngleResult angleResult = this.motion.getAngleResult();
        AccelerationResult accelerationResult = this.motion.getAccelerationResult();

        sensorData.dtMove   =   DateAndTime.getCurrentDifferenceMillis(lastMovementDetected);
        sensorData.dtAngle  =   DateAndTime.getCurrentDifferenceMillis(lastAngleDetected);
        sensorData.angleVector = angleResult.getAngleVetor();
        sensorData.gravityVector = accelerationResult.getGravityVector();
        sensorData.gravity = (float) accelerationResult.getGravity();
        sensorData.isAngleValid = angleResult.isAngleValid();
        sensorData.isMovementValid = accelerationResult.getIsValid();
        sensorData.deltaGravity = (float) accelerationResult.getDeltaGravity();

        if (!angleMeasurementActive) {
            sensorData.dtAngle = alertConfiguration.getAngleAlertTimeSeconds() * 1000L;
        }
        if (!movementMeasurementActive){
            sensorData.dtMove = alertConfiguration.getMovementAlertTimeSeconds() * 1000L;
        }
        // Runs before any check, so the display text is refreshed even when an impact returns
        // early.
        this.setMeasurement(sensorData);

        if(angleMeasurementActive || movementMeasurementActive || impactMeasurementActive){
            // Überprüfe auf Stöße, wenn die Stoßmessung eingeschaltet ist.
            if(impactMeasurementActive){
                alertTypeImpactPreResult = this.checkImpactAlert(sensorData);
                // An impact returns at once, so angle and movement are not checked and their
                // timers stay untouched for that call.
                if (AlertType.Impact == alertTypeImpactPreResult){
                    return alertTypeImpactPreResult;
                }
            }

            // Überprüfe auf Winkel, wenn die Winkelmessung eingeschaltet ist.
            if (angleMeasurementActive){
                alertTypeAnglePreResult = this.checkAngleAlert(sensorData, alertState);
            }
            // Überprüfe auf Bewegung, wenn die Bewegungsmessung eingeschaltet ist.
            if (movementMeasurementActive){
                alertTypeMovementPreResult = this.checkMovementAlert(sensorData, alertState);
            }

            // Alle dauerhaft eingeschalteten Alarme angewendet.
            if (AlertType.Movement == alertTypeMovementPreResult
                    && AlertType.Angle == alertTypeAnglePreResult) {
                    return AlertType.AngleAndMovement;
            }
            // Angle results take precedence: ResetAngle together with Movement returns ResetAngle.
            // Measurement or NotValid from both checks gives None.
            if (AlertType.ResetMovement == alertTypeMovementPreResult
                    && AlertType.ResetAngle == alertTypeAnglePreResult) {
                return AlertType.ResetAngleAndMovemenet;
            }
            else if (AlertType.Angle == alertTypeAnglePreResult) {
                return AlertType.Angle;
            } else if (AlertType.ResetAngle == alertTypeAnglePreResult) {
                return AlertType.ResetAngle;
            }
            else if (AlertType.Movement == alertTypeMovementPreResult) {
                return AlertType.Movement;
            } else if (AlertType.ResetMovement == alertTypeMovementPreResult) {
                return AlertType.ResetMovement;
            } else {
                return AlertType.None;
            }
        }
        return AlertType.None;
    }

    /**
     * Uses the absolute y-axis angle. Charging, a phone call, or a resting position held for 150
     * readings pauses the check: it returns ResetAngle and refreshes the timer. Pausing happens
     * only when suspension is allowed and the state is not PreAlert, Alert or PostAlert. Otherwise
     * an angle below the threshold counts as activity, and one at or above it raises Angle once
     * the timer is older than the configured period.
     */
    private AlertType checkAngleAlert(SensorData sensorData, AlertState alertState){
        // Cleared first, so checkMovementAlert sees true only when this call confirmed a
        // resting-position pause.
        sensorData.isSuspededAngle = false;
        if(sensorData.angleVector != null && sensorData.isAngleValid){
            float [] angle = sensorData.angleVector.clone();
            float angleRelative = Math.abs(angle[1]);//y-Axis
            sensorData.angle = angleRelative;
                if(this.emergencyConfiguration.suspendedAllowed()
                        && ((alertState != AlertState.PreAlert) && (alertState != AlertState.Alert) && (alertState != AlertState.PostAlert))) {
                    // If charging and a call happen together, the charge text wins because it is
                    // written last.
                    if (SystemBatteryBroadcastReceiver.isCharging(applicationContext) || SystemPhoneCallReceiver.isPhoneCall()) {
                        lastAngleDetected = DateAndTime.getCurrentTimestampInMillis();
                        if (SystemPhoneCallReceiver.isPhoneCall()) {
                            setAlertInfo(StringIntrinsics.getAlert(this.applicationContext, LocalizationManager.getResourceString(this.applicationContext, R.string.alarm_source_phone), angleRelative, -1));
                        }
                        if (SystemBatteryBroadcastReceiver.isCharging(applicationContext)) {
                            setAlertInfo(StringIntrinsics.getAlert(this.applicationContext, LocalizationManager.getResourceString(this.applicationContext, R.string.alarm_source_charge), angleRelative, -1));
                        }
                        return AlertType.ResetAngle;

                    } else {
                        // Clears the pause text once the charger or the call has ended.
                        if (SystemBatteryBroadcastReceiver.wasCharged(applicationContext)) {
                            setAlertInfo("");
                        }
                        if (SystemPhoneCallReceiver.wasPhoneCall()) {
                            setAlertInfo("");
                        }
                        // Resting position means within the horizontal tolerance of 180 or 90
                        // degrees, or at most the vertical limit. With a tolerance of 10, for
                        // example, 85 degrees qualifies through the 90 check.
                        if ((Math.abs(180.0f - angleRelative) <= this.emergencyConfiguration.suspededHorizontalAngle()) || (Math.abs(90.0f - angleRelative) <= this.emergencyConfiguration.suspededHorizontalAngle()) || (angleRelative <= this.emergencyConfiguration.suspendedVerticalAngle())) {// Messung im Pause...
                            angleTimeCounter++;
                            // Pause erst nach 150 aufeinanderfolgenden Messungen in dieser Position akzeptieren
                            if (angleTimeCounter >= 5 * 30) {
                                if (angleTimeCounter == 5 * 30)  /// nur einmal
                                {
                                    angleClearTimeCounter = 30;   /// Nachlauf bis zum Aufheben der Pause
                                }
                                // The cap keeps the counter at 151 between readings, so it never
                                // meets 150 again and the run-on of 30 is set only when a pause
                                // begins.
                                if (angleTimeCounter > 5 * 30 + 1)
                                {
                                    angleTimeCounter = 5 * 30 + 1;  // festsetzten auf Pause am einem Punkt, kein endlosen start.
                                }
                                sensorData.isSuspededAngle = true;
                                lastAngleDetected = DateAndTime.getCurrentTimestampInMillis();
                                setAlertInfo(StringIntrinsics.getAlert(this.applicationContext, LocalizationManager.getResourceString(this.applicationContext, R.string.alarm_source_position), angleRelative, -1));
                                wasPosition=true;

                                return AlertType.ResetAngle;
                            }
                        } else {
                            // Outside the resting position the hit counter is kept during the
                            // run-on, so coming back within it resumes the pause at once. After 30
                            // outside readings the run-on reaches 0, and the 31st resets the
                            // counter and clears the pause text.
                            if (angleClearTimeCounter == 0) {
                                angleTimeCounter = 0;
                                sensorData.isSuspededAngle = false;
                            }
                            if (angleClearTimeCounter > 0) {
                                // Nachlauf abwarten, bevor die Pause aufgehoben wird
                                angleClearTimeCounter--;
                            } else  // Pause vorbei
                            {
                                if(wasPosition) {
                                    setAlertInfo("");
                                    wasPosition=false;
                                    sensorData.isSuspededAngle = false;
                                }
                            }
                        }
                    }
                }
                // With suspension switched off, a leftover pause text is cleared once the
                // configuration reports the change.
                if(!this.emergencyConfiguration.suspendedAllowed()) {
                    if(emergencyConfiguration.getSuspendedAllowedChanged()){
                        setAlertInfo("");
                        wasPosition=false;
                    }
                }
                // A small tilt counts as activity and refreshes the timer. If the timer had
                // already expired, for example after an Angle alarm, it returns ResetAngle.
                if(angleRelative < this.alertConfiguration.getAngleAlertThresholdDegrees()) {
                    if (DateAndTime.getCurrentDifferenceMillis(lastAngleDetected) > alertConfiguration.getAngleAlertTimeSeconds() * 1000L) {
                        lastAngleDetected = DateAndTime.getCurrentTimestampInMillis();
                        setAlertInfo(StringIntrinsics.getAlert(this.applicationContext, LocalizationManager.getResourceString(this.applicationContext, R.string.alarm_source_winkel_reset), angleRelative, lastAngleDetected));
                        return AlertType.ResetAngle;
                    }

                    lastAngleDetected = DateAndTime.getCurrentTimestampInMillis();
                    return AlertType.Measurement;
                }
                else{
                    // The timer is not refreshed here, so Angle repeats on every call until a
                    // reading below the threshold arrives.
                    if(DateAndTime.getCurrentDifferenceMillis(lastAngleDetected)>alertConfiguration.getAngleAlertTimeSeconds()*1000L){
                        setAlertInfo(StringIntrinsics.getAlert(this.applicationContext, LocalizationManager.getResourceString(this.applicationContext, R.string.alarm_source_winkel), angleRelative, lastAngleDetected));
                        return AlertType.Angle;
                    }
                    return AlertType.Measurement;
                }
        } else {
            return AlertType.NotValid;
        }
    }

    /**
     * Mirrors checkAngleAlert with the sense turned round: a deltaGravity above the threshold
     * counts as activity, and a quiet phone raises Movement after the configured period. Only
     * charging pauses it directly, not a phone call. A resting position pauses it through the flag
     * that checkAngleAlert set earlier in the same call.
     */
    private AlertType checkMovementAlert(SensorData sensorData, AlertState alertState){
        if(sensorData.gravityVector != null && sensorData.isMovementValid)
        {
            if(this.emergencyConfiguration.suspendedAllowed() && ((alertState != AlertState.PreAlert) && (alertState != AlertState.Alert) && (alertState != AlertState.PostAlert))) {

                if (SystemBatteryBroadcastReceiver.isCharging(applicationContext)) {
                    sensorData.isSuspededAngle = false;
                    lastMovementDetected = DateAndTime.getCurrentTimestampInMillis();
                    setAlertInfo(StringIntrinsics.getAlert(this.applicationContext, LocalizationManager.getResourceString(this.applicationContext, R.string.alarm_source_charge), sensorData.deltaGravity, -1));
                    return AlertType.ResetMovement;
                }
                else
                {
                    if (SystemBatteryBroadcastReceiver.wasCharged(applicationContext)) {
                        setAlertInfo("");
                    }
                }
                if (sensorData.isSuspededAngle) {// Messung im Pause...

                    lastMovementDetected = DateAndTime.getCurrentTimestampInMillis();
                    setAlertInfo(StringIntrinsics.getAlert(this.applicationContext, LocalizationManager.getResourceString(this.applicationContext, R.string.alarm_source_position), sensorData.deltaGravity, -1));
                    return AlertType.ResetMovement;
                }
                else {
                    // Clears the position text only after the angle run-on has counted down to 0.
                    if (wasPosition&& angleClearTimeCounter == 0 ) {// Pause vorbei


                        setAlertInfo("");
                        wasPosition=false;

                    }

                }
            }
            if(!this.emergencyConfiguration.suspendedAllowed())
            {
                if(emergencyConfiguration.getSuspendedAllowedChanged()){
                    setAlertInfo("");
                    wasPosition=false;
                }
            }
            // Example with a threshold of 0.5 and a 60 s period: a deltaGravity of 0.7 refreshes
            // the timer. After 61 s of values at or below 0.5, every call returns Movement until a
            // larger value gives ResetMovement.
            if(sensorData.deltaGravity > this.alertConfiguration.getMovementAlertThresholdGravity()) {
                if (DateAndTime.getCurrentDifferenceMillis(lastMovementDetected) > alertConfiguration.getMovementAlertTimeSeconds() * 1000L) {
                    lastMovementDetected = DateAndTime.getCurrentTimestampInMillis();
                    setAlertInfo(StringIntrinsics.getAlert(this.applicationContext, LocalizationManager.getResourceString(this.applicationContext, R.string.alarm_source_bewegung_reset), sensorData.deltaGravity, lastMovementDetected));
                    return AlertType.ResetMovement;
                }

                lastMovementDetected = DateAndTime.getCurrentTimestampInMillis();
                return AlertType.Measurement;

            }
            else{
                if(DateAndTime.getCurrentDifferenceMillis(lastMovementDetected)>alertConfiguration.getMovementAlertTimeSeconds()*1000L){
                setAlertInfo(StringIntrinsics.getAlert(this.applicationContext, LocalizationManager.getResourceString(this.applicationContext, R.string.alarm_source_bewegung), sensorData.deltaGravity, lastMovementDetected));
                return AlertType.Movement;
                }
                return AlertType.Measurement;
            }
        }
        else{
            return AlertType.NotValid;
        }
    }

    /**
     * Only compares deltaGravity with the impact threshold. No timer or pause applies, so one
     * large reading yields Impact even while charging or during a position pause.
     */
    private AlertType checkImpactAlert(SensorData sensorData){
        if(sensorData.gravityVector != null && sensorData.isMovementValid){
            if(sensorData.deltaGravity > this.alertConfiguration.getImpactThresholdGravity()){
                setAlertInfo(StringIntrinsics.getAlert(this.applicationContext, LocalizationManager.getResourceString(this.applicationContext, R.string.alarm_source_aufprall), sensorData.deltaGravity, DateAndTime.getCurrentTimestampInMillis()));
                return AlertType.Impact;
            } else{
                return AlertType.Measurement;
            }
        } else{
            return AlertType.NotValid;
        }
    }

    /**
     * Refreshes lastSensorGuiEvent at most once per second, then rebuilds the measurement text. If
     * formatting throws, the trace is printed and the previous text stays.
     */
    private void setMeasurement(SensorData sensorData){
        if(DateAndTime.getCurrentDifferenceMillis(lastSensorGuiEvent) > 1000){
            lastSensorGuiEvent = DateAndTime.getCurrentTimestampInMillis();
        }
        try {
            setMeasurementInfo(StringIntrinsics.getMeasurement(this.applicationContext, sensorData.deltaGravity, alertConfiguration.getMovementAlertTimeSeconds(), sensorData.dtMove, alertConfiguration.getAngleAlertTimeSeconds(), sensorData.dtAngle, sensorData.angleVector));
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

    /**
     * Per-call copy of the readings plus derived values; dtAngle and dtMove are milliseconds since
     * the last activity.
     */
    private class SensorData {
        float deltaGravity;
        float gravity;
        float angle;
        boolean isSuspededAngle;
        boolean isAngleValid;
        boolean isMovementValid;
        long dtAngle;
        long dtMove;
        float [] angleVector;
        float [] gravityVector;
    }

    /**
     * These accessors lock the object they are called on, while the fields they touch are static
     * and shared.
     */
    synchronized public String getMeasurementInfo() {
        return Alert.measurementInfo;
    }

    synchronized public void setMeasurementInfo(String infoString) {
        this.measurementInfo = infoString;
    }

    synchronized public AlertType getAlertType() {
        return Alert.alertType;
    }

    synchronized public void setAlertType(AlertType alertType) {
        Alert.alertType = alertType;
    }

    synchronized public String getAlertInfo() {
        return this.alertInfo;
    }

    synchronized public void setAlertInfo(String alertInfo) {
        this.alertInfo = alertInfo;
    }

    /**
     * Timestamps are in milliseconds, as DateAndTime returns them. The setters let callers restart
     * a timer without a full reset.
     */
    synchronized public long getLastMovementDetected() {
        return this.lastMovementDetected;
    }

    synchronized public void setLastMovementDetected(long lastMovementDetected) {
        this.lastMovementDetected = lastMovementDetected;
    }

    synchronized public long getLastAngleDetected() {
        return this.lastAngleDetected;
    }

    synchronized public void setLastAngleDetected(long lastAngleDetected) {
        this.lastAngleDetected = lastAngleDetected;
    }
}
