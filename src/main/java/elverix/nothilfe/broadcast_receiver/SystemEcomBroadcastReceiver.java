/*
 * Handles the "com.ecom.intent.action.SOS_BUTTON_DOWN" broadcast. When the configuration allows
 * the red button, it sets the red-button-pressed flag and raises the red-button alert through the
 * Emergency from Locator. Any other action, or a null action, is ignored.
 */
package elverix.nothilfe.broadcast_receiver;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.domain.business.Emergency;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SystemEcomBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        GeneralConfiguration configuration = GeneralConfiguration.getInstance(context);
        if(!configuration.isRedButtonAllowed())
            return;

        String action = intent.getAction();
        if(action == null)
            return;

        if ("com.ecom.intent.action.SOS_BUTTON_DOWN".equals(action)) {
            GeneralConfiguration.getInstance(context).setRedButtonPressed(true);
            Emergency emergency = Locator.getEmergency(context);
            emergency.setRedButtonAlert();
        }
    }
}
