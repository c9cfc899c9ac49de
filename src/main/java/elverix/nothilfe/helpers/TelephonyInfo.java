/*
 * Reports the device id and the SIM readiness of slots 0 and 1 through one shared instance. Each
 * getInstance call reads all four values afresh from the TelephonyManager and stores them on that
 * instance. The getters therefore return what the latest call saw, for every holder of the
 * instance. Each slot read falls back by API level and turns any exception into null or an unknown
 * state.
 */
package elverix.nothilfe.helpers;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Reads the id and the SIM state of both SIM slots from the TelephonyManager.
 */
public class TelephonyInfo {

    private static TelephonyInfo telephonyInfo;
    private String imeiSIM1;
    private String imeiSIM2;
    private boolean isSIM1Ready;
    private boolean isSIM2Ready;

    private TelephonyInfo() {
    }

    /**
     * Synchronized, so concurrent first calls create only one instance and their four writes
     * follow one another.
     */
    public static synchronized TelephonyInfo getInstance(Context context) {
        if (telephonyInfo == null) {
            telephonyInfo = new TelephonyInfo();
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyInfo.imeiSIM1 = getDeviceIdBySlot(telephonyManager, 0);
        telephonyInfo.imeiSIM2 = getDeviceIdBySlot(telephonyManager, 1);
        // Ready is true only for SIM_STATE_READY, so an absent, locked or unknown slot gives
        // false.
        telephonyInfo.isSIM1Ready = getSimStateBySlot(telephonyManager, 0) == TelephonyManager.SIM_STATE_READY;
        telephonyInfo.isSIM2Ready = getSimStateBySlot(telephonyManager, 1) == TelephonyManager.SIM_STATE_READY;
        return telephonyInfo;
    }

    public String getImeiSIM1() { return imeiSIM1; }

    public String getImeiSIM2() { return imeiSIM2; }

    public boolean isSIM1Ready() { return isSIM1Ready; }

    public boolean isSIM2Ready() { return isSIM2Ready; }

    private static String getDeviceIdBySlot(TelephonyManager telephonyManager, int slot) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return telephonyManager.getDeviceId(slot);
            }
            // Below API 23 only slot 0 has an id, and slot 1 reads as null.
            return slot == 0 ? telephonyManager.getDeviceId() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static int getSimStateBySlot(TelephonyManager telephonyManager, int slot) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return telephonyManager.getSimState(slot);
            }
            // Below API 26 slot 1 is reported as SIM_STATE_UNKNOWN, so isSIM2Ready is false there.
            return slot == 0 ? telephonyManager.getSimState() : TelephonyManager.SIM_STATE_UNKNOWN;
        } catch (Exception e) {
            return TelephonyManager.SIM_STATE_UNKNOWN;
        }
    }
}
