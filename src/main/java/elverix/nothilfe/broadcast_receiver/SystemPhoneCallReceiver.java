/*
 * Mirrors telephony call-state broadcasts into static flags. Ringing or off-hook sets _phoneCall,
 * idle clears it, and a missing or other state leaves it unchanged. isPhoneCall returns the
 * current flag and latches _wasphoneCall when the flag is true. wasPhoneCall returns the latch and
 * clears it, so a call seen once is reported even after it has ended.
 */
package elverix.nothilfe.broadcast_receiver;

import elverix.nothilfe.domain.business.Emergency;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

public class SystemPhoneCallReceiver extends BroadcastReceiver {

    public static boolean _wasphoneCall = false;
    /**
     * Volatile, so the value written in onReceive is visible to isPhoneCall on any thread.
     */
    public static volatile boolean _phoneCall = false;
    public static Context _context;
    private static Emergency emergency;

    public synchronized static boolean isPhoneCall() {

        if(_phoneCall)
            _wasphoneCall = true;

        return _phoneCall;
    }

    public static synchronized boolean wasPhoneCall() {
        boolean state = _wasphoneCall;
        _wasphoneCall = false;
        return state;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if(bundle == null)
        {
            return;
        }
        String state = bundle
                .getString(TelephonyManager.EXTRA_STATE);

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            _phoneCall = true;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            _phoneCall = true;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            _phoneCall = false;
        }
    }
}
