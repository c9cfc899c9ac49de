/*
 * Holds the app's alarm and emergency settings as one process-wide object backed by the key-value
 * store of InternalStore, under the store name "EmergencyConfiguration". Each setting has a field
 * and a string key; setters write the field and then pass value and key to setValue, while getters
 * first call reload when the store reports it is not loaded and then return the field. reload
 * reads every key back with a hard-coded fallback, so a key never written yields that fallback.
 * Callers get the object through getInstance, which also records the Context that the constructor
 * hands to the store. One flag about the suspend permission lives only in memory and is cleared
 * when read.
 */
package elverix.nothilfe.configuration;

import elverix.nothilfe.baseclass.InternalStore;

import android.content.Context;

public class EmergencyConfiguration extends InternalStore {
    /**
     * Overwritten by every getInstance and getSensorConfiguration call; the constructor reads it,
     * so it must be assigned before the first construction, which getInstance does.
     */
    private static Context applicationContext;
    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static EmergencyConfiguration internalInstance;

    /**
     * Cached copies of stored settings; until reload runs they hold Java defaults (false, 0,
     * null), not the fallbacks listed in reload.
     */
    private boolean isEmergency;
    private boolean isSilentAlarm;
    private long preAlertAlertTimeSensorSeconds;
    private long preAlertAlertTimeManualSeconds;
    private long preAlertAlertSilentManualSeconds;
    private long preAlertTestTimeSensorSeconds;
    private long preAlertTestTimeManualSeconds;
    private long preAlertTestSilentManualSeconds;
    private boolean isPlayer;
    private boolean isVibration;
    private boolean isPhone;
    private boolean isSms;
    private String phoneNumberEmergency;
    private String smsNumberEmergency;
    private String phoneNumberTest;
    private String smsNumberTest;
    private long checkGsmTimeSeconds;
    private long checkGpsTimeSeconds;
    private String language;
    private boolean isBleButtonConnected;
    private boolean isIndoorMode;
    private String indoorBeaconsInfo;
    private boolean isSuspendedOnCharge;
    private int suspededHorizontalAngle;
    private int suspendedVerticalAngle;
    private boolean isSuspendedAllowed;
    /**
     * Kept only in memory, with no key of its own, so it starts false in each new process; it is
     * raised by setSuspendedAllowedChanged and cleared when read.
     */
    private boolean isSuspendedAllowedChanged = false;

    /*******************************************************************************
     *  Following constants are used for storing and reading persistent data
     * ****************************************************************************/
    private final String isEmergencyName = "isEmergency";
    private final String isSilentAlarmName = "isSilentAlarm";
    private final String preAlertAlertTimeSensorSecondsName = "preAlertAlertTimeSensorSeconds";
    private final String preAlertAlertTimeManualSecondsName = "preAlertAlertTimeManualSeconds";
    private final String preAlertAlertSilentManualSecondsName = "preAlertAlertSilentManualSeconds";
    private final String preAlertTestTimeSensorSecondsName = "preAlertTestTimeSensorSeconds";
    private final String preAlertTestTimeManualSecondsName = "preAlertTestTimeManualSeconds";
    private final String preAlertTestSilentManualSecondsName = "preAlertTestSilentManualSeconds";
    private final String isVibrationName = "isVibration";
    /**
     * The key string differs from the field name, unlike most keys here; changing it would leave
     * values already saved under this key unread.
     */
    private final String isPlayerName = "isPlayerName";
    private final String isPhoneName = "isPhone";
    private final String isSmsName = "isSms";
    private final String phoneNumberEmergencyName = "phoneNumberEmergency";
    private final String smsNumberEmergencyName = "smsNumberEmergency";
    private final String phoneNumberTestName = "phoneNumberTest";
    private final String smsNumberTestName = "smsNumberTest";
    /**
     * Keys for imeiNr and isProtectOk, whose fields below also carry start values.
     */
    private final String imeiNrName = "imeiNr";
    private final String languageName = "language";
    private final String isBleButtonConnectName = "isBleButtonConnect";
    private final String isIndoorModeName = "isIndoorMode";
    private final String indoorBeaconsName = "indoorBeacons";
    private final String isProtectOkName = "isProtectOk";
    private final String isSuspendedOnChargeName = "isSuspendedOnCharge";
    private final String suspededHorizontalAngleName = "suspededHorizontalAngle";
    private final String suspendedVerticalAngleName = "suspendedVerticalAngle";
    private final String isSuspendedAllowedName = "isSuspendedAllowed";
    private final String checkGsmTimeSecondsName = "checkGsmTimeSeconds";
    private final String checkGpsTimeSecondsName = "checkGpsTimeSeconds";

