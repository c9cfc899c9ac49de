package elverix.nothilfe.doze.OldStuff;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that AlarmReceiverService names when it completes its wakeful intent.
 */
public class AlarmService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
