package elverix.nothilfe.services;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.app.NothilfeApplication;
import elverix.nothilfe.bluetooth.BleBeaconAuswertung;
import elverix.nothilfe.bluetooth.gattListener;
import elverix.nothilfe.configuration.BlueToothConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.data_transferrable_objects.DtoBleDevice;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.doze.OldStuff.ServiceBase;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The BLE service that NothilfeApplication.startBle starts. It scans for BLE devices, lists each
 * one among the scanned units and turns configured beacons into the emergency's indoor location.
 * Every 2 s, through ServiceBase's alarm, it turns a press of the BLE SOS button into a manual
 * pre-alarm and keeps the button connected. It stops itself once the app is finished or BLE is
 * switched off.
 */
public class ServiceBLE extends ServiceBase {
    private static final long bleTaskMillis = 2000;
    private BluetoothLeScanner scanner;
    private gattListener sosButton;
    private final BleBeaconAuswertung bleBeaconAuswertung = new BleBeaconAuswertung();
    private final HashMap<String, DtoBleDevice> devices = new HashMap<String, DtoBleDevice>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Built here on the main thread: gattListener creates its Handlers on the current looper.
        if (sosButton == null)
            sosButton = new gattListener(this, getApplicationContext());
        // A repeated start runs the task at once; postDelayedService keeps a single alarm for it.
        bleTask.run();
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        IsAppFinish = true;
        stopScan();
        cancelDelayedService(bleTask, this);
        super.onDestroy();
    }

    /**
     * Runs on its own thread when AlarmReceiverService gets the alarm, and posts itself again.
     */
    private final Runnable bleTask = new Runnable() {
        @Override
        public void run() {
            if (isStopping())
                return;
            Context context = getApplicationContext();
            try {
                // A press of the BLE SOS button raises the same manual pre-alarm as the SOS keys;
                // clearing the flag lets the next press count.
                BlueToothConfiguration blueToothConfiguration = Locator.getBlueToothConfiguration(context);
                if (blueToothConfiguration.isBleKeyPressed()) {
                    Locator.getEmergency(context).setRedButtonAlert();
                    blueToothConfiguration.setBleKeyPressed(false);
                }
                // Units loaded since the last run reach the matching only through setBleUnits.
                bleBeaconAuswertung.setBleUnits(context);
                startScan();
                // Returns at once unless the silent-alarm flag is on and no connection is there.
                sosButton.connect(null, ServiceBLE.this, context);
            } catch (Exception e) {
                // Ignore it, We are in a service
            }
            postDelayedService(bleTask, bleTaskMillis, context);
        }
    };

    /**
     * Once the app is finished or BLE is switched off, the scan ends, the button is let go and the
     * service stops; a later NothilfeApplication.startBle starts it again.
     */
    private boolean isStopping() {
        if (IsAppFinish)
            return true;
        if (!NothilfeApplication.isIsAppFinishedPressed() && GeneralConfiguration.getInstance(getApplicationContext()).isBle())
            return false;
        stopScan();
        sosButton.disconnect();
        NothilfeApplication.stopBleWhenDisabled();
        TerminateRunningService();
        return true;
    }

    /**
     * While Bluetooth is off there is no scanner; a later run of bleTask tries again.
     */
    private synchronized void startScan() {
        if (scanner != null)
            return;
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled())
            return;
        scanner = adapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.startScan(scanCallback);
    }

    private synchronized void stopScan() {
        try {
            if (scanner != null)
                scanner.stopScan(scanCallback);
        } catch (Exception e) {
            // Ignore it, We are in a service
        }
        scanner = null;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            evaluate(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            stopScan();
        }
    };

    /**
     * Lists the device among the scanned units. A configured beacon is evaluated with its level:
     * the signal strength in dBm plus 100 (-60 dBm gives 40), smoothed per device to 1..100. The
     * result becomes the emergency's indoor text and the GID part of the alarm payload.
     */
    private void evaluate(ScanResult result) {
        if (isStopping())
            return;
        Context context = getApplicationContext();
        try {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            String address = device.getAddress();
            BlueToothConfiguration.addBle(name, 0, String.valueOf(result.getRssi()), address);
            if (!bleBeaconAuswertung.existsId(context, name, address))
                return;

            DtoBleDevice bleDevice = devices.get(address);
            if (bleDevice == null) {
                bleDevice = new DtoBleDevice();
                devices.put(address, bleDevice);
            }
            bleDevice.setAvgLevel(100 + result.getRssi());
            Date now = new Date();
            String time = new SimpleDateFormat("HH:mm").format(now);
            bleBeaconAuswertung.Save(name, address, bleDevice.getAvgLevel(), time, time, now, false);

            Emergency emergency = Locator.getEmergency(context);
            emergency.setIndoor(bleBeaconAuswertung.getBleDisplay());
            emergency.setBleLocation(bleBeaconAuswertung.getBeaconData());
        } catch (Exception e) {
            // Ignore it, We are in a service
        }
    }
}