    /**
     * Start values used until reload replaces them with stored data.
     */
    private String imeiNr = "";
    private boolean isProtectOk = true;


    /**
     * Private, so instances come only from getInstance, which assigns the static
     * applicationContext just before calling it.
     */
    private EmergencyConfiguration() {
        super(applicationContext, "EmergencyConfiguration");
    }

    /**
     * Synchronized on the class, so two threads racing on the first call still create one
     * instance. The context argument replaces the static one on every call, even when the instance
     * already exists, but the constructor only ever sees the context given on the first call.
     */
    public synchronized static EmergencyConfiguration getInstance(Context context) {
        applicationContext = context;
        if (internalInstance == null) {
            internalInstance = new EmergencyConfiguration();
        }
        return internalInstance;
    }

    /**
     * Also replaces the shared static context, then delegates to SensorConfiguration's own
     * getInstance; it locks this object, not the class lock that getInstance uses.
     */
    public synchronized SensorConfiguration getSensorConfiguration (Context context) {
        applicationContext = context;
        return SensorConfiguration.getInstance(applicationContext);
    }

    /**
     * Private and called only from getters when isLoaded returns false. Each key is read with its
     * fallback; for example, on an empty store getCheckGsmTimeSeconds returns 600, getLanguage
     * returns "de" and isEmergency returns true.
     */
    private synchronized void reload () {
        imeiNr = super.getStringValue(imeiNrName, "");
        isEmergency = super.getBoolValue(isEmergencyName, true);
        isSilentAlarm = super.getBoolValue(isSilentAlarmName, false);
        isSms = super.getBoolValue(isSmsName, true);
        isPhone = super.getBoolValue(isPhoneName, true);
        isPlayer = super.getBoolValue(isPlayerName, true);
        isVibration = super.getBoolValue(isVibrationName, true);
        preAlertAlertTimeSensorSeconds = super.getLongValue(preAlertAlertTimeSensorSecondsName, 60000);
        preAlertAlertTimeManualSeconds = super.getLongValue(preAlertAlertTimeManualSecondsName, 45000);
        preAlertAlertSilentManualSeconds = super.getLongValue(preAlertAlertSilentManualSecondsName, 0);
        preAlertTestTimeSensorSeconds = super.getLongValue(preAlertTestTimeSensorSecondsName, 50000);
        preAlertTestTimeManualSeconds = super.getLongValue(preAlertTestTimeManualSecondsName, 40000);
        preAlertTestSilentManualSeconds = super.getLongValue(preAlertTestSilentManualSecondsName, 30000);
        checkGsmTimeSeconds = super.getLongValue(checkGsmTimeSecondsName, 600);
        checkGpsTimeSeconds = super.getLongValue(checkGpsTimeSecondsName, 600);
        phoneNumberEmergency = super.getStringValue(phoneNumberEmergencyName, "+41000000001");
        smsNumberEmergency = super.getStringValue(smsNumberEmergencyName, "+41000000002");
        phoneNumberTest = super.getStringValue(phoneNumberTestName, "+41000000001");
        smsNumberTest = super.getStringValue(smsNumberTestName, "+41000000002");
        language = super.getStringValue(languageName, "de");
        isBleButtonConnected = super.getBoolValue(isBleButtonConnectName, false);
        isIndoorMode = super.getBoolValue(isIndoorModeName, true);
        indoorBeaconsInfo = super.getStringValue(indoorBeaconsName, "");
        isProtectOk = super.getBoolValue(isProtectOkName, true);
        isSuspendedOnCharge = super.getBoolValue(isSuspendedOnChargeName, true);
        suspededHorizontalAngle = super.getIntValue(suspededHorizontalAngleName, 1);
        suspendedVerticalAngle = super.getIntValue(suspendedVerticalAngleName, 1);
        isSuspendedAllowed = super.getBoolValue(isSuspendedAllowedName, true);

        // These two calls discard the values just read for isIndoorMode and indoorBeaconsInfo and
        // write true and an empty string back to the store, so after every reload indoor mode
        // reads true and the beacon info reads empty, whatever was saved before.
        setIndoorMode(true);
        setIndoorBeaconsInfo("");
    }

