/*
 * Checks the rules the background jobs rely on, one test for each: when the GSM signal counts as
 * valid, which GPS fixes are kept, what the location timeout sends, local time and its short form,
 * the GSM check's first scheduling, time differences where zero means unset, and that the tracking
 * setup keeps its context. The listeners write their readings into the app's Emergency, and the
 * tests read them back from it. Time moves only through minutes(), which advances Robolectric's
 * clock, so the GSM windows can be checked to the minute. GSM validity is asked of the class, not
 * of a listener, so building a new listener does not reset it.
 */
package elverix.nothilfe.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import elverix.nothilfe.Host;
import elverix.nothilfe.app.Locator;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.doze.OldStuff.DmTrackingInfo;
import elverix.nothilfe.gps.GPSLocationListener;
import elverix.nothilfe.helpers.DateAndTime;

import gsm.GsmCheckThread;
import gsm.GsmListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules the background jobs rest on; the app's clock is Robolectric's (see BackgroundJobsTest). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"elverix.nothilfe", "gsm"})
public class BackgroundRulesTest {

    // A new Host for each test; its app is the context every listener here is built with.
    private final Host host = new Host();
    // Where GsmListener and GPSLocationListener store their readings; the assertions read the
    // signal strength and the position back from it.
    private final Emergency emergency = Locator.getEmergency(host.app);

