/*
 * Singleton recording which hardware sensors the device has and the chosen acceleration and angle
 * modes. Until Sensor(ctx) runs, all flags are false, the acceleration type is LowPass and the
 * angle type is acceleration. Sensor queries SensorManager for each default sensor and then
 * reconciles the configured AccelerationType with what exists.
 */
package elverix.nothilfe.three_dimension.sensor;

import elverix.nothilfe.configuration.AccelerationConfiguration;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * the class to obtain the sensory data
 */
public class AccelerationSensor {

    /**
     * Created eagerly when the class loads, and shared by every caller of getInstance.
     */
    private static final AccelerationSensor ourInstance = new AccelerationSensor();

    SensorManager sensorManager;
    /**
     * Flags are only ever set to true, so a later call to Sensor cannot clear them.
     */
    private boolean magneticField = false;
    private boolean gyroscope = false;
    private boolean gravity = false;
    private boolean linearAcceleration = false;
    private boolean acceleration = false;



    /**
     * Stays LowPass unless Sensor picks LinearAcceleration or Fusion. A configured LowPass or Off
     * leaves it unchanged.
     */
    private AccelerationType accelerationType = AccelerationType.LowPass;
    private AngleType angleType = AngleType.acceleration;

    public AccelerationType getAccelerationType() {
        return accelerationType;
    }


    public AngleType getAngleType() {
        return angleType;
    }

    public static AccelerationSensor getInstance() {
        return ourInstance;
    }

    /**
     * private constructor of the singleton
     */
    private AccelerationSensor() {
    }

    /**
     * Judging the existence of the sensory data
     */
    public void Sensor(Context ctx) {
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);

        // getDefaultSensor returns null when the device has no sensor of that type.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            magneticField = true;
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            gyroscope = true;
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
            gravity = true;
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null) {
            linearAcceleration = true;
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            acceleration = true;
        }

        // Auto prefers linear acceleration. Fusion needs gyroscope, accelerometer and magnetometer
        // together. Without either, the type keeps its previous value.
        if (AccelerationConfiguration.getInstance().getAccelerationType() == AccelerationType.Auto){
            if (linearAcceleration) {
                accelerationType = AccelerationType.LinearAcceleration;
            }
            else if (gyroscope && acceleration && magneticField) {
                accelerationType = AccelerationType.Fusion;
            }
        }
        // An explicit request takes effect only if the hardware exists. For example, Fusion on a
        // device without a gyroscope keeps LowPass.
        if (AccelerationConfiguration.getInstance().getAccelerationType() == AccelerationType.LinearAcceleration && linearAcceleration) {
            accelerationType = AccelerationType.LinearAcceleration;
        }
        if (AccelerationConfiguration.getInstance().getAccelerationType() == AccelerationType.Fusion && gyroscope && acceleration && magneticField) {
            accelerationType = AccelerationType.Fusion;
        }

        // A magnetometer with a linear or raw accelerometer selects the magnetic-field angle type.
        if (magneticField && (linearAcceleration || acceleration)) {
            angleType = AngleType.accelerationAndMagneticField;
        }

    }

    public boolean isMagneticField() {
        return magneticField;
    }

    public boolean isGyroscope() {
        return gyroscope;
    }

    public boolean isGravity() {
        return gravity;
    }

    public boolean isLinearAcceleration() {
        return linearAcceleration;
    }

    public boolean isAcceleration() {
        return acceleration;
    }



}
