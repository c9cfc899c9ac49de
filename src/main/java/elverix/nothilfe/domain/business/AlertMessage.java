/*
 * Singleton that passes an emergency to the scheduler obtained from Locator. sendMessage schedules
 * an SMS unless the build is the shop version, and always schedules the alert data; phoneCall
 * schedules a call. construct stores a context and configuration for later use, and every method
 * here reports true.
 */
package elverix.nothilfe.domain.business;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.configuration.AlertMessageConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;

import android.content.Context;

public class AlertMessage {

    private Context applicationContext;
    private static AlertMessageConfiguration alertMessageConfiguration;

    private static final AlertMessage ourInstance = new AlertMessage();

    public static AlertMessage getInstance() {
        return ourInstance;
    }

    private AlertMessage() {
    }


    public void construct(Context applicationContext,
                          AlertMessageConfiguration alertMessageConfiguration) {
        this.applicationContext = applicationContext;
        this.alertMessageConfiguration = alertMessageConfiguration;
    }

    /**
     * Always returns true, so a caller learns nothing here about whether the scheduling succeeded.
     */
    public boolean sendMessage(Emergency emergency) {
        if (!GeneralConfiguration.isShopVersion())
            Locator.getScheduler().scheduleSms(emergency);
        Locator.getScheduler().scheduleAlertData(emergency);
        return true;
    }

    public boolean phoneCall(Emergency emergency) {

        Locator.getScheduler().schedulePhoneCall(emergency);
        return true;
    }

    public boolean isPhoneCallEnd() {
        return true;
    }

}
