/*
 * Holds one acceleration snapshot: a gravity magnitude and vector, an optional change in gravity
 * with its vector, the sensor and system timestamps of the last reading, and a validity flag. The
 * flag is set once in the constructor from a measurement count, and no setter can change it later.
 * Arrays are stored as passed in, not copied.
 */
package elverix.nothilfe.data_transferrable_objects;

public class AccelerationResult {
    private double gravity;
    private float[] gravityVector;
    private long lastSensorTimestamp;
    private long lastOperatingSystemTimeStamp;
    private double deltaGravity;
    private float[] deltaGravityVector;
    private boolean isValid;

    public AccelerationResult() {
    }

    /**
     * Validity needs at least five motion measurements: a count of 4 leaves isValid false, and 5
     * sets it true. The caller's arrays are kept as they are, so later writes to them show through
     * the getters.
     */
    public AccelerationResult(double gravity, float[] gravityVector, double deltaGravity, float[] deltaGravityVector, long lastSensorTimestamp, long lastOperatingSystemTimeStamp, int motionMeasurementsCount) {
        this.gravity = gravity;
        this.gravityVector = gravityVector;
        this.lastSensorTimestamp = lastSensorTimestamp;
        this.lastOperatingSystemTimeStamp = lastOperatingSystemTimeStamp;
        this.deltaGravity = deltaGravity;
        this.deltaGravityVector = deltaGravityVector;
        this.isValid = false;
        if (motionMeasurementsCount >= 5) {
            this.isValid = true;
        }
    }

    /**
     * Leaves deltaGravity at 0 and deltaGravityVector null, so callers of the delta getters must
     * allow for that. The same five-measurement rule sets isValid.
     */
    public AccelerationResult(double gravity, float[] gravityVector, long lastSensorTimestamp, long lastOperatingSystemTimeStamp, int motionMeasurementsCount) {
        this.gravity = gravity;
        this.gravityVector = gravityVector;
        this.lastSensorTimestamp = lastSensorTimestamp;
        this.lastOperatingSystemTimeStamp = lastOperatingSystemTimeStamp;
        this.isValid = false;
        if (motionMeasurementsCount >= 5) {
            this.isValid = true;
        }
    }

    public boolean getIsValid()
    {
        return this.isValid;
    }

    public double getGravity() {
        return gravity;
    }

    public float[] getDeltaGravityVector() {
        return deltaGravityVector;
    }

    public double getDeltaGravity() {
        return deltaGravity;
    }

    public float[] getGravityVector() {
        return gravityVector;
    }

    public long getLastSensorTimestamp() {
        return lastSensorTimestamp;
    }

    public long getLastOperatingSystemTimeStamp() {
        return lastOperatingSystemTimeStamp;
    }
}
