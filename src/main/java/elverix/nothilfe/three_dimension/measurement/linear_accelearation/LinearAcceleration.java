/*
 * Wraps each three-axis reading and its Euclidean magnitude in an AccelerationResult, keeping only
 * the most recent one; nothing else carries over between events.
 */
package elverix.nothilfe.three_dimension.measurement.linear_accelearation;

import elverix.nothilfe.data_transferrable_objects.AccelerationResult;
import elverix.nothilfe.helpers.DateAndTime;
import elverix.nothilfe.three_dimension.sensor.ISensorAccelerationEvent;
import elverix.nothilfe.three_dimension.sensor.SensorType;

public class LinearAcceleration implements ISensorAccelerationEvent {
    /**
     * Null until the first event, so getMeasurementResult returns null before then.
     */
    private AccelerationResult accelerationResult = null;

    @Override
    public AccelerationResult addSensortEvent(float[] values, long timestamp, SensorType sensorType) {
        double vectorAMoments = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
        // The sample count is fixed at 1; for example (0, 0, 9.81) gives a magnitude of 9.81.
        accelerationResult = new AccelerationResult(vectorAMoments, values, timestamp, DateAndTime.GetCurrentLocalTime(), 1);

        return accelerationResult;
    }

    @Override
    public AccelerationResult getMeasurementResult() { return accelerationResult; }
}
