/*
 * Holds one orientation reading as a three-element angle array, together with the sensor and
 * system timestamps it came from, and decides whether the reading can be used.
 */
package elverix.nothilfe.data_transferrable_objects;

public class AngleResult {
    private long lastSensorTimestamp = 0;
    private long lastOperatingSystemTimeStamp = 0;
    private float[] angle = new float[3];

    public AngleResult() {
    }

    public AngleResult(float[] angle, long lastSensorTimestamp, long lastOperatingSystemTimeStamp) {
        // Copies the array so later changes to the caller's array do not alter this result. A null
        // angle throws here.
        this.angle = angle.clone();
        this.lastSensorTimestamp = lastSensorTimestamp;
        this.lastOperatingSystemTimeStamp = lastOperatingSystemTimeStamp;
    }

    public float[] getAngleVetor() {
        return angle;
    }


    /**
     * A reading is valid only if the array exists, its first element is not NaN and a sensor
     * timestamp was set. The no-argument constructor leaves the timestamp at 0, so such objects
     * are never valid. An empty array makes angle[0] throw, and the catch turns that into false.
     */
    public boolean isAngleValid()
    {
        try {
            if (angle == null) {
                return false;
            }
            if (Float.isNaN(angle[0])) {
                return false;
            }
            if (lastSensorTimestamp == 0) {
                return false;
            }
            return true;
        }catch (Exception x){
            x.printStackTrace();
            return false;
        }
    }
    public long getLastSensorTimestamp() {
        return lastSensorTimestamp;
    }

    public long getLastOperatingSystemTimeStamp() {
        return lastOperatingSystemTimeStamp;
    }
}
