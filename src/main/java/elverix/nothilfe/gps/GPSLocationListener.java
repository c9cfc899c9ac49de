/*
 * Receives location fixes, drops any worse than 20 m accuracy, shifts their timestamps by a
 * Zurich-based offset, and keeps the best ones in static fields that every instance shares. Each
 * accepted fix goes to SendTimeoutLocation, which can also be called on its own on a timeout. It
 * merges the latest fix, checks the provider's cached fix, and passes the winner to the
 * Emergency's setGps. Which fix wins is decided by isBetterLocation, from age and accuracy. A send
 * that is not a timeout also raises the static new-position flag.
 */
package elverix.nothilfe.gps;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.domain.business.Emergency;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/*
    reacts on location change from gps receiver
 */
public class GPSLocationListener implements LocationListener {

    // maximum time span for which an older but more accurate position is still accepted
    static final int TIME_DIFFERENCE_THRESHOLD = 60000;

    /**
     * These fields are static, so all listener instances share them. _location is the best fix
     * from callbacks or the provider cache, _lastLocation is the fix last chosen for sending, and
     * _currentLocation is the latest callback fix not yet merged by SendTimeoutLocation.
     */
    private static Location _location;
    private static Location _lastLocation;
    private static Location _currentLocation;
    /**
     * Set only by SendLocation on a send that is not a timeout, and read through the synchronized
     * accessors.
     */
    private static boolean hasNewGpsPosition = false;

    private LocationManager locManager;
    private Emergency emergency;

    private Context context;

    /**
     * The Emergency is fetched once here and receives every coordinate this listener sends.
     */
    public GPSLocationListener(LocationManager locationManager, Context context) {
        this.context = context;
        this.locManager = locationManager;
        this.emergency = Locator.getEmergency(context);
    }

    /**
     * Unregisters this listener from the LocationManager; the static fixes and the flag remain.
     */
    public void StopLocationManager() {
        locManager.removeUpdates(this);
    }

