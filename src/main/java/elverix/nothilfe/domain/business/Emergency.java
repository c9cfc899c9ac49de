/*
 * Holds the emergency state (state, type, step, counters and location texts) and advances it one
 * tick per checkForAlert call, from None through a PreAlert countdown to Alert and PostAlert. Each
 * getter reloads every persisted field from the InternalStore when the store reports it is not
 * loaded, and each setter writes its field and stores it under a fixed key. checkForAlert reads
 * the red-button flag from GeneralConfiguration and sensor results from Alert, runs the countdown,
 * then steps through SendData, PhoneCall and WaitPhoneCallEnd, sending through AlertMessage and
 * starting or stopping UserNotification sounds. reset and applicationReset return the state to
 * None, but reset leaves a running Alert or PostAlert untouched. Timestamps, the GPS fix and the
 * collaborators are static, so every instance shares them.
 */
package elverix.nothilfe.domain.business;

import elverix.nothilfe.R;
import elverix.nothilfe.app.Locator;
import elverix.nothilfe.baseclass.InternalStore;
import elverix.nothilfe.configuration.BlueToothConfiguration;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.configuration.LicenseInformation;
import elverix.nothilfe.domain.enumeration.AlertState;
import elverix.nothilfe.domain.enumeration.AlertStep;
import elverix.nothilfe.domain.enumeration.AlertType;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyActivity;
import elverix.nothilfe.helpers.DateAndTime;
import elverix.nothilfe.helpers.DeviceHelper;
import elverix.nothilfe.helpers.StringIntrinsics;
import elverix.nothilfe.helpers.UserNotificationType;
import elverix.nothilfe.localization.LocalizationManager;

import android.content.Context;

/* Verwaltet den gesamten Notruf- und Testzustand und nimmt alle Notrufrelevanten Daten auf
 */


public class Emergency extends InternalStore {

    /**
     * Set in the constructor to true when the configured communication mode contains "konferenz"
     * or "zentrale", ignoring case.
     */
    private static boolean isKonferenz = false;
    /**
     * Taken from the configured communication pause in the constructor.
     */
    private static long konferenzPause = 120;

    // Alarm Zeiten
    private static long lastLoopTimeStampMillis = 0;
    /**
     * Static, so every instance shares these timers and the last GPS fix. lastAlertTimeStamp is 0
     * until the first tick spent in Alert.
     */
    private static long lastAlertTimeStamp = 0;
    /**
     * Time value of the last accepted fix. setGps compares against it to tell a new fix from a
     * re-sent one.
     */
    private static long _gpsTime = 0;
    private static double _gpsLongitude = 0;
    private static double _gpsLatitude = 0;
    /**
     * Wall-clock time when the last new fix arrived. isGpsTimeOverDue measures from here.
     */
    private static long lastGpsSignal = 0;

    // InternalStore
    private String alertStateName = "alertState";
    /**
     * Keys under which each value is persisted in the InternalStore. They must stay stable, or
     * stored values are no longer found after an update.
     */
    private String alertTypeName = "alertType";
    private String alertStepName = "alertStep";
    private String measurementInfoName = "measurementInfo";
    private String alertInfoName = "alertInfo";
    private String locationInfoName = "loactionInfo";
    private String bleInfoName = "bleInfo";
    private String gpsInfoName = "gpsInfo";
    private String gpsAlertName = "gpsAlert";
    private String alertStageTextName = "alertStageText";
    private String isAlertModeName = "isAlertMode";
    private String preAlertTimeLeftSecondsName = "preAlertTimeLeftSeconds";
    private String isSuspendedName = "isSuspended";
    private String isEmergencyName = "isEmergency";
    private String smsSendedName = "smsSended";
    private String smsDeliveredName = "smsDelivered";
    private String phoneCallStartedName = "phoneCallStarted";
    private String phoneCallEndedName = "phoneCallEnded";
    private String gsmStrengthName = "gsmStrength";
    private String bleLocationName = "bleLocation";
    private String isSuspendedAngleName = "isSuspendedAngle";
    private String trackingInfoName = "trackingInfo";

    // Interna
    private AlertState alertState;
    private AlertType alertType;
    private AlertStep alertStep;
    private String measurementInfo;
    private String alertInfo;
    private String locationInfo;
    private String bleInfo;
    private String gpsInfo;
    private String gpsAlert;
    private String alertStageText;
    private boolean isAlertMode;
    /**
     * Remaining pre-alert time. checkForAlert lowers it by the milliseconds elapsed per tick, and
     * a negative value triggers the Alert.
     */
    private long preAlertTimeLeftSeconds;
    private boolean isSuspended = false;
    private boolean isSuspendedAngle = false;
    private boolean isEmergency;
    /**
     * These two flags are never persisted, so they start false in each new instance.
     */
    private boolean isEmergencyExitPossible = false;
    /**
     * Set once an Impact, Freefall or Manuel pre-alert has been armed, so later ticks do not
     * restart its timer. It is cleared on any tick that begins in None.
     */
    private boolean isManualAlertSet = false;
    /**
     * Sms and call progress values. reload does not read the phone call values back, so after a
     * new instance they start at 0.
     */
    private long smsSended;
    private long smsDelivered;
    private long phoneCallStarted;
    private long phoneCallEnded;
    private String gsmStrength;
    private String bleLocation;
    private String trackingInfo;

