package elverix.nothilfe.helpers;

import elverix.nothilfe.R;
import elverix.nothilfe.domain.enumeration.AlertState;
import elverix.nothilfe.domain.enumeration.AlertStep;
import elverix.nothilfe.domain.enumeration.AlertType;
import elverix.nothilfe.localization.LocalizationManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * StringIntrinsics
 */
public class StringIntrinsics
{
	/**
	 * getAlert
	 *
	 * @param context
	 * @param ursache
	 * @param wert
	 * @param zeit
	 * @return
	 */
	public static String getAlert(Context context, String ursache, float wert, long zeit)
	{
		// only the cause if there is no time
		if (zeit < 0)
		{
			return ursache;
		}

		// The resource strings become part of the format pattern, so a '%' in a translation would
		// be read as a format specifier. The value shows one decimal in the default locale.
		return String.format("%s " + LocalizationManager.getResourceString(context, R.string.Wert) + " %.1f " + LocalizationManager.getResourceString(context, R.string.Zeit) + " %s", ursache, wert, DateAndTime.getDateTimeShort(zeit));
	}

	/**
	 * getMeasurement
	 *
	 * @param context
	 * @param movementAcceleration
	 * @param movementSensorTime
	 * @param systemTime
	 * @param locationSensorTime
	 * @param locationElapsedRealtimeNanos
	 * @param values
	 * @return
	 */
	public static String getMeasurement(Context context, float movementAcceleration, float movementSensorTime, long systemTime, float locationSensorTime, long locationElapsedRealtimeNanos, float[] values)
	{
		String strWinkel = "";
		String strWinkelZ = "";
		String strBewegung = "";
		String strBewegungZ = "";

		String sWinkel = LocalizationManager.getResourceString(context, R.string.WinkelKurz);
		String sBew = LocalizationManager.getResourceString(context, R.string.BewegungKurz);

		long msFaktor = 1000;

		// The float is scaled before the cast to long, so 12.7 becomes 12700 before systemTime is
		// subtracted and the result divided by 1000.
		long movementZ = ((long) (movementSensorTime * msFaktor) - systemTime) / msFaktor;
		long locationZ = ((long) (locationSensorTime * msFaktor) - locationElapsedRealtimeNanos) / msFaktor;

		// Negative differences are clamped to 0, so the shown age is never negative.
		if (movementZ < 0)
		{
			movementZ = 0;
		}

		if (locationZ < 0)
		{
			locationZ = 0;
		}

		// A failed format is swallowed and leaves this part empty.
		try
		{
			if (!Float.isNaN(movementAcceleration))
			{
				strBewegung = String.format(sBew + " %.1f", movementAcceleration);
				strBewegungZ = String.format(":%d", movementZ);
			}
		}
		catch (Exception ignored)
		{
		}

		try
		{
			// At least three values are needed and the first must not be NaN, but the printed
			// angle is values[1].
			if (values != null && values.length > 2 && !Float.isNaN(values[0]))
			{
				strWinkel = String.format("  " + sWinkel + " %.1f", values[1]);
				strWinkelZ = String.format(":%d", locationZ);
			}
		}
		catch (Exception ignored)
		{
		}

		// The Sensor label and a space are always returned, even when both parts are empty.
		return LocalizationManager.getResourceString(context, R.string.Sensor) + " " + strBewegung + strBewegungZ + strWinkel + strWinkelZ;
	}

	/**
	 * getIndoorInfo
	 *
	 * @param context
	 * @param info
	 * @return
	 */
	public static String getIndoorInfo(Context context, String info)
	{
		// Null or empty info gives an empty string with no label.
		if (info == null || info.equals(""))
		{
			return "";
		}

		return String.format(LocalizationManager.getResourceString(context, R.string.Indoor) + ": %s", info);
	}

	/**
	 * getGpsInfo
	 *
	 * @param lon
	 * @param lat
	 * @param acc
	 * @param zeit
	 * @return
	 */
	public static String getGpsInfo(float lon, float lat, float acc, long zeit)
	{
		// Latitude goes under N and longitude under O, each with four decimals in the default
		// locale.
		return String.format("N: %.4f O: %.4f T: %s", lat, lon, DateAndTime.GetDateTimeFromGpsTimeShort(zeit));
	}

	/**
	 * getGpsAlertPart
	 *
	 * @param lon
	 * @param lat
	 * @param acc
	 * @param zeit
	 * @return
	 */
	@SuppressWarnings("SameParameterValue")
	public static String getGpsAlertPart(float lon, float lat, float acc, long zeit)
	{
		// If either coordinate is NaN, the empty-field form is returned, which keeps the same
		// field layout.
		if (Float.isNaN(lon) || Float.isNaN(lat))
		{
			return getGpsAlertPart();
		}

		String text = String.format("N#%.8f#E#%.8f#", lat, lon);
		// With a decimal-comma locale, 48.1 formats as "48,10000000"; the dot keeps the
		// '#'-separated fields readable.
		text = text.replace(",", ".");
		// getGpsTime returns "" on failure, which leaves an empty "DT##" field.
		text += String.format("DT#%s#", getGpsTime(zeit));

		return text;
	}

