/*
 * Handles two broadcast actions, SOS key down and SOS long press. When the configuration allows
 * the red button, either action sets the red-button-pressed flag and raises the red-button alert
 * on the Emergency from Locator. Both actions lead to the same alert, and null or other actions
 * are ignored.
 */
package elverix.nothilfe.broadcast_receiver;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.domain.business.Emergency;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SystemRugGearBroadcastReceiver extends BroadcastReceiver {

    private static final String SosLongPressKeyDown = "android.intent.action.SOS_BUTTON";
    private static final String SosKeyDown = "android.intent.action.SOS.down";

    @Override
    public void onReceive(Context context, Intent intent) {

        GeneralConfiguration configuration = GeneralConfiguration.getInstance(context);
        if(!configuration.isRedButtonAllowed())
            return;

        String action = intent.getAction();
        if(action == null)
            return;

        if (SosKeyDown.equals(action)
            || SosLongPressKeyDown.equals(action)) {
            GeneralConfiguration.getInstance(context).setRedButtonPressed(true);
            Emergency emergency = Locator.getEmergency(context);
            emergency.setRedButtonAlert();
        }
    }
}
