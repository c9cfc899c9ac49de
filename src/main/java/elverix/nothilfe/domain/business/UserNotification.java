/*
 * Plays timed sound and vibration notifications for alert stages and warnings, with one type
 * current at a time in a singleton. The public startNotification checks whether the new type may
 * interrupt the current one, records its flags and type, clears any previous run and builds a
 * MediaPlayer for that type. The steps startGap, playPlayer, endGap and measurementGap then chain
 * on a main-thread Handler, sounding for 5 s and, for cycled alerts, repeating.
 * stopNotification(type) decides which requests may end the current notification. Two static
 * methods post and cancel an ongoing status-bar icon.
 */
package elverix.nothilfe.domain.business;

import elverix.nothilfe.R;
import elverix.nothilfe.helpers.UserNotificationType;
import elverix.nothilfe.localization.LocalizationManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

public class UserNotification implements MediaPlayer.OnPreparedListener
{
    private MediaPlayer play;

    private Vibrator vibrate;

    private static UserNotification innerInstance = new UserNotification();

    /**
     * Replaced by every getInstance call. startNotification uses it to load sounds and reach the
     * audio and vibrator services.
     */
    private static Context applicationContext;

    private static NotificationCompat.Builder appIconBuilder;

    private static NotificationManager notificationManager;

    private boolean isSilent = false;

    /**
     * Set when an alert stage starts and cleared only when stopNotification(type) ends that same
     * stage. While it is true, isInterruptPossible refuses requests that are not escalations.
     */
    private boolean isAlert = false;

    private boolean isPlayer = false;

    private boolean isVibration = false;

    /**
     * Together with isCycle false, this makes a one-shot warning that is still running refuse
     * interruption.
     */
    private boolean isSoundInProgress = false;

    /**
     * Only alert stages can keep this true. The public startNotification forces it to false for
     * every other type, so warnings play once.
     */
    private boolean isCycle = false;

    private boolean isMeasurementBlocked = false;

    /**
     * All steps are posted here, so they run on the main thread. applicationReset swaps in a new
     * handler.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts as null until the first start or reset. With no flags set, isInterruptPossible still
     * accepts the first request.
     */
    private static UserNotificationType currentNotificationType;

    private static boolean isSilentForTest = false;

    /**
     * The same id is used to post and to cancel, so ClearStatusBarIcon removes exactly the icon
     * that ShowStatusBarIcon posted.
     */
    private static int Notification_Id = 999;

    private UserNotification()
    {
    }

    public static void setSilentForTest()
    {
        isSilentForTest = true;
    }

    /**
     * Returns the same fixed text for every emergency; the argument is not read.
     */
    public synchronized String getStageText(Emergency emergency)
    {
        return "Nothilfe Stage Text";

    }


    /**
     * Each call replaces the shared context, so the context from the latest call is the one used
     * for players and system services.
     */
    public static UserNotification getInstance(Context applicationContext) {
        UserNotification.applicationContext = applicationContext;
        return innerInstance;
    }

    /**
     * Removes the pending steps and releases the player before the handler is replaced, so no
     * step stays queued on the old handler.
     */
    public synchronized void applicationReset()
    {
        // Setting None lets isInterruptPossible accept the next start at once.
        currentNotificationType = UserNotificationType.None;
        stopNotification();
        mainThreadHandler = new Handler(Looper.getMainLooper());

    }

