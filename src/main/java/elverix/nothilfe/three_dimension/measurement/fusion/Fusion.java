/*
 * Computes the magnitude of each three-axis sensor reading and keeps it, with the raw values and
 * timestamps, as the latest AccelerationResult for getMeasurementResult.
 */
package elverix.nothilfe.three_dimension.measurement.fusion;

import elverix.nothilfe.data_transferrable_objects.AccelerationResult;
import elverix.nothilfe.helpers.DateAndTime;
import elverix.nothilfe.three_dimension.sensor.ISensorAccelerationEvent;
import elverix.nothilfe.three_dimension.sensor.SensorType;

public class Fusion implements ISensorAccelerationEvent {

    private AccelerationResult accelerationResult = null;

    @Override
    public AccelerationResult addSensortEvent(float[] values, long timestamp, SensorType sensorType) {
        // Only the first three elements are read, so the array needs at least three; (3, 4, 0)
        // gives 5.
        double vectorAMoments = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
        // The caller's array is handed over here without cloning.
        accelerationResult = new AccelerationResult(vectorAMoments, values, timestamp, DateAndTime.GetCurrentLocalTime(), 1);

        return accelerationResult;
    }

    @Override
    public AccelerationResult getMeasurementResult() {
        return accelerationResult;
    }
}
