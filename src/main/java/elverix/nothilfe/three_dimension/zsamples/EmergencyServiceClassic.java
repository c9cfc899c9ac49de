/*
 * Runs a background Android service that keeps the CPU awake with a partial wake lock, listens to
 * motion sensors and turns each reading into acceleration and angle results that drive an
 * emergency alert check. onCreate acquires the wake lock, starts a background handler thread and
 * fetches the shared Motion, filter and sensor objects. onStartCommand registers the sensors
 * chosen by the current acceleration type, and app-wide pause and resume register them again. Each
 * sensor event becomes a SensorEventTask that copies the reading, drops it in some emergency
 * states, updates the shared vectors and results, and calls checkForAlert. stopService and
 * onDestroy unregister the listener and free the thread and wake lock.
 */
package elverix.nothilfe.three_dimension.zsamples;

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

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Implements LifecycleObserver so that onCreate can register it with the process lifecycle, which
 * makes app-wide ON_PAUSE and ON_RESUME events call the annotated methods below.
 */
public class EmergencyServiceClassic extends Service implements LifecycleObserver {
    /**
     * registerListener takes these periods in microseconds, so 100000 requests one reading about
     * every 100 ms (roughly 10 Hz); the framework treats the rate only as a hint.
     */
    private final int samplingPeriodAccelerator = 100000;
    private final int samplingPeriodLinearAccelerator = 100000;
    private final int samplingPeriodMagneticField = 100000;
    private final int samplingPeriodGyroscope = 100000;
    /**
     * Captured once when the service object is built; the registration methods ask
     * AccelerationSensor for the type again on each call instead of reading this field.
     */
    private AccelerationType accelerationType = AccelerationSensor.getInstance().getAccelerationType();
    HandlerThread handlerThread;
    private EmergencyServiceHandler emergencyServiceHandler;
    /**
     * These two keep state across events, so each accepted reading extends the same series; their
     * results are pushed into the shared Motion object.
     */
    AccelerationMeasurement accelerationMeasurement = new AccelerationMeasurement();
    AngleMeasurement angleMeasurement = new AngleMeasurement();
    private SensorManager sensorManager;
    private Sensor linearAcceleroMeter, acceleroMeter, magneticField, gyroscope;
    /**
     * Holds the type of the last reading a task handled, and later tasks can see it. A magnetic
     * reading below medium accuracy leaves it unchanged, so the previous type stays in force.
     */
    SensorType sensorTypeNothilfe = SensorType.TYPE_ACCELEROMETER;
    Motion acceleration = null;
    private Emergency emergency;
    Looper threadLooper;
    /**
     * Keeps the last filtered vector across events, so a magnetic field reading can feed the angle
     * step with the most recent accelerometer vector.
     */
    float[] acceleratorVector;
    float[] gyroscopeVector;
    float[] magneticFieldVector;
    /**
     * Created in onCreate for the acceleration type current at that moment, and used by every task
     * to filter accelerometer readings.
     */
    ISensorAccelerationEvent sensorEvent = null;
    /**
     * Set only by initEmergencyService, so pause and resume events do nothing before the first
     * start command.
     */
    private boolean isServiceStarted = false;
    /**
     * Set by stopService so that a later pause or resume cannot register the sensors again after
     * the service has been asked to stop.
     */
    private boolean isStopped = false;



    // region "Service Binder"

    /*********************************** Support for Service-Binder **************************/
    IBinder mBinder = new LocalBinder();
    /**
     * Returns the same LocalBinder every time, which gives in-process clients a direct reference
     * to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    public class LocalBinder extends Binder {
        public EmergencyServiceClassic getServerInstance() {
            return EmergencyServiceClassic.this;
        }
    }
	
	/**
	 * Sets isStopped before unregistering, so a lifecycle event arriving in between finds
	 * reInitSensor disabled. Errors from unregistering are ignored, and stopSelf leads to
	 * onDestroy, which releases the thread and wake lock.
	 */
	public void stopService() {
		isStopped = true;
		if (sensorManager == null) {
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		}
		if (emergencyServiceHandler != null) {
			try {
				sensorManager.unregisterListener(emergencyServiceHandler);
			}
			catch (Exception ex) {

			}
		} 
		stopSelf();
	}
    // endregion "Service Binder"

