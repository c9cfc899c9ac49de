/*
 * Caches the charging state in static fields and does not register as a receiver. isCharging
 * returns the cached value and refreshes it from the sticky ACTION_BATTERY_CHANGED intent only
 * every 2001 calls. wasCharged reports, once, whether any isCharging call since the previous
 * wasCharged saw charging.
 */
package elverix.nothilfe.broadcast_receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

public class SystemBatteryBroadcastReceiver {

    public  static boolean _isCharging = false;
    public static boolean _wasCharged = false;
    public  static boolean _isPowerModeOn = true;
    // number of calls since the charging state was last requested
    public static long callsSinceChargingRequest = 0;
    public static PowerManager powerManager=null;

    public synchronized static boolean isCharging(Context context) {
        // The count starts at 0, so calls 1 to 2001 return the initial false, call 2002 performs
        // the first refresh, and later refreshes come every 2001 calls.
        if(callsSinceChargingRequest > 2000)
        {
            requestCharging(context);
            callsSinceChargingRequest = 0;
        }
        callsSinceChargingRequest++;


        if(_isCharging)
            _wasCharged = true;

        return _isCharging;
    }

    /**
     * The PowerManager is fetched once and cached; any exception yields false.
     */
    private static boolean isPowersSave(Context context) {
        try {
            if(powerManager == null)
                powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            _isPowerModeOn = powerManager.isPowerSaveMode();
            return _isPowerModeOn;
        } catch(Exception ex) {}
        return false;
    }

    /**
     * Reads and clears in one synchronized step with isCharging, so a charging observation made
     * between the read and the clear is not lost.
     */
    public synchronized static boolean wasCharged(Context context) {
        boolean state = _wasCharged;
        _wasCharged = false;
        return state;
    }

    private static boolean requestCharging(Context context) {

        try {

            _isCharging = false;

            // A null receiver returns the current sticky intent without registering anything; if
            // it is null, the exception is caught and _isCharging stays false.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            SystemBatteryBroadcastReceiver._isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            if (_isCharging)
                return _isCharging;

            // When the status is not charging (for example, full while plugged), a USB, AC or
            // wireless power source still counts as charging.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharging = plugged == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC;
            boolean wirelessCharging = plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

            if (usbCharging || acCharging || wirelessCharging)
                _isCharging = true;

            return _isCharging;
        } catch(Exception ex) {}

        return false;
    }
}