    // Moves the clock the app reads, so the ten-minute GSM window passes without any real waiting.
    private static void minutes(long m) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(m));
    }

    @Test
    public void gsmIsValidAboveTenPercentOrForTenMinutesAfterTheLastSuchReading() {
        // Building the listener starts the check; no signal reading has come in yet.
        GsmListener listener = new GsmListener(host.app, emergency);
        // With no reading, the signal still counts as valid at nine minutes but no longer at ten.
        minutes(9);
        assertTrue(GsmListener.isGsmValid());
        minutes(1);
        assertFalse(GsmListener.isGsmValid());

        // -105 is stored as "12,90", above ten percent, so the signal counts as valid again.
        listener.onSignalStrengthsChanged(Host.gsmSignal(-105));
        assertEquals("12,90", emergency.getGsmStrength());
        // Twenty minutes later it is still valid, because the last reading was above ten percent.
        minutes(20);
        assertTrue(GsmListener.isGsmValid());
        // -107 gives "9,68", under ten percent, and the last reading above ten percent is twenty
        // minutes old, so the signal is invalid at once.
        listener.onSignalStrengthsChanged(Host.gsmSignal(-107));
        assertEquals("9,68", emergency.getGsmStrength());
        assertFalse(GsmListener.isGsmValid());
        // A re-registration builds a new listener; it keeps the last valid reading.
        new GsmListener(host.app, emergency);
        assertFalse(GsmListener.isGsmValid());
        // Integer.MAX_VALUE is stored as "0" and does not restore validity.
        listener.onSignalStrengthsChanged(Host.gsmSignal(Integer.MAX_VALUE));
        assertEquals("0", emergency.getGsmStrength());
        assertFalse(GsmListener.isGsmValid());
    }

    // Builds a GPS-provider fix; accuracy is in metres and time in epoch milliseconds.
    private static Location fix(double lat, double lon, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void gpsListenerDropsFixesOver20MetresAndOlderOnesPastAMinute() {
        // The permission is granted before the listener is built, as on a device where precise
        // location is allowed.
        shadowOf(host.app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        GPSLocationListener listener = new GPSLocationListener(
                (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE), host.app);
        long time = 1700000000000L;
        // An accuracy of 20.5 m is over the limit, so no position is stored and it stays empty.
        listener.onLocationChanged(fix(47, 8, 20.5f, time));
        assertEquals("", emergency.getGpsPosition());
        // Exactly 20 m is accepted, so the limit includes 20.
        listener.onLocationChanged(fix(47, 8, 20, time));
        assertEquals("geo:47.0,8.0", emergency.getGpsPosition());
        // A 5 m fix timed 90 s before the held one is dropped despite its better accuracy.
        listener.onLocationChanged(fix(48, 9, 5, time - 90000));
        assertEquals("geo:47.0,8.0", emergency.getGpsPosition());
        // A fix only 30 s before the held one replaces it.
        listener.onLocationChanged(fix(48, 9, 5, time - 30000));
        assertEquals("geo:48.0,9.0", emergency.getGpsPosition());
    }

    @Test
    public void timeoutSendsTheLastFixOfTheBestEnabledProvider() {
        shadowOf(host.app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off and network is on, so the network provider is the best enabled one.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The network fix is stamped with the current time, so it is not too old to send.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(46.5, 7.5, 5, System.currentTimeMillis()));
        // The listener is built directly and only its timeout path runs; no fix ever arrives
        // through onLocationChanged.
        new GPSLocationListener(lm, host.app).SendTimeoutLocation(true);
        assertEquals("geo:46.5,7.5", emergency.getGpsPosition());
    }

    @Test
    public void localTimeAddsTheZoneOffsetAndTheShortFormShowsTheGivenTime() {
        TimeZone zone = TimeZone.getDefault();
        // A zone with a non-zero offset makes the added offset visible; the default zone is
        // JVM-wide, so it is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        try {
            long utc = Calendar.getInstance().getTimeInMillis();
            long offset = TimeZone.getDefault().getOffset(utc);
            // The 1000 ms tolerance covers any clock movement between the two reads.
            assertEquals(utc + offset, DateAndTime.GetCurrentLocalTime(), 1000);
            // 14 November 2023, 22:13:20 UTC is 23:13 in Zurich
            assertEquals("23-13 14-11", DateAndTime.getDateTimeShort(1700000000000L));
        } finally {
            // Without this, later tests in the same JVM would run in the Zurich zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void gsmCheckCanBeScheduledBeforeItsThreadHasPreparedItsLooper() {
        // onLooperPrepared runs on the new thread itself; skipping it there means execute must
        // cope with a handler the thread has not set up yet.
        GsmCheckThread check = new GsmCheckThread("gsm", host.app, 1000) {
            @Override
            protected void onLooperPrepared() {
                // the new thread is slow to get here; only a caller may prepare the handler
                if (Thread.currentThread() != this) super.onLooperPrepared();
            }
        };
        check.start();
        // Called straight after start, before the thread's own setup has run.
        check.execute(false);
        // A next scheduled time other than ZERO means execute did post a task on the thread's
        // looper.
        assertNotEquals(Duration.ZERO, shadowOf(check.getLooper()).getNextScheduledTaskTime());
        // Ends the thread so it does not outlive the test.
        check.stopThread();
    }

    @Test
    public void dateAndTimeDifferencesTreatZeroAsUnset() {
        // If either argument is zero the difference is 0; otherwise it is the first minus the
        // second, so 8000 and 5000 give 3000.
        assertEquals(0, DateAndTime.getDifferenceMillis(0, 5000));
        assertEquals(0, DateAndTime.getDifferenceMillis(5000, 0));
        assertEquals(3000, DateAndTime.getDifferenceMillis(8000, 5000));
        assertEquals(0, DateAndTime.getCurrentDifferenceMillis(0));
        long now = DateAndTime.getCurrentTimestampInMillis();
        // Exactly 5000, because Robolectric's clock stands still between the two reads.
        assertEquals(5000, DateAndTime.getCurrentDifferenceMillis(now - 5000));
        // A zero timestamp becomes the current time; any other value is returned as it is.
        assertEquals(now, DateAndTime.ensureInitializedTimeStampInMillis(0));
        assertEquals(42, DateAndTime.ensureInitializedTimeStampInMillis(42));
    }

    @Test
    public void trackingConfigurationEqualToTheDefaultsStillKeepsTheContext() throws Exception {
        // Even when the values match what is already set, the call must still store the context.
        DmTrackingInfo.setConfiguration(host.app, 180000, 100); // 3 min and 100 m, as already set
        // _context is private and static, so it is read by reflection with a null receiver.
        Field context = DmTrackingInfo.class.getDeclaredField("_context");
        context.setAccessible(true);
        assertSame(host.app, context.get(null));
    }
}
