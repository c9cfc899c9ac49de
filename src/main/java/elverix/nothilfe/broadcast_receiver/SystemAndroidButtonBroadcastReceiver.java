/*
 * Handles the "android.intent.action.SOS" broadcast. When the configuration allows the red button,
 * it sets the red-button-pressed flag and raises the red-button alert on the Emergency obtained
 * from Locator. Null and other actions are ignored.
 */
package elverix.nothilfe.broadcast_receiver;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.domain.business.Emergency;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SystemAndroidButtonBroadcastReceiver extends BroadcastReceiver {

    private static final String Sos = "android.intent.action.SOS";

    @Override
    public void onReceive(Context context, Intent intent) {

        GeneralConfiguration configuration = GeneralConfiguration.getInstance(context);
        // This check comes first, so every action is ignored while the red button is not allowed.
        if(!configuration.isRedButtonAllowed())
            return;

        String action = intent.getAction();
        if(action == null)
            return;

        if (Sos.equals(action)) {
            GeneralConfiguration.getInstance(context).setRedButtonPressed(true);
            Emergency emergency = Locator.getEmergency(context);
            emergency.setRedButtonAlert();
        }
    }
}
