/*
 * Holds the acceleration type as an eagerly created singleton that starts as LowPass. construct
 * stores the sensor configuration that is handed in, and the synchronized accessors let threads
 * read and replace the type.
 */
package elverix.nothilfe.configuration;

import elverix.nothilfe.three_dimension.sensor.AccelerationType;

public class AccelerationConfiguration {
    /**
     * Created when the class loads, so getInstance never returns null and needs no context.
     */
    private static final AccelerationConfiguration ourInstance = new AccelerationConfiguration();
    SensorConfiguration sensorConfiguration;
    private AccelerationType accelerationType;

    private AccelerationConfiguration() {
        this.accelerationType = AccelerationType.LowPass;
    }

    public static AccelerationConfiguration getInstance() {
        return ourInstance;
    }

    public void construct(SensorConfiguration sensorConfiguration) {
        this.sensorConfiguration = sensorConfiguration;
    }

    /**
     * Both accessors lock on the instance, so a reader sees the latest type set by any thread.
     */
    public synchronized AccelerationType getAccelerationType() {
        return accelerationType;
    }

    public synchronized void setAccelerationType(AccelerationType accelerationType) {
        this.accelerationType = accelerationType;
    }

}
