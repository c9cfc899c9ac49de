/*
 * Same contract as the acceleration interface, but producing AngleResult values from each tagged,
 * timestamped sample.
 */
package elverix.nothilfe.three_dimension.sensor;

import elverix.nothilfe.data_transferrable_objects.AngleResult;

public interface ISensorAngleEvent {
    AngleResult addSensortEvent(float[] event, long timestamp, SensorType sensorType);
    AngleResult getMeasurementResult();
}