    /**
     * Applies a full settings set by calling each setter in turn, so each value is written to the
     * store one key at a time. The method takes no lock itself; each setter locks on its own, so
     * another thread can run between two setters. The two Boolean parameters are unboxed for the
     * setters, so a null there throws NullPointerException, and language needs at least two
     * characters. Protect, suspend and angle settings are not part of this call.
     */
    public void setEmergencyConfiguration(boolean isEmergency,
            boolean isSilentAlarm,
            boolean isPlayer,
            boolean isVibration,
            boolean isPhone,
            boolean isSms,
            long preAlertAlertTimeSensorSeconds,
            long preAlertAlertTimeManualSeconds,
            long preAlertAlertSilentManualSeconds,
            long preAlertTestTimeSensorSeconds,
            long preAlertTestTimeManualSeconds,
            long preAlertTestSilentManualSeconds,
            long checkGsmTimeSeconds,
            long checkGpsTimeSeconds,
            String phoneNumberEmergency,
            String smsNumberEmergency,
            String phoneNumberTest,
            String smsNumberTest,
            String imeiNr,
            String language,
            Boolean isBleButtonConnected,
            Boolean isIndoorMode,
            String indoorBeaconsInfo) {

            setEmergency(isEmergency);
            setSilentAlarm(isSilentAlarm);
            setPreAlertAlertTimeSensorSeconds(preAlertAlertTimeSensorSeconds);
            setPlayer(isPlayer);
            setVibration(isVibration);
            setPhone(isPhone);
            setSms(isSms);
            setPreAlertAlertTimeManualSeconds(preAlertAlertTimeManualSeconds);
            setPreAlertAlertSilentManualSeconds(preAlertAlertSilentManualSeconds);
            setPreAlertTestTimeSensorSeconds(preAlertTestTimeSensorSeconds);
            setPreAlertTestTimeManualSeconds(preAlertTestTimeManualSeconds);
            setPreAlertTestSilentManualSeconds(preAlertTestSilentManualSeconds);
            setCheckGsmTimeSeconds((checkGsmTimeSeconds));
            setCheckGpsTimeSeconds((checkGpsTimeSeconds));
            setPhoneNumberEmergency(phoneNumberEmergency);
            setSmsNumberEmergency(smsNumberEmergency);
            setPhoneNumberTest(phoneNumberTest);
            setSmsNumberTest(smsNumberTest);
            setImeiNr(imeiNr);
            setLanguage(language);
            setBleButtonConnected(isBleButtonConnected);
            setIndoorMode(isIndoorMode);
            setIndoorBeaconsInfo(indoorBeaconsInfo);

    }

    /**
     * Getter pattern repeated by the accessors below: reload on demand, then return the cached
     * field. Because reload also resets indoor mode and beacon info, whichever getter triggers it
     * carries that side effect.
     */
    public synchronized boolean isBleButtonConnected() {
        if (!super.isLoaded()) {
            reload();
        }
        return isBleButtonConnected;
    }

    /**
     * Setter pattern repeated by the accessors below: update the field first, then persist it with
     * its key; no load check happens here, so a setter alone does not read other values from the
     * store.
     */
    public synchronized void setBleButtonConnected(boolean isBleButtonConnected) {
        this.isBleButtonConnected = isBleButtonConnected;
        super.setValue(this.isBleButtonConnected, isBleButtonConnectName);
    }

    public synchronized boolean isIndoorMode() {
        if (!super.isLoaded()) {
            reload();
        }
        return isIndoorMode;
    }

