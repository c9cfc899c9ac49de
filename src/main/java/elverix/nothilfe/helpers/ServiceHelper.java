/*
 * Static helpers that check through ActivityManager whether a service class is running, and that
 * start or stop services through a Context.
 */
package elverix.nothilfe.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

public class ServiceHelper {

    public static boolean IsServiceRunning(Context context, String service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The service argument must be a fully qualified class name, since it is compared
            // exactly with each running service's class name.
            if (service.equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void StartService(Context context, Intent serviceIntent) {
        context.startService(serviceIntent);
    }

    public static void StopService(Context context, Intent serviceIntent) {
        try {context.stopService(serviceIntent);} catch (Exception ex) { }
    }
}
