/*
 * Tracks, in static flags, whether a call counted as outgoing has gone off-hook and then back to
 * idle. A call counts when its number matches the configured emergency or test number, or when the
 * number is missing or empty. OFFHOOK then sets the started flag, and a later IDLE sets the ended
 * flag. The flags persist across broadcasts until reset() clears them.
 */
package elverix.nothilfe.jobs;

import elverix.nothilfe.configuration.EmergencyConfiguration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * PhoneJob
 */
public class PhoneJob extends BroadcastReceiver
{
	/**
	 * Volatile so that writes made in onReceive are visible to any thread calling the getters.
	 */
	private static volatile boolean isPhoneCallStarted = false;
	private static volatile boolean isPhoneCallEnded   = false;

	private static boolean isPhonCallOutgoing = false;

	private static Context applicationContext;
	public static void setApplicationContext(Context appContext)
	{
		applicationContext = appContext;
	}
	private static String phoneNumberOutgoing = "";

	private static EmergencyConfiguration emergencyConfiguration = null;

	/**
	 * Clears the flags before a new call is tracked; phoneNumberOutgoing is left as it is.
	 */
	public static synchronized void reset()
	{
		isPhonCallOutgoing = false;

		isPhoneCallStarted = false;
		isPhoneCallEnded = false;
	}

	public synchronized boolean isPhoneCallStarted()
	{
		return isPhoneCallStarted;
	}

	public synchronized boolean isIsPhoneCallEnded()
	{
		return isPhoneCallEnded;
	}

	/**
	 * onReceive
	 *
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (emergencyConfiguration == null)
		{
			// Fetched once and cached, using the stored applicationContext rather than the context
			// argument.
			emergencyConfiguration = EmergencyConfiguration.getInstance(applicationContext);
		}

		String action = intent.getAction();

		if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL) && !isPhonCallOutgoing)
		{
			phoneNumberOutgoing = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

			if (phoneNumberOutgoing != null && (phoneNumberOutgoing.equals(emergencyConfiguration.getPhoneNumberEmergency()) || phoneNumberOutgoing.equals(emergencyConfiguration.getPhoneNumberTest())))
			{
				isPhonCallOutgoing = true;
			}
		}

		// This also runs for PHONE_STATE broadcasts; one without EXTRA_PHONE_NUMBER yields null,
		// which marks the call outgoing, so a following OFFHOOK sets the started flag.
		if (!isPhonCallOutgoing)
		{
			// a missing or empty number, or the emergency or test number, counts as the outgoing call
			phoneNumberOutgoing = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

			if (phoneNumberOutgoing == null || phoneNumberOutgoing.equals(emergencyConfiguration.getPhoneNumberEmergency()) || phoneNumberOutgoing.equals(emergencyConfiguration.getPhoneNumberTest()))
			{
				isPhonCallOutgoing = true;
			}

			if (!isPhonCallOutgoing && phoneNumberOutgoing.equals(""))
			{
				isPhonCallOutgoing = true;
			}
		}

		if (action.equals("android.intent.action.PHONE_STATE"))
		{
			String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

			if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState))
			{
			}
			else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState))
			{
				// outgoing call has started
				if (isPhonCallOutgoing)
				{
					isPhoneCallStarted = true;
				}
			}
			else if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState))
			{
				// IDLE counts as the end only after OFFHOOK was seen, so an IDLE on its own leaves
				// both flags false.
				if (isPhoneCallStarted)
				{
					isPhoneCallEnded = true;
				}
			}
		}
		else if (action.toLowerCase().contains("phone_state"))
		{
			String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

			if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState))
			{
			}
			else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState))
			{
				// outgoing call has started
				if (isPhonCallOutgoing)
				{
					isPhoneCallStarted = true;
				}
			}
			else if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState))
			{
				if (isPhoneCallStarted)
				{
					isPhoneCallEnded = true;
				}
			}
		}
	}
}
