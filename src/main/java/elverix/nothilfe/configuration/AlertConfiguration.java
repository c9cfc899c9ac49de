/*
 * Keeps the alert thresholds and timings as a process-wide singleton built on the InternalStore
 * base class. getInstance has to run before anything else, because the private constructor reads
 * the static context that getInstance sets. construct then stores the sensor configuration and
 * loads every value. Each getter reloads all six fields when the store reports it is not loaded,
 * and each setter updates its field and writes it back under its key name, all under the instance
 * lock.
 */
package elverix.nothilfe.configuration;

import elverix.nothilfe.baseclass.InternalStore;

import android.content.Context;

public class AlertConfiguration extends InternalStore {

    /**
     * Replaced on every getInstance call, but the store only reads it once, when the single
     * instance is built.
     */
    private static Context applicationContext;
    private static AlertConfiguration internalInstance;
    SensorConfiguration sensorConfiguration;
    /**
     * These initial values match the defaults passed in reload, so a field reads the same before
     * and after a first load with nothing stored; change both places together.
     */
    float movementAlertThresholdGravity = 0.4F;
    float angleAlertThresholdDegrees = 40.0F;
    long movementAlertTimeSeconds = 90L;
    long angleAlertTimeSeconds = 60L;;
    float impactThresholdGravity = 9999.0F;;
    float freeFallThresholdGravity = 9999.0F;;

    /**
     * Key names under which each value is stored; renaming one makes earlier saved values
     * unreachable, so the reload default applies instead.
     */
    private final String movementAlertThresholdGravityName = "movementAlertThresholdGravity";
    private final String angleAlertThresholdDegreesName = "angleAlertThresholdDegrees";
    private final String movementAlertTimeSecondsName = "movementAlertTimeSeconds";
    private final String angleAlertTimeSecondsName = "angleAlertTimeSeconds";
    private final String impactThresholdGravityName = "impactThresholdGravity";
    private final String freeFallThresholdGravityName = "freeFallThresholdGravity";

    private AlertConfiguration() {
        // The static context must already be set here, which holds only because getInstance
        // assigns it before calling new.
        super(applicationContext, "AlertConfiguration");
    }

    /**
     * Loading here means the fields reflect stored values right after setup, without waiting for a
     * getter to see the store as not loaded.
     */
    public void construct(SensorConfiguration sensorConfiguration) {
        this.sensorConfiguration = sensorConfiguration;
        reload();
    }

    /**
     * Synchronized on the class, so concurrent first calls create exactly one instance.
     */
    public synchronized static AlertConfiguration getInstance(Context context) {
        applicationContext = context;
        if (internalInstance == null) {
            internalInstance = new AlertConfiguration();
        }
        return internalInstance;
    }

    /**
     * Refreshes all six fields at once, each falling back to the same default as its initializer;
     * callers already hold the instance lock.
     */
    private synchronized void reload() {
        this.movementAlertThresholdGravity = super.getFloatValue(movementAlertThresholdGravityName, 0.4F);
        this.angleAlertThresholdDegrees = super.getFloatValue(angleAlertThresholdDegreesName, 40.0F);
        this.movementAlertTimeSeconds = super.getLongValue(movementAlertTimeSecondsName, 90L);
        this.angleAlertTimeSeconds = super.getLongValue(angleAlertTimeSecondsName, 60L);
        this.impactThresholdGravity = super.getFloatValue(impactThresholdGravityName, 9999.0F);
        this.freeFallThresholdGravity = super.getFloatValue(freeFallThresholdGravityName, 9999.0F);

    }

    /**
     * Synchronized and reentrant, so the six setters run under one lock and other threads never
     * see a half-applied set. Arguments are applied in call order, not parameter order, and each
     * one is written to the store separately.
     */
    public synchronized void setAlertConfiguration(float movementAlertThresholdGravity, long movementAlertTimeSeconds,
                                      float angleAlertThresholdDegrees, long angleAlertTimeSeconds,
                                      float impactThresholdGravity, float freeFallThresholdGravity) {
        setMovementAlertThresholdGravity (movementAlertThresholdGravity);
        setMovementAlertTimeSeconds (movementAlertTimeSeconds);
        setAngleAlertThresholdDegrees (angleAlertThresholdDegrees);
        setAngleAlertTimeSeconds (angleAlertTimeSeconds);
        setImpactThresholdGravity (impactThresholdGravity);
        setFreeFallThresholdGravity (freeFallThresholdGravity);
    }

    /**
     * The reload check in every getter refreshes all fields, not just the one returned.
     */
    public synchronized float getMovementAlertThresholdGravity() {
        if (!super.isLoaded())
            reload();
        return movementAlertThresholdGravity;
    }

    /**
     * The field is updated before the store write, so a later getter returns the new value even if
     * the store has not reloaded.
     */
    public synchronized void setMovementAlertThresholdGravity(float movementAlertThresholdGravity) {
        this.movementAlertThresholdGravity = movementAlertThresholdGravity;
        super.setValue(this.movementAlertThresholdGravity, movementAlertThresholdGravityName);
    }

    public synchronized float getAngleAlertThresholdDegrees() {
        if (!super.isLoaded())
            reload();
        return angleAlertThresholdDegrees;
    }

    public synchronized void setAngleAlertThresholdDegrees(float angleAlertThresholdDegrees) {
        this.angleAlertThresholdDegrees = angleAlertThresholdDegrees;
        super.setValue(this.angleAlertThresholdDegrees, angleAlertThresholdDegreesName);
    }

    public synchronized long getMovementAlertTimeSeconds() {
        if (!super.isLoaded())
            reload();
        return movementAlertTimeSeconds;
    }

    public synchronized void setMovementAlertTimeSeconds(long movementAlertTimeSeconds) {
        this.movementAlertTimeSeconds = movementAlertTimeSeconds;
        super.setValue(this.movementAlertTimeSeconds, movementAlertTimeSecondsName);
    }

    public synchronized long getAngleAlertTimeSeconds() {
        if (!super.isLoaded())
            reload();
        return angleAlertTimeSeconds;
    }

    public synchronized void setAngleAlertTimeSeconds(long angleAlertTimeSeconds) {
        this.angleAlertTimeSeconds = angleAlertTimeSeconds;
        super.setValue(this.angleAlertTimeSeconds, angleAlertTimeSecondsName);
    }

    /**
     * The default of 9999 g for this and the free-fall threshold is far above the movement default
     * of 0.4 g.
     */
    public synchronized float getImpactThresholdGravity() {
        if (!super.isLoaded())
            reload();
        return impactThresholdGravity;
    }

    public synchronized void setImpactThresholdGravity(float impactThresholdGravity) {
        this.impactThresholdGravity = impactThresholdGravity;
        super.setValue(this.impactThresholdGravity, impactThresholdGravityName);
    }

    public synchronized float getFreeFallThresholdGravity() {
        if (!super.isLoaded())
            reload();
        return freeFallThresholdGravity;
    }

    public synchronized void setFreeFallThresholdGravity(float freeFallThresholdGravity) {
        this.freeFallThresholdGravity = freeFallThresholdGravity;
        super.setValue(this.freeFallThresholdGravity, freeFallThresholdGravityName);
    }
}
