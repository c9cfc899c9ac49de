package gsm;

import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.helpers.DateAndTime;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * All state is static, so every instance shares the latest reading. Constructing a new instance
 * keeps it; only the first one starts the timestamp.
 */
public class GsmListener extends PhoneStateListener {
    private static volatile int strengthInPercent;
    private static Context applicationContext;
    private static Emergency emergency;
    private static volatile long lastValidGsmSignalInMillis;

    public GsmListener(Context applicationContext,Emergency emergency) {
        if (lastValidGsmSignalInMillis == 0) lastValidGsmSignalInMillis = DateAndTime.getCurrentTimestampInMillis();
        GsmListener.emergency = emergency;
        GsmListener.applicationContext = applicationContext;
    }


    /**
     * Valid if the strength is above 10%, or if the last such reading is under 600 s old. Before
     * any such reading, the first listener counts as valid for 10 minutes.
     */
    public static boolean isGsmValid() {
        if (strengthInPercent > 10) return true;
        long secs = DateAndTime.getCurrentDifferenceMillis(lastValidGsmSignalInMillis)/1000;

        if (secs >= 60 * 10) return false;
        return true;
    }


    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        try {
             // Cleared first so an unknown reading (99) or an exception leaves the strength at 0.
             strengthInPercent = 0;
            int gsmSignalStrength = signalStrength.getGsmSignalStrength();
            // 99 means the signal strength is unknown
            if (gsmSignalStrength == 99) {
                emergency.setGsmStrength("0");
            }
            else {
                // Maps the 0..31 scale to percent, e.g. 4 gives 12.90 and 3 gives 9.68. A reading
                // must be 4 or more to pass the 10% threshold.
                double strengthInPercentage = (gsmSignalStrength / 31.00) * 100;
                emergency.setGsmStrength(String.format("%.2f", strengthInPercentage));
                strengthInPercent = (int) strengthInPercentage;
            }
            if (strengthInPercent > 10)
            {
                lastValidGsmSignalInMillis =DateAndTime.getCurrentTimestampInMillis();
            }
        }
        catch (Exception e){

        }


    }
}
