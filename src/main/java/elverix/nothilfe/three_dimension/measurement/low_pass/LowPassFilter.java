package elverix.nothilfe.three_dimension.measurement.low_pass;

import elverix.nothilfe.data_transferrable_objects.AccelerationResult;
import elverix.nothilfe.helpers.DateAndTime;
import elverix.nothilfe.three_dimension.sensor.ISensorAccelerationEvent;
import elverix.nothilfe.three_dimension.sensor.SensorType;

public class LowPassFilter implements ISensorAccelerationEvent {

    private static final float timeConstant = 0.297f;

    private float[] gravityVector = {Float.NaN, Float.NaN, Float.NaN};

    private long timestampOld = 0;
    private int count = 0;

    AccelerationResult accelerationResult = null;

    /**
     * calculate an adaptive low pass filter
     * @param timestamp nanotime from sensor
     */
    @Override
    public AccelerationResult addSensortEvent(float[] values, long timestamp, SensorType sensorType) {

        float alpha = getAlpha();

        // The array starts as NaN, so the first event copies the raw values; later events blend.
        if (Float.isNaN((gravityVector[0]))) {
            this.gravityVector = values.clone();
        } else {
            for (int i = 0; i <= 2; i++) {
                // Exponential smoothing: each axis moves the fraction alpha toward the new value,
                // e.g. old 0, new 10, alpha 0.1 gives 1.
                this.gravityVector[i] = this.gravityVector[i] + (values[i] - this.gravityVector[i]) * alpha;
            }
        }

        double vectorAMoments = Math.sqrt(this.gravityVector[0] * this.gravityVector[0] + this.gravityVector[1] * this.gravityVector[1] + this.gravityVector[2] * this.gravityVector[2]);
        accelerationResult = new AccelerationResult(vectorAMoments, this.gravityVector, timestamp, DateAndTime.GetCurrentLocalTime(), 1);

        return accelerationResult;
    }

    private float getAlpha() {
        // The first call starts the clock and returns a fixed alpha of 0.1, unused as the first
        // event is copied.
        if (timestampOld == 0) {
            timestampOld = System.nanoTime();
            return 0.1f;
        }

        // Seconds since the first call, not since the previous event.
        final float dt = (System.nanoTime() - timestampOld) / 1000000000.0f;
        // Mean seconds per event, e.g. 50 events over 1 s gives 0.02.
        count++;
        float frequenz = 1 / (count / dt);
        // For example, 0.02 / (0.297 + 0.02) gives an alpha of about 0.063.
        float alpha = frequenz / (timeConstant + frequenz);

        return alpha;
    }

    @Override
    public AccelerationResult getMeasurementResult() {
        return null;
    }
}
