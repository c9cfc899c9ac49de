/*
 * Keeps emergency monitoring running inside an Android service through four self-rescheduling
 * Runnables that onStartCommand posts on main-thread Handlers. A 30 s keep-alive loop renews a
 * doze-avoiding alarm and raises battery, GPS and OK warnings, a 5 s alarm loop renews that alarm,
 * a GPS loop alternates location scans with pauses, and a 2 s poll drives the GSM thread, BLE and
 * termination. All loops share the IsAppFinished and shouldStop flags through isServiceStopped, so
 * stopService ends them. Listener, location manager and GSM thread references are static and
 * outlive a single start, so each onStartCommand releases the old ones before creating new ones.
 */
package elverix.nothilfe.services;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.app.NothilfeApplication;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.domain.business.UserNotification;
import elverix.nothilfe.domain.enumeration.AlertState;
import elverix.nothilfe.doze.AvoidDozeReceiver;
import elverix.nothilfe.gps.GPSLocationListener;
import elverix.nothilfe.helpers.DateAndTime;
import elverix.nothilfe.helpers.UserNotificationType;
import elverix.nothilfe.three_dimension.execution.EmergencyRuntime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import gsm.GsmThread;

/**
 * Implementation of Service
 */
public class EmergencyService extends Service {
    /**
     * Static and set in onStartCommand, before the loops that call startLongLive get their first
     * pass.
     */
    private static  AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private Handler  scheduleAlert;
    private Looper mainLooper;
    private static LocationManager locationManager;
    private static GPSLocationListener networkListener;
    private static GPSLocationListener gpsListener;
    private static Context applicationContext;
    private static Handler gpsHandler;
    /**
     * Scan phase marker for gpsLocationTask: 0 means a scan is running or none has ended yet,
     * while a positive value is the time in milliseconds when the last scan ended, which starts a
     * 30 s pause.
     */
    private static long lastGpsScan = 0;
    private static long timeoutandRestartLastGpsScan = 0;
    /**
     * Counts gpsLocationTask passes during a scan that brought no new position; above 60 the scan
     * is abandoned.
     */
    private static long timeoutGpsCounter = 0;
    private Emergency emergency;
    private Intent receiverIntent;
    /**
     * Counter for repeatAlarm; it only moves while positive, stepping up on each 5 s pass and
     * being wound back to 1 once above 6.
     */
    private static int iActivateIntentService  = -1;
    /**
     * Set by stopService and cleared by onCreate and onStartCommand; pollForTerminate also stops
     * the service when it is set.
     */
    private boolean IsAppFinished;
    /**
     * Starts true so every loop ends at once until onStartCommand has finished its setup and
     * clears it; an exception before that point leaves it true.
     */
    private boolean shouldStop = true;
    private UserNotification userNotification;
    private EmergencyConfiguration emergencyConfiguration;
    private GeneralConfiguration generalConfiguration;
    private static Context serviceContext;
    /**
     * Static so a later onStartCommand can stop the thread of an earlier start before creating a
     * new one.
     */
    private static GsmThread gsm;
    Handler scheduleLongLive ;
    /**
     * Created with the constructing thread's looper, which for a service is the main thread, so
     * pollForTerminate runs there alongside the other loops.
     */
    private Handler pollForTerminateHandler =  new Handler();
    /**
     * Counter of keepServiceAlive passes between battery-optimization checks.
     */
    private static  int _batteryCheckInterval = 1;
    /**
     * Counter of keepServiceAlive passes between GPS and OK warnings; onStartCommand resets it to
     * 1.
     */
    private static  int _okChecks = 1;
    /**
     * Time of the last start or sensor reinitialisation, compared by pollForTerminate against its
     * 900 s limit.
     */
    private static  long _restartTime ;

