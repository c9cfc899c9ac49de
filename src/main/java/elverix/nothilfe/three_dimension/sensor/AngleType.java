/*
 * Angle sources; AccelerationSensor selects the magnetic-field variant when it finds a
 * magnetometer.
 */
package elverix.nothilfe.three_dimension.sensor;

public enum AngleType {
    accelerationAndMagneticField,
    acceleration
}