    /*
     Register fresh locations and pass them to the emergency
     */
    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {

            // Fixes with an accuracy radius above 20 m are dropped, so every fix that goes on from
            // here passes the accuracy test in isBetterLocation and only its age decides.
            if (location.getAccuracy() > 20) {
                return;
            }

            // If the correction fails, the uncorrected fix is kept.
            try {
                location = CorrectTimeZone(location);
            } catch (Exception e) {
                // ignored
            }

            // The first accepted fix seeds _location; comparing it with itself then returns true,
            // because equal times count as newer.
            if (_location == null)
                _location = location;

            // If the stored fix wins, location is swapped for it, so the next comparison and
            // _currentLocation use the better fix.
            if (isBetterLocation(_location, location))
                _location = location;
            else location = _location;

            if (_lastLocation == null)
                _lastLocation = _location;

            if (isBetterLocation(_lastLocation, location))
                _lastLocation = location;
            else location = _lastLocation;

            _currentLocation = location;

            // Every accepted fix is sent at once as a non-timeout send, which raises the
            // new-position flag.
            SendTimeoutLocation(false);
        }
    }

    /*
    Determines the best known location and sends it.
    Unless called on timeout, a new position is flagged afterwards.
     */
    public void SendTimeoutLocation(boolean timeout) {
        // we resend the current _location anyway, just in case...

        try {
            String bestGpsProvider = getBestProviderName();
            // Merges the last callback fix and then clears it, so a later timeout call does not
            // weigh the same fix again.
            if (isBetterLocation(_lastLocation, _currentLocation))
                _lastLocation = _currentLocation;
            _currentLocation = null;

            // Without fine or coarse permission nothing is sent, not even the stored fix.
            if (ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The best enabled provider's cached fix is tried first; if no provider matches, the
            // GPS provider's cache is used. A cached fix replaces _location only if
            // isBetterLocation accepts it against _lastLocation. A cached fix worse than 20 m must
            // therefore be at least as accurate as _lastLocation.
            if (bestGpsProvider != null) {
                Location last_loc = CorrectTimeZone(locManager.getLastKnownLocation(bestGpsProvider));
                if (last_loc != null && isBetterLocation(_lastLocation, last_loc))
                    _location = last_loc;
            } else {
                Location last_loc = CorrectTimeZone(locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                if (last_loc != null && isBetterLocation(_lastLocation, last_loc))
                    _location = last_loc;
            }

            // The fix about to be sent becomes the reference for later comparisons.
            if (_location != null)
                _lastLocation = _location;

            // Any exception, such as a SecurityException from the provider query, ends the call
            // silently.
            SendLocation(_location, timeout);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Forwards longitude, latitude, altitude and fix time; a null location sends nothing and
     * leaves the flag unchanged.
     */
    private void SendLocation(final Location location, final boolean timeout) {
        if (location == null) return;
        try {
            this.emergency
                    .setGps(location.getLongitude(),
                            location.getLatitude(),
                            location.getAltitude(),
                            location.getTime());
            // Timeout sends may repeat an older fix, so only sends driven by a callback mark a new
            // position.
            if (!timeout)
                setHasNewGpsPosition(true);
        } catch (Exception e) {
            // ignored
        }
    }

    public static synchronized void setHasNewGpsPosition(boolean newPosition) {
        hasNewGpsPosition = newPosition;
    }

    public static synchronized boolean hasNewGpsPosition() {

        return hasNewGpsPosition;
    }

    /**
     * Asks for a low-power, fine-accuracy provider that reports speed, with no altitude, bearing
     * or cost, among enabled providers only. Returns null if none matches, and SendTimeoutLocation
     * then falls back to GPS.
     */
    String getBestProviderName() {
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        return locManager.getBestProvider(criteria, true/*only enabled providers*/);
    }

    /**
     * Shifts the fix time forward by Zurich's current UTC offset minus one hour, changing the
     * object passed in. In winter the offset is 3600 s, which gives 0, so the fix is returned
     * unchanged. In summer it is 7200 s, so 3600 s are added: with now at 13:30, a 12:00 fix
     * becomes 13:00. The shift is skipped if the result would not lie before now.
     */
    private Location CorrectTimeZone(Location location) {
        if (location == null) return location;

        long ticks = location.getTime();
        Date utcTime = new Date(ticks);
        Date now = Calendar.getInstance().getTime();

        long current_gmt_offset = (TimeZone.getTimeZone("Europe/Zurich").getOffset(now.getTime()) / 1000) - 3600;
        if (current_gmt_offset <= 0) return location;

        Calendar c = Calendar.getInstance();
        c.setTime(utcTime);
        c.add(Calendar.SECOND, (int) current_gmt_offset);

        Date timeWithCorrection = c.getTime();

        if (timeWithCorrection.getTime() < now.getTime()) {
            location.setTime(timeWithCorrection.getTime());
        }
        return location;
    }

    /**
     * True when candidateLocation should replace storedLocation. A null storedLocation is always
     * replaced, and a null candidate never wins.
     */
    boolean isBetterLocation(Location storedLocation, Location candidateLocation) {
        if (storedLocation == null) {
            return true;
        }

        if (candidateLocation == null) {
            return false;
        }

        // Check whether the new location fix is newer or older
        final boolean isNewer = candidateLocation.getTime() >= storedLocation.getTime();

        // Check whether the new location fix is more or less accurate
        boolean isMoreAccurate = candidateLocation.getAccuracy() <= storedLocation.getAccuracy();

        // Any fix within 20 m counts as accurate enough, even if it is worse than the stored one;
        // this matches the cutoff in onLocationChanged.
        if (!isMoreAccurate && candidateLocation.getAccuracy() <= 20) {
            isMoreAccurate = true;
        }

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate && isNewer) {
            return true;
        } else if (isMoreAccurate && !isNewer) {
            // An older but accurate fix still wins if it is less than 60000 ms older. At 30000 ms
            // older, -30000 > -60000 is true; at 90000 ms older the result is false.
            return candidateLocation.getTime() - storedLocation.getTime() > -TIME_DIFFERENCE_THRESHOLD;
        }
        // Reached only when the candidate is less accurate than the stored fix and worse than 20
        // m, whatever its age.
        return false;
    }

    /**
     * Provider status and enable or disable events are ignored, and the stored fixes are kept.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override
    public void onProviderEnabled(String provider) { }
    @Override
    public void onProviderDisabled(String provider) { }
}