    // Global

    private static Alert alert;
    /**
     * Static collaborators, overwritten by each constructor call and shared by all instances.
     */
    private static AlertMessage message;
    private static UserNotification userNotification;
    private static EmergencyConfiguration emergencyConfiguration;
    private static GeneralConfiguration generalConfiguration;

    /**
     * Loads every persisted field from the store, using the given default whenever a key is
     * missing. If this instance has no state in memory yet, state, type, step and measurement text
     * are first written as None or empty through the setters. An unknown enum name makes valueOf
     * throw. The exception is only printed, so the fields read before it keep their new values and
     * the rest keep their old ones.
     */
    private void reload() {
        if (alertState == null) {
            setAlertState(AlertState.None);
            setAlertType(AlertType.None);
            setAlertStep(AlertStep.None);
            setMeasurementInfo("");
        }
        try {
            alertState = AlertState.valueOf(super.getStringValue(alertStateName, "None"));
            alertType = AlertType.valueOf(super.getStringValue(alertTypeName, "None"));
            alertStep = AlertStep.valueOf(super.getStringValue(alertStepName, "None"));
            measurementInfo = super.getStringValue(measurementInfoName, "");
            alertInfo = super.getStringValue(alertInfoName, "");
            locationInfo = super.getStringValue(locationInfoName, "");
            bleInfo = super.getStringValue(bleInfoName,"");
            gpsInfo = super.getStringValue(gpsInfoName,"");
            gpsAlert = super.getStringValue(gpsAlertName, StringIntrinsics.getGpsAlertPart());
            alertStageText = super.getStringValue(alertStageTextName, "");
            isAlertMode = super.getBoolValue(isAlertModeName, false);
            // With no stored value, the pre-alert time starts at 100000, and the emergency flag
            // below defaults to true, meaning real-emergency mode.
            preAlertTimeLeftSeconds = super.getLongValue(preAlertTimeLeftSecondsName, 100000);
            isSuspended = super.getBoolValue(isSuspendedName, false);
            isSuspendedAngle = super.getBoolValue(isSuspendedAngleName, false);
            smsSended = super.getLongValue(smsSendedName, 0);
            smsDelivered = super.getLongValue(smsDeliveredName, 0);
            isEmergency = super.getBoolValue(isEmergencyName, true);
            gsmStrength = super.getStringValue(gsmStrengthName, "");
            trackingInfo = super.getStringValue(trackingInfoName, "");
            bleLocation = super.getStringValue(bleLocationName,"");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Writes into the static collaborators, so the newest instance's configuration is the one all
     * instances use.
     */
    public Emergency (Context applicationContext, EmergencyConfiguration emergencyConfiguration,
                      Alert alert, UserNotification userNotification, AlertMessage message)
    {
        // "Emergency" names the InternalStore area that holds every key declared above.
        super(applicationContext, "Emergency");
        this.applicationContext = applicationContext;
        this.emergencyConfiguration = emergencyConfiguration;
        this.alert = alert;
        this.userNotification = userNotification;
        this.message = message;
        generalConfiguration = GeneralConfiguration.getInstance(this.applicationContext);
        // The GPS overdue check starts counting from construction, not from the epoch.
        lastGpsSignal = DateAndTime.getCurrentTimestampInMillis();

        // The check is case-insensitive, so for example "Konferenz-Zentrale" matches.
        isKonferenz = generalConfiguration.getKommunikation().toLowerCase().contains("konferenz");
        if (!isKonferenz) {
            isKonferenz = generalConfiguration.getKommunikation().toLowerCase().contains("zentrale");
        }
        konferenzPause = generalConfiguration.getKommunikationPause();
    }

    /**
     * Full restart of the alarm machine: it clears the timers and every stored progress value,
     * puts state, type and step back to None and re-arms GPS checking. The alert mode flag is set
     * to true, the stage text is refreshed, and the Alert, UserNotification and Bluetooth
     * keep-alive state are reset as well.
     */
    public synchronized void applicationReset() {
        lastLoopTimeStampMillis = 0;
        lastAlertTimeStamp = 0;
        lastGpsSignal = DateAndTime.getCurrentTimestampInMillis();
        alert.applicationReset();
        setAlertStep(AlertStep.None);
        setAlertType(AlertType.None);
        setAlertState(AlertState.None);
        // This runs after the state is set to None. If the object was suspended, the reset
        // triggered here goes through in full. Without a licence it stays suspended.
        setSuspended(LicenseInformation.getInstance(applicationContext).getImeiNr().length() < 3);
        // Back to real-emergency mode, so getSmsNumber and getPhoneNumber return the emergency
        // numbers again.
        setEmergency(true);
        setInternalSmsDelivered(0);
        setInternalSmsSended(0);
        setPhoneCallStarted(0);
        setPhoneCallEnded(0);
        setTrackingInfo("");
        setBleLocation("");
        setAlertMode(true);
        setAlertInfo("");
        setAlertStageText(userNotification.getStageText(this));
        setBleInfo("");
        setGpsInfo("");
        setGpsAlert(StringIntrinsics.getGpsAlertPart());
        setMeasurementInfo("");
        setPreAlertTimeLeftSeconds(0 );
        // GPS checking is switched on only when neither the normal nor the permanent GPS check is
        // already set.
        if (!generalConfiguration.isGpsCheck() && !generalConfiguration.isGpsCheckPermanent()) {
            generalConfiguration.setGpsCheck(true);
        }
        // Drops any pending red-button press so it cannot start a manual alarm after the reset.
        generalConfiguration.setRedButtonPressed(false);
        if (alert != null) { alert = Alert.getInstance(applicationContext); }
        if (userNotification == null) { userNotification = UserNotification.getInstance(applicationContext);}
        alert.applicationReset();
        userNotification.applicationReset();
        BlueToothConfiguration.resetKeepAlive();
    }

    /**
     * Moves the overdue timer to now, so isGpsTimeOverDue stays false for the next 180 seconds
     * even without a fix.
     */
    public synchronized void resetGpsWarning() {
        lastGpsSignal = DateAndTime.getCurrentTimestampInMillis();
    }

    /**
     * Chooses the emergency or the test number from the persisted emergency flag.
     */
    public synchronized String getSmsNumber() {
        if (isEmergency()) {
            return emergencyConfiguration.getSmsNumberEmergency();
        } else {
            return emergencyConfiguration.getSmsNumberTest();
        }
    }

    public synchronized String getAlertMessage() {
        return "Test";
    }

    /**
     * Only raises the flag in GeneralConfiguration. The next checkForAlert tick uses it: from None
     * it starts a manual PreAlert, and in any other state it clears the flag and ignores it.
     */
    public synchronized void setRedButtonAlert() {
        if (generalConfiguration.isRedButtonPressed()){
            return;
        }
        generalConfiguration.setRedButtonPressed(true);
    }

    /**
     * Plain in-memory flag, not persisted, and it does not change the alarm state.
     */
    public synchronized void setEmergencyExitPossible(boolean emergencyExitPossible) {
        isEmergencyExitPossible = emergencyExitPossible;
    }
    public synchronized boolean isEmergencyExitCheckPossible() {
        return isEmergencyExitPossible;
    }
    /**
     * Same choice between emergency and test as getSmsNumber, applied to the phone number.
     */
    public synchronized String getPhoneNumber() {
        if (isEmergency()) {
            return emergencyConfiguration.getPhoneNumberEmergency();
        } else {
            return emergencyConfiguration.getPhoneNumberTest();
        }
    }
    /**
     * Builds the data text sent to the other side. For example, in emergency mode with a BLE
     * location "ABC123" it yields "!AC#EM#ERC#1#" followed by the GPS alert part and
     * "GID#ABC123#I#" plus the device id from DeviceHelper and "#". In test mode EM becomes TE.
     */
    public synchronized String getAlertInfoToSend()
    {
        String id = DeviceHelper.getImeiNr(applicationContext);
        String result = "!AC#";
        if (isEmergency()) {
            result = result + "EM#";
        } else {
            result = result + "TE#";
        }

        result+="ERC#";
        result+= "1#";
        result+=getGpsAlert();
        // A BLE location that is null or at most 5 characters long leaves the GID field empty, but
        // the field separators are still written.
        if (getBleLocation() != null && getBleLocation().length() > 5) {
            result+=String.format("GID#%s#I#%s#",getBleLocation(), id);
        }
        else
        {
            result+=String.format("GID##I#%s#",id);
        }
        return result;
    }


    /**
     * Clears suspension (unless keepSuspend is set), the angle suspension, the loop and alert
     * timers and the red-button flag on every call. The remaining steps run only outside Alert and
     * PostAlert, so a running alarm is never cancelled here. Callers inside checkForAlert set the
     * state to None first for that reason.
     */
    public synchronized Emergency reset(boolean isManuelAbort, boolean phoneOrSmsButton, boolean keepSuspend) {
        if (!keepSuspend) { isSuspended = false; }
        isSuspendedAngle = false;
        lastLoopTimeStampMillis = 0;
        lastAlertTimeStamp = 0;
        generalConfiguration.setRedButtonPressed(false);
        if ((alertState == AlertState.Alert) || (alertState == AlertState.PostAlert)) {
            return this;
        }

        setInternalSmsDelivered(0);
        setInternalSmsSended(0);
        setPhoneCallStarted(0);
        setPhoneCallEnded(0);
        setPreAlertTimeLeftSeconds(0);
        // Silences the pre-alert sound that may be playing from a countdown.
        userNotification.stopNotification(UserNotificationType.PreAlert);
        // Type, state and step are assigned to the fields directly, without the setters' setValue
        // calls.
        alertType=AlertType.None;
        AlertState stateBeforeReset = alertState;
        alertState = AlertState.None;
        alertStep = AlertStep.None;
        if (alert != null) {
            // The flags are passed on so Alert can reset its own sensor state in the same way.
            alert.reset(isManuelAbort, phoneOrSmsButton, keepSuspend);
        }
        return this;
    }


    /**
     * One tick of the alarm machine, meant to be called repeatedly. The order matters: the red
     * button is handled first, then the Alert and PostAlert steps, which return early. After that
     * come the sensor check, arming the pre-alert, cancelling through reset results, and finally
     * the countdown. Every path returns this instance.
     */
    public synchronized Emergency checkForAlert() {
        // Zero means no earlier tick, for example after reset, so the first countdown step sees
        // close to 0 ms elapsed.
        if (lastLoopTimeStampMillis == 0) {
            lastLoopTimeStampMillis = DateAndTime.getCurrentTimestampInMillis();
        }

        // Silent mode is mirrored into UserNotification on every tick, so a change in the
        // configuration takes effect on the next tick.
        if (isSilentMode()) {
            userNotification.setIsSilent(true);
        } else {
            userNotification.setIsSilent(false);
        }

        // The getters reload from the store if needed, so the local fields match the persisted
        // values before any decision is made.
        alertState = getAlertState();
        alertStep = getAlertStep();
        alertType = getAlertType();

        // A red-button press in None starts a manual alarm. The flag is always cleared, so one
        // press acts once, and a press while an alarm is already running is dropped.
        if (alertState == AlertState.None){
            if (generalConfiguration.isRedButtonPressed()) {
                setAlertType(AlertType.Manuel);
                setAlertState(AlertState.PreAlert);
                generalConfiguration.setRedButtonPressed(false);
            }
        } else {
            if (generalConfiguration.isRedButtonPressed()) {
                generalConfiguration.setRedButtonPressed(false);
            }
        }

        // This checks the state after the red-button step, so a tick that just turned None into
        // PreAlert keeps the earlier value of the flag.
        if (alertState == AlertState.None){
            isManualAlertSet = false;
        }

        // From here on the alarm runs through the step sequence. The countdown is finished, so the
        // remaining time is held at 0.
        if ((alertState == AlertState.Alert) || (alertState == AlertState.PostAlert)) {
            setPreAlertTimeLeftSeconds(0);
            if (alertState == AlertState.Alert) {
                // This is set once, on the first tick in Alert. Both the conference timeout and
                // the 90-second check below measure from this moment, until a call retry moves it
                // to now or reset or applicationReset sets it back to 0.
                if (lastAlertTimeStamp == 0) {
                    lastAlertTimeStamp = DateAndTime.getCurrentTimestampInMillis();
                }
                // Starts the alert sound and sends the message. In the shop version the process
                // ends right after sending, without a call. Otherwise the sound is stopped and the
                // next tick places the call.
                if (alertStep == AlertStep.SendData) {
                    userNotification.startNotification(UserNotificationType.Alert,isPLayerOn(),isVibrationOn(), true);
                    message.sendMessage(this);
                    if (GeneralConfiguration.isShopVersion()) {
                        setAlertState(AlertState.PostAlert);
                        setAlertStep(AlertStep.NearLocationAlert);
                        return this;
                    } else {
                        userNotification.stopNotification(UserNotificationType.Alert);
                    }
                    setAlertStep(AlertStep.PhoneCall);
                    return this;
                } else {
                    if (alertStep == AlertStep.PhoneCall) {
                        // The step is advanced before the call is arranged, so the next tick waits
                        // instead of arranging another call.
                        setAlertStep(AlertStep.WaitPhoneCallEnd);
                        // In conference or central mode no call is scheduled here. Marking the
                        // call as started and not ended lets the pause timeout below close the
                        // alarm.
                        if (generalConfiguration.getKommunikation().toLowerCase().contains("konferenz") ||
                                generalConfiguration.getKommunikation().toLowerCase().contains("zentrale") ) {
                            setPhoneCallEnded(0);
                            setPhoneCallStarted(1);
                        }
                        else {
                            Locator.getScheduler().schedulePhoneCall(this);
                        }
                        return this;
                    } else {
                        if (alertStep == AlertStep.WaitPhoneCallEnd) {
                            // A negative end value cancels the whole alarm back to None, while a
                            // positive one moves it on to PostAlert.
                            if (getPhoneCallEnded() < 0) {
                                // reset acts only outside Alert, so the state is set back first.
                                setAlertState(AlertState.None);
                                this.reset(false, true,false);
                                return this;
                            }
                            if (getPhoneCallEnded() > 0) {
                                setAlertStep(AlertStep.NearLocationAlert);
                                setAlertState(AlertState.PostAlert);
                                return this;
                            }
                            if ((getPhoneCallStarted() > 0) &&
                                    ((generalConfiguration.getKommunikation().toLowerCase().contains("konferenz") ||
                                            generalConfiguration.getKommunikation().toLowerCase().contains("zentrale")))) {
                                // Whole seconds since lastAlertTimeStamp, with the remainder
                                // dropped. For example, with a pause of 120, 120999 ms gives 120,
                                // which is not greater than 120, and 121000 ms gives 121, which
                                // ends the alarm.
                                long sec = DateAndTime.getCurrentDifferenceMillis(lastAlertTimeStamp)/1000;
                                if (sec > generalConfiguration.getKommunikationPause() ) {
                                    setPhoneCallEnded(1);
                                    setAlertStep(AlertStep.NearLocationAlert);
                                    setAlertState(AlertState.PostAlert);
                                    return this;
                                }
                            } else {
                                // Reached when the call has not started, or when it started
                                // outside conference mode. In the second case nothing happens and
                                // the tick waits for an end value.
                                if (getPhoneCallStarted() == 0) {
                                    // For example, 91000 ms after the timestamp, sec is 91, which
                                    // is greater than 90, so the call is tried again.
                                    long sec = DateAndTime.getCurrentDifferenceMillis(lastAlertTimeStamp)/1000;
                                    if (sec > 90) {
                                        // No call has started: it is scheduled again, and the
                                        // next 90 s count from now.
                                        lastAlertTimeStamp = DateAndTime.getCurrentTimestampInMillis();
                                        setAlertStep(AlertStep.PhoneCall);
                                        return this;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // While in PostAlert/NearLocationAlert, the AfterAlert notification is started again
            // on every tick unless silent mode is on, which ends the alarm.
            if (alertState == AlertState.PostAlert) {
                if (alertStep == AlertStep.NearLocationAlert) {
                    if (isSilentMode() == true) {
                        // reset acts only outside PostAlert, so the state is set back first.
                        setAlertState(AlertState.None);
                        reset(false,false, false);
                        return this;
                    }
                    userNotification.startNotification(UserNotificationType.AfterAlert,isPLayerOn(),isVibrationOn(), true);
                    return this;
                }
            }
            // Any other step, such as waiting for a call to end, simply returns. The sensor and
            // countdown code below never runs while in Alert or PostAlert.
            return this;
        }

        // Sensors are evaluated only when an Alert is present. A Manuel type is never replaced by
        // a sensor result, so a manual alarm cannot be cancelled by the reset results further
        // down.
        if ((alert == null) == false) {
            if (alertType != AlertType.Manuel) {
                AlertType newAlertType = alert.checkForAlert(
                        emergencyConfiguration.getSensorConfiguration(applicationContext).isMovementEnabled(),
                        emergencyConfiguration.getSensorConfiguration(applicationContext).isAngleEnabled(),
                        emergencyConfiguration.getSensorConfiguration(applicationContext).isImpactEnabled(),
                        alertState);

                setAlertType(newAlertType);
            }
            // Measurement and alert texts are copied from the Alert instance for this context on
            // every tick outside Alert and PostAlert.
            Alert alertInstance = Alert.getInstance(applicationContext);
            setMeasurementInfo(alertInstance.getMeasurementInfo());
            setAlertInfo(alertInstance.getAlertInfo());
        }

        // Impact, Freefall and Manuel arm the countdown only once. After that, isManualAlertSet
        // keeps later ticks from resetting the remaining time until the state returns to None.
        if ((isManualAlertSet ==false) && ((alertType == AlertType.Impact) || (alertType == AlertType.Freefall) || (alertType == AlertType.Manuel))) {
            if (alertType == AlertType.Manuel) {
                // Zwei verschiedene Zeiten je nachdem ob Echt- oder Testalarm
                if (isEmergency()) {
                    setPreAlertTimeLeftSeconds(emergencyConfiguration.getPreAlertAlertTimeManualSeconds());
                } else {
                    setPreAlertTimeLeftSeconds(emergencyConfiguration.getPreAlertTestTimeManualSeconds());
                }
            } else {
                // Zwei verschiedene Zeiten je nachdem ob Echt- oder Testalarm
                if (isEmergency()) {
                    setPreAlertTimeLeftSeconds(emergencyConfiguration.getPreAlertAlertTimeSensorSeconds());
                } else {
                    setPreAlertTimeLeftSeconds(emergencyConfiguration.getPreAlertTestTimeSensorSeconds());
                }
            }
            if (alertType == AlertType.Manuel) {
                // For a manual alarm the alert text names the emergency button as its source.
                // lastAlertTimeStamp is 0 at this point unless an earlier alarm left it set.
                setAlertInfo( StringIntrinsics.getAlert(applicationContext,LocalizationManager.getResourceString(applicationContext, R.string.alarm_source_notruf_button),0.0f, lastAlertTimeStamp));
            }
            setAlertState(AlertState.PreAlert);
            userNotification.startNotification(UserNotificationType.PreAlert,isPLayerOn(),isVibrationOn(), true);
            isManualAlertSet = true;
            // Returns before the countdown, so the first decrement happens on the next tick.
            return this;
        }
        // Angle and movement results arm the countdown only when no pre-alert is running. Repeated
        // readings therefore do not restart the time.
        if ((alertType == AlertType.AngleAndMovement) || (alertType == AlertType.Angle)
                || (alertType == AlertType.Movement)) {
            if (alertState != AlertState.PreAlert) {
                // Wenn Alarm durch Lagewinkel, dann erst das Timing anlaufen lassen, statt es gleich zu löschen
                setAlertState(AlertState.PreAlert);
                // Zwei verschiedene Zeiten je nachdem ob Echt- oder Testalarm
                if (isEmergency()) {
                    setPreAlertTimeLeftSeconds(emergencyConfiguration.getPreAlertAlertTimeSensorSeconds());
                } else {
                    setPreAlertTimeLeftSeconds(emergencyConfiguration.getPreAlertTestTimeSensorSeconds());
                }
                userNotification.startNotification(UserNotificationType.PreAlert,isPLayerOn(),isVibrationOn(), true);
            }
        }

        // The three reset results cancel a running pre-alert and its sound. A result that arrives
        // outside PreAlert changes nothing.
        if (alertType == AlertType.ResetAngleAndMovemenet) {
            if (alertState == AlertState.PreAlert) {
                setPreAlertTimeLeftSeconds(0);
                setAlertState(AlertState.None);
                userNotification.stopNotification(UserNotificationType.PreAlert);
            }
        }

        if (alertType == AlertType.ResetAngle) {
            if (alertState == AlertState.PreAlert) {
                if ((alertType != AlertType.Movement) && (alertType != AlertType.ResetAngleAndMovemenet )) {
                    // Nur zurücksetzen wenn kein Bewegungsalarm
                    setPreAlertTimeLeftSeconds(0);
                    setAlertState(AlertState.None);
                    userNotification.stopNotification(UserNotificationType.PreAlert);
                }
            }
        }

        if (alertType == AlertType.ResetMovement) {
            if (alertState == AlertState.PreAlert) {
                if ((alertType != AlertType.Angle) && (alertType != AlertType.ResetAngleAndMovemenet )) {
                    setPreAlertTimeLeftSeconds(0);
                    setAlertState(AlertState.None);
                    userNotification.stopNotification(UserNotificationType.PreAlert);
                }
            }
        }

        if (alertState == AlertState.PreAlert) {
            // Wakes the emergency screen during the countdown. Any failure there is ignored so the
            // countdown goes on.
            try { EmergencyActivity.awake(); } catch (Exception ex) {}
            // Alert starts on the tick after the value goes negative. For example, with 2000 left
            // and 1500 ms per tick, it reads 500 and then -1000, and the third tick switches to
            // Alert with step SendData.
            if (getPreAlertTimeLeftSeconds() < 0) {
                setAlertState(AlertState.Alert);
                setAlertStep(AlertStep.SendData);
                userNotification.startNotification(UserNotificationType.Alert,isPLayerOn(),isVibrationOn(), true);
            } else {
                long timeTmp = DateAndTime.getCurrentDifferenceMillis(lastLoopTimeStampMillis);
                setPreAlertTimeLeftSeconds(getPreAlertTimeLeftSeconds() - timeTmp);
                // The stamp is taken after subtracting, so the next tick measures only the time
                // since this one.
                lastLoopTimeStampMillis = DateAndTime.getCurrentTimestampInMillis();
            }
        }

        // While idle the stamp follows every tick, so a pre-alert that starts later counts from
        // the last tick and not from an old time.
        if (alertState == AlertState.None) {
            lastLoopTimeStampMillis = DateAndTime.getCurrentTimestampInMillis();
        }
        return this;
    }

    public UserNotification getUserNotification() {
        return userNotification;
    }
    /**
     * Does not look up any shared instance. It only swaps the context on this object and returns
     * it.
     */
    public Emergency getInstance(Context applicationContext) {
        this.applicationContext = applicationContext;
        return this;
    }


    /**
     * True once more than 180000 ms (3 minutes) have passed since the last new fix, since
     * resetGpsWarning, or since construction or applicationReset. A zero stamp is first set to
     * now.
     */
    public synchronized boolean isGpsTimeOverDue() {
        if (lastGpsSignal == 0){
            lastGpsSignal = DateAndTime.getCurrentTimestampInMillis();
        }
        return (DateAndTime.getCurrentDifferenceMillis(lastGpsSignal) > 180000);
    }

    /**
     * Returns a "geo:latitude,longitude" text, for example "geo:48.1,11.5". A fix with either
     * coordinate exactly 0 yields an empty string.
     */
    public synchronized String getGpsPosition() {
        if ((_gpsLatitude != 0) && (_gpsLongitude != 0)) {
            return "geo:" + Double.toString(_gpsLatitude).replace(",",".") + "," + Double.toString(_gpsLongitude).replace(",",".");
        } else {
            return "";
        }
    }

    /**
     * Longitude comes before latitude. Fixes with a NaN coordinate or a non-positive time are
     * ignored. Only a new fix, one whose time differs from the stored one, refreshes the overdue
     * timer; a re-sent fix updates the position texts alone.
     */
    public synchronized void setGps(double longitude, double latitude, double accuracy, long time ) {
        if ((Float.isNaN((float)latitude) ==false)
                && (Float.isNaN((float)longitude) ==false)
                &&  (time > 0)) {
            if (time != _gpsTime) lastGpsSignal = DateAndTime.getCurrentTimestampInMillis();
            _gpsLatitude = latitude;
            _gpsLongitude = longitude;
            _gpsTime = time;
            setGpsInfo(StringIntrinsics.getGpsInfo((float) longitude,(float) latitude,(float) accuracy,time));
            setGpsAlert( StringIntrinsics.getGpsAlertPart((float) longitude,(float) latitude,(float) accuracy,time));
         }
    }

    /**
     * Ids that are null or shorter than 5 characters are ignored and leave the previous indoor
     * text in place.
     */
    public synchronized void setIndoor(String id) {
        if ((id==null) || (id.length() < 5)) { return; }
        setBleInfo(StringIntrinsics.getIndoorInfo(applicationContext, id));
    }

    /**
     * Getters follow one pattern: if the store reports that it is not loaded, every persisted
     * field is reloaded before the value is returned.
     */
    public synchronized AlertState getAlertState() {
        if (super.isLoaded() == false) {
            reload();
        }
        return alertState;
    }


    /**
     * Setters store the value under its key at once. getValue() of the enum is what gets
     * persisted, and reload reads it back with valueOf.
     */
    public void setAlertState(AlertState alertState) {
        this.alertState = alertState;
        super.setValue(this.alertState.getValue(), alertStateName);
    }


    public synchronized AlertType getAlertType() {
        if (super.isLoaded() == false) {
            reload();
        }
        return alertType;
    }
    public synchronized void setAlertType(AlertType alertType) {
        this.alertType = alertType;
        super.setValue(this.alertType.getValue(), alertTypeName);
    }
    public synchronized AlertStep getAlertStep() {
        if (super.isLoaded() == false) {
            reload();
        }
        return alertStep;
    }
    public void setAlertStep(AlertStep alertStep) {
        this.alertStep = alertStep;
        super.setValue(this.alertStep.getValue(), alertStepName);
    }

    public synchronized String getTrackingInfo() {
        if (super.isLoaded() == false) {
            reload();
        }
        return trackingInfo;
    }

    public synchronized void setTrackingInfo(String trackingInfo) {
        this.trackingInfo = trackingInfo;
        super.setValue(this.trackingInfo, trackingInfoName);
    }

    public synchronized String getGsmStrength() {
        if (super.isLoaded() == false) {
            reload();
        }
        return gsmStrength;
    }
    public synchronized void setGsmStrength(String gsmStrength) {
        this.gsmStrength = gsmStrength;
        super.setValue(this.gsmStrength, gsmStrengthName);
    }
    public synchronized String getMeasurementInfo() {
        if (super.isLoaded() == false) {
            reload();
        }
        return measurementInfo;
    }
    public synchronized void setMeasurementInfo(String measurementInfo) {
        this.measurementInfo = measurementInfo;
        super.setValue(this.measurementInfo, measurementInfoName);
    }
    public synchronized String getAlertInfo() {
        if (super.isLoaded() == false) {
            reload();
        }
        return alertInfo;
    }
    /**
     * The alert text is also forwarded to Alert, so both objects keep the same value.
     */
    public synchronized void setAlertInfo(String alertInfo) {
        this.alertInfo = alertInfo;
        if (alert != null) { alert.setAlertInfo(alertInfo);}
        super.setValue(this.alertInfo, alertInfoName);
    }
    public synchronized String getBleLocation() {
        if (super.isLoaded() == false) {
            reload();
        }
        return bleLocation;
    }
    public synchronized void setBleLocation(String bleLocation) {
        this.bleLocation = bleLocation;
        super.setValue(this.bleLocation, bleLocationName);
    }

    public synchronized String getBleInfo() {
        if (super.isLoaded() == false) {
            reload();
        }
        return bleInfo;
    }

    public synchronized void setBleInfo(String bleInfo) {
        if (bleInfo != null) {
            bleInfo.length();
        }
        this.bleInfo = bleInfo;
        super.setValue(this.bleInfo, bleInfoName);
    }
    public synchronized String getGpsInfo() {
        if (super.isLoaded() == false) {
            reload();
        }
        return gpsInfo;
    }

    public synchronized void setGpsInfo(String gpsInfo) {
        this.gpsInfo = gpsInfo;
        super.setValue(this.gpsInfo, gpsInfoName);
    }
    public synchronized String getGpsAlert() {
        if (super.isLoaded() == false) {
            reload();
        }
        return gpsAlert;
    }

    public synchronized void setGpsAlert(String gpsAlert) {
        this.gpsAlert = gpsAlert;
        super.setValue(this.gpsAlert, gpsAlertName);
    }
    public synchronized String getAlertStageText() {

        if (super.isLoaded() == false) {
            reload();
        }
        return alertStageText;
    }
    public synchronized void setAlertStageText(String alertStageText)
    {
        this.alertStageText = alertStageText;
        super.setValue(this.alertStageText, alertStageTextName);
    }


    public synchronized Boolean getAlertMode() {
        if (super.isLoaded() == false) {
            reload();
        }
        return isAlertMode;
    }


    public synchronized void setAlertMode(Boolean alertMode) {
        isAlertMode = alertMode;
        super.setValue(isAlertMode, isAlertModeName);
    }
    public synchronized long getPreAlertTimeLeftSeconds() {
        if (super.isLoaded() == false) {
            reload();
        }
        return preAlertTimeLeftSeconds;
    }
    public synchronized void setPreAlertTimeLeftSeconds(long preAlertTimeLeftSeconds) {
        this.preAlertTimeLeftSeconds = preAlertTimeLeftSeconds;
        super.setValue(this.preAlertTimeLeftSeconds, preAlertTimeLeftSecondsName);
    }
    public synchronized String getLoactionInfo() {
        if (super.isLoaded() == false) {
            reload();
        }
        return locationInfo;
    }
    public synchronized void setLoactionInfo(String loactionInfo)
    {
        this.locationInfo = loactionInfo;
        super.setValue(this.locationInfo, locationInfoName);
    }
    public synchronized boolean getSuspended()
    {
        if (super.isLoaded() == false) {
            reload();
        }
        return isSuspended;
    }
    /**
     * A change from suspended to not suspended runs a full reset, which also clears the angle
     * suspension. Setting true, or false again when already false, only stores the value.
     */
    public synchronized  void setSuspended(Boolean isSuspended) {
        boolean wasSuspended = this.isSuspended;
        this.isSuspended = isSuspended;
        super.setValue(this.isSuspended, isSuspendedName);
        if ((wasSuspended) && (!isSuspended)) {
            this.reset(false,false, false);
        }
    }
    public synchronized boolean getSuspendedAngle() {
        if (super.isLoaded() == false) {
            reload();
        }
        return isSuspendedAngle;
    }

    /**
     * Leaving the angle suspension runs a reset with keepSuspend set, so the main suspension flag
     * stays as it is.
     */
    public void setSuspendedAngle(boolean isSuspendedAngle) {
        boolean wasSuspended = this.isSuspendedAngle;
        this.isSuspendedAngle = isSuspendedAngle;
        super.setValue(this.isSuspendedAngle, isSuspendedAngleName);
        if ((wasSuspended) && (!isSuspendedAngle)) {
            this.reset(false,false, true);
        }
    }


    public synchronized boolean isEmergency() {
        if (super.isLoaded() == false) {
            reload();
        }
        return isEmergency;
    }

    public synchronized void setEmergency(Boolean isEmergency)
    {
        this.isEmergency = isEmergency;
        super.setValue(this.isEmergency, isEmergencyName);
    }


    /**
     * The first positive value wins. For example, 5 followed by 7 keeps 5, and later calls are
     * ignored until the internal setter writes 0 again during a reset. A value of 0 or below can
     * still be stored while the current one is 0.
     */
    public synchronized void setSmsDelivered(long smsDelivered)
    {
        if (getSmsDelivered() > 0 ) {
            return;
        }
        this.smsDelivered = smsDelivered;
        super.setValue(this.smsDelivered, smsDeliveredName);
    }

    // lokal
    private synchronized void setInternalSmsDelivered(long smsDelivered)
    {
        this.smsDelivered = smsDelivered;
        super.setValue(this.smsDelivered, smsDeliveredName);
    }

    /**
     * Same first-positive-wins rule as setSmsDelivered.
     */
    public synchronized void setSmsSended(long smsSended)
    {
        if (getSmsSended() > 0) {
            return;
        }
        this.smsSended = smsSended;
        super.setValue(this.smsSended, smsSendedName);
    }
    // lokal
    private synchronized void setInternalSmsSended(long smsSended) {
        this.smsSended = smsSended;
        super.setValue(this.smsSended, smsSendedName);
    }

    public synchronized long getSmsDelivered() {
        if (super.isLoaded() == false) {
            reload();
        }
        return smsDelivered;
    }

    public synchronized long getSmsSended() {
        if (super.isLoaded() == false) {
            reload();
        }
        return smsSended;
    }

    public synchronized void setPhoneCallStarted(long phoneCallStarted) {
        this.phoneCallStarted = phoneCallStarted;
        super.setValue(this.phoneCallStarted, phoneCallStartedName);
    }
    public synchronized long getPhoneCallStarted() {
        if (super.isLoaded() == false) {
            reload();
        }
        return this.phoneCallStarted;
    }

    public synchronized void setPhoneCallEnded(long phoneCallEnded) {
        this.phoneCallEnded = phoneCallEnded;
        super.setValue(this.phoneCallEnded, phoneCallEndedName);
    }
    public synchronized long getPhoneCallEnded() {
        if (super.isLoaded() == false) {
            reload();
        }

        return phoneCallEnded;
    }

    /**
     * Read from GeneralConfiguration on every call and not cached. checkForAlert relies on this to
     * end a PostAlert alarm.
     */
    public synchronized boolean isSilentMode()
    {
        return generalConfiguration.isSilent();
    }

    /**
     * These flags are passed to every startNotification call and are read fresh from
     * EmergencyConfiguration each time.
     */
    public synchronized boolean isPLayerOn() {
        return emergencyConfiguration.isPlayer();
    }

    public synchronized boolean isVibrationOn() {
        return emergencyConfiguration.isVibration();
    }
    public synchronized boolean isPhoneEnabled() {
        return emergencyConfiguration.isPhone();
    }
    public synchronized boolean isSmsEnabled() {
        return emergencyConfiguration.isSms();
    }
}