    public synchronized void setIndoorMode(boolean isIndoorMode) {
        this.isIndoorMode = isIndoorMode;
        super.setValue(this.isIndoorMode, isIndoorModeName);
    }

    /**
     * Named without the get prefix used by most getters here; callers must use this exact name.
     */
    public synchronized String indoorBeaconsInfo() {
        if (!super.isLoaded()) {
            reload();
        }
        return indoorBeaconsInfo;
    }

    public synchronized void setIndoorBeaconsInfo(String indoorBeaconsInfo) {
        this.indoorBeaconsInfo = indoorBeaconsInfo;
        super.setValue(this.indoorBeaconsInfo, indoorBeaconsName);
    }

    public synchronized String getLanguage() {
        if (!super.isLoaded()) {
            reload();
        }
        return language;
    }

    public synchronized void setLanguage(String language) {
        // For "en" the value is unchanged; a string shorter than two characters throws
        // StringIndexOutOfBoundsException and null throws NullPointerException, in both cases
        // before the field or store changes.
        this.language = language.substring(0, 2);     // e.g. 'de_CH' is stored as 'de'
        super.setValue(this.language, languageName);
    }

    public synchronized String getImeiNr() {
        if (!super.isLoaded()) {
            reload();
        }
        return imeiNr;
    }

    /**
     * Stored as given; no format or length check is made.
     */
    public synchronized void setImeiNr(String imeiNr) {
        this.imeiNr = imeiNr;
        super.setValue(this.imeiNr, imeiNrName);
    }

    public synchronized String getPhoneNumberEmergency() {
        if (!super.isLoaded()) {
            reload();
        }
        return phoneNumberEmergency;
    }

    /**
     * Like the other number setters, the string is stored without any check; reload gives the
     * emergency and test numbers the same pair of fallbacks.
     */
    public synchronized void setPhoneNumberEmergency(String phoneNumberEmergency) {
        this.phoneNumberEmergency = phoneNumberEmergency;
        super.setValue(this.phoneNumberEmergency, phoneNumberEmergencyName);
    }

    public synchronized String getSmsNumberEmergency() {
        if (!super.isLoaded()) {
            reload();
        }
        return smsNumberEmergency;
    }

    public synchronized void setSmsNumberEmergency(String smsNumberEmergency) {
        this.smsNumberEmergency = smsNumberEmergency;
        super.setValue(this.smsNumberEmergency, smsNumberEmergencyName);
    }

    public synchronized String getPhoneNumberTest() {
        if (!super.isLoaded()) {
            reload();
        }
        return phoneNumberTest;
    }

    public synchronized void setPhoneNumberTest(String phoneNumberTest) {
        this.phoneNumberTest = phoneNumberTest;
        super.setValue(this.phoneNumberTest, phoneNumberTestName);
    }

    public synchronized String getSmsNumberTest() {
        if (!super.isLoaded()) {
            reload();
        }
        return smsNumberTest;
    }

    public synchronized void setSmsNumberTest(String smsNumberTest) {
        this.smsNumberTest = smsNumberTest;
        super.setValue(this.smsNumberTest, smsNumberTestName);
    }

    public synchronized boolean isEmergency() {
        if (!super.isLoaded()) {
            reload();
        }
        return isEmergency;
    }

    public synchronized void setEmergency(boolean isEmergency) {
        this.isEmergency = isEmergency;
        super.setValue(this.isEmergency, isEmergencyName);
    }

    public synchronized boolean isSilentAlarm() {
        if (!super.isLoaded()) {
            reload();
        }
        return isSilentAlarm;
    }

    public synchronized void setSilentAlarm(boolean isSilentAlarm) {
        this.isSilentAlarm = isSilentAlarm;
        super.setValue(this.isSilentAlarm, isSilentAlarmName);
    }

    /**
     * The pre-alert getters return the raw stored long with no conversion; reload's fallbacks are
     * 60000 here, 45000 for manual, 0 for silent manual, and 50000, 40000 and 30000 for the three
     * test variants.
     */
    public synchronized long getPreAlertAlertTimeSensorSeconds() {
        if (!super.isLoaded()) {
            reload();
        }
        return preAlertAlertTimeSensorSeconds;
    }

