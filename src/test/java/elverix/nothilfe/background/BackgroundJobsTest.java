/*
 * Tests of the background work once the app has started EmergencyService: GPS scans and warnings,
 * the GSM check, OK reminders, the doze alarm, boot start and stopping. start() runs the real
 * launch path and builds the service from the intent the app sent. idle() advances the Robolectric
 * clock so timed jobs come due, and Host.sounds() records each sound played so warnings can be
 * asserted by resource.
 */
package elverix.nothilfe.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import elverix.nothilfe.Host;
import elverix.nothilfe.R;
import elverix.nothilfe.app.Locator;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.doze.AvoidDozeForegroundService;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyActivity;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyFragment;
import elverix.nothilfe.services.EmergencyService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 20-25 and the stop, as EmergencyService runs them. The app's packages are instrumented so
 * its System.currentTimeMillis follows Robolectric's clock, which ShadowLooper.idleFor advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"elverix.nothilfe", "gsm"})
public class BackgroundJobsTest {

    private final Host host = new Host();
    // Set by start(); emergencyTab() and the menu checks read from it.
    private EmergencyActivity activity;

    /** Behind the licence: launch, answer the host, run the EmergencyService the app starts. */
    private EmergencyService start() {
        host.license();
        activity = host.launch();
        // Permissions and the battery exemption are answered as the user would. The 5 s idle lets
        // the app issue its service start.
        host.answerBatteryExemption(activity, host.answerPermissions(activity));
        idle(5);
        // Robolectric only records started services, so the test builds and starts the service
        // itself from the app's intent.
        Intent intent = shadowOf(host.app).getNextStartedService();
        return Robolectric.buildService(EmergencyService.class, intent).create().startCommand(0, 1).get();
    }

    private static void idle(long seconds) {
        // Advances the clock by the given seconds and runs every main-looper task that comes due
        // in that span.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** A GPS fix at 47.5 N, 8.75 E, as the host's location manager reports it. */
    private void simulateFix(float accuracy, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.75);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
    }

