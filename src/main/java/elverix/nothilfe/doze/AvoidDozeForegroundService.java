/*
 * Runs as a foreground service: onCreate posts a persistent notification through startForeground,
 * and onStartCommand ends the service when the start intent's action is "start" or "stop". Since
 * onCreate runs before the first onStartCommand, every new start enters the foreground state
 * before the action is tested. Removing the app's task also takes the service out of the
 * foreground and stops it.
 */
package elverix.nothilfe.doze;

import elverix.nothilfe.R;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class AvoidDozeForegroundService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();

        // create persistent notification to make the service foreground
        Notification notification = new NotificationCompat.Builder(this,"100")
                .setSmallIcon(R.mipmap.ic_small_icon_application)
                .build();

        // make the service foreground
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Any other action, or none, leaves the service running in the foreground.
        String action = intent.getAction();
        if ("start".equals(action) || "stop".equals(action)) {
            stopForeground(true);
            stopSelf();
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
