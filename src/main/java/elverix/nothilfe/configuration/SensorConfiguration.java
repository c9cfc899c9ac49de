/*
 * Stores four sensor on/off switches as a lazily created instance persisted through InternalStore
 * under "SensorConfiguration". Reads go through reload when super.isLoaded() is false, and each
 * setter caches the value and writes it under its key. When nothing is stored, movement, angle and
 * impact detection default to enabled and free fall to disabled.
 */
package elverix.nothilfe.configuration;

import elverix.nothilfe.baseclass.InternalStore;

import android.content.Context;

public class SensorConfiguration extends InternalStore {
    // class members
    private static SensorConfiguration internalInstance;
    /**
     * Set on each getInstance call before construction, because the private constructor passes it
     * to the base store.
     */
    private static Context applicationContext;

    // instance members
    boolean isMovementEnabled;
    boolean isAngleEnabled;
    boolean isImpactEnabled;
    boolean isFreeFallEnabled;

    private final String isMovementEnabledName = "isMovementEnabled";
    private final String isAngleEnabledName = "isAngleEnabled";
    private final String isImpactEnabledName = "isImpactEnabled";
    private final String isFreeFallEnabledName = "isFreeFallEnabled";

    /// standard functions
    public static synchronized SensorConfiguration getInstance(Context c) {
        applicationContext = c;
        if (internalInstance == null) {
            internalInstance = new SensorConfiguration();
        }
        return internalInstance;
    }

    private SensorConfiguration() {
        super(applicationContext, "SensorConfiguration");
    }

    /**
     * Rereads all four switches at once; any missing key takes the default given here.
     */
    private synchronized void reload() {
        isMovementEnabled = super.getBoolValue(isMovementEnabledName, true);
        isAngleEnabled = super.getBoolValue(isAngleEnabledName, true);
        isImpactEnabled = super.getBoolValue(isImpactEnabledName, true);
        isFreeFallEnabled = super.getBoolValue(isFreeFallEnabledName, false);
    }

    /// custom functions
    public void setSensorConfiguration(boolean isMovementEnabled, boolean isAngleEnabled, boolean isImpactEnabled, boolean isFreeFallEnabled) {
        // This method is not synchronized itself. Each setter takes the lock on its own, so
        // another thread can read a mix of old and new values between these four calls, which
        // persist in this order.
        setMovementEnabled(isMovementEnabled);
        setAngleEnabled(isAngleEnabled);
        setImpactEnabled(isImpactEnabled);
        setFreeFallEnabled(isFreeFallEnabled);
    }

    public synchronized boolean isMovementEnabled() {
        if (!super.isLoaded()) reload();
        return isMovementEnabled;
    }
    public synchronized void setMovementEnabled(boolean isEnabled) {
        isMovementEnabled = isEnabled;
        // The cached field is updated before it is persisted, so isMovementEnabled returns the new
        // value while the store stays loaded.
        setValue(isMovementEnabled, isMovementEnabledName);
    }

    public synchronized boolean isAngleEnabled() {
        if (!super.isLoaded()) reload();
        return isAngleEnabled;
    }
    public synchronized void setAngleEnabled(boolean isEnabled) {
        isAngleEnabled = isEnabled;
        setValue(isAngleEnabled, isAngleEnabledName);
    }

    public synchronized boolean isImpactEnabled() {
        if (!super.isLoaded()) reload();
        return isImpactEnabled;
    }
    public synchronized void setImpactEnabled(boolean isEnabled) {
        isImpactEnabled = isEnabled;
        setValue(isImpactEnabled, isImpactEnabledName);
    }

    public synchronized boolean isFreeFallEnabled() {
        if (!super.isLoaded()) reload();
        return isFreeFallEnabled;
    }
    public synchronized void setFreeFallEnabled(boolean isEnabled) {
        isFreeFallEnabled = isEnabled;
        setValue(isFreeFallEnabled, isFreeFallEnabledName);
    }

}
