/*
 * Acceleration processing modes; Auto lets AccelerationSensor choose from the hardware present.
 */
package elverix.nothilfe.three_dimension.sensor;

public enum AccelerationType {
    LowPass,
    LinearAcceleration,
    Fusion,
    Auto,
    Off
}
