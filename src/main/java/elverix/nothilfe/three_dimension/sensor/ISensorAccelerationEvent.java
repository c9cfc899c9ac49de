/*
 * Contract for acceleration processing: each sensor sample is passed with its timestamp and type
 * and yields a result, and getMeasurementResult returns the current one.
 */
package elverix.nothilfe.three_dimension.sensor;

import elverix.nothilfe.data_transferrable_objects.AccelerationResult;

public interface ISensorAccelerationEvent {
    AccelerationResult addSensortEvent(float[] event, long timestamp, SensorType sensorType);
    AccelerationResult getMeasurementResult();
}
