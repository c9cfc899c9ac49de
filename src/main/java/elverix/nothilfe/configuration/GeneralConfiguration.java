/*
 * Holds the app's general settings as one lazily created instance whose values persist through the
 * InternalStore base class under the store name "GeneralConfiguration". Each getter checks
 * super.isLoaded() and, when that is false, calls reload to read every key at once, falling back
 * to a default given per key. Each setter writes the new value into its field and passes it with
 * its key name to setValue. All instance methods are synchronized on the single instance, so
 * reads, reloads and writes do not interleave. A separate in-memory loaded flag is kept for
 * callers and does not affect the getters.
 */
package elverix.nothilfe.configuration;

import elverix.nothilfe.baseclass.InternalStore;

import android.content.Context;

public class GeneralConfiguration extends InternalStore {
    private static GeneralConfiguration internalInstance;
    /**
     * Context from the latest getInstance call. Only the value present when the instance is first
     * built reaches the base constructor; contexts passed later are stored but nothing else in
     * this class reads them.
     */
    private static Context applicationContext;

    /**
     * Flag that callers set and clear through the three methods below. It is separate from
     * super.isLoaded(), which is what the getters actually check.
     */
    private boolean _isConfigurationLoaded = false;

    private String versionInfo;
    private boolean isRedButtonPressed;
    private boolean isStartOnBoot;
    private long versionUpdateNo;

    private boolean isRedButtonAllowed;
    /**
     * Field initializers such as this one only hold until reload runs, because reload overwrites
     * every field with the stored value or its own default. For example, layoutMode starts as an
     * empty string but reads back as "default" when its key is missing.
     */
    private boolean isAvoidDoze = true;
    private boolean isOkMessageEditable;
    private boolean isSuspendedEditable = true;
    private boolean isGsmCheckEditable = true;
    private boolean isGpsCheck = true;
    private boolean isGpsCheckEditable = true;
    private boolean isGpsCheckPermanent = true;

    private boolean isGsmCheck;
    private boolean isGps;
    private boolean isBle;

    private int fontSize;
    private int alertStageTextHeight;

    private String layoutMode = "";
    private boolean isSilent;

    private String kommunikation;
    private int kommunikationPause;

    /**
     * Key names under which each value is stored. The final ones are fixed here and the others are
     * assigned in the constructor. isOkMessageEditable is stored under the key held by
     * isOkMessageName, and versionUpdateNo is exposed through getVersionNumber.
     */
    private String versionUpdateNoName;
    private final String versionInfoName = "versionInfo";
    private final String isStartOnBootName = "isStartOnBoot";
    private final String isRedButtonPressedName = "isRedButtonPressed";
    private final String isRedButtonAllowedName = "isRedButtonAllowed";
    private final String isAvoidDozeName = "isAvoidDoze";
    private final String isOkMessageName = "isOkMessage";
    private final String isSuspendedEditableName = "isSuspendedEditable";
    private String isGsmCheckName;
    private String isGsmCheckEditableName;
    private String isGpsCheckName;
    private String isGpsCheckEditableName;
    private String isGpsCheckPermanentName;
    private String isGpsName;
    private String isBleName;
    private String isSilentName;

    private String layoutModeName;
    private String fontSizeName;
    private String alertStageTextHeightName;

    private String kommunikationName;
    private String kommunikationPauseName;

    public synchronized boolean isConfigurationLoaded() {
        return _isConfigurationLoaded;
    }
    public synchronized void resetConfigurationLoaded() {
        _isConfigurationLoaded = false;
    }
    public synchronized void setConfigurationLoaded() {
        _isConfigurationLoaded = true;
    }

    /**
     * Returns the one shared instance and builds it on the first call. The context is stored
     * before construction because the private constructor reads it from the static field. Once the
     * instance exists, a different context passed later does not change which store it was built
     * on.
     */
    public static synchronized GeneralConfiguration getInstance(Context c) {
        applicationContext = c;
        if (internalInstance == null) {
            internalInstance = new GeneralConfiguration();
        }
        return internalInstance;
    }

