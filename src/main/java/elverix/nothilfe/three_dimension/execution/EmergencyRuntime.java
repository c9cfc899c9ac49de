/*
 * Runs the emergency sensor pipeline as a process-wide singleton. start acquires a partial wake
 * lock, resolves the shared Motion object and the acceleration filter, and starts two
 * HandlerThreads; initSensor then registers the accelerometer listener. Each reading reaches
 * EmergencyServiceHandler, which copies it into a Message and posts it to SensorCalculation on the
 * second thread. SensorCalculation filters the values, skips warm-up readings, stores movement and
 * angle results in the Motion object and asks the current Emergency to check for an alert. A
 * lifecycle observer re-registers the listener on pause and resume; stop unregisters, quits both
 * threads and releases the wake lock.
 */
package elverix.nothilfe.three_dimension.execution;

import elverix.nothilfe.Factory.SensorFactory;
import elverix.nothilfe.app.Locator;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.domain.business.Motion;
import elverix.nothilfe.domain.enumeration.AlertState;
import elverix.nothilfe.helpers.DateAndTime;
import elverix.nothilfe.three_dimension.measurement.measurement.AccelerationMeasurement;
import elverix.nothilfe.three_dimension.measurement.measurement.AngleMeasurement;
import elverix.nothilfe.three_dimension.sensor.AccelerationSensor;
import elverix.nothilfe.three_dimension.sensor.AccelerationType;
import elverix.nothilfe.three_dimension.sensor.ISensorAccelerationEvent;
import elverix.nothilfe.three_dimension.sensor.SensorType;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

public class EmergencyRuntime {

    // Zählt die Messungen seit dem Start, um in den ersten Messwerten das Rauschen nach dem Start zu filtern.

    private int startMeasurementCounter = 0;
    /**
     * The value is in microseconds and is the sampling period passed to registerListener for the
     * accelerometer.
     */
    private final int samplingPeriodAccelerator = 100000; /* 100000us = 100ms */
    private final int samplingPeriodLinearAccelerator = 100000;
    private final int samplingPeriodMagneticField = 100000;
    private final int samplingPeriodGyroscope = 100000;

    /* Holt sich den initialen Beschleunigungstyp */
    private AccelerationType accelerationType = AccelerationSensor.getInstance().getAccelerationType();
    /**
     * Created by the first getInstance call, so only the context passed on that call is ever
     * stored.
     */
    private static EmergencyRuntime internalInstance;
    private Context applicationContext;
    private SensorManager sensorManager;
    private Sensor gyroscope;
    private Sensor acceleroMeter;
    private Sensor linearAcceleroMeter;
    private Sensor magneticField;
    /**
     * Both threads are created anew on every start and quit in stop.
     */
    private volatile HandlerThread emergencyHandlerThread;
    private EmergencyServiceHandler emergencyServiceHandler;
    private volatile HandlerThread sensorCalculationHandlerThread;
    private SensorCalculation sensorCalculationServiceHandler;
    float[] gyroscopeVector;
    /**
     * Holds the latest gravity vector from the filter and keeps it across messages, so it stays
     * null until the first accelerometer reading has been filtered.
     */
    float[] acceleratorVector;
    float [] magneticFieldVector;
    private Emergency emergency;
    private boolean wasStart;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    EmergencyObserver emergencyObserver;
    AccelerationMeasurement accelerationMeasurement = new AccelerationMeasurement();
    AngleMeasurement angleMeasurement = new AngleMeasurement();
    /**
     * Type of the last reading that was filtered. The movement and angle checks below compare
     * against it.
     */
    SensorType sensorTypeNothilfe = SensorType.TYPE_ACCELEROMETER;
    Motion acceleration = null;
    ISensorAccelerationEvent sensorEvent = null;

    /**
     * Set by initSensor once registration has run. The lifecycle observer re-registers only after
     * that.
     */
    private boolean isServiceStarted = false;
    private boolean isStopped = false;
    private long lastSensorGuiEvent = 0;
    private long lastSensorMovement = 0;
    private long lastSensorAngle = 0;
    /**
     * Written only from onAccuracyChanged, and only for magnetic field sensors. It starts at high
     * accuracy.
     */
    private int accuracyMagneticField = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

    private EmergencyRuntime() {
    }

    private EmergencyRuntime(Context applicationContext){
        this.applicationContext = applicationContext;
    }

    public static EmergencyRuntime getInstance(Context applicationContext) {
        if (internalInstance == null) {
            internalInstance = new EmergencyRuntime(applicationContext);
        }
        return internalInstance;
    }

    /**
     * Set at the top of start, before anything can throw, so it reads true even if start fails
     * partway. stop sets it back to false.
     */
    public boolean wasStarted(){
        return wasStart;
    }