    /**
     * Runnable, a background task we want to repeat periodically.
     */
    private Runnable keepServiceAlive = new Runnable() {
        @Override
        public void run() {
            try {
                // The doze alarm is renewed on every 30 s pass before the stop check, and removing
                // pending callbacks keeps a single copy of this loop queued.
                startLongLive();
                scheduleLongLive.removeCallbacks(keepServiceAlive);

                // Returning here without reposting is what ends this loop after stopService.
                if (isServiceStopped())
                    return;

                // The counter starts at 1 and rises once per pass, so the check runs on the third
                // pass, then resets to 0, is incremented to 1 and reaches 3 again two passes
                // later: about every 90 s. Below Android M the counter only grows.
                if (_batteryCheckInterval >=3 && android .os.Build.VERSION.SDK_INT >= android .os.Build.VERSION_CODES.M) {
                    try {
                        _batteryCheckInterval = 0;
                        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                        // Warns only while the package is not exempted from battery optimizations.
                        if(!pm.isIgnoringBatteryOptimizations(getPackageName())){
                            userNotification.startNotification(UserNotificationType.WarningEnergyOptimizingOn, true, emergencyConfiguration.isVibration(), false);
                        }
                    }
                    catch (Exception e){
                        // Ignore it, We are in a service
                    }
                }
                _batteryCheckInterval ++;

                // Example: with _okChecks reset to 1 at start, the 20th pass (about 10 minutes in)
                // sees 20 and runs these checks; afterwards the counter goes to 0, then 1, so the
                // next round comes 19 passes later.
                if(_okChecks >= 20){
                    // With GPS checking on, an overdue GPS position raises the GPS warning and
                    // zeroes the counter, which also suppresses the OK warning below for this
                    // round.
                    if(generalConfiguration.isGpsCheck() && emergency.isGpsTimeOverDue()) {
                        userNotification.startNotification (UserNotificationType.WarningGps, true, emergencyConfiguration.isVibration(), false);
                        _okChecks = 0;
                    }

                    // The OK warning is given only when OK protection is on and no GPS warning was
                    // raised in this round.
                    if(emergencyConfiguration.isProtectOk() && _okChecks != 0) {
                        userNotification.startNotification (UserNotificationType.WarningOk, true, emergencyConfiguration.isVibration(), false);
                    }
                    _okChecks = 0;
                }
                _okChecks ++;
            }
            catch (Exception e){
                // Ignore it, We are in a service
            }

            // Reposted even after an exception above, so a failing check does not end the loop.
            scheduleLongLive.postDelayed(keepServiceAlive, 30000);
        }
    };

    /**
     * Runnable, a background task we want to repeat periodically.
     */
    private Runnable repeatAlarm = new Runnable() {
        @Override
        public void run() {
            try
            {
                // While an alert is active the doze alarm is renewed every 5 s; otherwise only
                // when the counter has passed 6.
                if (emergency.getAlertState() != AlertState.None || iActivateIntentService > 6)
                    startLongLive ();

                scheduleAlert.removeCallbacks(repeatAlarm);
                if (isServiceStopped ())
                    return;
            }
            catch (Exception e){
                // Ignore it, We are in a service
            }

            // Example: a counter of 7 renews the alarm above, is wound back to 1 and incremented
            // to 2, so while positive it cycles through 2 to 7 and the alarm is renewed on every
            // sixth pass, about every 30 s.
            if (iActivateIntentService > 6)
                iActivateIntentService = 1;

            try
            {
                if(iActivateIntentService >0)
                    iActivateIntentService ++;

                // we hang 5 seconds for the next check
                scheduleAlert.postDelayed(repeatAlarm, 5000);
            }
            catch (Exception e){
                // Ignore it, We are in a service
            }
        }
    };

    /**
     * True once stopService has run or before onStartCommand has cleared shouldStop; each loop
     * checks it before reposting itself.
     */
    private boolean isServiceStopped()
    {
        if(IsAppFinished)
            return true;

        if(shouldStop)
            return true;

        return false;
    }