    /**
     * Reads every setting from the store in one pass and replaces all cached fields. A key with no
     * stored value gets the default passed here, for example true for the GPS and BLE flags and
     * false for isSilent and isStartOnBoot.
     */
    private synchronized void reload() {
        versionInfo = super.getStringValue(versionInfoName, "");
        versionUpdateNo = super.getLongValue(versionUpdateNoName, 0);
        isRedButtonPressed = super.getBoolValue(isRedButtonPressedName, false);
        isStartOnBoot = super.getBoolValue(isStartOnBootName, false);
        isRedButtonAllowed = super.getBoolValue(isRedButtonAllowedName, true);
        isAvoidDoze = super.getBoolValue(isAvoidDozeName, true);
        isOkMessageEditable = super.getBoolValue(isOkMessageName, false);
        isSuspendedEditable = super.getBoolValue(isSuspendedEditableName, true);
        isGps = super.getBoolValue(isGpsName, true);
        isBle = super.getBoolValue(isBleName, true);
        isGsmCheck = super.getBoolValue(isGsmCheckName, true);
        isGsmCheckEditable = super.getBoolValue(isGsmCheckEditableName, true);
        isGpsCheck = super.getBoolValue(isGpsCheckName, true);
        isGpsCheckEditable = super.getBoolValue(isGpsCheckEditableName, true);
        isGpsCheckPermanent = super.getBoolValue(isGpsCheckPermanentName, true);
        isSilent = super.getBoolValue(isSilentName, false);
        layoutMode = super.getStringValue(layoutModeName, "default");

        // Both heights default to -1 when nothing has been stored, and getFontSize and
        // getAlertStageTextHeight return that -1 widened to long.
        fontSize = super.getIntValue(fontSizeName, -1);
        alertStageTextHeight = super.getIntValue(alertStageTextHeightName, -1);

        // These defaults match the constructor's initial values, so a reload on an empty store
        // leaves kommunikation at "ApInUseTelefonie" and the pause at 120.
        kommunikation = super.getStringValue(kommunikationName, "ApInUseTelefonie");
        kommunikationPause = super.getIntValue(kommunikationPauseName, 120);


    }

	/**
	 * Always returns false, so the early returns it guards in the check getters below never run.
	 * Taking the lock on the class object does not change the result.
	 */
	public static boolean isShopVersion() {
		synchronized (GeneralConfiguration.class) {
            return false;
        }
	}
    /**
     * Private so that only getInstance builds it. It passes the static context and the store name
     * to the base class, then assigns the remaining key names, which must be set before reload or
     * any setter uses them.
     */
    private GeneralConfiguration() {
        super(applicationContext, "GeneralConfiguration");
        isGsmCheckName = "isGsmCheck";
        isGsmCheckEditableName = "isGsmCheckEditable";
        isGpsCheckName = "isGpsCheck";
        isGpsCheckEditableName = "isGpsCheckEditable";
        isGpsCheckPermanentName = "isGpsCheckPermanent";
        isGpsName = "isGps";
        isBleName = "isBle";
        isSilentName = "isSilent";
        versionUpdateNoName = "versionUpdateNo";
        layoutModeName = "layoutMode";
        fontSizeName = "fontSize";
        alertStageTextHeightName = "alertStageTextHeight";
        // Seeded with the same values that reload falls back to.
        kommunikation = "ApInUseTelefonie";
        kommunikationPause = 120;
        kommunikationName = "Kommunikation";
        kommunikationPauseName = "KommunikationPause";
    }
    public synchronized String getVersionInfo() {
        // Lazy load: whenever the store reports itself unloaded, reload refreshes all settings,
        // not just this one.
        if (!super.isLoaded()) reload();
        return versionInfo;
    }
    public synchronized boolean isGps() {
        if (!super.isLoaded()) reload();
        return isGps;
    }
    /**
     * Setters update the cached field first and then persist it under its key. A later getter
     * therefore returns the new value without reloading, as long as the store still reports itself
     * loaded.
     */
    public synchronized void setGps(boolean gps) {
        isGps = gps;
        super.setValue(isGps, isGpsName);
    }
    public synchronized boolean isGpsCheck() {
		// Skipped in practice because isShopVersion returns false. The value then comes from the
		// store and defaults to true.
		if (isShopVersion()) {
            return false;
        }
        if (!super.isLoaded()) {
            reload();
        }
        return isGpsCheck;
    }
    public synchronized void setGpsCheckEditable(boolean editable){
        isGpsCheckEditable = editable;
        super.setValue(isGpsCheckEditable, isGpsCheckEditableName);
    }
    public synchronized boolean isGpsCheckEditable() {
        if (isShopVersion()) {
            return false;
        }
        if (!super.isLoaded()) {
            reload();
        }
        return isGpsCheckEditable;
    }
    public synchronized void setGpsCheckPermanent(boolean permanent) {
        isGpsCheckPermanent = permanent;
        super.setValue(isGpsCheckPermanent, isGpsCheckPermanentName);
    }
    public synchronized boolean isGpsCheckPermanent() {
        if (isShopVersion()) {
            return false;
        }
        if (!super.isLoaded()) {
            reload();
        }
        return isGpsCheckPermanent;
    }
    public synchronized void setGpsCheck(boolean gpsCheck) {
        isGpsCheck = gpsCheck;
        super.setValue(isGpsCheck, isGpsCheckName);
    }
    public synchronized boolean isGsmCheck() {
        if (isShopVersion()) {
            return false;
        }
        if (!super.isLoaded()) {
            reload();
        }
        return isGsmCheck;
    }
    public synchronized void setGsmCheck(boolean isGsmCheck) {
        this.isGsmCheck = isGsmCheck;
        super.setValue(isGsmCheck, isGsmCheckName);
    }
    public synchronized void setGsmCheckEditable(boolean editable) {
        isGsmCheckEditable = editable;
        super.setValue(isGsmCheckEditable, isGsmCheckEditableName);
    }
    public synchronized boolean isGsmCheckEditable() {
        if (isShopVersion()) {
            return false;
        }
        if (!super.isLoaded()) {
            reload();
        }
        return isGsmCheckEditable;
    }
    public synchronized boolean isBle() {
        if (!super.isLoaded()) reload();
        return isBle;
    }
    public synchronized void setBle(boolean isBle) {
        this.isBle = isBle;
        super.setValue(isBle, isBleName);
    }
    public synchronized boolean isSilent() {
        if (!super.isLoaded()) reload();
        return isSilent;
    }
    public synchronized void setSilent(boolean isSilent) {
        this.isSilent = isSilent;
        super.setValue(isSilent, isSilentName);
    }