    public synchronized void setPreAlertAlertTimeSensorSeconds(long preAlertAlertTimeSensorSeconds) {
        this.preAlertAlertTimeSensorSeconds = preAlertAlertTimeSensorSeconds;
        super.setValue(this.preAlertAlertTimeSensorSeconds, preAlertAlertTimeSensorSecondsName);
    }

    public synchronized long getPreAlertAlertTimeManualSeconds() {
        if (!super.isLoaded()) {
            reload();
        }
        return preAlertAlertTimeManualSeconds;
    }

    public synchronized void setPreAlertAlertTimeManualSeconds(long preAlertAlertTimeManualSeconds) {
        this.preAlertAlertTimeManualSeconds = preAlertAlertTimeManualSeconds;
        super.setValue(this.preAlertAlertTimeManualSeconds, preAlertAlertTimeManualSecondsName);
    }

    public synchronized long getPreAlertAlertSilentManualSeconds() {
        if (!super.isLoaded()) {
            reload();
        }
        return preAlertAlertSilentManualSeconds;
    }

    public synchronized void setPreAlertAlertSilentManualSeconds(long preAlertAlertSilentManualSeconds) {
        this.preAlertAlertSilentManualSeconds = preAlertAlertSilentManualSeconds;
        super.setValue(this.preAlertAlertSilentManualSeconds, preAlertAlertSilentManualSecondsName);
    }

    public synchronized long getPreAlertTestTimeSensorSeconds() {
        if (!super.isLoaded()) {
            reload();
        }
        return preAlertTestTimeSensorSeconds;
    }

    public synchronized void setPreAlertTestTimeSensorSeconds(long preAlertTestTimeSensorSeconds) {
        this.preAlertTestTimeSensorSeconds = preAlertTestTimeSensorSeconds;
        super.setValue(this.preAlertTestTimeSensorSeconds, preAlertTestTimeSensorSecondsName);
    }

    public synchronized long getPreAlertTestTimeManualSeconds() {
        if (!super.isLoaded()) {
            reload();
        }
        return preAlertTestTimeManualSeconds;
    }

    public synchronized void setPreAlertTestTimeManualSeconds(long preAlertTestTimeManualSeconds) {
        this.preAlertTestTimeManualSeconds = preAlertTestTimeManualSeconds;
        super.setValue(this.preAlertTestTimeManualSeconds, preAlertTestTimeManualSecondsName);
    }

    public synchronized long getPreAlertTestSilentManualSeconds() {
        if (!super.isLoaded()) {
            reload();
        }
        return preAlertTestSilentManualSeconds;
    }

    public synchronized void setPreAlertTestSilentManualSeconds(long preAlertTestSilentManualSeconds) {
        this.preAlertTestSilentManualSeconds = preAlertTestSilentManualSeconds;
        super.setValue(this.preAlertTestSilentManualSeconds, preAlertTestSilentManualSecondsName);
    }

    /**
     * Fallback in reload is 600, the same as for the GPS check value.
     */
    public synchronized long getCheckGsmTimeSeconds() {
        if (!super.isLoaded()) {
            reload();
        }
        return checkGsmTimeSeconds;
    }

    public synchronized void setCheckGsmTimeSeconds (long checkGsmTimeSeconds) {
        this.checkGsmTimeSeconds = checkGsmTimeSeconds;
        super.setValue(this.checkGsmTimeSeconds, checkGsmTimeSecondsName);
    }

    public synchronized long getCheckGpsTimeSeconds() {
        if (!super.isLoaded()) {
            reload();
        }
        return checkGpsTimeSeconds;
    }

    public synchronized void setCheckGpsTimeSeconds (long checkGpsTimeSeconds) {
        this.checkGpsTimeSeconds = checkGpsTimeSeconds;
        super.setValue(this.checkGpsTimeSeconds, checkGpsTimeSecondsName);
    }

    public synchronized boolean isPlayer() {
        if (!super.isLoaded()) {
            reload();
        }
        return isPlayer;
    }