	/**
	 * getGpsTime
	 *
	 * @param sec
	 * @return
	 */
	public static synchronized String getGpsTime(long sec)
	{
		try
		{
			// struct for GPS time
			Date gpsTime = getDate(1970, 1, 1);
			// new Date(long) takes epoch milliseconds, so the argument is read as milliseconds.
			Date time = new Date(sec);

			// A new formatter is made on every call, using the default time zone.
			@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

			return sdf.format(time);
		}
		catch (Exception ignored)
		{
		}

		return "";
	}

	/**
	 * getDisplayAlertText
	 *
	 * @param context
	 * @param info
	 * @param alertStepType
	 * @param aStep
	 * @param istNotfall
	 * @return
	 */
	public static synchronized Spanned getDisplayAlertText(Context context, AlertState info, AlertType alertStepType, AlertStep aStep, boolean istNotfall)
	{
		if (istNotfall)
		{
			return getDisplayTextEmergency(context, info, alertStepType, aStep);
		}

		return getDisplayNotfallTextTest(context, info, alertStepType, aStep);
	}

	/**
	 * getDisplayText Emergency
	 *
	 * @param context
	 * @param info
	 * @param alertStepType
	 * @param aStep
	 * @return
	 */
	private static Spanned getDisplayTextEmergency(Context context, AlertState info, AlertType alertStepType, AlertStep aStep)
	{
		// PreAlert and PostAlert win over the step. Any other state, or an unlisted Alert step,
		// falls through to the stage-1 sensor text.
		if (info == AlertState.PreAlert)
		{
			return Html.fromHtml(LocalizationManager.getResourceString(context, R.string.emermode_notrufStufe2TextVoralarm));
		}

		if (info == AlertState.PostAlert)
		{
			return Html.fromHtml(LocalizationManager.getResourceString(context, R.string.emermode_notrufStufe7TextNahortung));
		}

		if (info == AlertState.Alert)
		{
			// Switching on a null enum throws NullPointerException, so aStep must not be null when
			// info is Alert.
			switch (aStep)
			{
				case SendData:
					// -> SMS
					return Html.fromHtml(LocalizationManager.getResourceString(context, R.string.emermode_notrufStufe3TextSMS));

				case PhoneCall:
					// -> Phone init call
					return Html.fromHtml(LocalizationManager.getResourceString(context, R.string.emermode_notrufStufe4TextTelVerbindung));

				case WaitPhoneCallEnd:
					// -> Phone waiting to close the call
					return Html.fromHtml(LocalizationManager.getResourceString(context, R.string.emermode_notrufStufe5TextTelGespraech));

				case NearLocationAlert:
					return Html.fromHtml(LocalizationManager.getResourceString(context, R.string.emermode_notrufStufe7TextNahortung));

				default:
					break;
			}
		}

		return Html.fromHtml(LocalizationManager.getResourceString(context, R.string.emermode_notrufStufe1TextSensor));
	}

	/**
	 * getDisplayText Test
	 *
	 * @param context
	 * @param info
	 * @param alertStepType
	 * @param aStep
	 * @return
	 */
	private static Spanned getDisplayNotfallTextTest(Context context, AlertState info, AlertType alertStepType, AlertStep aStep)
	{
		// This mirrors the emergency texts using the test_ resources, so keep both branch orders
		// in sync.
		if (info == AlertState.PreAlert)
		{
			return Html.fromHtml(LocalizationManager.getResourceString(context, R.string.test_notrufStufe2TextVoralarm));
		}

		if (info == AlertState.PostAlert)
		{
			return Html.fromHtml(LocalizationManager.getResourceString(context, R.string.test_notrufStufe7TextNahortung));
		}

		if (info == AlertState.Alert)
		{
			switch (aStep)
			{
				case SendData:
					// -> SMS
					return Html.fromHtml(LocalizationManager.getResourceString(context, R.string.test_notrufStufe3TextSMS));

				case PhoneCall:
					// -> Phone init call
					return Html.fromHtml(LocalizationManager.getResourceString(context, R.string.test_notrufStufe4TextTelVerbindung));

				case WaitPhoneCallEnd:
					// -> Phone waiting to close the call
					return Html.fromHtml(LocalizationManager.getResourceString(context, R.string.test_notrufStufe5TextTelGespraech));

				case NearLocationAlert:
					return Html.fromHtml(LocalizationManager.getResourceString(context, R.string.test_notrufStufe7TextNahortung));

				default:
					break;
			}
		}

		return Html.fromHtml(LocalizationManager.getResourceString(context, R.string.test_notrufStufe1TextSensor));
	}

	/**
	 * getDate
	 *
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	private static Date getDate(int year, int month, int day)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		// Calendar.MONTH is zero-based, so month 1 is February; getDate(1970, 1, 1) gives 1
		// February at local midnight.
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * getGpsAlertPart
	 *
	 * @return
	 */
	@SuppressWarnings("SameParameterValue")
	public static String getGpsAlertPart()
	{
		// This has the same N, E and DT fields as the filled form, with empty values.
		return "N##E##DT##";
	}
}
