/*
 * Turns each received broadcast into a start of AvoidDozeForegroundService carrying the same
 * action, through startWakefulService so a wake lock is held while the service starts. A
 * PowerManager and a screen-dim wake lock that also wakes the device are created on the first
 * broadcast this receiver instance sees.
 */
package elverix.nothilfe.doze;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * class to prevent from going to doze
 */
public class AvoidDozeReceiver extends WakefulBroadcastReceiver {

        PowerManager pm;
        private PowerManager.WakeLock screenWakeLock;

        @Override
        public void onReceive(Context context, Intent intent) {
            // create the wake lock only once
            if (screenWakeLock == null && pm == null) {
                pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "elverix.nothilfe:AvoidDozeReceiver");
            }

            // starts a wakefull Task/Service
            Intent intentToStartService = new Intent(context, AvoidDozeForegroundService.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The action is copied because the service's onStartCommand tests it for "start" or
            // "stop".
            intentToStartService.setAction(intent.getAction());

            startWakefulService(context, intentToStartService);
        }
    }