    public static void ShowStatusBarIcon(Context context) {
        try {
            appIconBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_small_icon_status_application)
                    .setContentTitle(LocalizationManager.getResourceString(context, R.string.app_name));

            Notification n = appIconBuilder.build();
            // FLAG_NO_CLEAR together with FLAG_ONGOING_EVENT keeps the user from dismissing the
            // icon.
            n.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

            // The manager is kept in a static field so that ClearStatusBarIcon can cancel the same
            // id later.
            notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(Notification_Id, n);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void ClearStatusBarIcon() {
        try {
            // Does nothing if ShowStatusBarIcon never obtained the manager.
            if (notificationManager != null)
                notificationManager.cancel(Notification_Id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * When true, the private startNotification schedules nothing, ending a one-shot at once. For a
     * run already scheduled, play and stop return early while the steps keep their timing.
     */
    public synchronized void setIsSilent(boolean isSilent)
    {
        this.isSilent = isSilent;
    }

    public synchronized boolean startNotification(UserNotificationType newNotificationType,
                                                  boolean isPlayer,
                                                  boolean isVibration,
                                                  boolean isCycle)
    {
        // Returns false with no state changed when the current notification may not be
        // interrupted.
        if (!isInterruptPossible(newNotificationType))
            return false;

        // Alert stages keep the caller's isCycle and set isAlert. Other types force isCycle to
        // false and leave isAlert unchanged.
        if(newNotificationType == UserNotificationType.PreAlert || newNotificationType == UserNotificationType.Alert || newNotificationType == UserNotificationType.AfterAlert) {
            this.isAlert = true;
            this.isPlayer = isPlayer;
            this.isVibration = isVibration;
            this.isCycle = isCycle;
            currentNotificationType = newNotificationType;
            isSoundInProgress = true;
        } else {
            this.isPlayer = isPlayer;
            this.isVibration = isVibration;
            this.isCycle = false;
            currentNotificationType = newNotificationType;
            isSoundInProgress = true;
        }
        // Clearing the pending steps, vibration and player first keeps steps left from the old run
        // from firing on the new sound.
        stopNotification();
        startNotification();
        return true;
    }

    public synchronized boolean stopNotification (UserNotificationType stoppingNotificationType)
    {
        try {
            // A warning may stop the current notification only while no alert is running
            if (currentNotificationType != UserNotificationType.PreAlert && currentNotificationType != UserNotificationType.Alert && currentNotificationType != UserNotificationType.AfterAlert) {

                        // Any warning ends a running non-alert notification, even a different
                        // warning; for example, WarningOk stops a running WarningGps.
                        if(stoppingNotificationType == UserNotificationType.WarningSms
                        || stoppingNotificationType == UserNotificationType.WarningGps
                        || stoppingNotificationType == UserNotificationType.WarningInternet
                        || stoppingNotificationType == UserNotificationType.WarningOk
                        || stoppingNotificationType == UserNotificationType.WarningEnergyOptimizingOn) {

                    isSoundInProgress = false;
                    isMeasurementBlocked = false;
                    currentNotificationType = UserNotificationType.None;
                    stopNotification();
                    return true;
                }
            }
            // An alert stage ends only when it matches the current type. Stopping Alert while
            // AfterAlert runs returns false.
            if (stoppingNotificationType == UserNotificationType.PreAlert || stoppingNotificationType == UserNotificationType.Alert || stoppingNotificationType == UserNotificationType.AfterAlert) {
                if (currentNotificationType == stoppingNotificationType) {
                    isSoundInProgress = false;
                    isMeasurementBlocked = false;
                    isAlert = false;
                    currentNotificationType = UserNotificationType.None;
                    stopNotification();
                    return true;
                }
            } else {
                // Reached for stopping types that are not alert stages. A warning while an alert
                // is current gives false, while any other type, such as None, clears even a
                // running alert.
                if (!(stoppingNotificationType == UserNotificationType.WarningSms || stoppingNotificationType == UserNotificationType.WarningEnergyOptimizingOn || stoppingNotificationType == UserNotificationType.WarningGps || stoppingNotificationType == UserNotificationType.WarningOk || stoppingNotificationType == UserNotificationType.WarningInternet) || !(currentNotificationType == UserNotificationType.PreAlert || currentNotificationType == UserNotificationType.Alert || currentNotificationType == UserNotificationType.AfterAlert)) {
                    currentNotificationType = UserNotificationType.None;
                    stopNotification();
                    isMeasurementBlocked = false;
                    isSoundInProgress = false;
                    return true;
                }
            }
            return false;
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * True from startGap until measurementGap or any stop: from 500 ms before the sound until 500
     * ms after its 5 s window.
     */
    public synchronized boolean isMeasurementBlocked()
    {
        return isMeasurementBlocked;
    }

    private boolean isInterruptPossible(UserNotificationType newNotificationType)
    {
        // Alerts only escalate: PreAlert may give way to Alert or AfterAlert, Alert to AfterAlert,
        // and AfterAlert to nothing.
        if (currentNotificationType == UserNotificationType.None)
            return true;
             else if (currentNotificationType == UserNotificationType.AfterAlert)
                return false;
        else if (currentNotificationType == UserNotificationType.Alert &&
                 newNotificationType == UserNotificationType.AfterAlert)
            return true;
        else if (currentNotificationType == UserNotificationType.PreAlert &&
                (newNotificationType == UserNotificationType.Alert || newNotificationType == UserNotificationType.AfterAlert))
            return true;

        // A one-shot that is still sounding refuses a new request; for example, a WarningGps
        // cannot be replaced by WarningOk until its endGap ends it.
        if (isSoundInProgress && !isCycle)
            return false;

        // A cycled alert reaches this point only for requests that do not escalate, such as
        // PreAlert while Alert runs, and refuses them.
        if (isAlert)
            return false;

        return true;
    }

    private void startNotification()
    {
        try {
            // Without the player nothing gets scheduled, so vibration alone never starts. A
            // one-shot notification then ends at once, as endGap would end it.
            if (!isPlayer || isSilent) {
                if (!isCycle)
                    stopNotification(currentNotificationType);
                return;
            }

            // Both volumes are raised to their maximum and the speaker is turned on before the
            // sound is chosen, and again in each branch below.
            play = new MediaPlayer();
            AudioManager audioManager = ((AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE));

            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                    0);

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    0);

            audioManager.setSpeakerphoneOn(true);

            // The sound chosen below takes the place of this first player.
            play.release();
            // alarm_sound plays for types the switch does not list.
            switch (currentNotificationType) {
                case PreAlert: {
                    play = MediaPlayer.create(applicationContext, R.raw.prealarm_sound);
                    break;
                }
                case Alert: {
                    play = MediaPlayer.create(applicationContext, R.raw.alarm_sound);
                    break;
                }
                case AfterAlert: {
                    play = MediaPlayer.create(applicationContext, R.raw.postalarm_sound);
                    break;
                }
                case WarningSms: {
                    play = MediaPlayer.create(applicationContext, R.raw.gsm_sound);
                    break;
                }
                case WarningGps: {
                    play = MediaPlayer.create(applicationContext, R.raw.no_gps_sound_short);
                    break;
                }
                case WarningInternet: {
                    play = MediaPlayer.create(applicationContext, R.raw.gsm_sound);
                    break;
                }
                case WarningOk: {
                    play = MediaPlayer.create(applicationContext, R.raw.ok_sound);
                    break;
                }
                case WarningEnergyOptimizingOn: {
                    play = MediaPlayer.create(applicationContext, R.raw.dozemode_sound);
                    break;
                }
                default: {
                    play = MediaPlayer.create(applicationContext, R.raw.alarm_sound);
                    break;
                }
            }
            // Alert stages loop, so the sound keeps repeating through the 5 s window until endGap
            // stops it; other types play once.
            if (currentNotificationType == UserNotificationType.PreAlert ||
                    currentNotificationType == UserNotificationType.Alert ||
                    currentNotificationType == UserNotificationType.AfterAlert) {
                play.setAudioStreamType(AudioManager.STREAM_MUSIC);
                play.setLooping(true);
                play.setVolume(1f, 1f);

                audioManager.setSpeakerphoneOn(true);

                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                        0);

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                        0);

                vibrate = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);

                // From here, startGap at 100 ms blocks measurement and playPlayer sounds at 600
                // ms. endGap stops at 5600 ms and measurementGap unblocks at 6100 ms; when
                // cycling, it posts startGap again at 9100 ms, so each cycle spans 9000 ms.
                mainThreadHandler.postDelayed(startGap, 100);
            }
            else
            {
                play.setAudioStreamType(AudioManager.STREAM_MUSIC);
                play.setLooping(false);
                play.setVolume(1f, 1f);

                audioManager.setSpeakerphoneOn(true);

                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                        0);

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                        0);

                vibrate = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);

                mainThreadHandler.postDelayed(startGap, 100);
            }
        }
        catch (Exception e)
        {
            // An exception returns with no step posted, leaving the type and isSoundInProgress as
            // the caller set them.
            return;
        }
    }

    /**
     * Each cleanup runs in its own try, so a failure in one does not skip the rest. Releasing and
     * nulling play means the next start must build a fresh player.
     */
    private void stopNotification() {
        try {
            mainThreadHandler.removeCallbacks(startGap);
        } catch (Exception e) {
        }

        try {
            mainThreadHandler.removeCallbacks(playPlayer);
        } catch (Exception e) {
        }

        try {
            mainThreadHandler.removeCallbacks(endGap);
        } catch (Exception e) {
        }

        try {
            mainThreadHandler.removeCallbacks(measurementGap);
        } catch (Exception e) {
        }

        try {
            if (vibrate != null) {
                vibrate.cancel();
                vibrate = null;
            }
        } catch (Exception e) {
        }

        try {
            if (play != null) {
                play.stop();
                play.release();
                play = null;
            }
        } catch (Exception e) {
        }
    }

    private void play()
    {
        try {
            if (isSilent)
                return;

            if (isPlayer) {
                // isSilentForTest suppresses the sound and also returns before the vibration,
                // while the steps keep their timing.
                if(isSilentForTest)
                    return;

                // stop then prepare puts the player back into a startable state. On the first run,
                // create left it prepared; on later cycles, stop() in endGap halted it.
                play.stop();
                play.prepare();

                play.start();
            }

            if (isVibration) {
                if(isSilentForTest)
                    return;

                // 5000 ms matches the delay before endGap, which cancels the vibration or stops
                // the run.
                vibrate.vibrate(5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Halts the sound and vibration without releasing the player, so the next cycle's play can
     * prepare and restart it.
     */
    private void stop() {
        try {
            if (isSilent)
                return;

            if(isSilentForTest)
                return;

            if (isPlayer) {
                play.stop();
            }

            if (isVibration) {
                vibrate.cancel();
            }
        } catch (Exception e) {
        }
    }

    private Runnable startGap = new Runnable() {
        @Override
        public void run() {
            isMeasurementBlocked = true;
            mainThreadHandler.postDelayed(playPlayer, 500);
        }
    };

    private Runnable playPlayer = new Runnable() {
        @Override
        public void run() {
            play();
            mainThreadHandler.postDelayed(endGap, 5000);
        }
    };

    private Runnable endGap = new Runnable() {
        @Override
        public void run() {
            // Cycles only pause here. A one-shot goes through stopNotification(type), which also
            // clears the type and the flags.
            if (isCycle)
                stop();
            else
                stopNotification(currentNotificationType);

            // Posted after the stop, so the removeCallbacks calls in that stop do not cancel it;
            // for a one-shot it only clears the block again.
            mainThreadHandler.postDelayed(measurementGap, 500);
        }
    };

    private Runnable measurementGap = new Runnable() {
        @Override
        public void run() {
            isMeasurementBlocked = false;
            // Cycled runs restart after a 3000 ms pause.
            if (isCycle)
                mainThreadHandler.postDelayed(startGap, 3000);
            else
                return;
        }
    };


    /**
     * Starts the current player when isPlayer is set. This takes effect only if this object is
     * registered as a player's OnPreparedListener.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        if(isPlayer)
            play.start();
    }
}