    private View emergencyTab() {
        // Looks up the tab among the attached fragments; a missing tab fails the test at once.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof EmergencyFragment) return f.getView();
        }
        throw new AssertionError("no emergency tab");
    }

    @Test
    public void gpsFixShowsOnTabGoesIntoPayloadAndMenuOpensIt() {
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS disabled, no location listener may be registered; once it is enabled, a scan
        // starts within the next 3 s idle.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        idle(2);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle(3);
        simulateFix(15, 1700000000000L);
        idle(3);

        TextView position = emergencyTab().findViewById(R.id.emergencyLocationInfo);
        // The tab shows four decimals with decimal commas and labels east as "O".
        assertTrue(position.getText().toString(), position.getText().toString().startsWith("N: 47,5000 O: 8,7500 T: "));
        String payload = Locator.getEmergency(host.app).getAlertInfoToSend();
        // The payload takes eight decimals and its DT from the fix time.
        assertTrue(payload, payload.contains("#N#47.50000000#E#8.75000000#DT#2023."));

        shadowOf(activity).clickMenuItem(R.id.action_positions);
        // The positions menu item opens a geo URI for the last fix, pinned to the maps package.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:47.5,8.75", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
    }

    @Test
    public void noFixForTenMinutesSoundsTheGpsWarning() {
        List<Integer> sounds = Host.sounds();
        start();
        // At 9 minutes without a fix there is no warning; by 10 min 10 s the short no-GPS sound
        // has played.
        idle(9 * 60);
        assertFalse(sounds.contains(R.raw.no_gps_sound_short));
        idle(70);
        assertTrue(sounds.contains(R.raw.no_gps_sound_short));
        // the GPS warning takes the OK reminder's turn; exempt (Host answered so): no battery warning
        assertFalse(sounds.contains(R.raw.ok_sound));
        assertFalse(sounds.contains(R.raw.dozemode_sound));

        // one fix after that check, then none: the GPS scans re-send it, which is no new signal
        simulateFix(4, System.currentTimeMillis());
        sounds.clear();
        idle(10 * 60);
        // The stored position stays that fix, yet after another 10 minutes the warning sounds
        // again.
        assertEquals("geo:47.5,8.75", Locator.getEmergency(host.app).getGpsPosition());
        assertTrue(sounds.contains(R.raw.no_gps_sound_short));
    }

    @Test
    public void noSignalForTenMinutesSoundsTheGsmWarningAndAGoodSignalStopsIt() {
        List<Integer> sounds = Host.sounds();
        start();
        idle(9 * 60);
        assertFalse(sounds.contains(R.raw.gsm_sound));
        // By now 11 minutes have passed. Because the check runs on its own thread, the wait is in
        // real time, up to 40 s.
        idle(2 * 60);
        // the check runs on its own thread every 30 s; a run that meets another warning's sound
        // is left to the next one
        assertTrue(Host.waitFor(() -> sounds.contains(R.raw.gsm_sound), 40_000));

        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The listener the app registered receives a good signal (Host.gsmSignal(-51)).
        shadowOf(tm).getListener().onSignalStrengthsChanged(Host.gsmSignal(-51));
        Host.waitFor(() -> false, 1000); // a check already under way on the GSM thread ends
        sounds.clear();
        idle(2 * 60);
        // waitFor gives false after 1 s without the sound, so no GSM warning follows the good
        // signal.
        assertFalse(Host.waitFor(() -> sounds.contains(R.raw.gsm_sound), 1000));
    }

    @Test
    public void okReminderEveryTenMinutesAndBatteryOptimisationWarning() {
        List<Integer> sounds = Host.sounds();
        // GPS check off, so no GPS warning takes the OK reminder's turn.
        GeneralConfiguration.getInstance(host.app).setGpsCheck(false);
        start();
        PowerManager pm = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);
        // Battery optimisation no longer ignored: the doze warning sounds within 100 s, before any
        // OK reminder.
        shadowOf(pm).setIgnoringBatteryOptimizations(host.app.getPackageName(), false);
        idle(100);
        assertTrue(sounds.contains(R.raw.dozemode_sound));
        assertFalse(sounds.contains(R.raw.ok_sound));
        // OK plays by 610 s. It is silent again up to 1190 s and plays by 1210 s, so the reminder
        // repeats about every 600 s.
        idle(510);
        assertTrue(sounds.contains(R.raw.ok_sound));
        sounds.clear();
        idle(580);
        assertFalse(sounds.contains(R.raw.ok_sound));
        idle(20);
        assertTrue(sounds.contains(R.raw.ok_sound));
    }

    @Test
    public void dozeAlarmReachesReceiverWhichStartsForegroundService() {
        GeneralConfiguration.getInstance(host.app).setAvoidDoze(false);
        start();
        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        idle(31);
        // With avoid-doze off, no alarm is scheduled after 31 s; once it is on, one appears within
        // the next 30 s, allowed while idle.
        assertNull(shadowOf(am).peekNextScheduledAlarm());

        GeneralConfiguration.getInstance(host.app).setAvoidDoze(true);
        idle(30);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertTrue(alarm.allowWhileIdle);
        // Drains the app's earlier service starts so the next one read is the one the fired alarm
        // causes.
        while (shadowOf(host.app).getNextStartedService() != null) { } // the app's own starts
        shadowOf(am).fireAlarm(alarm);
        idle(1);
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(AvoidDozeForegroundService.class.getName(), started.getComponent().getClassName());
        ServiceController<AvoidDozeForegroundService> doze =
                Robolectric.buildService(AvoidDozeForegroundService.class, started).create();
        // The doze service posts its foreground notification at create, and its start command
        // stops it.
        assertNotNull(shadowOf(doze.get()).getLastForegroundNotification());
        doze.startCommand(0, 1);
        assertTrue(shadowOf(doze.get()).isStoppedBySelf());
    }

    @Test
    public void aSecondStartKeepsOneGpsScanWithOneListener() {
        EmergencyService service = start();
        idle(2);
        // A second start command (id 2) must not add another scan; exactly one listener remains.
        service.onStartCommand(null, 0, 2);
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        idle(3);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        // a scan without a fix ends after about three minutes, then rests for 30 s
        for (int i = 0; i < 70 && !shadowOf(lm).getLocationUpdateListeners().isEmpty(); i++) idle(3);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // After the 30 s rest, a new scan is registered by 35 s.
        idle(35);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        // one GPS loop: the new scan still runs 100 s later (two loops end it after about 90 s)
        idle(100);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void bootStartsEmergencyActivityOnlyWhenConfigured() {
        // Without the start-on-boot setting the boot broadcast starts nothing.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(1);
        assertNull(shadowOf(host.app).getNextStartedActivity());

        GeneralConfiguration.getInstance(host.app).setStartOnBoot(true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(1);
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(EmergencyActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is required to start an activity from outside an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void endAppButtonLetsPollForTerminateStopTheService() {
        EmergencyService service = start();
        idle(3);
        View tab = emergencyTab();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is shown while the service runs.
        assertEquals(1, shadowOf(nm).size());
        tab.findViewById(R.id.emergencyExit).performClick();
        // The end button does not stop the service at once; by the next 2 s the polling has
        // stopped it, removed the notification and dropped the GPS listener.
        tab.findViewById(R.id.btnEndApplication).performClick();
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(nm).size());
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