    private long lastSensorGuiEvent = 0;
    private long lastSensorMovement = 0;
    private long lastSensorAngle = 0;
    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // The partial wake lock keeps the CPU running with the screen off, so readings keep
        // arriving. It is acquired without a timeout and is held until onDestroy releases it.
        if (powerManager == null) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }

        if (powerManager != null && wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "NothilfeApp::EmergencyServiceLock");
        }
        wakeLock.acquire();
        // From here on, app foreground and background changes call appInPauseState and
        // appInResumeState on this service.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        lastSensorGuiEvent = 0;
        lastSensorAngle = 0;
        lastSensorMovement = 0;
        // Each timestamp is reset to 0 and then passed through the helper, so each one starts from
        // whatever the helper returns for an uninitialised value.
        lastSensorGuiEvent = DateAndTime.ensureInitializedTimeStampInMillis(lastSensorGuiEvent);
        lastSensorAngle = DateAndTime.ensureInitializedTimeStampInMillis(lastSensorAngle);
        lastSensorMovement = DateAndTime.ensureInitializedTimeStampInMillis(lastSensorMovement);

        // Runs at background priority, and its Looper is handed to the handler below.
        handlerThread = new HandlerThread("EmergencyService", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        threadLooper = handlerThread.getLooper();
        emergencyServiceHandler = new EmergencyServiceHandler(threadLooper, this.getApplicationContext());
        acceleration = Locator.getAcceleration(this.getApplicationContext());
        // Must be set before any SensorEventTask runs, because doInBackground calls it without a
        // null check; sensors are registered only later, in onStartCommand.
        sensorEvent = SensorFactory.GetSensor(AccelerationSensor.getInstance().getAccelerationType());
        AccelerationSensor.getInstance().Sensor(this.getApplicationContext());

    }

    /**
     * Holds the id of the most recent start request and is copied into the message built during
     * registration.
     */
    private int startId = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        this.startId = startId;
        initEmergencyService();

        return START_STICKY;
    }


    /**
     * Does the same registration as initEmergencyService but returns at once after stopService,
     * ignores errors from unregistering and leaves isServiceStarted as it is.
     */
    private void reInitSensor() {
        if (isStopped) {
            return;
        }

        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }

        if (emergencyServiceHandler != null) {
            try {
                sensorManager.unregisterListener(emergencyServiceHandler);
            }
            catch (Exception ex) {

            }
        }

        // getDefaultSensor returns null when the device has no such sensor, and each null sensor
        // is skipped below.
        linearAcceleroMeter = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        acceleroMeter = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // Only the sensors for the current acceleration type are registered: LinearAcceleration
        // uses the linear accelerometer, LowPass the raw accelerometer, and Fusion the raw
        // accelerometer, magnetic field and gyroscope. The type is read again on every call, so a
        // changed type takes effect at the next re-registration.
        if (linearAcceleroMeter != null && AccelerationSensor.getInstance().getAccelerationType() == AccelerationType.LinearAcceleration) {
            sensorManager.registerListener(emergencyServiceHandler, linearAcceleroMeter, samplingPeriodLinearAccelerator);
        }

        if (acceleroMeter != null && (AccelerationSensor.getInstance().getAccelerationType() == AccelerationType.LowPass
                || AccelerationSensor.getInstance().getAccelerationType() == AccelerationType.Fusion)) {
            sensorManager.registerListener(emergencyServiceHandler, acceleroMeter, samplingPeriodAccelerator);
        }

        if (magneticField != null && AccelerationSensor.getInstance().getAccelerationType() == AccelerationType.Fusion) {
            sensorManager.registerListener(emergencyServiceHandler, magneticField, samplingPeriodMagneticField);
        }

        if (gyroscope != null && AccelerationSensor.getInstance().getAccelerationType() == AccelerationType.Fusion) {
            sensorManager.registerListener(emergencyServiceHandler, gyroscope, samplingPeriodGyroscope);
        }

        Message msg = emergencyServiceHandler.obtainMessage();
        msg.arg1 = startId;
    }

    /**
     * Removes any earlier registration, then registers by type: LinearAcceleration registers one
     * sensor, LowPass registers only the raw accelerometer, and Fusion registers the
     * accelerometer, magnetic field and gyroscope.
     */
    private void initEmergencyService() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }

        if (emergencyServiceHandler != null) {
            sensorManager.unregisterListener(emergencyServiceHandler);
        }

        linearAcceleroMeter = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        acceleroMeter = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        if (linearAcceleroMeter != null && AccelerationSensor.getInstance().getAccelerationType() == AccelerationType.LinearAcceleration) {
            sensorManager.registerListener(emergencyServiceHandler, linearAcceleroMeter, samplingPeriodLinearAccelerator);
        }

        if (acceleroMeter != null && (AccelerationSensor.getInstance().getAccelerationType() == AccelerationType.LowPass
                || AccelerationSensor.getInstance().getAccelerationType() == AccelerationType.Fusion)) {
            sensorManager.registerListener(emergencyServiceHandler, acceleroMeter, samplingPeriodAccelerator);
        }

        if (magneticField != null && AccelerationSensor.getInstance().getAccelerationType() == AccelerationType.Fusion) {
            sensorManager.registerListener(emergencyServiceHandler, magneticField, samplingPeriodMagneticField);
        }

        if (gyroscope != null && AccelerationSensor.getInstance().getAccelerationType() == AccelerationType.Fusion) {
            sensorManager.registerListener(emergencyServiceHandler, gyroscope, samplingPeriodGyroscope);
        }

        Message msg = emergencyServiceHandler.obtainMessage();
        msg.arg1 = startId;

        // Set only after registration, which allows later pause and resume events to register the
        // sensors again.
        isServiceStarted = true;
    }

    /**
     * Teardown order: remove the lifecycle observer, unregister the listener, stop the handler
     * thread, then release the wake lock.
     */
    @Override
    public void onDestroy() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        try {
            if (emergencyServiceHandler != null) {
                sensorManager.unregisterListener(emergencyServiceHandler);
                // Cleared only after the listener has been removed, so a later call to stopService
                // fetches the manager again.
                sensorManager = null;
            }
        }
        catch (Exception ex) {

        }

        // Stops the handler thread's looper and discards any messages still pending on it.
        handlerThread.quit();

        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
        catch (Exception ex) {

        }
    }

    /**
     * Both lifecycle events re-register in the same way, so the sensor set follows any change of
     * acceleration type made while the app was open.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void appInPauseState() {
        if (isServiceStarted) {
            reInitSensor();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void appInResumeState() {
        if (isServiceStarted) {
            reInitSensor();
        }
    }


    /**
     * Serves as both the Handler bound to the background Looper and the single listener that every
     * sensor is registered with.
     */
    private final class EmergencyServiceHandler extends Handler implements SensorEventListener {
        public EmergencyServiceHandler(Looper looper, Context applicationContext) {
            super(looper);
        }

        /**
         * Each event's reading is copied into its own AsyncTask, as the framework refills the
         * event object with later readings. execute() runs tasks one at a time, in order, on the
         * shared serial executor. The vector and sensor-type fields of the service are read and
         * written by these tasks without locks, which relies on that ordering.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Each event is processed in the background by a SensorEventTask.
            new SensorEventTask(event).execute();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Only the magnetic field accuracy is tracked. The sensor status values rise from
            // unreliable (0) through low (1) and medium (2) to high (3), so a report of 1 makes
            // tasks drop magnetic readings until a value of 2 or more arrives.
            if (Sensor.TYPE_MAGNETIC_FIELD == sensor.getType()) {
                accuracyMagneticField = accuracy;
            }
        }

        @Override
        public void handleMessage(Message msg) {
        }

    }

    // Private data attributes
    private int accuracyMagneticField = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

    /**
     * Copies one reading and processes it in the background, writing the shared vectors, the
     * sensor type and the Motion results of the service.
     */
    private class SensorEventTask extends AsyncTask<Void, Void, Void> {
        private final float[] values;
        private final long timestamp;
        private final int sensorType;

        SensorEventTask(SensorEvent event) {
            values = event.values.clone();
            timestamp = event.timestamp;
            sensorType = event.sensor.getType();
        }

        @Override
        protected Void doInBackground(Void ... params) {
            // Fetched again for every event and stored in the shared field, so checkForAlert
            // always runs on the instance the Locator returns now.
            emergency = Locator.getEmergency(getApplicationContext());


            // Emergency Mode fast initialization
            // Suspended State
            // Blocked State
            // NaN event

            if (emergency.getAlertState() == AlertState.Alert || emergency.getAlertState() == AlertState.PostAlert) {
                emergency.checkForAlert();
                return null;
            }
            else {
				if (emergency.getSuspended()) {
					return null;
				}
				
           		if (emergency.getUserNotification().isMeasurementBlocked()) {
           			return null;
           		}
				
                // Only the first component is tested; a reading whose first value is NaN is
                // dropped before any shared state changes.
                if (Float.isNaN(values[0])) {
                    return null;
                }
            }



            // A sensor type with no matching case changes nothing, and the result steps below then
            // use the type left by the previous reading.
            switch (sensorType) {
                case Sensor.TYPE_ACCELEROMETER:
                    sensorTypeNothilfe = SensorType.TYPE_ACCELEROMETER;
                    // The values were copied in the constructor because the framework may reuse
                    // the SensorEvent and its array after the callback returns.
                    acceleratorVector = sensorEvent.addSensortEvent(values, timestamp, SensorType.TYPE_ACCELEROMETER).getGravityVector();
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                /*
                 * Magnetic field readings are only used with at least medium accuracy.
                 */

                    if (accuracyMagneticField >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
                    {
                        sensorTypeNothilfe = SensorType.TYPE_MAGNETIC_FIELD;
                        // Stores this task's own copy of the values, so later readings cannot
                        // change it.
                        magneticFieldVector = values;
                    }

                    break;

                case Sensor.TYPE_LINEAR_ACCELERATION:
                    sensorTypeNothilfe = SensorType.TYPE_LINEAR_ACCELERATION;
                    acceleratorVector = sensorEvent.addSensortEvent(values, timestamp, SensorType.TYPE_LINEAR_ACCELERATION).getGravityVector();
                    break;

                case Sensor.TYPE_GYROSCOPE:
                     sensorTypeNothilfe = SensorType.TYPE_GYROSCOPE;
                     // Setting the type to gyroscope means that neither result step below runs for
                     // this reading.
                     gyroscopeVector = values;
                    break;
            }

            // The acceleration result is updated only for the two accelerometer types. The angle
            // step also accepts magnetic readings: a magnetic event at medium accuracy updates the
            // angle from the last stored accelerometer vector at this event's timestamp, while the
            // acceleration result stays as it was.
            if (acceleratorVector != null && Float.isNaN(acceleratorVector[0]) == false &&
                    (sensorTypeNothilfe == SensorType.TYPE_ACCELEROMETER || sensorTypeNothilfe == SensorType.TYPE_LINEAR_ACCELERATION)) {
                acceleration.setAccelerationResult(accelerationMeasurement.addSensortEvent(acceleratorVector,  timestamp, sensorTypeNothilfe));
            }

            if (acceleratorVector != null && Float.isNaN(acceleratorVector[0]) == false &&
                    (sensorTypeNothilfe == SensorType.TYPE_ACCELEROMETER || sensorTypeNothilfe == SensorType.TYPE_LINEAR_ACCELERATION || sensorTypeNothilfe == SensorType.TYPE_MAGNETIC_FIELD)) {
                acceleration.setAngleResult(angleMeasurement.addSensortEvent(acceleratorVector,  timestamp, sensorTypeNothilfe));
            }

            // Runs after every reading that passed the filters, including gyroscope readings and
            // low-accuracy magnetic ones that updated no result.
            emergency.checkForAlert();

            return null;
        }
    }
}
