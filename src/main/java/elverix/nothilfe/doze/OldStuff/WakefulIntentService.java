package elverix.nothilfe.doze.OldStuff;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the partial wake lock that keeps the CPU awake while an alarm broadcast is handled.
 */
public class WakefulIntentService {

    private static final long LOCK_TIMEOUT_MILLIS = 60 * 1000;
    private static PowerManager.WakeLock lockStatic = null;

    public static synchronized void acquireStaticLock(Context context) {
        if (lockStatic == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lockStatic = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nothilfe:WakefulIntentService");
            lockStatic.setReferenceCounted(false);
        }
        lockStatic.acquire(LOCK_TIMEOUT_MILLIS);
    }
}