    public synchronized void setPlayer(boolean isPlayer) {
        this.isPlayer = isPlayer;
        super.setValue(this.isPlayer, isPlayerName);
    }

    public synchronized boolean isVibration() {
        if (!super.isLoaded()) {
            reload();
        }
        return isVibration;
    }

    public synchronized void setVibration(boolean isVibration) {
        this.isVibration = isVibration;
        super.setValue(this.isVibration, isVibrationName);
    }

    public synchronized boolean isPhone() {
        if (!super.isLoaded()) {
            reload();
        }
        return isPhone;
    }

    public synchronized void setPhone(boolean isPhone) {
        this.isPhone = isPhone;
        super.setValue(this.isPhone, isPhoneName);
    }

    public synchronized boolean isSms() {
        if (!super.isLoaded()) {
            reload();
        }
        return isSms;
    }

    public synchronized void setSms(boolean isSms) {
        this.isSms = isSms;
        super.setValue(this.isSms, isSmsName);
    }

    /**
     * Changed only through setIsProtectOk, not by setEmergencyConfiguration; its start value and
     * its reload fallback are both true.
     */
    public synchronized boolean isProtectOk() {
        if (!super.isLoaded()) {
            reload();
        }
        return isProtectOk;
    }

    public synchronized void setIsProtectOk(boolean isProtectOk) {
        this.isProtectOk = isProtectOk;
        super.setValue(this.isProtectOk, isProtectOkName);
    }

    /**
     * The suspend settings below are persisted like the others but are set only through their own
     * setters; reload's fallbacks are true for both flags and 1 for both angles.
     */
    public synchronized boolean isSuspendedOnCharge() {
        if (!super.isLoaded()) {
            reload();
        }
        return isSuspendedOnCharge;
    }

    public synchronized void setSuspendedOnCharge(boolean isSuspendedOnCharge) {
        this.isSuspendedOnCharge = isSuspendedOnCharge;
        super.setValue(this.isSuspendedOnCharge, isSuspendedOnChargeName);
    }

    /**
     * Named without a get prefix; returns the stored horizontal angle, 1 when nothing was saved.
     */
    public synchronized int suspededHorizontalAngle() {
        if (!super.isLoaded()) {
            reload();
        }
        return suspededHorizontalAngle;
    }

    public synchronized void setSuspededHorizontalAngle(int suspededHorizontalAngle) {
        this.suspededHorizontalAngle = suspededHorizontalAngle;
        super.setValue(this.suspededHorizontalAngle, suspededHorizontalAngleName);
    }

    public synchronized int suspendedVerticalAngle() {
        if (!super.isLoaded()) {
            reload();
        }
        return suspendedVerticalAngle;
    }

    public synchronized void setSuspendedVerticalAngle(int suspendedVerticalAngle) {
        this.suspendedVerticalAngle = suspendedVerticalAngle;
        super.setValue(this.suspendedVerticalAngle, suspendedVerticalAngleName);
    }

    public synchronized boolean suspendedAllowed() {
        if (!super.isLoaded()) {
            reload();
        }
        return isSuspendedAllowed;
    }

    /**
     * Does not raise isSuspendedAllowedChanged; a caller that wants the change picked up must also
     * call setSuspendedAllowedChanged.
     */
    public synchronized void setSuspendedAllowed(boolean isSuspendedAllowed) {
        this.isSuspendedAllowed = isSuspendedAllowed;
        super.setValue(this.isSuspendedAllowed, isSuspendedAllowedName);
    }

    /**
     * Raising the flag twice before a read still yields a single true, since it is a boolean and
     * not a counter.
     */
    public synchronized void setSuspendedAllowedChanged() {
        this.isSuspendedAllowedChanged = true;
    }

    // Returns the pending change flag and resets it
    public synchronized boolean getSuspendedAllowedChanged() {
        // Read and clear happen under the same lock, so only one caller sees true per raise:
        // raise, then read gives true, and a second read gives false.
        boolean helper = isSuspendedAllowedChanged;
        isSuspendedAllowedChanged = false;
        return helper;
    }
}
