/*
 * Tracks the latest BLE sighting and matches unit ids against a configured unit list.
 * BlueToothConfiguration.getBleUnits supplies a ';'-separated string of "id,displayName" entries,
 * which is split into the cached bleUnitInformation list. existsId checks an id against a filter
 * and that list. Save stores a sighting and uses the private helpers to build a beacon protocol
 * segment and a display string from the matching entry. Each lookup uses the unit id, or the bssId
 * when the id is shorter than 5 characters, and matches it as a case-insensitive substring. Sensor
 * and timer timestamp pairs record the gap between the last two events.
 */
package elverix.nothilfe.bluetooth;

import elverix.nothilfe.configuration.BlueToothConfiguration;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BleBeaconAuswertung {

    /**
     * 15 minutes in milliseconds (900000); only returned by GetBleCheckInterval.
     */
    private int _bleCheckInterval = 15 * 60 * 1000;
    private String bleUnits;
    private String _ssId;
    private String _bssId;
    private int _level;

    private String _timestamp;
    private String _time;
    private long _dateTimeStamp;
    private ArrayList<String> bleUnitInformation;
    private BlueToothConfiguration blueToothConfiguration;
    private String _beaconData;
    private String _bledisplay;
    private String bleUnitsZeitstempel;

    private long timerTimestamp = 0;
    private long lastTimerTimestamp = 0;

    private long sensorTimestamp = 0;
    private long lastSensorTimestamp = 0;
    private long _minBleTimeDifference = 0;

    public synchronized int GetBleCheckInterval() {
        return _bleCheckInterval;
    }

    public synchronized void SetMinBleTimeDifference(long value) {
        _minBleTimeDifference = value;
    }

    public synchronized void SetSensorTimestamp() {
        // Moves the current stamp into the last slot before taking a new one, so after two calls
        // the pair spans the latest gap.
        this.lastSensorTimestamp = this.sensorTimestamp;
        this.sensorTimestamp = System.currentTimeMillis();
    }

    /**
     * A zero sensor timestamp is replaced by the current time and a zero last one by the sensor
     * timestamp, so the result is 0 until there are two timestamps; then it is the gap between
     * them in ms.
     */
    public synchronized long GetSensorTimestampDifference() {
        long now = System.currentTimeMillis();
        if (sensorTimestamp == 0) {
            this.sensorTimestamp = now;
        }
        if (lastSensorTimestamp == 0) {
            this.lastSensorTimestamp = sensorTimestamp;
        }
        // Example: calls at 1000 and 4000 ms leave 4000 and 1000, so the result is 3000.
        return sensorTimestamp - lastSensorTimestamp;
    }


    public synchronized void SetTimerTimestamp() {
        this.lastTimerTimestamp = this.timerTimestamp;
        this.timerTimestamp = System.currentTimeMillis();
    }

    public synchronized ArrayList<String> GenerateBleUnitInformationList(String bleUnits) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            // Splits on ';' and drops trailing empty strings, so "a,A;b,B;" gives two items; a
            // null input throws, is caught, and yields an empty list.
            String[] sublist = bleUnits.split(";");
            for (int i = 0; i < sublist.length; i++) {
                String item = sublist[i];
                result.add(item);
            }

        } catch (Exception fe) {
        }
        return result;
    }

    public synchronized void setBleUnits(Context context) {
        if (blueToothConfiguration == null) {
            blueToothConfiguration = BlueToothConfiguration.getInstance(context);
        }
        bleUnits = blueToothConfiguration.getBleUnits();
        // A configured string shorter than 5 characters leaves the previous cached list unchanged.
        if (bleUnits == null || bleUnits.length() < 5) {
            return;
        }
        bleUnitInformation = GenerateBleUnitInformationList(bleUnits);
    }

    public String getBeaconData() {
        return _beaconData;
    }


    public synchronized String getBleDisplay() {
        try {

            // A null display, which is the state before any successful Save, throws here and
            // returns "".
            return _bledisplay.trim();

        } catch (Exception fe) {
            return "";
        }
    }

    public synchronized String getTime() {
        return _time;
    }

    public synchronized String getGeoObjectDisplayName(Context context, String unitId, String bssId) {
        if (blueToothConfiguration == null) {
            blueToothConfiguration = BlueToothConfiguration.getInstance(context);
        }
        bleUnits = blueToothConfiguration.getBleUnits();
        String result = "";
        String compUnitId = unitId;
        // Ids shorter than 5 characters fall back to bssId; if both are short or null, no lookup
        // is done.
        if (compUnitId == null || compUnitId.length() < 5) {
            compUnitId = bssId;
        }
        if (compUnitId == null || compUnitId.length() < 5) {
            return result;
        }

        String bleUnitsList = bleUnits;
        try {
            // Entries are "id,displayName" separated by ';'
            String[] list = bleUnitsList.split(";");
            for (int i = 0; i < list.length; i++) {
                String item = list[i];
                String[] parts = item.split(",");
                String key = parts[0].toLowerCase().trim();
                // Substring match on the lowercased id part, and the first match wins: "AA:BB"
                // matches key "aa:bb:cc". An entry without a comma throws on parts[1], which ends
                // the whole loop and returns "".
                if (key.contains(compUnitId.toLowerCase().trim())) {
                    return parts[1];
                }
            }
        } catch (Exception fe2) {
        }
        return result;
    }

    public synchronized Boolean existsId(Context context, String unitId, String bssId) {
        if (blueToothConfiguration == null) {
            blueToothConfiguration = BlueToothConfiguration.getInstance(context);
        }
        bleUnits = blueToothConfiguration.getBleUnits();
        BlueToothConfiguration.setKeepAlive();

        // The cache is built lazily and only while it is empty, so later changes to the configured
        // units are not picked up here once it is filled.
        if (bleUnitInformation == null || bleUnitInformation.size() < 1) {
            bleUnitInformation = GenerateBleUnitInformationList(bleUnits);
        }
        if (bleUnitInformation == null) {
            return false;
        }
        Object[] list = this.bleUnitInformation.toArray();
        String compUnitId = unitId;
        if (compUnitId == null || compUnitId.length() < 5) {
            compUnitId = bssId;
        }
        if (compUnitId == null || compUnitId.length() < 5) {
            return false;
        }

        String compUnitIdl = compUnitId.toLowerCase();
        String blefil = BlueToothConfiguration.getBleFilter();

        // The lowercased id must contain the configured filter string; the filter itself is not
        // lowercased here.
        boolean isBleUnit = compUnitIdl.indexOf(blefil) >= 0;
        if (!isBleUnit) {
            return false;
        }

        for (int i = 0; i < list.length; i++) {
            String item = list[i].toString();
            String key = "";
            try {
                key = item.toLowerCase().trim();
                // Compares against the whole entry, name included, so an id that appears only in
                // the display name text also counts as found.
                if (key.contains(compUnitId.toLowerCase().trim())) {
                    return true;
                }
            } catch (Exception fe2) {
            }
        }
        return false;
    }


    private synchronized String getBeaconProtocolSegment(String unitId, String bssId, int level, String timestamp) {

        if (bleUnitInformation == null || bleUnitInformation.size() < 1) {
            bleUnitInformation = GenerateBleUnitInformationList(bleUnits);
        }
        if (bleUnitInformation == null) {
            return "";
        }
        Object[] list = this.bleUnitInformation.toArray();
        String compUnitId = unitId;
        if (compUnitId == null || compUnitId.length() < 5) {
            compUnitId = bssId;
        }
        if (compUnitId == null || compUnitId.length() < 5) {
            return "";
        }

        String value = null;
        String usedUnitId = "";
        // The loop does not stop at a match, so the last matching entry wins, unlike
        // getGeoObjectDisplayName.
        for (int i = 0; i < list.length; i++) {
            usedUnitId = list[i].toString();
            String key = usedUnitId.toLowerCase().trim();
            if (key.contains(compUnitId.toLowerCase().trim())) {
                try {
                    value = usedUnitId.split(",")[1];
                } catch (Exception fe) {
                    // An entry without a comma has no name part; the whole entry is then used as
                    // the value.
                    if (value == null || value.length() < 5) {
                        value = usedUnitId;
                    }
                }
            }
        }
        if (value == null) {
            return "";
        }

        String lvlDummy = "";
        // Levels of 0 or below leave both level fields empty.
        if (level > 0) {
            lvlDummy = String.valueOf(level);
        }
        // Signal age in seconds, capped at one day
        long signalDiff = getSignalDiffInSecondsToNow(this._dateTimeStamp);
        if (signalDiff > 86400) {
            signalDiff = 86400;
        }
        // Example: id "AA:BB:CC", level 7 and age 30 give "_BEACONS_AA:BB:CC.7.7.1.30"; the id
        // keeps its original case.
        String retvalue = "_BEACONS" + "_"
                + compUnitId + "." + lvlDummy + "." + lvlDummy + "." + 1 + "."
                + signalDiff;
        // Suppresses the segment for a fresh stamp with level 1 or less, and Save then keeps the
        // previous _beaconData.
        if (signalDiff < 1 && level <= 1) {
            return "";
        }

        return retvalue;
    }

    private long getSignalDiffInSecondsToNow(long timestamp) {
        long mSysTime = Calendar.getInstance().getTime().getTime();

        long dataDiffMillis = mSysTime - timestamp;
        // Truncates toward zero; a timestamp in the future gives a negative age, which the caller
        // does not cap.
        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(dataDiffMillis);
        return diffInSec;
    }

    private synchronized String GetDisplayInfo(String unitId, String bssId, int level, String timestamp) {
        if (bleUnitInformation == null || bleUnitInformation.size() < 1) {
            bleUnitInformation = GenerateBleUnitInformationList(bleUnits);
        }
        if (bleUnitInformation == null) {
            return "";
        }

        Object[] list = this.bleUnitInformation.toArray();
        String compUnitId = unitId;
        if (compUnitId == null || compUnitId.length() < 5) {
            compUnitId = bssId;
        }
        if (compUnitId == null || compUnitId.length() < 5) {
            return "";
        }

        String value = null;
        for (int i = 0; i < list.length; i++) {
            String item = list[i].toString();
            String key = item.toLowerCase().trim();
            if (key.contains(compUnitId.toLowerCase().trim())) {
                try {
                    value = item.split(",")[1];
                } catch (Exception fe) {
                }
                // Here a name shorter than 5 characters is also replaced by the whole entry:
                // "x1,Hall" gives "x1,Hall" rather than "Hall".
                if (value == null || value.length() < 5) {
                    value = item;
                }
            }
        }
        if (value == null) {
            return "";
        }

        String retvalue = "";
        String lvlDummy = "";
        if (level > 0) {
            lvlDummy = String.valueOf(level);
        }
        // Result is "name,level,timestamp", with the level empty when it is 0 or below.
        retvalue = value + "," + lvlDummy + "," + timestamp;
        return retvalue;
    }


    /**
     * First treats the input as epoch milliseconds and formats it as "HH:mm dd.MM". Otherwise it
     * reads fixed positions of a "dd.MM.yyyy HH:mm" layout and reorders them to "HH:mm
     * dd.MM.yyyy". If both fail, it returns the input unchanged.
     */
    private String GetDateTimeFromGpsTimeReversShort(String ingpstime) {
        try {

            getDate(1970, 01, 01);
            Long gpslong = Long.parseLong(ingpstime);
            Date final_date = new Date(gpslong);
            SimpleDateFormat newSdf = new SimpleDateFormat("HH:mm dd.MM");
            String readableString = newSdf.format(final_date);
            return readableString;
        } catch (Exception fe) {
        }
        try {
            ingpstime = ingpstime.trim();
            String input = ingpstime;
            String HH = input.substring(11, 13);
            String mm = input.substring(14, 16);
            String dd = input.substring(0, 2);
            String MM = input.substring(3, 5);
            String yyyy = input.substring(6, 10);
            return HH + ":" + mm + " " + dd + "." + MM + "." + yyyy;
        } catch (Exception fe2) {
        }
        return ingpstime;
    }

    /**
     * Builds a Date at local midnight from the given fields; month goes straight into
     * Calendar.MONTH, which counts from 0.
     */
    private static Date getDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }


    public synchronized void Save(String ssid, String bssid, int level, String timestamp, String time, Date datetime, Boolean lowestBLEDistanceCanBeExceeded) {
        try {
            long lastDateTimeStamp = _dateTimeStamp;
            long newDateTimeStamp = 0;
            // Tests _level before it is overwritten below, so the choice depends on the previous
            // sighting. After a strong one (level > 1) the new datetime is taken; otherwise the
            // old stamp is kept unless none is stored yet.
            if (_level > 1) {
                newDateTimeStamp = datetime.getTime();
            } else {
                if (lastDateTimeStamp <= 1) {
                    newDateTimeStamp = datetime.getTime();
                } else {
                    newDateTimeStamp = lastDateTimeStamp;
                }

            }

            this._ssId = ssid;
            _bssId = bssid;
            _level = level;
            String beacon = getBeaconProtocolSegment(this._ssId, bssid, level, timestamp);
            // Only results longer than 5 characters replace the stored beacon data, so an empty
            // result keeps the previous value.
            if (beacon != null && beacon.length() > 5) {
                _beaconData = beacon;
            }

            // Only sightings with level above 1 update the stored time fields; weaker ones leave
            // them as they were.
            if (_level > 1) {
                _timestamp = timestamp;
                _time = time;
                _dateTimeStamp = newDateTimeStamp;
            }

            String display = GetDisplayInfo(this._ssId, _bssId, _level, timestamp);
            if (display != null && display.length() > 5) {
                _bledisplay = display;
            }

        } catch (Exception fe) {
            // A null datetime or ssid failure is caught and printed, and fields assigned before
            // the failure stay changed.
            fe.printStackTrace();
        }
    }

}
