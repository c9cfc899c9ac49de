/*
 * Tests the BLE part of the app end to end through Robolectric: launchWithBle licenses the app,
 * configures two units, launches the emergency screen and starts the ServiceBLE it asks for, and
 * scan() then delivers fake results to whatever scan callbacks are registered. The effects are
 * read back from the activity's texts, the Emergency payload, BlueToothConfiguration's scanned
 * list, the alarm that schedules the service's next task, and the GATT sessions on a bonded
 * button. launchWithBle must run before scan, nextBleTask or any check of the activity field. The
 * last test drives gattListener directly.
 */
package elverix.nothilfe.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.widget.TextView;

import elverix.nothilfe.Host;
import elverix.nothilfe.R;
import elverix.nothilfe.app.Locator;
import elverix.nothilfe.configuration.BlueToothConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.domain.enumeration.AlertState;
import elverix.nothilfe.domain.enumeration.AlertType;
import elverix.nothilfe.doze.OldStuff.AlarmReceiverService;
import elverix.nothilfe.gui.ui.main.bleconfiguration.BleConfigurationActivity;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyActivity;
import elverix.nothilfe.services.ServiceBLE;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 27, 28 and the "scanned" part of 31: ServiceBLE's scan, the BLE SOS button, the BLE screen. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

    /**
     * Two ";"-separated "id,name" units; the names contain spaces, and the display and the BLE
     * screen show them whole.
     */
    private static final String UNITS = "sos24aid0001,Halle 1 Eingang;sos24aid0002,Lager Nord";
    private final Host host = new Host();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * ServiceBLE schedules its next task through this AlarmManager; nextBleTask fires the alarms
     * by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));

    /**
     * Set by launchWithBle; the tab texts and the menu come from this activity.
     */
    private EmergencyActivity activity;

    /** Launches the app behind the licence; its start (1 s after resume) asks for ServiceBLE. */
    private ServiceBLE launchWithBle() {
        host.license();
        BlueToothConfiguration.getInstance(host.app).setBleUnits(UNITS);
        shadowOf(adapter).setEnabled(true);
        activity = host.launch();
        host.answerBatteryExemption(activity, host.answerPermissions(activity));
        // The start runs one second after resume, so the main looper is idled that long before the
        // service request is looked for.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent started;
        // Other services may have been started first; they are skipped until ServiceBLE's intent
        // comes up.
        do {
            started = shadowOf(host.app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(ServiceBLE.class.getName()));
        // Robolectric does not run a started service itself, so it is built from that intent, with
        // onCreate and then onStartCommand (flags 0, start id 1).
        return Robolectric.buildService(ServiceBLE.class, started).create().startCommand(0, 1).get();
    }

    private void scan(String name, String address, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // A result reaches only the callbacks registered with the scanner, that is, only while the
        // service is scanning.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Callback type 1 is CALLBACK_TYPE_ALL_MATCHES; there is no scan record and the
            // timestamp is 0.
            callback.onScanResult(1, new ScanResult(device, null, rssi, 0));
        }
    }

    /** The alarm of ServiceBase.postDelayedService goes off; its task runs on its own thread. */
    private void nextBleTask() {
        // Fires the earliest scheduled alarm, which starts the next BLE task.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The task runs on its own thread; the next alarm it schedules is the sign that it has
        // run, and the wait gives up after 5 s.
        assertTrue(Host.waitFor(() -> alarms.peekNextScheduledAlarm() != null, 5000));
        // Runs whatever the task posted back to the main thread.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void configuredBeaconGivesIndoorTextAndGidUnknownDeviceIsOnlyListed() {
        ServiceBLE service = launchWithBle();
        scan("SOS24AID0001", "AA:00:00:00:00:01", -60);
        scan("Phone-X", "AA:00:00:00:00:02", -70);
        // Three seconds let the scan results reach the emergency screen.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        String tab = Host.texts(activity.getWindow().getDecorView());
        // The -60 reading shows as level 40 after the configured name "Halle 1 Eingang".
        assertTrue(tab, tab.contains("Indoor: Halle 1 Eingang,40,"));
        // The unknown device is never shown, but it does appear in the scanned list below.
        assertFalse(tab.contains("Phone-X"));
        String payload = Locator.getEmergency(host.app).getAlertInfoToSend();
        assertTrue(payload, payload.contains("GID#_BEACONS_SOS24AID0001.40.40.1."));
        assertEquals("0\t-60\tSOS24AID0001;0\t-70\tPhone-X;", BlueToothConfiguration.getCurrentBle());

        // BLE switched off: the next result stops the scan and the service.
        GeneralConfiguration.getInstance(host.app).setBle(false);
        scan("SOS24AID0002", "AA:00:00:00:00:03", -50);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The result that stopped the scan is not added to the list.
        assertFalse(BlueToothConfiguration.getCurrentBle().contains("SOS24AID0002"));
    }

    @Test
    public void bleTaskAlarmMayGoOffInDoze() {
        launchWithBle();
        // The first alarm after launch is the one that starts the BLE task.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiverService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // allowWhileIdle lets the alarm go off while the device is in doze.
        assertTrue(alarm.allowWhileIdle);
    }

    @Test
    public void bleScreenRefreshShowsConfiguredAndScannedUnitsAndKeepAlive() {
        launchWithBle();
        // Opening the BLE screen from the menu starts an activity, which Robolectric only records.
        shadowOf(activity).clickMenuItem(R.id.action_ble);
        // The screen is built from the recorded intent and brought up to resumed.
        BleConfigurationActivity screen = Robolectric.buildActivity(BleConfigurationActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        scan("SOS24AID0002", "AA:00:00:00:00:03", -55);
        // The refresh reads the configured units and the scanned list again, including the unit
        // scanned after the screen opened.
        screen.findViewById(R.id.btnRefresh).performClick();

        // Each configured "id,name" entry is shown on its own line.
        assertEquals("sos24aid0001,Halle 1 Eingang\nsos24aid0002,Lager Nord",
                ((TextView) screen.findViewById(R.id.ConfiguredBle)).getText().toString());
        // Each scanned entry is shown on its own line, with its fields separated by tabs.
        assertEquals("0\t-55\tSOS24AID0002\n", ((TextView) screen.findViewById(R.id.CurrentBle)).getText().toString());
        assertEquals(screen.getString(R.string.ble_keepAlive_cycles) + "0",
                ((TextView) screen.findViewById(R.id.CountBleCycles)).getText().toString());
    }

    @Test
    public void bleSosButtonIsConnectedOnlyWithSilentFlagAndItsPressRaisesManualPreAlarm() {
        BluetoothDevice button = adapter.getRemoteDevice("AA:00:00:00:00:0B");
        shadowOf(button).setName("ASB-Taster");
        // The button is bonded before launch, so the first BLE task already sees it.
        shadowOf(adapter).setBondedDevices(Collections.singleton(button));
        launchWithBle();
        ShadowLooper.idleMainLooper();
        // Without silent mode the service opens no GATT session to the button.
        assertTrue(shadowOf(button).getBluetoothGatts().isEmpty());

        GeneralConfiguration.getInstance(host.app).setSilent(true);
        // Once silent mode is on, the next task connects to the button.
        nextBleTask();
        BluetoothGatt gatt = shadowOf(button).getBluetoothGatts().get(0);
        // The service is offered before the connection comes up, so discovery after connecting
        // finds the key.
        BluetoothGattCharacteristic key = buttonKey(gatt);
        shadowOf(button).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Two seconds let the connection and the service discovery complete before the connected
        // flag is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(Locator.getBlueToothConfiguration(host.app).bleKeyConnected);

        // The test sends the value 2 as the button press.
        key.setValue(new byte[]{2});
        // The notification is delivered straight through the listener's callback, as the button
        // would send it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key);
        // The next task turns the stored press into an alert.
        nextBleTask();
        Emergency emergency = Locator.getEmergency(host.app).checkForAlert();
        assertEquals(AlertState.PreAlert, emergency.getAlertState());
        assertEquals(AlertType.Manuel, emergency.getAlertType());
        assertTrue(emergency.isSilentMode());
        // Once the alert is raised, the press flag is cleared.
        assertFalse(Locator.getBlueToothConfiguration(host.app).isBleKeyPressed());
    }

    /** The button's service with its key, offered for discovery on the gatt. */
    private static BluetoothGattCharacteristic buttonKey(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("127face1-cb21-11e5-93d0-0002a5d5c51b"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The key's own UUID is random on each call, so the test does not depend on it; it carries
        // only the notify property.
        BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(key);
        // The next discoverServices on this gatt reports the service.
        shadowOf(gatt).addDiscoverableService(service);
        return key;
    }

    @Test
    public void bleSosButtonPassesOverANamelessBondedDeviceAndEnablesNotificationsInEachSession() {
        BluetoothDevice button = adapter.getRemoteDevice("AA:00:00:00:00:0B");
        shadowOf(button).setName("ASB-Taster");
        // Insertion order puts the nameless device first, so the listener must pass over it to
        // reach the button.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(adapter.getRemoteDevice("AA:00:00:00:00:0C"), button)));
        GeneralConfiguration.getInstance(host.app).setSilent(true);
        // Built directly, with the app as both contexts, so no service or alarm is involved.
        gattListener listener = new gattListener(host.app, host.app);
        listener.disconnect(); // a session an earlier test left open
        ShadowLooper.idleMainLooper();

        // The first session drops before the button answers its descriptor write (Robolectric
        // answers none for a descriptor that hangs on no characteristic).
        BluetoothGatt first = buttonSession(listener, button);
        // Added to the list directly, not through addDescriptor, so its write is never answered
        // and the first session ends with the write still open.
        buttonKey(first).getDescriptors().add(new BluetoothGattDescriptor(UUID.randomUUID(), BluetoothGattDescriptor.PERMISSION_WRITE));
        endButtonSession(listener, first);
        BluetoothGatt second = buttonSession(listener, button);
        // addDescriptor links the descriptor to the key, so this write is answered.
        buttonKey(second).addDescriptor(new BluetoothGattDescriptor(UUID.randomUUID(), BluetoothGattDescriptor.PERMISSION_WRITE));
        endButtonSession(listener, second);
        // The second session still wrote the notification value, so a write left open in the first
        // does not block enabling in the next.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(second).getLatestWrittenBytes());
    }

    private BluetoothGatt buttonSession(gattListener listener, BluetoothDevice button) {
        // The first argument is null; each call opens a new session to the button.
        listener.connect(null, host.app, host.app);
        ShadowLooper.idleMainLooper();
        List<BluetoothGatt> gatts = shadowOf(button).getBluetoothGatts();
        // The newest gatt on the device belongs to the session just opened.
        return gatts.get(gatts.size() - 1);
    }

    /** Services are discovered (the descriptor writes go out), then the session is let go. */
    private static void endButtonSession(gattListener listener, BluetoothGatt gatt) {
        // Discovery is what triggers the listener's descriptor writes.
        gatt.discoverServices();
        ShadowLooper.idleMainLooper();
        listener.disconnect();
        ShadowLooper.idleMainLooper();
    }
}