    /**
     * Both callbacks pass true to initSensor, so the listener is re-registered but the observer
     * does not remove and re-add itself from inside its own callback.
     */
    private final class EmergencyObserver implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void pause() {
            if(isServiceStarted)
                initSensor(true);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void resume() {
            if(isServiceStarted)
                initSensor(true);
        }
    }

    /**
     * The order matters. Both handlers must exist before initSensor registers
     * emergencyServiceHandler and before readings are forwarded to
     * sensorCalculationServiceHandler. An exception at any step ends start quietly and leaves the
     * later steps undone.
     */
    public synchronized void start() {
        this.wasStart = true;

        Log.i("SENS_STAT", "start()");

        lastSensorGuiEvent = 0;
        lastSensorAngle = 0;
        lastSensorMovement = 0;
        try {
            lastSensorGuiEvent = DateAndTime.ensureInitializedTimeStampInMillis(lastSensorGuiEvent);
            lastSensorAngle = DateAndTime.ensureInitializedTimeStampInMillis(lastSensorAngle);
            lastSensorMovement = DateAndTime.ensureInitializedTimeStampInMillis(lastSensorMovement);

            if (powerManager == null) {
                powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
            }
            if (powerManager != null && wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "NothilfeApp::EmergencyServiceLock");
            }
            // A partial wake lock keeps the CPU running while the screen is off. It is held until
            // stop releases it.
            wakeLock.acquire();
            acceleration = Locator.getAcceleration(applicationContext);
            // The filter is chosen from the acceleration type current at start time, not from the
            // accelerationType field captured when the instance was built.
            sensorEvent = SensorFactory.GetSensor(AccelerationSensor.getInstance().getAccelerationType());

            AccelerationSensor.getInstance().Sensor(applicationContext);
            emergencyHandlerThread = new HandlerThread("EmergencyRuntime.EmergencyHandlerThread");
            emergencyHandlerThread.start();
            emergencyServiceHandler = new EmergencyServiceHandler(emergencyHandlerThread.getLooper(), applicationContext);

            sensorCalculationHandlerThread = new HandlerThread("EmergencyRuntime.SensorCalculationHandlerThread");
            sensorCalculationHandlerThread.start();
            sensorCalculationServiceHandler = new SensorCalculation(sensorCalculationHandlerThread.getLooper(), applicationContext);

            initSensor(false);
        }catch (Exception ex){
        }
    }

    /**
     * With skipObserverInit false, any earlier observer is removed before a new one is added, so
     * repeated starts do not stack observers. The counter reset makes every re-registration go
     * through the warm-up again.
     */
    public synchronized void initSensor(boolean skipObserverInit){
        Log.i("SENS_STAT", "initSensor()");
        if (!skipObserverInit) {
            try {
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(emergencyObserver);
                emergencyObserver = null;
            } catch (Exception ex) {
            }

            try {
                emergencyObserver = new EmergencyObserver();
                ProcessLifecycleOwner.get().getLifecycle().addObserver(emergencyObserver);
            } catch (Exception ex) {
            }
        }

        startMeasurementCounter = 0;
        try {
            if (sensorManager == null)
                sensorManager = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);
        }catch (Exception ex){
        }

        // Unregistering first means each call ends with at most one fresh registration for this
        // listener.
        if(emergencyServiceHandler != null)
            try {sensorManager.unregisterListener(emergencyServiceHandler);}catch (Exception ex){}

        try{
            acceleroMeter = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Readings are requested only when the acceleration type is LowPass. Otherwise no
            // events arrive, although isServiceStarted is still set.
            if (acceleroMeter != null && AccelerationSensor.getInstance().getAccelerationType() == AccelerationType.LowPass){
                sensorManager.registerListener(emergencyServiceHandler, acceleroMeter, samplingPeriodAccelerator);
            }

            Message setupFinishedMessage = emergencyServiceHandler.obtainMessage();
            setupFinishedMessage.arg1 = 1;

            isServiceStarted = true;
        }catch (Exception ex){}
    }

    /**
     * sensorManager is cleared so the next initSensor fetches it again. Removing the observer
     * stops pause and resume from re-registering the listener.
     */
    public void stop(){
        Log.i("SENS_STAT", "stop()");
        wasStart = false;

        try {
            if (emergencyServiceHandler != null) {
                sensorManager.unregisterListener(emergencyServiceHandler);
                sensorManager = null;
            }
        } catch (Exception ex) {
        }

        try {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(emergencyObserver);
            emergencyObserver = null;
        } catch (Exception ex) {
        }

        try{
            // Both quits share one try, so a failure on the first one skips the second.
            // HandlerThread.quit drops any readings still queued.
            sensorCalculationHandlerThread.quit();
            emergencyHandlerThread.quit();
        }catch (Exception ex){
        }

        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception ex){}
    }

    public boolean isActive(){
        return true;
    }

    /**
     * Only forwards readings and records magnetic field accuracy. All calculation happens on the
     * SensorCalculation thread.
     */
    private final class EmergencyServiceHandler extends Handler implements SensorEventListener {

        private Context applicationContext;

        public EmergencyServiceHandler(Looper looper, Context context) {
            super(looper);
            this.applicationContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // Sensorereignis zur Berechnung an den Berechnungs-Thread weiterreichen. The platform
                // refills this event object with later readings, so its values, time and type are
                // copied here.
                Message msg = new Message();
                msg.obj = event.values.clone();
                msg.arg1 = event.sensor.getType();
                msg.getData().putLong("timestamp", event.timestamp);
                // If the calculation thread has already quit, the message is not delivered and the
                // reading is lost.
                sensorCalculationServiceHandler.sendMessage(msg);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            try {
                // Accuracy changes from every other sensor type are ignored.
                if(Sensor.TYPE_MAGNETIC_FIELD == (sensor.getType())) {
                    accuracyMagneticField = accuracy;
                }
            }catch (Exception ex){
            }
        }
    }

    /**
     * Runs on its own looper thread, so the filter, the measurement objects and the warm-up
     * counter are changed only from that thread while it is running.
     */
    private final class SensorCalculation extends Handler{

        private Context applicationContext;

        public SensorCalculation (Looper looper, Context context){
            super(looper);
            this.applicationContext = context;
        }

        /**
         * While an Alert or PostAlert is active, readings are not measured and only checkForAlert
         * runs. A suspended emergency, blocked measurement, NaN readings and warm-up readings return
         * before checkForAlert.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg != null && msg.obj != null) {
                    float[] values = (float[]) msg.obj;
                    long timestamp = msg.getData().getLong("timestamp");

                    // Fetched again for every reading, so alert-state changes made elsewhere are
                    // seen on the next message.
                    emergency = Locator.getEmergency(applicationContext);
                    if (emergency.getAlertState() != AlertState.Alert && emergency.getAlertState() != AlertState.PostAlert) { // Sensor nur dann abfragen wenn kein Alarm ausgelöst wurde.

                        if (emergency.getSuspended() || emergency.getUserNotification().isMeasurementBlocked())
                            return;

                        // Only the first component is checked for NaN.
                        if (Float.isNaN(values[0]))
                            return;

                        /* Messung zur Bewegung */
                        if (msg.arg1 == Sensor.TYPE_ACCELEROMETER) {
                        // Tiefpass Filter für Accelerometer
                            sensorTypeNothilfe = SensorType.TYPE_ACCELEROMETER;
                            // The values are the copy made in onSensorChanged, so the filter never
                            // keeps the event's own array.
                            acceleratorVector = (sensorEvent.addSensortEvent(values, timestamp, SensorType.TYPE_ACCELEROMETER)).getGravityVector();
                        }

                        // The counter counts every reading that gets past the checks above.
                        // Readings 1 to 4 return at the check below, so reading 5 is the first one
                        // measured.
                        startMeasurementCounter++;

                        // Ersten 5 Messungen nach dem Start ignorieren
                        if (startMeasurementCounter < 5)
                            return;

                        // Both measurements receive the same filtered gravity vector and
                        // timestamp. The null check covers the time before any accelerometer
                        // reading has been filtered.
                        if (acceleratorVector != null && !Float.isNaN(acceleratorVector[0])
                                && (sensorTypeNothilfe == SensorType.TYPE_ACCELEROMETER || sensorTypeNothilfe == SensorType.TYPE_LINEAR_ACCELERATION)) {
                            // Überprüft ob sich die App bewegt, dh. 'TYPE_ACCELEROMETER' oder 'TYPE_LINEAR_ACCELERATION'
                            acceleration.setAccelerationResult(accelerationMeasurement.addSensortEvent(acceleratorVector, timestamp, sensorTypeNothilfe));
                        }

                        if (acceleratorVector != null && !Float.isNaN(acceleratorVector[0])
                                && (sensorTypeNothilfe == SensorType.TYPE_ACCELEROMETER || sensorTypeNothilfe == SensorType.TYPE_LINEAR_ACCELERATION ||sensorTypeNothilfe == SensorType.TYPE_MAGNETIC_FIELD)) {
                            // Berechnung der Winkel
                            acceleration.setAngleResult(angleMeasurement.addSensortEvent(acceleratorVector, timestamp, sensorTypeNothilfe));
                        }
                        // Runs once for each measured reading. In the else branch it runs for
                        // every reading during Alert or PostAlert, whatever the suspension or
                        // blocking state.
                        emergency.checkForAlert();
                    } else {
                        emergency.checkForAlert();
                    }
                }
            }catch (Exception ex){}
        }
    }
}
