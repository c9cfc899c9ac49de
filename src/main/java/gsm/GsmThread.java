/*
 * Checks GSM signal validity for the WarningSms notification as a ThreadHandler subclass. register
 * attaches a GsmListener for signal-strength updates, but only when the general configuration
 * enables the GSM check. onExecute reads the listener's shared validity and starts or stops
 * WarningSms, and unRegister detaches the listener. execute and stopThread only pass through to
 * the base class.
 */
package gsm;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.baseclass.ThreadHandler;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.domain.business.UserNotification;
import elverix.nothilfe.helpers.UserNotificationType;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class GsmThread extends ThreadHandler {
    private Context applicationContext;
    private TelephonyManager telephonyManager;
    private GsmListener gsmListener;
    private Emergency emergency;
    private UserNotification userNotification;
    private EmergencyConfiguration emergencyConfiguration;
    private GeneralConfiguration generalConfiguration;

    public GsmThread(String name,Context context,int interval,boolean force) {
        super(name,context,interval,force);
        this.applicationContext = context;

    }

    @Override
    public synchronized void onExecute() {
        // Without a listener, because the check is disabled or was unregistered, no notification
        // is changed.
        if (gsmListener == null) return;
        // The notification and configuration singletons are fetched once, on first use.
        if (userNotification == null) {
            userNotification = UserNotification.getInstance(applicationContext);
        }
        if (emergencyConfiguration == null) {
            emergencyConfiguration = EmergencyConfiguration.getInstance(applicationContext);
        }

        // For example, a raw value of 6 out of 31 is about 19% and counts as valid; a value of 3,
        // about 9%, counts as valid only while the last reading above 10% is under 600 s old.
        boolean valid = GsmListener.isGsmValid();
        if (!valid)
            userNotification.startNotification(UserNotificationType.WarningSms, emergencyConfiguration.isPlayer(), emergencyConfiguration.isVibration(), false);
        else
            userNotification.stopNotification(UserNotificationType.WarningSms);

    }


    @Override
    public synchronized void execute(boolean shouldStop) {
        // Only delegates to the base class, with the call synchronized on this object.
        super.execute(shouldStop);
    }

    @Override
    public synchronized void stopThread() {
        super.stopThread();
    }


    @Override
    protected synchronized void unRegister() {

        try {
            if (gsmListener != null) {
                // The inner try ensures that a failing listen call still lets gsmListener be
                // cleared below.
                try {
                    if (telephonyManager != null) {
                        telephonyManager.listen(gsmListener, PhoneStateListener.LISTEN_NONE);
                        telephonyManager = null;
                    }
                } catch (Exception e) {
                }
                gsmListener = null;
            }

        } catch (Exception e) {

        }
    }


    @Override
    protected void register(boolean forceReset) {

        if (generalConfiguration == null) {
            generalConfiguration = GeneralConfiguration.getInstance(applicationContext);
        }

        // When the check is disabled, no listener is created, so onExecute returns early.
        if (!generalConfiguration.isGsmCheck()) {
            return;
        }

            // An existing registration is kept unless forceReset is set, in which case the
            // listener is detached and attached again below.
            if ( gsmListener!=null && telephonyManager!=null && !forceReset) return;

            try {
                // The emergency object is fetched once and handed to the listener, which keeps it
                // in a static field.
                if (emergency == null) emergency = Locator.getEmergency(this.applicationContext);
                if (gsmListener == null) gsmListener = new GsmListener(this.applicationContext, this.emergency);
            } catch (Exception e) {

            }
            try {
                if (telephonyManager == null)
                    telephonyManager = (TelephonyManager) this.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                else
                    telephonyManager.listen(gsmListener, PhoneStateListener.LISTEN_NONE);

            } catch (Exception e) {

            }
            try {
                // This attaches the listener to signal-strength changes, which feed the strength
                // and timestamp that isGsmValid reads.
                telephonyManager.listen(gsmListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            } catch (Exception e) {
            }

    }

}
