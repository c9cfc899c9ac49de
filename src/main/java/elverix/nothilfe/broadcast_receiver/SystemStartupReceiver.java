/*
 * Launches EmergencyActivity on any broadcast it receives, but only when start-on-boot is enabled
 * in the configuration.
 */
package elverix.nothilfe.broadcast_receiver;

import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SystemStartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeneralConfiguration configuration = GeneralConfiguration.getInstance(context);
        if(!configuration.isStartOnBoot())
            return;

        Intent intentMainactivity = new Intent(context, EmergencyActivity.class);
        // NEW_TASK is required because a receiver's context is not an Activity.
        intentMainactivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentMainactivity);
    }
}