    /**
     * Runnable, a background task we want to repeat periodically.
     */
    private Runnable gpsLocationTask = new Runnable() {
        @Override
        public void run() {
            // Used only for the provider and permission checks; scans register with the static
            // locationManager.
            LocationManager locationManager1;
            try {
                if (isServiceStopped())
                    return;

                if(generalConfiguration == null)
                    generalConfiguration = GeneralConfiguration.getInstance(applicationContext);

                // With GPS turned off in the settings the loop idles, rechecking every 10 s.
                if (!generalConfiguration.isGps())
                {
                    gpsHandler.postDelayed(gpsLocationTask, 10000);
                    return;
                }

                try{
                    locationManager1  = (LocationManager) getSystemService(LOCATION_SERVICE);

                    // without a location manager the provider and permission checks are skipped
                    if(locationManager1 != null)
                    {
                        // A disabled GPS provider, a missing fine or coarse permission or any
                        // failure during these checks defers the pass by 3 s without touching
                        // running listeners.
                        if(!locationManager1.isProviderEnabled(LocationManager.GPS_PROVIDER))
                        {
                            gpsHandler.postDelayed(gpsLocationTask, 3000);
                            return;
                        }
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                        {
                            if (ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                                    PackageManager.PERMISSION_GRANTED)
                            {
                                gpsHandler.postDelayed(gpsLocationTask, 3000);
                                return;
                            }
                            if (ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                    PackageManager.PERMISSION_GRANTED)
                            {
                                gpsHandler.postDelayed(gpsLocationTask, 3000);
                                return;
                            }
                        }
                    }
                }
                catch(Exception gpsex)
                {
                    gpsHandler.postDelayed(gpsLocationTask, 3000);
                    return;
                }

                // A zero lastGpsScan marks an active scan: this branch waits for a position, ends
                // the scan on success or after the timeout, and falls through only when no
                // listener is registered, as on the first pass after a start.
                if(lastGpsScan == 0)
                {
                    // A position arrived: both listeners are unregistered when locationManager is
                    // set, the flag is cleared so the next scan waits for a fresh one, and
                    // lastGpsScan records the end time, starting a 30 s pause.
                    if(GPSLocationListener.hasNewGpsPosition())
                    {
                        timeoutGpsCounter = 0;
                        try {
                            if (gpsListener != null)
                            {
                                if (locationManager != null) {
                                    gpsListener.StopLocationManager();
                                    locationManager.removeUpdates(gpsListener);
                                    gpsListener = null;
                                }
                            }
                        }catch (Exception e) {
                            //Happens sometimes, so ignore it
                        }

                        try {
                            if (networkListener != null)
                            {
                                if (locationManager != null) {
                                    networkListener.StopLocationManager();
                                    locationManager.removeUpdates(networkListener);
                                    networkListener = null;
                                }
                            }
                        }catch (Exception e) {
                            //Happens sometimes, so ignore it
                        }

                        GPSLocationListener.setHasNewGpsPosition(false);

                        if (isServiceStopped())
                            return;

                        lastGpsScan = DateAndTime.getCurrentTimestampInMillis();
                        gpsHandler.postDelayed(gpsLocationTask, 3000);
                        return;
                    }
                    else
                    {
                        // delete all running listeners after 60 checks without a new position

                        timeoutGpsCounter++;
                        // Passes come every 3 s while a listener is registered, so 61 passes
                        // without a position end the scan after roughly three minutes; it is then
                        // handled like a finished scan, with the same 30 s pause.
                        if(timeoutGpsCounter > 60)
                        {
                            timeoutGpsCounter = 0;
                            lastGpsScan =0;
                            lastGpsScan = DateAndTime.getCurrentTimestampInMillis();
                            try {
                                if (gpsListener != null)
                                {
                                    if (locationManager != null) {
                                        gpsListener.StopLocationManager();
                                        locationManager.removeUpdates(gpsListener);
                                        gpsListener = null;
                                    }
                                }
                            }catch (Exception e) {
                                //Happens sometimes, so ignore it
                            }

                            try {
                                if (networkListener != null)
                                {
                                    if (locationManager != null) {
                                        networkListener.StopLocationManager();
                                        locationManager.removeUpdates(networkListener);
                                        networkListener = null;
                                    }
                                }
                            }catch (Exception e) {
                                //Happens sometimes, so ignore it
                            }

                            if (isServiceStopped())
                                return;

                            gpsHandler.postDelayed(gpsLocationTask, 3000);
                            return;
                        }

                        if (isServiceStopped())
                            return;

                        // A registered listener means the scan is still running, so this pass only
                        // waits.
                        if(gpsListener != null || networkListener != null )
                        {
                            gpsHandler.postDelayed(gpsLocationTask, 3000);
                            return;
                        }
                    }
                }

                // Example: a scan that ended 12 s ago gives a difference below 30000, so the pass
                // waits 3 s; once 30 s have gone by, a new scan starts below.
                if (lastGpsScan > 0L && DateAndTime.getCurrentDifferenceMillis(lastGpsScan) < 30000) {
                    if (isServiceStopped())
                        return;

                    gpsHandler.postDelayed(gpsLocationTask, 3000);
                    return;
                }

                try{
                    // Cleared by each onStartCommand and fetched again here for the first scan
                    // after a start.
                    if(locationManager == null )
                        locationManager  = (LocationManager) applicationContext.getSystemService(LOCATION_SERVICE);

                    try {
                        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                        {
                            // The listener is reused across scans until a teardown drops it.
                            if (gpsListener == null)
                                gpsListener = new GPSLocationListener(locationManager, applicationContext);

                            gpsListener.SendTimeoutLocation(true);

                            // Asks for GPS updates no more often than every 1000 ms and only after
                            // at least 10 m of movement.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, gpsListener);
                            // Resetting to 0 switches the following passes into the waiting branch
                            // above.
                            lastGpsScan = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                catch (Exception e)
                {
                    // Ignore it, We are in a service
                }

                if (isServiceStopped())
                    return;
            }
            catch (Exception e){
                // Ignore it, We are in a service
            }

            // Regular reschedule after a scan start or an exception, 1 s later.
            gpsHandler.postDelayed(gpsLocationTask, 1000);
        }
    };

    //just to hand over this service for binding in activity
    public class LocalBinder extends Binder {
        /**
         * Returns the running service itself, so a bound activity in the same process can call its
         * public methods such as stopService.
         */
        public EmergencyService getServerInstance() {
            return EmergencyService.this;
        }
    }

    //bind an activity with this service
    IBinder mBinder = new LocalBinder();
    /**
     * Taken from the application when the service is constructed; onStartCommand fetches the
     * instance itself when this is null.
     */
    EmergencyRuntime emergencyRuntime = NothilfeApplication.getEmergencyRuntime();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops the service completely, including stopForeground and
        // stopSelf.
        this.stopService(false);
    }

    private int startId = 0;

    /**
     * Sets both flags first, then removes the repeatAlarm and GPS callbacks, unregisters
     * listeners, clears the status icon and stops the GSM thread; keepServiceAlive ends at its
     * next pass and pollForTerminate calls stopService(false) and ends. A true mustStop, passed
     * from onDestroy, skips stopForeground and stopSelf.
     */
    public void stopService(boolean mustStop)
    {
        this.IsAppFinished = true;
        this.shouldStop = true;

        try
        {
            if (scheduleAlert != null)
                scheduleAlert.removeCallbacks(repeatAlarm);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        try {
            if(gpsHandler != null)
                gpsHandler.removeCallbacks(gpsLocationTask);

            // Listeners stay referenced in the static fields; the next onStartCommand unregisters
            // and drops them.
            if(gpsListener != null) {
                if(locationManager != null) {
                    gpsListener.StopLocationManager ();
                    locationManager.removeUpdates (gpsListener);
                }
            }
        }catch (Exception e) {
            //Happens sometimes, so ignore it
        }

        try {
            if(networkListener != null) {
                if (locationManager != null) {
                    networkListener.StopLocationManager();
                    locationManager.removeUpdates(networkListener);
                }
            }
        }catch (Exception e) {
            //Happens sometimes, so ignore it
        }

        UserNotification.ClearStatusBarIcon();

        try {
            if(gsm != null)
                gsm.stopThread();
        }catch (Exception e) {
            // Ignore it, We are in a service
        }

        if(!mustStop) {
            try {
                stopForeground(true);
            }
            catch (Exception e) {
                // Ignore it, We are in a service
            }
        }

        if(!mustStop) {
            try {
                stopSelf();
            } catch (Exception e) {
                // Ignore it, We are in a service
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.IsAppFinished = false;
        // The contexts are static so the Runnables and startLongLive can reach them; the service
        // context is refreshed on every start.
        applicationContext = this.getApplicationContext();

        serviceContext = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, including a sticky restart, rebuilds the state: counters and timers reset,
        // each loop is cleared before being posted so only one copy runs, and stale listeners and
        // the GSM thread are released; the intent is never read, so a null intent takes the same
        // path.
        super.onStartCommand(intent, flags, startId);

        this.IsAppFinished = false;
        serviceContext = this;
        _okChecks = 1;

        UserNotification.ShowStatusBarIcon(this.getApplicationContext());

        _restartTime = DateAndTime.getCurrentTimestampInMillis();

        try
        {
            // Dropping a queued poll before posting keeps a single pollForTerminate loop; the
            // first poll runs 5 s after the start.
            pollForTerminateHandler.removeCallbacks(pollForTerminate);
        }
        catch (Exception e)
        {
            // Ignore it, We are in a service
        }

        try
        {
            pollForTerminateHandler.postDelayed(pollForTerminate, 5000);

            // These references must be set before keepServiceAlive's first pass 30 s later, which
            // reads them.
            emergency = Locator.getEmergency(this.getApplicationContext());
            emergency.resetGpsWarning();

            userNotification = UserNotification.getInstance(this.getApplicationContext());
            emergencyConfiguration = EmergencyConfiguration.getInstance(this.getApplicationContext());
            try {
                if(scheduleLongLive == null)
                    scheduleLongLive = new Handler();
                try {
                    scheduleLongLive.removeCallbacks(keepServiceAlive);
                }
                catch (Exception e1)
                {
                    //Happens sometimes, so ignore it
                }
                // keepServiceAlive after 30 second
                scheduleLongLive.postDelayed(keepServiceAlive, 30000);
            }
            catch (Exception e)
            {
                // Ignore it, We are in a service
            }

            // initialize the emergency runtime
            if(emergencyRuntime == null)
                emergencyRuntime = EmergencyRuntime.getInstance(this.getApplicationContext());

            // The runtime is started once; later starts only reinitialise its sensor, the same
            // call pollForTerminate makes every 15 minutes.
            if(!emergencyRuntime.wasStarted() )
                emergencyRuntime.start();
            else
                emergencyRuntime.initSensor(false);

            //try to connect with the alarm manager
            if(alarmManager == null)
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            // start the scheduler
            if(scheduleAlert  == null)
                scheduleAlert = new Handler();

            // if scheduler is running delete all queued process
            try
            {
                scheduleAlert.removeCallbacks(repeatAlarm);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            // repeat the check after 100 milliseconds
            scheduleAlert.postDelayed(repeatAlarm, 100);
            // Clearing shouldStop only here lets the loops run; the repeatAlarm pass posted above
            // comes after onStartCommand returns, so it already sees false.
            shouldStop = false;
            // Zero with no listeners makes the GPS loop start a fresh scan on its first pass.
            lastGpsScan = 0;
            timeoutandRestartLastGpsScan = 0;
            // Listeners of an earlier start are unregistered before they are dropped.
            if(locationManager != null) {
                if(gpsListener != null)
                    locationManager.removeUpdates(gpsListener);
                if(networkListener != null)
                    locationManager.removeUpdates(networkListener);
            }
            locationManager = null;
            networkListener = null;
            gpsListener = null;

            if(mainLooper == null) {
                mainLooper = Looper.getMainLooper();
            }

            if(gpsHandler == null) {
                gpsHandler = new Handler();
            }

            // Stopping the previous thread before the new one is created below keeps one GsmThread
            // per service.
            if(gsm != null) {
                try {
                    gsm.stopThread();
                    gsm = null;
                }
                catch (Exception e) {
                    // Ignore it, We are in a service
                }
            }

            if(generalConfiguration == null)
                generalConfiguration = GeneralConfiguration.getInstance(applicationContext);

            // pollForTerminate drives this thread through execute every 2 s.
            gsm = new GsmThread("NothilfeApp:GsmCheck", this.getApplicationContext(), 30000, false);

            this.startId = startId;
            // Clearing before posting keeps only one GPS loop when onStartCommand runs again.
            gpsHandler.removeCallbacks(gpsLocationTask);
            gpsHandler.postDelayed(gpsLocationTask, 1000);
        }
        catch (Exception e)
        {
            // Ignore it, We are in a service
        }
        // START_STICKY asks the system to recreate the service and call onStartCommand again after
        // it has been killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true skips stopForeground and stopSelf during destruction.
        stopService(true);
    }

    /**
     * Schedules a broadcast to AvoidDozeReceiver with action "start" when avoid-doze is enabled;
     * the fixed request code 100 with FLAG_UPDATE_CURRENT yields one PendingIntent, so each call
     * replaces the previous alarm instead of adding another.
     */
    private void startLongLive (){
        try {
            if(generalConfiguration == null)
                generalConfiguration = GeneralConfiguration.getInstance(applicationContext);

            if(!generalConfiguration.isAvoidDoze())
                return;

            Intent intent = new Intent(serviceContext, AvoidDozeReceiver.class);
            intent.setAction("start");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(serviceContext, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // The trigger time 1000 is a wall-clock time in milliseconds since the epoch and
                // already past, so the alarm is due at once; setExactAndAllowWhileIdle lets it
                // fire during doze on Android M and later, and setExact and set cover older
                // versions.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, 1000, pendingIntent);
            }
            else
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, 1000, pendingIntent);
                }
                else{
                    alarmManager.set(AlarmManager.RTC_WAKEUP, 1000, pendingIntent);
                }
            }
        }
        catch (Exception e)
        {
            // Ignore it, We are in a service
        }
    }

    /**
     * Runs every 2 s, from 5 s after each start until the app is finished.
     */
    private Runnable pollForTerminate = new Runnable() {
        @Override
        public void run() {

            try {
                if(gsm != null)
                    gsm.execute(IsAppFinished || NothilfeApplication.isIsAppFinishedPressed());
            }
            catch (Exception gsme) {
            }

            try {
                // Either the service's own flag or the application's finish flag ends the loop;
                // stopService(false) also removes the service from the foreground and stops it,
                // and no repost follows.
                if(IsAppFinished || NothilfeApplication.isIsAppFinishedPressed()) {
                    stopService(false);
                    return;
                }
            }
            catch (Exception e) {
                //Happens sometimes, so ignore it
            }

            try {
                // Example: 901 s after the last start or reinitialisation restartSeconds is 901,
                // above 900, so the sensor is reinitialised and the 15-minute timer restarts.
                long restartSeconds = DateAndTime.getCurrentDifferenceMillis (_restartTime) / 1000;
                if (restartSeconds > 900) {
                    _restartTime = DateAndTime.getCurrentTimestampInMillis ();
                    if (emergencyRuntime != null)
                        emergencyRuntime.initSensor (false);
                }
            }
            catch (Exception e)
            {
                //Happens sometimes, so ignore it
            }

            try {
                if(generalConfiguration == null)
                    generalConfiguration = GeneralConfiguration.getInstance(applicationContext);

                // A BLE start is requested on each 2 s pass while BLE is enabled in the settings.
                if(generalConfiguration.isBle())
                    NothilfeApplication.startBle(true);
            }
            catch (Exception e)
            {
                //Happens sometimes, so ignore it
            }

            try {
                // Reposting sits in its own try so a failure in the steps above never ends the
                // loop.
                pollForTerminateHandler.postDelayed(pollForTerminate, 2000);
            }
            catch (Exception e)
            {
                //Happens sometimes, so ignore it
            }
        }
    };
}
