/*
 * Handles an alarm broadcast synchronously inside onReceive: it takes the static lock of
 * WakefulIntentService, then, when the loaded GeneralConfiguration reports BLE enabled, passes the
 * intent's "id" extra with the tag "Ble" to ServiceBLE.ExecuteRunnable.
 */
package elverix.nothilfe.doze.OldStuff;

import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.services.ServiceBLE;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class AlarmReceiverService extends WakefulBroadcastReceiver {
    /**
     * Static, so it is loaded on the first StartTasks call and reused by later receiver instances.
     */
    private static GeneralConfiguration generalConfiguration;

    @Override
    public void onReceive(Context context, Intent intent) {

        WakefulIntentService.acquireStaticLock(context);
        StartTasks(context, intent);
        this.completeWakefulIntent(new Intent(context, AlarmService.class));
    }

    public void StartTasks(Context context, Intent intent) {

        try {
            if(generalConfiguration == null){
                generalConfiguration = GeneralConfiguration.getInstance(context);
            }

            if(generalConfiguration.isBle()){
                // An intent without extras throws a NullPointerException here, which the empty
                // catch discards, so nothing runs.
                ServiceBLE.ExecuteRunnable(intent.getExtras().getString("id"), "Ble");
            }
        } catch(Exception e){

        }
    }
}
