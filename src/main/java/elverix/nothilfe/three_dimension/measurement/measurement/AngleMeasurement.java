/*
 * Converts accelerometer readings into three tilt angles in degrees, queues recent angle triples
 * and reports their element-wise mean as an AngleResult. addSensortEvent forwards to
 * addPoorSensorEvent, which drops any other sensor type, turns the reading into angles with
 * calculateDegrees, stores them unless x is NaN, then averages the queue with getMeanResult. The
 * gravity field carries the reading through these steps. Other conversions scale the components by
 * 90 over the vector length, and CalculateMeasurementResult derives an orientation through
 * SensorManager from gravity and geomagnetic.
 */
package elverix.nothilfe.three_dimension.measurement.measurement;

import elverix.nothilfe.data_transferrable_objects.AngleResult;
import elverix.nothilfe.data_transferrable_objects.Measurement;
import elverix.nothilfe.helpers.DateAndTime;
import elverix.nothilfe.three_dimension.measurement.low_pass.LowPassFilter;
import elverix.nothilfe.three_dimension.sensor.ISensorAngleEvent;
import elverix.nothilfe.three_dimension.sensor.SensorType;

import android.hardware.SensorManager;

import java.util.LinkedList;
import java.util.Queue;

public class AngleMeasurement implements ISensorAngleEvent {

