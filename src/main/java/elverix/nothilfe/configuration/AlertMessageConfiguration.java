/*
 * Holds the alert contact numbers and the two service entries as a singleton built on
 * InternalStore. getInstance sets the static context that the private constructor reads, so it
 * must come first. The fields start as null and are filled only by reload. Each getter calls
 * reload when the store reports it is not loaded, so a getter can return null only while the store
 * reports loaded before any reload. Each setter stores its value under its key name.
 */
package elverix.nothilfe.configuration;

import elverix.nothilfe.baseclass.InternalStore;

import android.content.Context;

public class AlertMessageConfiguration extends InternalStore {

    /**
     * Overwritten on every getInstance call; only the value present at first construction reaches
     * the store.
     */
    private static Context applicationContext;
    private static AlertMessageConfiguration internalInstance;
    private String emergencySmsNr;
    private String testSmsNr;
    private String emergencyPhoneNumber;
    private String testPhoneNumber;
    private String restServicePrimary;
    private String restServiceSecondary;
    /**
     * Storage keys for the six values; they must stay stable or saved entries are no longer found.
     */
    private String emergencySmsNrName = "emergencySmsNr";
    private String testSmsNrName = "testSmsNr";
    private String emergencyPhoneNumberName = "emergencyPhoneNumber";
    private String testPhoneNumberName = "testPhoneNumber";
    private String restServicePrimaryName = "restServicePrimary";
    private String restServiceSecondaryName = "restServiceSecondary";

    private AlertMessageConfiguration() {
        super(applicationContext, "AlertMessageConfiguration");
    }

    public synchronized static AlertMessageConfiguration getInstance(Context context) {
        applicationContext = context;
        if (internalInstance == null) {
            internalInstance = new AlertMessageConfiguration();
        }
        return internalInstance;
    }

    /**
     * Each of the six values is read with the same fallback string, including the two service
     * entries.
     */
    private synchronized void reload() {
        this.emergencySmsNr = super.getStringValue(emergencySmsNrName, "+41000000000");
        this.testSmsNr = super.getStringValue(testSmsNrName, "+41000000000");
        this.emergencyPhoneNumber = super.getStringValue(emergencyPhoneNumberName ,"+41000000000");
        this.testPhoneNumber = super.getStringValue(testPhoneNumberName, "+41000000000");
        this.restServicePrimary = super.getStringValue(restServicePrimaryName, "+41000000000");
        this.restServiceSecondary = super.getStringValue(restServiceSecondaryName, "+41000000000");
    }

    /**
     * Unlike the other methods this one takes no lock itself, so each setter locks separately and
     * another thread can read a mix of old and new values between the calls.
     */
    public void setAlertMessageConfiguration(String emergencySmsNr, String emergencyPhoneNumber,
                                             String testSmsNr, String testPhoneNumber,
                                             String restServicePrimary, String restServiceSecondary)
    {
        setEmergencySmsNr(emergencySmsNr);
        setEmergencyPhoneNumber(emergencyPhoneNumber);
        setTestSmsNr(testSmsNr); ;
        setTestPhoneNumber(testPhoneNumber);
        setRestServicePrimary(restServicePrimary);
        setRestServiceSecondary(restServiceSecondary);
    }

    /**
     * A reload triggered here refreshes all six fields, not only this one.
     */
    public synchronized String getEmergencySmsNr() {
        if (!super.isLoaded())
            reload();
        return emergencySmsNr;
    }

    public synchronized void setEmergencySmsNr(String emergencySmsNr) {
        this.emergencySmsNr = emergencySmsNr;
        super.setValue(this.emergencySmsNr, emergencySmsNrName);
    }

    public synchronized String getTestSmsNr() {
        if (!super.isLoaded())
            reload();
        return testSmsNr;
    }

    public synchronized void setTestSmsNr(String testSmsNr) {
        this.testSmsNr = testSmsNr;
        super.setValue(this.testSmsNr, testSmsNrName);
    }

    public synchronized String getEmergencyPhoneNumber() {
        if (!super.isLoaded())
            reload();
        return emergencyPhoneNumber;
    }

    /**
     * The key and value are passed in the same order as in the other setters, only through the
     * parameter rather than the field.
     */
    public synchronized void setEmergencyPhoneNumber(String emergencyPhoneNumber) {
        this.emergencyPhoneNumber = emergencyPhoneNumber;
        super.setValue(emergencyPhoneNumber, this.emergencyPhoneNumberName);
    }

    public synchronized String getTestPhoneNumber() {
        if (!super.isLoaded())
            reload();
        return testPhoneNumber;
    }

    public synchronized void setTestPhoneNumber(String testPhoneNumber) {
        this.testPhoneNumber = testPhoneNumber;
        super.setValue(this.testPhoneNumber, testPhoneNumberName);
    }

    public synchronized String getRestServicePrimary() {
        if (!super.isLoaded())
            reload();
        return restServicePrimary;
    }

    public synchronized void setRestServicePrimary(String restServicePrimary) {
        this.restServicePrimary = restServicePrimary;
        super.setValue(this.restServicePrimary, restServicePrimaryName);
    }

    public synchronized String getRestServiceSecondary() {
        if (!super.isLoaded())
            reload();
        return restServiceSecondary;
    }

    public synchronized void setRestServiceSecondary(String restServiceSecondary) {
        this.restServiceSecondary = restServiceSecondary;
        super.setValue(this.restServiceSecondary, restServiceSecondaryName);
    }

}
