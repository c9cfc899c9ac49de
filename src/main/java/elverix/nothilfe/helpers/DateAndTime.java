/*
 * Static helpers for timestamps: reading the current time, measuring gaps between millisecond
 * stamps and formatting stamps as text. The difference helpers treat zero as "no timestamp", and
 * ensureInitializedTimeStampInMillis replaces values of zero or less with the current time.
 * getDate, getTime and getDateTime take seconds, while getDateTimeShort and the GPS-time
 * formatters take milliseconds.
 */
package elverix.nothilfe.helpers;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateAndTime
{
    /**
     * The private constructor leaves the static methods as the only way to use the class.
     */
    private DateAndTime()
    {
    }

    public static long GetCurrentLocalTime()
    {
        Calendar calendar = Calendar.getInstance();
        final long timeInMillis = calendar.getTimeInMillis();
        // Adds the zone offset at that instant to epoch millis. With an offset of +1 h, the
        // result is 3 600 000 ms above currentTimeMillis.
        return timeInMillis + calendar.getTimeZone().getOffset(timeInMillis);
    }

    /**
     * Example: 0 or -5 becomes System.currentTimeMillis(), while 1500 is returned as is.
     */
    public static long ensureInitializedTimeStampInMillis(final long _timeStampInMillis)
    {
        return _timeStampInMillis <= 0 ? System.currentTimeMillis() : _timeStampInMillis;
    }

    public static long getCurrentTimestampInMillis()
    {
        return System.currentTimeMillis();
    }

    public static long getDifferenceMillis(final long _timeStampInMillis1, final long _timeStampInMillis2)
    {
        // If either stamp is 0 it counts as unset and the result is 0. Otherwise the order does
        // not matter, e.g. 4000 and 1000 give 3000. Negative stamps are not treated as unset.
        if (_timeStampInMillis1 == 0)
            return 0;
        if (_timeStampInMillis2 == 0)
            return 0;
        return Math.abs(_timeStampInMillis2 - _timeStampInMillis1);
    }

    public static long getCurrentDifferenceMillis(final long _timeStampInMillis1)
    {
        // The same zero-means-unset rule applies, measured against the current time.
        if (_timeStampInMillis1 == 0)
            return 0;
        return Math.abs(System.currentTimeMillis() - _timeStampInMillis1);
    }

    public static String getDate(long seconds)
    {
        Calendar cal = Calendar.getInstance(Locale.GERMAN);
        // Seconds are multiplied by 1000, so 90 becomes 90 000 ms after the epoch, shown in the
        // default time zone.
        cal.setTimeInMillis(seconds * 1000);
        // Day and month have two digits and the year four, all joined by hyphens rather than dots.
        return DateFormat.format("dd-MM-yyyy", cal).toString();
    }

    public static String getTime(long seconds)
    {
        Calendar cal = Calendar.getInstance(Locale.GERMAN);
        cal.setTimeInMillis(seconds * 1000);
        return DateFormat.format("HH-mm-ss", cal).toString();
    }

    public static String getDateTime(long seconds)
    {

        Calendar cal = Calendar.getInstance(Locale.GERMAN);
        cal.setTimeInMillis(seconds * 1000);
        return DateFormat.format("dd-MM-yy HH-mm-ss", cal).toString();
    }

    /**
     * Unlike the three methods above, this one takes milliseconds, and it puts the time before the
     * date.
     */
    public static String getDateTimeShort(long timeStampInMillis)
    {

        Calendar cal = Calendar.getInstance(Locale.GERMAN);
        cal.setTimeInMillis(timeStampInMillis);
        return DateFormat.format("HH-mm dd-MM", cal).toString();
    }

    private synchronized static String GetDateTimeFromGpsTime(String GpsTime)
    {
        try
        {
            getDate(1970, 1, 1);
            // The string is parsed as milliseconds since the epoch; anything that fails to parse
            // is returned unchanged instead of a formatted date.
            Long TimeinSecAndNano = Long.parseLong(GpsTime);
            Date normalDate = new Date(TimeinSecAndNano);
            return (new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")).format(normalDate);
        }
        catch (Exception ex)
        {
            return GpsTime;
        }
    }

    public synchronized static String GetDateTimeFromGpsTimeShort(long GpsTime)
    {
        try
        {
            getDate(1970, 1, 1);
            Date normalDate = new Date(GpsTime);
            return (new SimpleDateFormat("dd.MM HH:mm")).format(normalDate);
        }
        catch (Exception ex)
        {
            // On failure this returns an empty string, unlike the String variants, which echo
            // their input.
            return "";
        }
    }

    public static String GetDateTimeFromGpsTimeRevers(String GpsTime)
    {
        try
        {
            getDate(1970, 1, 1);
            Long TimeinSecAndNano = Long.parseLong(GpsTime);
            Date normalDate = new Date(TimeinSecAndNano);
            return (new SimpleDateFormat("HH:mm dd.MM.yyyy ")).format(normalDate);
        }
        catch (Exception ex)
        {
            return GpsTime;
        }
    }

    /**
     * Calendar.MONTH counts from 0, so month 1 sets the second month; the time of day is cleared
     * to midnight in the default time zone.
     */
    public static Date getDate(int year, int month, int day)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
