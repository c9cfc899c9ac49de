/*
 * Tracks which runtime permissions the app holds and turns a permission-request result into a
 * yes/no answer on whether anything is still missing. A single shared instance comes from
 * getInstance and must be given an Activity through construct before CheckPermissions runs, since
 * every grant check goes through that Activity. GetPermissions and GetRequestCode supply the array
 * and code for the request. The callback data is passed to CheckPermissions, which updates static
 * per-permission flags that IsSettingDone then reads. The shop build works with only the first
 * four permissions, the other build with all seven.
 */
package elverix.nothilfe.helpers;

import elverix.nothilfe.configuration.GeneralConfiguration;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Permissions {

    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls still
     * yield one instance.
     */
    private static Permissions internalInstance;

    private Context applicationContext;
    /**
     * Set only by construct; CheckPermissions uses it for every checkSelfPermission and rationale
     * call, so construct must run first.
     */
    private Activity activity;

    /**
     * Order matters: CheckPermissions reads grantResults by position, so entries 0 to 6 here must
     * match the indexes it passes to granted.
     */
    String[] allPerms = new String[] {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE",
            "android.permission.READ_SMS",
            "android.permission.SEND_SMS",
            "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"
    };
    /**
     * Holds the same first four entries in the same order as allPerms, so indexes 0 to 3 in
     * CheckPermissions fit both arrays.
     */
    String[] allPermsShop = new String[] {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE"
    };
    /**
     * Returned by GetRequestCode; CheckPermissions ignores any other request code and returns
     * false for it.
     */
    private static final int PERMISSIONS_MULTIPLE_REQUEST = 200;

    /**
     * These flags are static, so the recorded grants are shared by the whole process; once a flag
     * is true, CheckPermissions never checks that permission again.
     */
    private static boolean isSendSms = false;
    private static boolean isPhoneCall = false;
    private static boolean isReadPhoneState = false;
    private static boolean isReadSms = false;
    private static boolean isCoarseLocation = false;
    private static boolean isFineLocation = false;
    private static boolean isIgnoreEnergyOptimizations = false;

    private Permissions() {
    }

    public static synchronized Permissions getInstance() {
        if (internalInstance == null) {
            internalInstance = new Permissions();
        }
        return internalInstance;
    }

    /**
     * Reset to false at the start of every CheckPermissions call and set true whenever a checked
     * permission is found not granted; it equals that call's return value.
     */
    public static Boolean hasChangings=false;

    private void    setisIgnoreEnergyOptimizations(boolean value) {isIgnoreEnergyOptimizations = value;}
    private boolean getisIgnoreEnergyOptimizations() { return isIgnoreEnergyOptimizations; }
    private void    setisFineLocation(boolean value) {isFineLocation = value;}
    private boolean getisFineLocation() {return isFineLocation;}
    private void    setisCoarseLocation(boolean value) {isCoarseLocation = value;}
    private boolean getisCoarseLocation() {return isCoarseLocation;}
    private void    setisCallPhone(boolean value) {isPhoneCall = value;}
    private boolean getisCallPhone() {return isPhoneCall;}
    private void    setisReadPhoneState(boolean value) {isReadPhoneState = value;}
    private boolean getisReadPhoneState() {return isReadPhoneState;}
    private void    setisSendSMS(boolean value) {isSendSms = value;}
    private boolean getisSendSMS() {return isSendSms;}
    private void    setisReadSMS(boolean value) {isReadSms = value;}
    private boolean getisReadSMS() {return isReadSms;}

    public void construct(Context ApplicationContext, Activity activity) {
        this.applicationContext = ApplicationContext;
        this.activity = activity;
    }

    /**
     * Chosen by build type so the request matches what IsSettingDone later demands.
     */
    public String[] GetPermissions() {
        if(GeneralConfiguration.isShopVersion()){
            return allPermsShop;
        }
        return allPerms;
    }

    public int GetRequestCode() {
        return PERMISSIONS_MULTIPLE_REQUEST;
    }

    /**
     * In the shop build, this is true once the two location, phone-state and call flags are set.
     * In the other build all seven must be set, so, for example, every grant except SEND_SMS still
     * gives false.
     */
    public boolean IsSettingDone() {
        if(!getisFineLocation()) return false;
        if(!getisCoarseLocation()) return false;
        if(!getisReadPhoneState()) return false;
        if(!getisCallPhone()) return false;
        if(GeneralConfiguration.isShopVersion()) return true;
        if(!getisReadSMS()) return false;
        if(!getisSendSMS()) return false;
        if(!getisIgnoreEnergyOptimizations()) return false;
        return true;
    }

    // An interrupted request answers with empty arrays; the permission was found granted already.
    private static boolean granted(int[] grantResults, int index) {
        // Example: a shop request answered with four results makes indexes 4 to 6 count as
        // granted, and an empty array makes every index count, so the outcome then rests on
        // checkSelfPermission alone.
        return index >= grantResults.length || grantResults[index] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each permission not yet recorded is checked against the system. If it is granted, its flag
     * takes the matching grantResults entry; otherwise the flag stays false and hasChangings is
     * raised. Returns true when at least one checked permission is still missing.
     */
    public boolean CheckPermissions(int requestCode, String[] permissions, int[] grantResults) {
        hasChangings=false;
        switch (requestCode) {
            case PERMISSIONS_MULTIPLE_REQUEST:
                if(!getisFineLocation()) {
                    if( ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        setisFineLocation(granted(grantResults, 0));
                    }else { setisFineLocation(false); hasChangings=true; }
                }
                if(!getisCoarseLocation()) {
                    if( ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        setisCoarseLocation(granted(grantResults, 1));
                    }else { setisCoarseLocation(false); hasChangings=true; }
                }
                if(!(getisFineLocation() && getisCoarseLocation())){
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                }


                if(!getisReadPhoneState()) {
                    if( ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED) {
                        setisReadPhoneState(granted(grantResults, 2));
                    }else { setisReadPhoneState(false); hasChangings=true; }
                }
                if(!getisCallPhone()) {
                    if( ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        setisCallPhone(granted(grantResults, 3));
                    }else { setisCallPhone(false); hasChangings=true; }
                }
                if(!(getisReadPhoneState() && getisCallPhone())){
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE);
                    }
                }

                // The shop build stops after its four permissions, so the SMS and battery flags
                // keep their earlier values.
                if(GeneralConfiguration.isShopVersion()) return hasChangings;

                if(!getisReadSMS()) {
                    if( ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS)
                            == PackageManager.PERMISSION_GRANTED) {
                        setisReadSMS(granted(grantResults, 4));
                    }else { setisReadSMS(false); hasChangings=true; }
                }
                if(!getisSendSMS()) {
                    if( ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS)
                            == PackageManager.PERMISSION_GRANTED) {
                        setisSendSMS(granted(grantResults, 5));
                    }else { hasChangings=true; setisSendSMS(false); }
                }
                if(!(getisReadSMS() && getisSendSMS())){
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_SMS)) {
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SEND_SMS);
                    }
                }

                if(!getisIgnoreEnergyOptimizations()) {
                    if( ContextCompat.checkSelfPermission(activity, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            == PackageManager.PERMISSION_GRANTED) {
                        setisIgnoreEnergyOptimizations(granted(grantResults, 6));
                    }else { setisIgnoreEnergyOptimizations(false); hasChangings=true; }
                }

                break;
            default:
                break;
        }
        return hasChangings;
    }

}