    public synchronized void setLayoutMode(String nameMode) {
        this.layoutMode = nameMode;
        super.setValue(layoutMode, layoutModeName);
    }
    public synchronized String getLayoutMode() {
        if (!super.isLoaded()) {
            reload();
        }
        return layoutMode;
    }


    /**
     * Persists the argument itself rather than the field; both hold the same string after the
     * assignment.
     */
    public synchronized void setVersionInfo (String vers) {
        this.versionInfo = vers;
        super.setValue(vers, versionInfoName);
    }
    /**
     * Returns the value stored under the key "versionUpdateNo", or 0 when nothing has been stored.
     */
    public synchronized long getVersionNumber() {
        if (!super.isLoaded()) {
            reload();
        }
        return versionUpdateNo;
    }
    public synchronized void setVersionNumber(long vers) {
        this.versionUpdateNo = vers;
        super.setValue(vers, versionUpdateNoName);
    }

    public synchronized boolean isRedButtonAllowed() {
        if (!super.isLoaded()) {
            reload();
        }
        return isRedButtonAllowed;
    }
    public synchronized void setRedButtonAllowed(boolean isRedButtonAllowed) {
        this.isRedButtonAllowed = isRedButtonAllowed;
        super.setValue(isRedButtonAllowed, isRedButtonAllowedName);
    }

    public synchronized void setRedButtonPressed(boolean isRedButtonPressed) {
        this.isRedButtonPressed = isRedButtonPressed;
        super.setValue(isRedButtonPressed, isRedButtonPressedName);
    }
    public synchronized boolean isRedButtonPressed() {
        if (!super.isLoaded()) {
            reload();
        }
        return isRedButtonPressed;
    }

    public synchronized void setStartOnBoot(boolean isStartOnBoot) {
        this.isStartOnBoot = isStartOnBoot;
        super.setValue(isStartOnBoot, isStartOnBootName);
    }
    public synchronized boolean isStartOnBoot() {
        if (!super.isLoaded()) {
            reload();
        }
        return isStartOnBoot;
    }

    public synchronized void setAvoidDoze(boolean isAvoidDoze) {
        this.isAvoidDoze = isAvoidDoze;
        super.setValue(isAvoidDoze, isAvoidDozeName);
    }
    public synchronized boolean isAvoidDoze() {
        if (!super.isLoaded()) {
            reload();
        }
        return isAvoidDoze;
    }

    /**
     * Stored under the key "isOkMessage", which is the key reload reads back into
     * isOkMessageEditable.
     */
    public synchronized void setOkMessageEditable(boolean isOkMessageEditable) {
        this.isOkMessageEditable = isOkMessageEditable;
        super.setValue(isOkMessageEditable, isOkMessageName);
    }

    public synchronized boolean isSuspendedEditable() {
        if (!super.isLoaded()) {
            reload();
        }
        return isSuspendedEditable;
    }
    public synchronized void setSuspendedEditable(boolean isSuspendedEditable) {
        this.isSuspendedEditable = isSuspendedEditable;
        super.setValue(isSuspendedEditable, isSuspendedEditableName);
    }

    public synchronized boolean isOkMessageEditable() {
        if (!super.isLoaded()) {
            reload();
        }
        return isOkMessageEditable;
    }

    /**
     * The int field is widened to long on return, so the stored default of -1 comes back as -1L.
     */
    public synchronized long getFontSize() {
        if (!super.isLoaded()) {
            reload();
        }
        return fontSize;
    }

    public synchronized void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        super.setValue(fontSize, fontSizeName);
    }

    public synchronized long getAlertStageTextHeight() {
        if (!super.isLoaded()) {
            reload();
        }
        return alertStageTextHeight;
    }

    public synchronized void setAlertStageTextHeight(int height) {
        this.alertStageTextHeight = height;
        super.setValue(alertStageTextHeight, alertStageTextHeightName);
    }

    public synchronized void setKommunikation(String komm) {
        this.kommunikation = komm;
        super.setValue(kommunikation, kommunikationName);
    }
    public synchronized String getKommunikation() {
        if (!super.isLoaded()) {
            reload();
        }
        return kommunikation;
    }
    /**
     * Stored as an int under "KommunikationPause". reload defaults it to 120 when the key is
     * absent.
     */
    public synchronized void setKommunikationPause(int pause) {
        this.kommunikationPause = pause;
        super.setValue(kommunikationPause, kommunikationPauseName);
    }
    public synchronized int getKommunikationPause() {
         if (!super.isLoaded()) {
            reload();
        }
        return kommunikationPause;
    }
}
