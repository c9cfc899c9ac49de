/*
 * Keeps licence-related strings as a lazily created instance persisted through InternalStore under
 * the store name "LicenseInformation". Getters call reload when super.isLoaded() is false, which
 * rereads all four keys with an empty string as the default. Setters update the field and write it
 * under its key. A request-finished flag lives only in memory and is never written to the store.
 */
package elverix.nothilfe.configuration;

import elverix.nothilfe.baseclass.InternalStore;

import android.content.Context;

public class LicenseInformation extends InternalStore {
    private static LicenseInformation internalInstance;
    private static Context applicationContext;

    private String imeiNr = "";
    private String licenseNumber = "";
    private String availableLicenseNumber = "";
    private String info =  "";

    private final String imeiNrName = "imeiNr";
    /**
     * Key names differ from field names: info is stored under "licenseNumber", while licenseNumber
     * uses "licenseNumberContent".
     */
    private final String licenseNumberName ="licenseNumberContent";
    private String availableLicenseNumberName = "licenseNumberAvailable";
    private String infoName = "licenseNumber";

    /**
     * Held only in memory and starts false. Callers toggle it through the two methods below.
     */
    private boolean _isRequestFinished = false;

    public synchronized void setIsRequestFinished(boolean b) {
        _isRequestFinished = b;
    }
    public synchronized boolean getIsRequestFinished() {
        return _isRequestFinished;
    }

    /**
     * The context is assigned first because the private constructor reads it from the static
     * field. Only the context present at first construction reaches the base store.
     */
    public static synchronized LicenseInformation getInstance(Context c) {
        applicationContext = c;
        if (internalInstance == null) {
            internalInstance = new LicenseInformation();
        }
        return internalInstance;
    }
    /**
     * Missing keys come back as empty strings, matching the field initializers.
     */
    private synchronized void reload() {
        imeiNr = super.getStringValue(imeiNrName, "");
        licenseNumber = super.getStringValue(licenseNumberName, "");
        availableLicenseNumber = super.getStringValue(availableLicenseNumberName, "");
        info = super.getStringValue(infoName, "");
    }

    private LicenseInformation() {
        super(applicationContext, "LicenseInformation");
    }

    public synchronized void setImeiNr(String imeiNr) {
        this.imeiNr = imeiNr;
        super.setValue(this.imeiNr, imeiNrName);
    }
    public synchronized String getImeiNr() {
        if (!super.isLoaded()) {
            reload();
        }
        return imeiNr;
    }

    public synchronized void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
        super.setValue(this.licenseNumber, licenseNumberName);
    }
    public synchronized String getLicenseNumber() {
        if (!super.isLoaded()) {
            reload();
        }
        return licenseNumber;
    }

    public synchronized void setInfo(String info) {
        this.info = info;
        super.setValue(this.info, infoName);
    }
    public synchronized String getInfo() {
        if (!super.isLoaded()) {
            reload();
        }
        return info;
    }

    public synchronized void setAvailableLicenseNumber(String lic) {
        this.availableLicenseNumber = lic;
        super.setValue(this.availableLicenseNumber, availableLicenseNumberName);
    }
    public synchronized String getAvailableLicenseNumber() {
        if (!super.isLoaded()) {
            reload();
        }
        return availableLicenseNumber;
    }


}
