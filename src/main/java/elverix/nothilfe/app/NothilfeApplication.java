/*
 * Android Application subclass that applies the app locale, resets emergency state at creation and
 * starts or stops background services when an activity whose local class name contains "Emergency"
 * changes its lifecycle state. Lifecycle callbacks post delayed Runnables on two Handlers.
 * startActivity runs its setup only while isAppStarted is false; stopActivity tears down only when
 * isAppFinishedPressed is true. The static flags, intents and configuration are shared by the
 * static BLE helpers and the instance methods.
 */
package elverix.nothilfe.app;

import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.domain.business.UserNotification;
import elverix.nothilfe.helpers.ServiceHelper;
import elverix.nothilfe.helpers.UserNotificationType;
import elverix.nothilfe.localization.LocalizationManager;
import elverix.nothilfe.services.EmergencyService;
import elverix.nothilfe.services.ServiceBLE;
import elverix.nothilfe.three_dimension.execution.EmergencyRuntime;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

public class NothilfeApplication extends Application {

    private static GeneralConfiguration generalConfiguration;
    private static EmergencyRuntime emergencyRuntime;
    /**
     * The no-argument Handler binds to the looper of the thread that loads this class, and the
     * posted Runnables run there.
     */
    private static Handler startHandler = new Handler();
    private static Handler stopHandler = new Handler();
    private static Context applicationContext;
    private static Intent intentBLEService = null;

    public static boolean isAppStarted;
    public static boolean isAppFinishedPressed;
    private static Intent intentEmergencyService = null;
    private Emergency emergency = null;

    public static synchronized boolean isIsAppFinishedPressed() {
        return isAppFinishedPressed;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the chosen locale after a configuration change, such as rotation or a system
        // language switch.
        LocalizationManager.setLocale(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so that resources resolve with the locale from
        // LocalizationManager from the start.
        super.attachBaseContext(LocalizationManager.setLocale(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NothilfeApplication.applicationContext = this.getApplicationContext();
        // onCreate calls onStart directly.
        onStart();
    }

    public static synchronized EmergencyRuntime getEmergencyRuntime() { return emergencyRuntime; }

    public Runnable startServices = new Runnable() {
        public void run() {
            startActivity();
        }
    };
    public Runnable stopServices = new Runnable() {
        public void run() {
            stopActivity();
        }
    };

    /**
     * Starts and stops the services when an emergency activity changes its lifecycle state
     */
    private class NothilfeAppLife implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            // A 100 ms stop is queued only for a running app, and it acts only if the finish flag
            // is set when it runs. The start follows 5 s later and does nothing new when
            // isAppStarted is already true.
            if (activity.getLocalClassName().contains("Emergency")) {
                if (NothilfeApplication.isAppStarted && !isAppFinishedPressed)
                    stopHandler.postDelayed(stopServices, 100);
                startHandler.postDelayed(startServices, 5000);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

            if (activity.getLocalClassName().contains("Emergency")) {
                // Repeated resumes are harmless because startActivity skips setup once
                // isAppStarted is true.
                startHandler.postDelayed(startServices, 1000);
            }

        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity.getLocalClassName().contains("Emergency")) {
                // The stop takes effect only if isAppFinishedPressed is true when the Runnable
                // runs, one second later.
                stopHandler.postDelayed(stopServices, 1000);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity.getLocalClassName().contains("Emergency")) {
                stopHandler.postDelayed(stopServices, 1000);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity.getLocalClassName().contains("Emergency")) {
                stopHandler.postDelayed(stopServices, 1000);
            }
        }
    }

    private synchronized void initEmergency() {
        // Locator's private getters read the context stored here, so this call must come before
        // getEmergency.
        Locator.construct(this.getApplicationContext());
        emergency = Locator.getEmergency(this.getApplicationContext());
        emergency.applicationReset();
    }

    public synchronized void onStart() {
        NothilfeApplication.applicationContext = this.getApplicationContext();
        isAppFinishedPressed = false;
        initEmergency();
        UserNotification.getInstance(this.getApplicationContext()).applicationReset();
        // getEmergency returns the instance cached by initEmergency, so that same Emergency is
        // reset a second time.
        Locator.getEmergency(this.getApplicationContext()).applicationReset();

        // Any exception from registering the callbacks is caught and ignored, so onStart still
        // finishes.
        try {
            this.registerActivityLifecycleCallbacks(new NothilfeAppLife());
        } catch (Exception exception) {
        }
    }

    private void startActivity() {
        if (!isAppStarted) {
            initEmergency();
            UserNotification.getInstance(this.getApplicationContext()).applicationReset();
            intentEmergencyService = new Intent(this.getApplicationContext(), EmergencyService.class);
            ServiceHelper.StartService(this.getApplicationContext(), intentEmergencyService);
            emergencyRuntime = Locator.getEmergencyRuntime(this.getApplicationContext());
            startBle(false);
        }
        // Set even when setup was skipped, so the next start request also skips setup.
        isAppStarted = true;
        isAppFinishedPressed = false;
    }

    public static synchronized void startBle(boolean alreadyStarted) {
        if (generalConfiguration == null) {
            generalConfiguration = GeneralConfiguration.getInstance(applicationContext);
        }

        if (generalConfiguration.isBle()) {
            // With alreadyStarted true, the service starts only if no intent is held; for example,
            // startBle(true) after a successful startBle(false) does nothing.
            if (!alreadyStarted || intentBLEService == null) {
                intentBLEService = new Intent(applicationContext, ServiceBLE.class);
                ServiceHelper.StartService(applicationContext, intentBLEService);

            }
        }
    }

    public static synchronized void stopBleWhenDisabled() {
        if (generalConfiguration == null) {
            generalConfiguration = GeneralConfiguration.getInstance(applicationContext);
        }

        // Only clears the held intent when BLE is disabled, so a later startBle(true) starts the
        // service again.
        if (!generalConfiguration.isBle() && intentBLEService != null) {
            intentBLEService = null;
        }
    }


    private synchronized void stopActivity() {
        // The teardown runs in this order: stop the notification, stop the runtime, reset the
        // emergency, cancel scheduled jobs, then clear isAppStarted so the next start
        // reinitializes everything.
        if (isAppFinishedPressed) {
            UserNotification.getInstance(this.getApplicationContext()).stopNotification(UserNotificationType.Stop);
            Locator.getEmergencyRuntime(this.getApplicationContext()).stop();
            Locator.getEmergency(this.getApplicationContext()).applicationReset();
            Locator.getScheduler().cancelAllJobs();
            isAppStarted = false;
        }
    }
}