    private float[] gravityVector = new float[3];
    private float[] rotationMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];
    private float[] angleVector = new float[3];

    private float[] gravity;
    private float[] geomagnetic;

    private LowPassFilter lowPassFilterMagneticField = new LowPassFilter();
    private LowPassFilter lowPassFilterAcceleration = new LowPassFilter();

    private float gravityAbsolutValue = 9.8f;

    private AngleResult angleResult = null;

    private Queue<Measurement> measurements = new LinkedList<>();
    /**
     * Trimming happens before the add, so the queue settles at 21 entries.
     */
    private final int maxMeasurements = 20;

    /**
     * Starts as zeros and is replaced only after a successful rotation-matrix computation.
     */
    private float[] lastGoodGravityVector = new float[3];

    /**
     * add an accelerometer event and return the mean angles of the stored values
     * @param timestamp nanotime of sensor
     * @return null for other sensor types, otherwise the mean result
     */
    public AngleResult addPoorSensorEvent(float[] values, long timestamp, SensorType sensorType, boolean getAveragesResult) {

        // we use only the accelerometer for the degrees
        if (sensorType == SensorType.TYPE_ACCELEROMETER) {
            // The copy matters because calculateDegrees writes the angles into its argument in
            // place, which would otherwise overwrite the caller's array.
            gravity = values.clone();
        } else {
            // switch um später weitere Werte zu erfassen
            return null;
        }

        // nur die 20 letzen Werte sichern
        if (measurements.size() > maxMeasurements) {
            measurements.remove();
        }

        // calculate Result
        gravity = calculateDegrees(gravity, getAveragesResult);

        // wenn Werte vorhanden sind, an Queue hinzufuegen
        if (!Float.isNaN(gravity[0])) {
            // A zero reading yields 0/0 in calculateDegrees, so x becomes NaN and the event is not
            // stored.
            measurements.add(new Measurement(gravity.clone(), timestamp));
        }

        // If nothing has been stored yet, getMeanResult gives NaN angles, an invalid result.
        gravity = getMeanResult();
        angleResult = new AngleResult(gravity, timestamp, DateAndTime.getCurrentTimestampInMillis());

        return angleResult;
    }


    /**
     * Scales each component by 90 over the vector length, and with convert false the array comes
     * back unchanged. For example (0, 0, 9.81) gives a scale of about 9.17, so y becomes 90, x
     * stays 0 and z becomes 90.
     */
    private float[] calculateDegreesSimple(float[] degrees, boolean convert) {

        float vectorA = 0;
        float aCal = 0;

        vectorA = (float)Math.sqrt(degrees[0] * degrees[0] + degrees[1] * degrees[1] + degrees[2] * degrees[2]);

        // rules of three
        aCal = 90f / vectorA;

        boolean xPositive = (degrees[1] >= 0 ? true : false);

        if (convert) {
            if (xPositive) {
                degrees[1] = aCal * Math.abs(degrees[1] - vectorA);
            } else {
                degrees[1] = aCal * Math.abs(degrees[1] - vectorA);
            }

            if (xPositive) {
                degrees[0] = aCal * Math.abs(degrees[0]);
            } else {
                degrees[0] = 90 + Math.abs(90 - aCal * Math.abs(degrees[0]));
            }

            if (degrees[2] > 0) {
                degrees[2] = aCal * Math.abs(degrees[2]);
            } else {
                degrees[2] = aCal * Math.abs(degrees[2]);
            }
        }

        return degrees;

    }

    /**
     * Works like calculateDegreesSimple, but y becomes its absolute scaled value. For negative y,
     * x maps to 90 plus the distance of its scaled value from 90, so an x of 0 gives 180.
     */
    private float[] calculateDegreesradgrad(float[] degrees, boolean convert) {

        float vectorA = 0;
        float aCal = 0;

        vectorA = (float)Math.sqrt(degrees[0] * degrees[0] + degrees[1] * degrees[1] + degrees[2] * degrees[2]);

        // rules of three
        aCal = 90f / vectorA;

        boolean xPositive = (degrees[1] >= 0 ? true : false);

        if (convert) {
            if (xPositive) {
                degrees[1] = Math.abs(degrees[1] * aCal);
            } else {
                degrees[1] = Math.abs(degrees[1] * aCal);
            }

            if (xPositive) {
                degrees[0] = Math.abs(degrees[0] * aCal);
            } else {
                degrees[0] = 90 + Math.abs(90 - Math.abs(degrees[0]) * aCal);
            }

            if (degrees[2] > 0) {
                degrees[2] = Math.abs(degrees[2] * aCal);
            } else {
                degrees[2] = Math.abs(degrees[2] * aCal);
            }
        }

        return degrees;

    }


    /**
     * Each axis angle is the arctangent of that component over the length of the other two, with z
     * using the inverse ratio, and the results overwrite the argument. For example (0, 9.81, 0)
     * gives x 0 and gives y and z 90 through division by zero to infinity, so the output is about
     * 0, 0, 0.
     */
    private float[] calculateDegrees(float[] degrees, boolean convert) {

        boolean xPositive = (gravity[1] > 0 ? true : false);

        // x
        double degreeX = Math.atan(degrees[0] / Math.sqrt(degrees[1] * degrees[1] + degrees[2] * degrees[2]));
        // y
        double degreeY = Math.atan(degrees[1] / Math.sqrt(degrees[0] * degrees[0] + degrees[2] * degrees[2]));
        // z
        double degreeZ = Math.atan(Math.sqrt(degrees[0] * degrees[0] + degrees[1] * degrees[1]) / degrees[2]);

        // Rad -> Grad
        degreeX = degreeX * 180 / 3.141592;
        degreeY = degreeY * 180 / 3.141592;
        degreeZ = degreeZ * 180 / 3.141592;

        // The sign of y picks the half range: positive y puts x and y in 0 to 90, otherwise in 90
        // to 180. For example (0, -9.81, 0) gives x 180 and y 180.
        if (degrees[1] > 0) {
            degrees[0] = (float)Math.abs(degreeX);
            degrees[1] = 90 - (float)degreeY;
        } else {
            degrees[0] = 180 - (float)Math.abs(degreeX);
            degrees[1] = 90 + (float)Math.abs(degreeY);
        }

        degrees[2] = 90 - (float)degreeZ;

        return degrees;
    }

    /**
     * Element-wise mean of the stored angles, e.g. x values 10 and 20 give 15; NaN when none are
     * stored.
     */
    private float[] getMeanResult() {
        int count = 0;
        float[] meanGravityVector = new float[3];
        for(Measurement measurement : measurements) {

            if (count == 0) {
                // The first entry is cloned so the sums below do not write into the stored
                // measurement's array.
                meanGravityVector = measurement.getGravityVector().clone();
            } else {
                for (int i = 0; i <= 2; i++) {
                    meanGravityVector[i] = meanGravityVector[i] + measurement.getGravityVector()[i];
                }
            }
            count++;
        }

        for (int i = 0; i <= 2; i++) {
            meanGravityVector[i] = meanGravityVector[i] / count;
        }

        return meanGravityVector;
    }

    /**
     * add an event and return the mean angles
     * @param timestamp nanotime of sensor
     * @return null or value
     */
    @Override
    public AngleResult addSensortEvent(float[] values, long timestamp, SensorType sensorType) {
        // The conversion flag is fixed to true, and non-accelerometer events still return null.
        return addPoorSensorEvent(values, timestamp, sensorType, true);
    }



    /**
     * Runs only when both gravity and geomagnetic are set; otherwise gravityVector is returned as
     * it stands. On success, SensorManager.getOrientation fills azimuth, pitch and roll in
     * radians.
     */
    private float[] CalculateMeasurementResult() {
        // Rotationsmatrix laden
        if (gravity != null && geomagnetic != null) {
            boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);

            if (success) {
                // Rotationsmatrix lesen
                SensorManager.getOrientation(rotationMatrix, gravityVector);
                lastGoodGravityVector = gravityVector.clone();
            } else {
                // If getRotationMatrix fails, the last successful orientation is reused, which is
                // zeros at first.
                gravityVector = lastGoodGravityVector.clone();
            }
        }
        return gravityVector;
    }

    @Override
    public AngleResult getMeasurementResult() {
        // Returns null; the angles come only from the return value of addSensortEvent.
        return null;
    }
}
