/*
 * Sensor kinds used to tag samples passed to the event interfaces.
 */
package elverix.nothilfe.three_dimension.sensor;

public enum SensorType {
    TYPE_MAGNETIC_FIELD,
    TYPE_GYROSCOPE,
    TYPE_GRAVITY,
    TYPE_LINEAR_ACCELERATION,
    TYPE_ACCELEROMETER
}
