/*
 * Drives the monitoring end to end under Robolectric. Host launches the activity, feeds
 * accelerometer readings, sends phone, battery and SOS broadcasts and runs the jobs the app
 * schedules. The tests meanwhile poll the shared Emergency for its alert state, step, type and
 * counters. The helpers wrap those polls in time limits, read the stage lamps by resource name and
 * record MediaPlayer shadows to check which sounds start and end. Most tests set the licence and
 * configuration before calling monitor().
 */
package elverix.nothilfe.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import elverix.nothilfe.Host;
import elverix.nothilfe.R;
import elverix.nothilfe.app.Locator;
import elverix.nothilfe.broadcast_receiver.SystemBatteryBroadcastReceiver;
import elverix.nothilfe.configuration.AlertConfiguration;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.domain.business.UserNotification;
import elverix.nothilfe.domain.enumeration.AlertState;
import elverix.nothilfe.domain.enumeration.AlertStep;
import elverix.nothilfe.domain.enumeration.AlertType;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyActivity;
import elverix.nothilfe.gui.ui.main.finish.Viewmodel.finish;
import elverix.nothilfe.helpers.UserNotificationType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

/** Jobs 4-19 and 26: monitoring, sensor and manual pre-alarms, the alarm chain, test alarm, end. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    // Accelerometer readings (m/s²): upright tilts about 18°, tilted about 72°, flat 90°; moving
    // holds one position for five readings, then one shifted by 8 for five.
    static final float[] UPRIGHT = {0, 9.3f, 3}, TILTED = {0, 3, 9.3f}, FLAT = {0, 0, 9.81f}, JOLT = {0, 9.3f, 100};
    /**
     * Used to clear a pre-alarm: the y value alternates between 9.3 and 17.3 while the phone stays
     * upright.
     */
    static final float[][] UPRIGHT_MOVING = moving(UPRIGHT, new float[]{0, 17.3f, 3});
    static final float[][] TILTED_MOVING = moving(TILTED, new float[]{0, 3, 17.3f});

    final Host host = new Host();
    /**
     * Every condition below polls this object's alert state, step, type, texts and counters.
     */
    final Emergency emergency = Locator.getEmergency(host.app);
    final EmergencyConfiguration configuration = EmergencyConfiguration.getInstance(host.app);
    /**
     * Filled by the create listener in sounds(). It is a copy-on-write list, so the stream in
     * sound() can read it while players are added.
     */
    final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Null until a test assigns the result of monitor(); click and view need it.
     */
    EmergencyActivity activity;

    static float[][] moving(float[] a, float[] b) {
        return new float[][]{a, a, a, a, a, b, b, b, b, b};
    }

    boolean reaches(AlertState state, float[]... readings) {
        // Sends the readings in turn for up to 10 s. For example, reaches(PreAlert, UPRIGHT) sends
        // UPRIGHT on every step and returns true as soon as the pre-alarm starts.
        return host.senseUntil(10000, () -> emergency.getAlertState() == state, readings);
    }

    boolean reaches(AlertState state, AlertStep step) {
        // Readings stay UPRIGHT here; only the chain's own timing moves the state and step on.
        return host.senseUntil(10000, () -> emergency.getAlertState() == state && emergency.getAlertStep() == step, UPRIGHT);
    }

    /** Keeps the readings coming for 1.5 s, past 1 s alarm times; true if an alarm came. */
    boolean alarms(float[]... readings) {
        // Any state other than None counts. False means none came in the window, so
        // assertFalse(alarms(...)) shows that the check is paused.
        return host.senseUntil(1500, () -> emergency.getAlertState() != AlertState.None, readings);
    }

    boolean shows(int alarmSource) {
        // The alert info text must begin with the source string, e.g. the phone source text while
        // a call is going on.
        return emergency.getAlertInfo().startsWith(host.app.getString(alarmSource));
    }

    /** Gives the players media, so sounds play, and records them. */
    void sounds() {
        // A 5000 ms track with no preparation delay, so every created player can be prepared and
        // started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    ShadowMediaPlayer sound(int raw) {
        // reduce((a, b) -> b) keeps the last player created for that resource; null if none was.
        return players.stream().filter(player -> player.getSourceResId() == raw).reduce((a, b) -> b).orElse(null);
    }

    /** PostAlert starts its sound on the tick after it is reached. */
    boolean postAlarmSound() {
        // Reaching the post-alarm step comes first; the sound is then awaited for up to 3 s more
        // of upright readings.
        return reaches(AlertState.PostAlert, AlertStep.NearLocationAlert)
                && host.senseUntil(3000, () -> sound(R.raw.postalarm_sound) != null, UPRIGHT);
    }

    void broadcast(Intent... intents) {
        for (Intent intent : intents) {
            host.app.sendBroadcast(intent);
            // The main looper is idled after each intent, so it is delivered before the next;
            // OFFHOOK is therefore seen before IDLE.
            ShadowLooper.idleMainLooper();
        }
    }

    Intent phone(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    void battery(int plugged) {
        // Sticky, so the intent stays available to later reads of the battery state as well as to
        // the receivers registered now.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        SystemBatteryBroadcastReceiver.callsSinceChargingRequest = 2001; // the app reads the battery every 2000 checks: now
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** The five stage lamps (pre-alarm, alarm, data, call, post-alarm; G green) and the stage text. */
    String stage(String tab) {
        // Idles 2 s first so the pending screen updates have run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        StringBuilder lamps = new StringBuilder();
        for (String lamp : new String[]{"voralarm", "alarm", "daten", "telefon", "nachalarm"}) {
            // G only for exactly 0xFF00DD00; any other colour gives '-'. With only the pre-alarm
            // reached the result is "G----".
            lamps.append(((ColorDrawable) view(lamp + tab).getBackground()).getColor() == 0xFF00DD00 ? 'G' : '-');
        }
        // The view ids are the lamp name plus the tab suffix: "" for the emergency tab, "Test" for
        // the test tab.
        return lamps + " " + ((TextView) view("notfallStufeText" + tab)).getText();
    }

    View view(String id) {
        // These ids are built from strings, so they are looked up by name at run time.
        return activity.findViewById(host.app.getResources().getIdentifier(id, "id", host.app.getPackageName()));
    }

    String text(int id) {
        // The stage strings hold HTML markup, so they are rendered to plain text before being
        // compared with the view's text.
        return Html.fromHtml(host.app.getString(id)).toString();
    }

    List<String> pendingJobs() {
        // Short class names, sorted, so the comparison doesn't depend on the order the jobs were
        // scheduled in.
        return ((JobScheduler) service(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().stream()
                .map(job -> job.getService().getShortClassName()).sorted().collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    <T> T service(String name) {
        return (T) host.app.getSystemService(name);
    }

    Intent started(String what) {
        Intent next = shadowOf(host.app).getNextStartedActivity();
        // Pops started activities until one whose description contains the text, dropping the
        // others. Once none are left, getNextStartedActivity gives null and toString throws.
        return next.toString().contains(what) ? next : started(what);
    }

    /** Runs the alarm's jobs, answers the call (off hook, then idle); returns the SMS. */
    ShadowSmsManager.TextSmsParams runJobsAndAnswerCall(String phoneNumber) {
        // All three jobs, for the call, the data post and the SMS, must be pending before anything
        // runs.
        assertEquals(List.of(".jobs.PhoneJobService", ".jobs.SendAlertDataJobService", ".jobs.SmsJobService"), pendingJobs());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Cleared so that the wait below sees only an SMS sent by these jobs.
        sms.clearLastSentTextMessageParams();
        host.runPendingJobs();
        assertEquals("tel:" + phoneNumber, started(Intent.ACTION_CALL).getDataString());
        // Off hook, then idle: the call is taken and ended. The SMS is then awaited for up to 10
        // s.
        broadcast(phone(TelephonyManager.EXTRA_STATE_OFFHOOK), phone(TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(Host.waitFor(() -> sms.getLastSentTextMessageParams() != null, 10000));
        return sms.getLastSentTextMessageParams();
    }

    @Test
    public void emergencyScreenStartsServiceSensorListenerAndStatusBarEntry() {
        host.license();
        // With a licence, monitor() must leave the service started, one sensor listener,
        // notification 999 and no suspension.
        host.monitor();

        assertTrue(shadowOf(host.app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getShortClassName().equals(".services.EmergencyService")));
        assertEquals(1, shadowOf((SensorManager) service(Context.SENSOR_SERVICE)).getListeners().size());
        assertNotNull(shadowOf((NotificationManager) service(Context.NOTIFICATION_SERVICE)).getNotification(999));
        assertFalse(emergency.getSuspended());
    }

    @Test
    public void withoutLicenceTheSuspendedEmergencyRaisesNoSensorAlarm() {
        // A 1 s movement time would raise an alarm within the 3 s window below unless the
        // suspension blocks it.
        AlertConfiguration.getInstance(host.app).setMovementAlertTimeSeconds(1);
        host.monitor();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(emergency.getSuspended());
        assertFalse(host.senseUntil(3000, () -> emergency.getAlertState() != AlertState.None, UPRIGHT));
    }

    @Test
    public void withoutLicenceTheServicesStartingAfterThePermissionAnswerKeepItSuspended() {
        // Unlike monitor(), this adds no accelerometer and starts no service; only the app's own
        // start after the answers runs.
        EmergencyActivity activity = host.launch();
        host.answerBatteryExemption(activity, host.answerPermissions(activity));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(emergency.getSuspended());
    }

    @Test
    public void stillTiltedOrJoltedRaisesPreAlarmAndRecoveryClearsIt() {
        host.license();
        AlertConfiguration.getInstance(host.app).setAlertConfiguration(0.4f, 1, 40, 1, 20, 9999);
        host.monitor();

        // Constant upright readings mean no movement, so the pre-alarm is of type Movement.
        assertTrue(reaches(AlertState.PreAlert, UPRIGHT));
        assertEquals(AlertType.Movement, emergency.getAlertType());
        assertTrue(emergency.getPreAlertTimeLeftSeconds() > 0);
        assertTrue(reaches(AlertState.None, UPRIGHT_MOVING));
        // Moving but tilted gives Angle: movement alone doesn't stop the tilt check.
        assertTrue(reaches(AlertState.PreAlert, TILTED_MOVING));
        assertEquals(AlertType.Angle, emergency.getAlertType());
        assertTrue(reaches(AlertState.None, UPRIGHT_MOVING));
        // The z value of 100 gives an Impact pre-alarm.
        assertTrue(reaches(AlertState.PreAlert, JOLT));
        assertEquals(AlertType.Impact, emergency.getAlertType());
    }

    @Test
    public void restingPositionChargingAndCallPauseTheSensorAlarms() {
        host.license();
        host.monitor();
        // Lying flat: a pause after 150 readings in that position, within the default alarm times.
        assertTrue(host.senseUntil(10000, () -> shows(R.string.alarm_source_position), FLAT));
        AlertConfiguration.getInstance(host.app).setAlertConfiguration(0.4f, 1, 40, 1, 9999, 9999);
        // Flat, in the resting position, no alarm comes even after the alarm times are shortened.
        assertFalse(alarms(FLAT));

        battery(BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(host.senseUntil(3000, () -> shows(R.string.alarm_source_charge), TILTED));
        assertFalse(alarms(TILTED));
        // Plugged 0 means unplugged, so charging no longer pauses the checks.
        battery(0);
        // A call pauses the tilt check only, so the phone moves.
        broadcast(phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertFalse(alarms(TILTED_MOVING));
        assertTrue(shows(R.string.alarm_source_phone));
        broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
        // Once the call is idle, the tilt check runs again and tilted movement raises an Angle
        // pre-alarm.
        assertTrue(reaches(AlertState.PreAlert, TILTED_MOVING));
        assertEquals(AlertType.Angle, emergency.getAlertType());
    }

    @Test
    public void redButtonAndSosKeysRaiseManualPreAlarmCancelStopsIt() {
        host.license();
        // A manual time of 30000 makes "more than 20000 left" a sure sign that a fresh manual
        // countdown started.
        configuration.setPreAlertAlertTimeManualSeconds(30000);
        sounds();
        activity = host.monitor();

        click(R.id.btnAlertManual);
        assertTrue(host.senseUntil(3000, () -> emergency.getPreAlertTimeLeftSeconds() > 20000, UPRIGHT));
        assertEquals(AlertType.Manuel, emergency.getAlertType());
        // The sound starts a tick after the pre-alarm, so the player is checked after 1 s.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowMediaPlayer sound = sound(R.raw.prealarm_sound);
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        click(R.id.btnCancelEmergency);
        assertEquals(AlertState.None, emergency.getAlertState());
        // Cancelling must both clear the state and end the pre-alarm sound.
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());

        // Each of these five SOS broadcasts must raise the same manual pre-alarm as the red
        // button.
        for (String key : new String[]{"android.intent.action.SOS", "com.sonim.intent.action.SOS_KEY_DOWN",
                "android.intent.action.SOS.down", "android.intent.action.SOS_BUTTON", "com.ecom.intent.action.SOS_BUTTON_DOWN"}) {
            // The phone reports on after the cancel; the next measurement shows the cancel.
            assertTrue(host.senseUntil(3000, () -> shows(R.string.alarm_source_reset_button), UPRIGHT));
            broadcast(new Intent(key));
            assertTrue(key, host.senseUntil(3000, () -> emergency.getPreAlertTimeLeftSeconds() > 20000, UPRIGHT));
            assertEquals(key, AlertType.Manuel, emergency.getAlertType());
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCancelEmergency).getVisibility());
            // Cancelling resets the state for the next key in the loop.
            click(R.id.btnCancelEmergency);
        }
    }

    @Test
    public void sosKeyDuringTheExitWindowShowsCancelWhenTheWindowCloses() {
        host.license();
        activity = host.monitor();
        // The exit switch is pressed, opening the exit window before the SOS key.
        click(R.id.emergencyExit);
        broadcast(new Intent("android.intent.action.SOS"));
        assertTrue(reaches(AlertState.PreAlert, UPRIGHT));
        // After 7 s the window has closed, and the cancel button must be showing for the running
        // pre-alarm.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCancelEmergency).getVisibility());
    }

    @Test
    public void countdownOverSendsSmsPostsCallsAndEndsInPostAlarm() {
        host.license();
        configuration.setPreAlertAlertTimeManualSeconds(1000);
        activity = host.monitor();
        // Before any alarm no lamp is lit.
        assertEquals("----- " + text(R.string.emermode_notrufStufe1TextSensor), stage(""));

        click(R.id.btnAlertManual);
        assertTrue(host.senseUntil(3000, () -> emergency.getPreAlertTimeLeftSeconds() > 0, UPRIGHT));
        assertEquals("G---- " + text(R.string.emermode_notrufStufe2TextVoralarm), stage(""));
        // The countdown reads 0 or 1 s, so the alarm follows almost at once.
        assertTrue(((TextView) activity.findViewById(R.id.countDown)).getText().toString().matches("Alarm [01] sek. "));
        assertTrue(reaches(AlertState.Alert, AlertStep.WaitPhoneCallEnd));
        assertEquals("GG--- " + text(R.string.emermode_notrufStufe5TextTelGespraech), stage(""));

        sounds();
        ShadowSmsManager.TextSmsParams sms = runJobsAndAnswerCall("+41000000001");
        assertEquals("+41000000002", sms.getDestinationAddress());
        // The emergency SMS carries EM and the licensed device id after I. The GID field stays
        // empty because no beacon location was set.
        assertEquals("!AC#EM#ERC#1#N##E##DT##GID##I#" + Host.DEVICE + "#", sms.getText());
        for (String report : new String[]{"SMS_SENT", "SMS_DELIVERED"}) { // the network's reports
            // Sent with RESULT_OK as the initial result, so the app's receivers take each report
            // as a success.
            host.app.sendOrderedBroadcast(new Intent(report), null, null, null, Activity.RESULT_OK, null, null);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(emergency.getSmsSended() > 0);
        assertTrue(emergency.getSmsDelivered() != 0);

        assertTrue(postAlarmSound());
        assertTrue(emergency.getPhoneCallEnded() > 0);
        // The data lamp turns green only when the post reached the service (none runs here).
        assertTrue(stage("").matches("GG.GG " + text(R.string.emermode_notrufStufe7TextNahortung)));
        assertEquals(ShadowMediaPlayer.State.STARTED, sound(R.raw.postalarm_sound).getState());
    }

    @Test
    public void testTabRunsTheChainWithTestNumbersTimesAndTexts() {
        host.license();
        configuration.setPreAlertTestTimeManualSeconds(1000);
        configuration.setPhoneNumberTest("+41790000011");
        configuration.setSmsNumberTest("+41790000012");
        activity = host.monitor();
        // The exit switch is pressed before the test tab is selected; after the switch to the test
        // tab, isEmergency must be false.
        click(R.id.emergencyExit);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(emergency.isEmergency());

        click(R.id.btnAlertManualTest);
        assertTrue(host.senseUntil(3000, () -> emergency.getPreAlertTimeLeftSeconds() > 0, UPRIGHT));
        // The countdown comes from the test time, not the emergency time.
        assertTrue(emergency.getPreAlertTimeLeftSeconds() <= 1000);
        assertEquals("G---- " + text(R.string.test_notrufStufe2TextVoralarm), stage("Test"));
        assertTrue(reaches(AlertState.Alert, AlertStep.WaitPhoneCallEnd));
        assertEquals("GG--- " + text(R.string.test_notrufStufe5TextTelGespraech), stage("Test"));

        ShadowSmsManager.TextSmsParams sms = runJobsAndAnswerCall("+41790000011");
        assertEquals("+41790000012", sms.getDestinationAddress());
        // TE instead of EM marks the test SMS; compare "!AC#EM#" in the emergency run.
        assertTrue(sms.getText().startsWith("!AC#TE#"));
        assertTrue(reaches(AlertState.PostAlert, AlertStep.NearLocationAlert));
        assertTrue(stage("Test").matches("GG.GG " + text(R.string.test_notrufStufe7TextNahortung)));
    }

    @Test
    public void conferenceModeSkipsTheCallThenTheExitSwitchEndsTheApp() {
        host.license();
        configuration.setPreAlertAlertTimeManualSeconds(1000);
        // Conference mode with a pause of 1.
        GeneralConfiguration.getInstance(host.app).setKommunikation("Telefonkonferenz");
        GeneralConfiguration.getInstance(host.app).setKommunikationPause(1);
        activity = host.monitor();
        assertTrue(endMenuEnabled());

        click(R.id.btnAlertManual);
        assertTrue(reaches(AlertState.Alert, AlertStep.WaitPhoneCallEnd));
        // The call counts as started once even though no call job is run.
        assertEquals(1, emergency.getPhoneCallStarted());
        // The end menu is disabled while the alarm runs and enabled again once the post-alarm is
        // reached.
        assertFalse(endMenuEnabled());
        sounds();
        assertTrue(postAlarmSound());
        // No PhoneJobService is pending in conference mode; only the data and SMS jobs remain.
        assertEquals(List.of(".jobs.SendAlertDataJobService", ".jobs.SmsJobService"), pendingJobs());
        assertTrue(endMenuEnabled());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        click(R.id.emergencyExit);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEndApplication).getVisibility());
        click(R.id.btnEndApplication);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // Ending the app must drop the pending jobs, end the sound, unregister the sensor and
        // remove notification 999.
        assertEquals(List.of(), pendingJobs());
        assertEquals(ShadowMediaPlayer.State.END, sound(R.raw.postalarm_sound).getState());
        assertTrue(shadowOf((SensorManager) service(Context.SENSOR_SERVICE)).getListeners().isEmpty());
        assertNull(shadowOf((NotificationManager) service(Context.NOTIFICATION_SERVICE)).getNotification(999));
        assertTrue(activity.isFinishing());
        // Throws unless an activity of the finish class was started.
        started(finish.class.getSimpleName());
        assertEquals(AlertState.None, emergency.getAlertState());
    }

    boolean endMenuEnabled() {
        // Invalidating and then idling rebuilds the menu, so the item's enabled state is current.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.action_finish).isEnabled();
    }

    @Test
    public void aSoundlessWarningBlocksNoAlarmSoundOnePlayerPlaysAndResetEndsIt() {
        sounds();
        UserNotification notification = UserNotification.getInstance(host.app);
        notification.setIsSilent(true);
        // The GPS warning is started while silence is on; silence is turned off again before the
        // pre-alarm.
        notification.startNotification(UserNotificationType.WarningGps, true, false, false);
        notification.setIsSilent(false);
        // The pre-alarm must start despite the warning already running.
        assertTrue(notification.startNotification(UserNotificationType.PreAlert, true, false, true));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowMediaPlayer prealarm = sound(R.raw.prealarm_sound);
        assertEquals(ShadowMediaPlayer.State.STARTED, prealarm.getState());
        // Only one player plays: every other player has ended.
        assertTrue(players.stream().allMatch(player -> player == prealarm || player.getState() == ShadowMediaPlayer.State.END));

        notification.applicationReset();
        // Ten seconds after the reset the pre-alarm player must have ended.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, prealarm.getState());
    }
}
