/*
 * Maps an AccelerationType to a newly created ISensorAccelerationEvent implementation:
 * LowPassFilter, LinearAcceleration or Fusion. Each call builds a fresh instance, so callers never
 * share sensor state.
 */
package elverix.nothilfe.Factory;

import elverix.nothilfe.three_dimension.measurement.fusion.Fusion;
import elverix.nothilfe.three_dimension.measurement.linear_accelearation.LinearAcceleration;
import elverix.nothilfe.three_dimension.measurement.low_pass.LowPassFilter;
import elverix.nothilfe.three_dimension.sensor.AccelerationType;
import elverix.nothilfe.three_dimension.sensor.ISensorAccelerationEvent;

/**
 * Generates different sensors types for acceleration config
 */
public class SensorFactory {
    /**
     * Get a sensor for acceleration process flow
     *
     * @param accelerationType type of acceleration processing
     * @return ISensorAccelerationEvent
     * @see ISensorAccelerationEvent
     */
    public static ISensorAccelerationEvent GetSensor(AccelerationType accelerationType) {
        // A switch on an enum throws NullPointerException when accelerationType is null, so a null
        // type never reaches the default branch.
        ISensorAccelerationEvent sensor = null;
        switch (accelerationType) {
            case LowPass: {
                sensor = new LowPassFilter();
                break;
            }
            case LinearAcceleration: {
                sensor = new LinearAcceleration();
                break;
            }
            case Fusion: {
                sensor = new Fusion();
                break;
            }
            // Any enum constant not listed above falls back to the low-pass filter, the same
            // result as LowPass.
            default: {
                sensor = new LowPassFilter();
                break;
            }
        }
        return sensor;
    }
}
