/*
 * Keeps one BLE GATT connection to a bonded device whose name starts with "ASB", turns on
 * notifications for the characteristics of one fixed service, and records connection and
 * button-press state in the Bluetooth configuration. connect chooses the device and opens the
 * connection from the main looper. The callback schedules service discovery one second after
 * STATE_CONNECTED. Discovery then queues descriptor writes, and each write completion in
 * onDescriptorWrite sends the next one. The GATT handle, device, connection flags and operation
 * queues are static, so every instance shares them. disconnect posts disconnect and close to the
 * main looper and clears the handle, which lets a later connect begin again.
 */
package elverix.nothilfe.bluetooth;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.configuration.BlueToothConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class gattListener {

    /**
     * Context passed to connectGatt; the constructor, isGattEnabled and connect each overwrite it.
     */
    private static Context _applicationContext;
    /**
     * Passed to connectGatt as the autoConnect argument; false unless other code sets it.
     */
    public static boolean isAutoConnect;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null means no connection object exists; connect returns early while it is non-null, so only
     * the runnable posted by disconnect lets a new connection start.
     */
    private static BluetoothGatt mGatt;

    private BlueToothConfiguration configuration;
    /**
     * Set true only in service discovery once the fixed service is found, not when the link itself
     * reports STATE_CONNECTED.
     */
    public static boolean isConnected;
    /**
     * Set by connect and cleared only by disconnect, so it stays true for the whole session and
     * not just while connecting.
     */
    public static boolean isConnectionInProgress;
    /**
     * Set by disconnect and cleared only at the start of connect; until then, further disconnect
     * calls do nothing.
     */
    public static boolean isDisconnectionInProgress;
    public static boolean buttonOnline; // set once the button service was discovered, cleared on disconnect
    /**
     * Kept across connect calls, so a later connect reuses it if no matching bonded device is
     * found.
     */
    private static BluetoothDevice _device;
    /**
     * Epoch milliseconds from setStartTimeForTimeout; zero means no timeout is running.
     */
    private static long _dateTimeRequestStart;
    private static ArrayList<BluetoothGattDescriptor> mGattDescriptors = new ArrayList<BluetoothGattDescriptor>();

    /**
     * Created without a looper, so it is bound to the thread that constructs this object, and that
     * thread must have a Looper.
     */
    Handler timeDelayedHandler = new Handler();
    private static Handler handlerMain = new Handler();
    /**
     * The head is the descriptor write in flight; this queue's monitor also guards both queues.
     */
    private static Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<BluetoothGattDescriptor>();
    /**
     * The head is the read in flight; reads start only once descriptorWriteQueue is empty.
     */
    private static Queue<BluetoothGattCharacteristic> characteristicReadQueue = new LinkedList<BluetoothGattCharacteristic>();

    private static void AlertMsgNotConnected(Boolean alert) {
    }

    /**
     * Looks up the Bluetooth configuration through the application context, which also becomes the
     * shared context, and resets isConnected.
     */
    public gattListener(Context context, Context applicationcontext)  {
        configuration = Locator.getBlueToothConfiguration(applicationcontext);
        _applicationContext = applicationcontext;
        isConnected = false;
    }

    /**
     * Also replaces the shared application context; the result is the configured BLE silent-alarm
     * flag.
     */
    public static boolean isGattEnabled( Context context) {

        _applicationContext = context;
        return GeneralConfiguration.getInstance(_applicationContext).isSilent();
    }

    public void connect(String applicationMacAddress, Context context, Context applicationcontext) {
        if(!isGattEnabled(context))
            return;

        // Cleared before the early returns, so even a call that returns early unblocks a later
        // disconnect.
        isDisconnectionInProgress = false;
        if(mGatt != null)
            return;

        _applicationContext = applicationcontext;
        if(isConnected)
            return;

        if(isConnectionInProgress)
            return;

        // Set before any work, so repeated connect calls return at the check above until
        // disconnect clears it.
        isConnectionInProgress = true;

        // A fresh list and empty queues so descriptors and operations from an earlier session are
        // not kept.
        mGattDescriptors = new ArrayList<BluetoothGattDescriptor>();
        // Locked because onDescriptorWrite changes these queues from the callback thread.
        synchronized (descriptorWriteQueue) {
            descriptorWriteQueue.clear();
            characteristicReadQueue.clear();
        }

        BluetoothManager mBluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // enable() only starts turning the adapter on; it may still be off when the posted
        // runnables run.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        // Both runnables go to the main looper in posting order, so the device lookup finishes
        // before the connection attempt reads _device.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // The first bonded device whose name starts with "ASB" is used (one without a name
                // is passed over); if none matches, _device keeps any earlier value, and while it
                // is null no connection is attempted.
                for (BluetoothDevice bt : mBluetoothAdapter.getBondedDevices()) {
                    if (bt.getName() != null && bt.getName().startsWith("ASB")) {
                        _device = bt;
                        break;
                    }
                }
            }
        });

        final Handler deviceScanHandler = new Handler(Looper.getMainLooper());
        deviceScanHandler.post(new Runnable() {
            @Override
            public void run() {

                if (_device != null) {
                    mBluetoothAdapter.cancelDiscovery();
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(_device.getAddress());
                    if (mGatt == null) {

                        // discoverServices is requested immediately after connectGatt returns,
                        // before any state callback. Discovery is also rescheduled one second
                        // after STATE_CONNECTED.
                        mGatt = device.connectGatt(_applicationContext, isAutoConnect, gattCallback);
                        mGatt.discoverServices();
                    } else {
                        mGatt.discoverServices();
                    }
                }
            }
        });

    }

    public void disconnect(){
        if(!isGattEnabled(_applicationContext))
            return;

        // The flags are cleared at once, but the handle is released only when the posted runnable
        // runs; until then connect still returns early.
        isConnectionInProgress = false;
        if(mGatt == null)
            return;
        if(isDisconnectionInProgress)
            return;
        isDisconnectionInProgress = true;
        isConnected = false;

        final Handler deviceScanHandler = new Handler(Looper.getMainLooper());
        deviceScanHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each step has its own try, so a failure in disconnect() does not skip close() or
                // the clearing of the handle.
                try {
                    mGatt.disconnect();
                } catch(Exception ex){

                }
                try {
                    mGatt.close();
                } catch(Exception ex){

                }
                try {
                    mGatt = null;
                    mGattDescriptors.clear();
                    mGattDescriptors = new ArrayList<BluetoothGattDescriptor>();
                } catch(Exception ex){

                }
            }
        });
    }

    /**
     * Posted with a one-second delay after STATE_CONNECTED; it does nothing if disconnect has
     * already cleared the handle.
     */
    private Runnable discover = new Runnable() {
        @Override
        public void run() {
            if(mGatt == null)
                return;

            mGatt.discoverServices();
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Boolean alertble = false;
            Boolean wasConnected = false;

            // Any newState other than connected or disconnected reaches the default branch, and
            // there only status 257 is acted on.
            switch (newState) {
                default:
                    switch(status) {
                        default:
                            break;
                        case 257:
                            // wasConnected is captured before disconnect() resets isConnected, so
                            // the alert call sees the state from before the failure.
                            wasConnected = isConnected;
                            buttonOnline = false;
                            configuration.setBleKeyConnected(false);
                            disconnect();
                            isConnected = false;
                            if(wasConnected)
                                AlertMsgNotConnected(alertble);
                            break;
                    }
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    // A repeated STATE_CONNECTED after the service is already set up does not
                    // schedule another discovery.
                    if(buttonOnline == true)
                        break;

                    buttonOnline = false;
                    final Handler deviceScanHandler = new Handler(Looper.getMainLooper());
                    deviceScanHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                timeDelayedHandler.postDelayed(discover, 1000);
                            } catch (Exception ex) {
                            }
                        }
                    });
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // The handle is not released here, so connect keeps returning early until
                    // disconnect is called.
                    wasConnected = isConnected;
                    buttonOnline = false;
                    configuration.setBleKeyConnected(false);
                    isConnected = false;
                    if(wasConnected)
                        AlertMsgNotConnected(alertble);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            final Handler deviceScanHandler = new Handler(Looper.getMainLooper());
            deviceScanHandler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        Boolean alertbble = false;
                        for (BluetoothGattService gattService : mGatt.getServices()) {
                            List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                            if (characteristics != null) {
                                for (final BluetoothGattCharacteristic characteristic : characteristics) {
                                    String deviceName = mGatt.getDevice().getName();
                                    if (gattService.getUuid().toString().toLowerCase().equals("127face1-cb21-11e5-93d0-0002a5d5c51b") && deviceName.startsWith("ASB")) {
                                        mGatt.setCharacteristicNotification(characteristic, true);

                                        // Every descriptor of the characteristic gets the
                                        // enable-notification value and joins the write queue;
                                        // only the first write is sent now, and the rest are sent
                                        // from onDescriptorWrite.
                                        for(BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            mGattDescriptors.add(descriptor);
                                            writeGattDescriptor(descriptor);
                                        }

                                        // Descriptor reads are issued directly and do not pass
                                        // through either queue.
                                        for(BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                                            mGatt.readDescriptor(descriptor);
                                        }
                                        // alertbble limits the alert call to once per discovery,
                                        // even when the service has several characteristics.
                                        if(!alertbble)
                                            AlertMsgNotConnected(true);
                                        alertbble = true;
                                        configuration.setBleKeyConnected(true);
                                        isConnected = true;
                                        buttonOnline = true;
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        }

        // Runs on the main looper while onDescriptorWrite runs on a binder thread, so both hold
        // the queue's lock.
        public void writeGattDescriptor(BluetoothGattDescriptor d){
            synchronized (descriptorWriteQueue) {
                //put the descriptor into the write queue
                descriptorWriteQueue.add(d);
                //if there is only 1 item in the queue, then write it.  If more than 1, we handle asynchronously in onDescriptorWrite
                //GIVE PRECEDENCE to descriptor writes.  They must all finish first.
                if(descriptorWriteQueue.size() == 1){
                    mGatt.writeDescriptor(d);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (descriptorWriteQueue) {
                //pop the item that we just finishing writing
                descriptorWriteQueue.remove();
                //if there is more to write, do it!
                if(descriptorWriteQueue.size() > 0)
                    mGatt.writeDescriptor(descriptorWriteQueue.element());
                else if(characteristicReadQueue.size() > 0)
                    mGatt.readCharacteristic(characteristicReadQueue.element());
            }
        }


        // Queues a characteristic of the fixed service. For example, with two writes pending, the
        // read waits in the queue until onDescriptorWrite empties the write queue and starts it.
        public void readCharacteristic(String uuid) {
            if(mBluetoothAdapter == null || mGatt == null)
                return;

            BluetoothGattService service = mGatt.getService(UUID.fromString("127face1-cb21-11e5-93d0-0002a5d5c51b"));
            BluetoothGattCharacteristic ch = service.getCharacteristic(UUID.fromString(uuid));
            //put the characteristic into the read queue
            characteristicReadQueue.add(ch);
            //if there is only 1 item in the queue, then read it.  If more than 1, we handle asynchronously in onCharacteristicRead
            //GIVE PRECEDENCE to descriptor writes.  They must all finish first.
            if(characteristicReadQueue.size() == 1 && descriptorWriteQueue.size() == 0){
                mGatt.readCharacteristic(ch);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //pop the item that we just finished reading
            characteristicReadQueue.remove();
            //if there is more to read, do it!
            if (characteristicReadQueue.size() > 0)
                mGatt.readCharacteristic(characteristicReadQueue.element());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Only a notification whose first byte is 2 counts as a press.
            if (characteristic.getValue()[0] != 2)
            {
                //That was not button
            }
            else
            {
                // The flag is set only once; repeated presses change nothing until other code
                // clears it.
                if(configuration.isBleKeyPressed())
                    return;

                configuration.setBleKeyPressed(true);
            }
        }
    };

    private static void setStartTimeForTimeout() {
        Date date = Calendar.getInstance().getTime();
        _dateTimeRequestStart = date.getTime();
    }

    private static void resetStartTimeForTimeout() {
        _dateTimeRequestStart = 0;
    }

    /**
     * Example: started at t, the check is false at t+179.9 s (which truncates to 179 s) and true
     * from t+180 s; it is false whenever the start is zero.
     */
    private static Boolean IsTimeOver()
    {

        if(_dateTimeRequestStart == 0)
            return false;

        long diffSeconds = getTimeDiffInSecondsToNow(_dateTimeRequestStart);
        if(diffSeconds >= 180)
            return true;

        return false;
    }

    private static long getTimeDiffInSecondsToNow(Date oldDate) {
        Calendar mCalendar = Calendar.getInstance();
        Date currentDate = mCalendar.getTime();
        long diff = currentDate.getTime() - oldDate.getTime();
        return TimeUnit.MILLISECONDS.toSeconds(diff);
    }

    /**
     * Whole seconds, truncated; the result is negative if the clock moved back since oldDateMs.
     */
    private static long getTimeDiffInSecondsToNow(long oldDateMs) {
        Calendar mCalendar = Calendar.getInstance();
        Date currentDate = mCalendar.getTime();
        long diff = currentDate.getTime() - oldDateMs;
        return TimeUnit.MILLISECONDS.toSeconds(diff);
    }
}
