/*
 * Keeps a rolling queue of recent three-axis readings and, for each event, reports the magnitude
 * of the current reading plus the largest per-axis change in absolute value between the oldest
 * queued reading and each later one. addSensortEvent trims the queue, appends the reading unless
 * its x value is NaN, calls getDeltaResult to rebuild deltaMeanGravityVector, then packs both
 * magnitudes and the queue size into an AccelerationResult. That result is kept in a field and
 * returned again by getMeasurementResult. getMeanResult fills meanGravityVector with a per-axis
 * average, using the same delta logic.
 */
package elverix.nothilfe.three_dimension.measurement.measurement;

import elverix.nothilfe.data_transferrable_objects.AccelerationResult;
import elverix.nothilfe.data_transferrable_objects.Measurement;
import elverix.nothilfe.helpers.DateAndTime;
import elverix.nothilfe.three_dimension.sensor.ISensorAccelerationEvent;
import elverix.nothilfe.three_dimension.sensor.SensorType;

import java.util.LinkedList;
import java.util.Queue;

public class AccelerationMeasurement  implements ISensorAccelerationEvent {

    private Queue<Measurement> measurements = new LinkedList<>();
    /**
     * Trimming runs before the add and only when the size exceeds this limit, so a steady stream
     * holds 21 readings: at 20 nothing is removed, the add makes 21, and each later event removes
     * one and adds one.
     */
    private final int maxMeasurements = 20;

    private AccelerationResult accelerationResult = null;

    float[] meanGravityVector = new float[3];
    float[] deltaMeanGravityVector = new float[3];
    float[] lastGravityVector = new float[3];

    @Override
    public AccelerationResult addSensortEvent(float[] values, long timestamp, SensorType sensorType) {
        // An exception anywhere below, for example from an array shorter than three, is caught,
        // and the previous result, or null, is returned.
        try {
            // nur die 20 letzen Werte sichern
            if (measurements.size() > maxMeasurements) {
                measurements.remove();
            }
            // wenn Werte vorhanden sind, an Queue hinzufügen
            if (!Float.isNaN(values[0])) {
                // A NaN x skips storing, yet the result below is still built from these values.
                measurements.add(new Measurement(values.clone(), timestamp));
            }

            // calculate Result
            getDeltaResult();

            // message filled
            meanGravityVector = values.clone();

            // The magnitude uses the current reading just copied into meanGravityVector, not an
            // average.
            double vectorAMoments = Math.sqrt(meanGravityVector[0] * meanGravityVector[0] + meanGravityVector[1] * meanGravityVector[1] + meanGravityVector[2] * meanGravityVector[2]);
            double vectorDeltaGravity = Math.sqrt(deltaMeanGravityVector[0] * deltaMeanGravityVector[0] + deltaMeanGravityVector[1] * deltaMeanGravityVector[1] + deltaMeanGravityVector[2] * deltaMeanGravityVector[2]);

            // With an empty queue, getDeltaResult leaves the delta vector from the previous event
            // in place.
            accelerationResult = new AccelerationResult(vectorAMoments, meanGravityVector, vectorDeltaGravity, deltaMeanGravityVector, timestamp, DateAndTime.GetCurrentLocalTime(), measurements.size());

        } catch (Exception e) {
        }

        return  accelerationResult;
    }

    @Override
    public AccelerationResult getMeasurementResult() {
        return accelerationResult;
    }

    private void getMeanResult() {
        int count = 0;
        for(Measurement measurement : measurements) {
            if (count == 0) {
                // falls nur ein Wert vorhanden
                // zur Berechnung des delta-Wertes lastGravityVector mit Startwert initialisieren
                for (int i = 0; i <= 2; i++) {
                    deltaMeanGravityVector[i] = 0f;
                }
                meanGravityVector = measurement.getGravityVector().clone();
                lastGravityVector = measurement.getGravityVector().clone();
            }

            for (int i = 0; i <= 2; i++) {
                if (count > 0) {
                    meanGravityVector[i] = meanGravityVector[i] + measurement.getGravityVector()[i];
                    // Werte sollen als absolut gewertet werden
                    float deltaValue = Math.abs(Math.abs(measurement.getGravityVector()[i]) - Math.abs(lastGravityVector[i]));
                    if (deltaValue > deltaMeanGravityVector[i]) {
                        deltaMeanGravityVector[i] = Math.abs(Math.abs(measurement.getGravityVector()[i]) - Math.abs(lastGravityVector[i]));
                    }
                }
            }
            count++;
        }

        for (int i = 0; i <= 2; i++) {
            // Example: x values 2, 4 and 6 sum to 12 and divide to 4; with an empty queue count is
            // 0 and the division gives non-finite values.
            meanGravityVector[i] = meanGravityVector[i] / count;
        }

    }

    /**
     * lastGravityVector is set only for the first queued reading, so every delta is measured
     * against the oldest reading, not the previous one; x values 1, -3 and 2 give deltas 2 and 1,
     * keeping 2.
     */
    private void getDeltaResult() {
        try {
            int count = 0;
            for (Measurement measurement : measurements) {
                if (count == 0) {
                    // falls nur ein Wert vorhanden
                    // zur Berechnung des delta-Wertes lastGravityVector mit Startwert initialisieren
                    for (int i = 0; i <= 2; i++) {
                        deltaMeanGravityVector[i] = 0f;
                    }
                    lastGravityVector = measurement.getGravityVector().clone();
                }

                for (int i = 0; i <= 2; i++) {
                    if (count > 0) {
                        // Werte sollen als absolut gewertet werden
                        float deltaValue = Math.abs(Math.abs(measurement.getGravityVector()[i]) - Math.abs(lastGravityVector[i]));
                        if (deltaValue > deltaMeanGravityVector[i]) {
                            deltaMeanGravityVector[i] = Math.abs(Math.abs(measurement.getGravityVector()[i]) - Math.abs(lastGravityVector[i]));
                        }
                    }
                }


                count++;
            }
        } catch (Exception e) {

        }
    }
}
