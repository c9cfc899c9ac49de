/*
 * Runs a GSM signal check on its own looper thread and drives the WarningInternet user
 * notification from the result. The constructor loads the emergency, notification and
 * configuration singletons and registers a GsmListener for signal-strength updates; the static
 * readings that the listener keeps are what each check reads. Each execute call queues one delayed
 * message, and the handler clears the pending flag after it runs, so repeated calls only queue one
 * check at a time. stopThread, or execute(true), detaches the listener and quits the looper.
 */
package gsm;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.domain.business.UserNotification;
import elverix.nothilfe.helpers.UserNotificationType;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class GsmCheckThread extends HandlerThread {

    /**
     * Message code sent for the delayed check; the handler does not inspect it.
     */
    private final int Default = 1;
    private int postDelayedMilliSeconds = 1000;

    private boolean isThreadRunning = false;
    /**
     * Volatile because execute sets it on the caller's thread and the handler clears it on this
     * thread.
     */
    private volatile boolean isWaitingForExecute = false;
    private Context applicationContext;
    private TelephonyManager telephonyManager;
    private GsmListener gsmListener;
    Handler handler;
    /**
     * Chooses, in the constructor, between the application's main looper and this thread's own
     * looper.
     */
    boolean isMainLooper = false;
    private Emergency emergency;
    private UserNotification userNotification;
    private EmergencyConfiguration emergencyConfiguration;
    private Looper looper;

    public GsmCheckThread(String name,Context context, int postDelayedMilliSeconds) {
        super(name);
        isThreadRunning = true;
        this.applicationContext = context;
        this.emergency = Locator.getEmergency(applicationContext);
        this.userNotification = UserNotification.getInstance(applicationContext);
        this.emergencyConfiguration = EmergencyConfiguration.getInstance(applicationContext);
        this.postDelayedMilliSeconds = postDelayedMilliSeconds;
        if (isMainLooper)
            looper = context.getMainLooper();
        else
            looper = this.getLooper();

        // Registering last lets the listener receive the emergency object fetched above, so
        // readings collect before the first check.
        register();
    }

    public synchronized void stopThread() {
        try {
            // A second call returns here, so unregistering and quitting happen only once;
            // exceptions in either are swallowed and the flag is still cleared below.
            if (!isThreadRunning) return;
            unRegister();
            // quitSafely delivers messages that are already due, but a check still waiting on its
            // delay is discarded.
            this.quitSafely();
        } catch (Exception e) {

        }
        this.isThreadRunning = false;
    }

    /**
     * Schedules one delayed check. The thread must already be started; if onLooperPrepared has not
     * run yet, it is called here, where getLooper() waits for the thread's looper.
     */
    public synchronized void execute(boolean shouldStop) {
        try {
            if (shouldStop) {
                stopThread();
                return;
            }

            // While a check is pending, further calls return without rescheduling, so calls inside
            // the delay do not push the check later.
            if (isWaitingForExecute) return;
            if (handler == null)
                onLooperPrepared();
            if (handler != null)
                 handler.removeCallbacks(this);

        }catch (Exception e)
        {}



        handler.obtainMessage();
        // With the default 1000 ms, the check runs about one second after this call, on this
        // thread rather than the caller's.
        handler.sendEmptyMessageDelayed(Default, postDelayedMilliSeconds);
        // Set only after the message is sent; the handler resets it when the check finishes.
        isWaitingForExecute = true;

    }

    @Override
    protected void onLooperPrepared() {
        handler = new Handler(this.getLooper()) {
            public void handleMessage(android.os.Message msg) {
                try {

                    // After unRegister the listener is null, so the check does nothing but clear
                    // the pending flag.
                    if (gsmListener !=null ) {
                        boolean valid = GsmListener.isGsmValid();
                        // Invalid means the strength is 10% or lower and the last stronger reading
                        // is at least 600 s old; the warning then uses the configured sound and
                        // vibration settings.
                        if (!valid)
                            userNotification.startNotification(UserNotificationType.WarningInternet, emergencyConfiguration.isPlayer(), emergencyConfiguration.isVibration(), false);
                        else
                            userNotification.stopNotification(UserNotificationType.WarningInternet);

                    }
                } catch (Exception e) {
                }

                // Outside the try, so the flag is cleared even if the notification call throws,
                // and the next execute can schedule again.
                isWaitingForExecute = false;
            }
        };
    }

    private synchronized void unRegister() {
        try {
            if (handler != null) handler.removeCallbacks(this);
        } catch (Exception e) {
        }
        try {
            if (gsmListener != null) {
                if (telephonyManager != null) {
                    // LISTEN_NONE stops updates; the fields are nulled so a later register builds
                    // a fresh pair.
                    telephonyManager.listen(gsmListener, PhoneStateListener.LISTEN_NONE);
                    telephonyManager = null;
                }
                gsmListener = null;
            }
        } catch (Exception e) {
        }

    }

    private synchronized void register() {

        try {
            if (gsmListener == null) gsmListener = new GsmListener(this.applicationContext,this.emergency);
        } catch (Exception e) {

        }
        try {
            // With an existing manager, the listener is first detached, then attached again below.
            if (telephonyManager == null)
                telephonyManager = (TelephonyManager) this.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
            else
                telephonyManager.listen(gsmListener, PhoneStateListener.LISTEN_NONE);

        } catch (Exception e) {

        }
        try {
            // LISTEN_SIGNAL_STRENGTHS makes the manager call onSignalStrengthsChanged, which
            // updates the listener's shared strength and timestamp.
            telephonyManager.listen(gsmListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (Exception e) {
        }

    }



}
