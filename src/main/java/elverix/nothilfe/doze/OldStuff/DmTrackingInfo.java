/*
 * Decides when a tracking message is sent and starts remote tracking on and off queries, keeping
 * all state in static fields shared by every caller. setConfiguration stores the context and the
 * time and distance thresholds; the other methods use that stored context, so it has to run first.
 * sendTrackingInfo sends the stored message when the interval has run out, the position has moved
 * past the distance threshold, or a test is asked for, and both checks restamp the shared start
 * time.
 */
package elverix.nothilfe.doze.OldStuff;

import android.content.Context;

public class DmTrackingInfo {

    private static Context _context;
    private static String _msg;
    private static double _lat;
    private static double _lon;
    private static double _alt;
    private static double _currentLat;
    private static double _currentLon;
    private static double _currentAlt;
    private static int _configTrackingIntervallMilliseconds = 180000; //3Min
    private static int _configTrackingPosAenderungMeter = 100; //100m
    private static long _lastTrackingStart = 0;


    /****************************************************************** public ********************************************************************/

    public static void resetTrackingStart(){
        _lastTrackingStart = 0;
    }

    public static void setConfiguration(Context context, int configTrackingIntervallMilliseconds, int configTrackingPosAenderungMeter){
        _context = context;
        // The context is stored even when nothing else changes; changed thresholds reset the timer
        // so the next sendTrackingInfo passes the time check.
        if(DmTrackingInfo._configTrackingIntervallMilliseconds == configTrackingIntervallMilliseconds && _configTrackingPosAenderungMeter  == configTrackingPosAenderungMeter){
            return;
        }

        _configTrackingIntervallMilliseconds = configTrackingIntervallMilliseconds;
        _configTrackingPosAenderungMeter = configTrackingPosAenderungMeter;
        _lastTrackingStart = 0;
    }

    public static void sendTrackingInfo(Boolean isTestMessage, Boolean withReset){

        // Order matters: isTimeForTracking runs on every call and may restamp the timer and clear
        // the reference point, isGpsForTracking runs only when the interval is not over, and
        // isTestMessage is tested last, so even a test send uses up a due interval.
        if(!isTimeForTracking() && !isGpsForTracking() && !isTestMessage){
            return;
        }

        // Only a message of three or more characters is sent; withReset appends ",reset" to it.
        if(_msg != null && _msg.length() > 2){
            if(withReset){
                SendTrackingInfo.sendTrackingInfo(_context, _msg + ",reset");
            } else
            {
                SendTrackingInfo.sendTrackingInfo(_context, _msg);
            }
        }
    }

    public static void queryTrackingInfoOn(){
        RemoteTrackingInfo.isRemoteTracking(_context,true);
    }

    public static void queryTrackingInfoOff(){
        RemoteTrackingInfoOff.isRemoteTrackingOff(_context,false);
    }

    /****************************************************************** private ********************************************************************/

    private static Boolean isTimeForTracking(){

        // Zero means never run or reset, so the first call stamps the time and reports due.
        if(_lastTrackingStart == 0){
            _lastTrackingStart = System.currentTimeMillis();
            return true;
        }

        long dateNow = System.currentTimeMillis();

        // Strictly greater: with 180000 ms and a stamp at 1000000, a call at 1180000 is not due
        // and one at 1180001 is. Zeroing the reference point makes the next valid fix a fresh
        // reference rather than a move.
        if(dateNow - _lastTrackingStart > _configTrackingIntervallMilliseconds){
            _lastTrackingStart = dateNow;
            _lat = 0.00;
            _lon = 0.00;
            _alt = 0.00;
            return true;
        }

        return false;
    }

    private static Boolean isGpsForTracking(){

        if(isGpsPosAenderung(_currentLat, _currentLon, _currentAlt)){
            // Restamping counts the interval from this move rather than from the last timed send.
            _lastTrackingStart = System.currentTimeMillis();
            return true;
        }

        return false;
    }

    private static Boolean isGpsPosAenderung(double newLat, double newLon, double newAlt){

        // Keine gültige neue Position
        if(Math.abs(newLat) <= 0.1 || Math.abs(newLon) <= 0.1){
            return false;
        }

        // Erste Position
        if(Math.abs(_lat) <= 0.1 || Math.abs(_lon) <= 0.1){
            _lat = newLat;
            _lon = newLon;
            _alt = newAlt;
            return false;
        }

        try {
            long differenceInMeters = gpsMeters(newLat,newLon,_lat,_lon);

            // The reference moves only once the threshold is passed, so small steps add up against
            // it; 48.000 to 48.001 degrees latitude at the same longitude is about 111 m, over the
            // 100 m default.
            if(differenceInMeters > _configTrackingPosAenderungMeter){
                _lat = newLat;
                _lon = newLon;
                _alt = newAlt;
                return true;
            }
        } catch(Exception e){
            return false;
        }

        return false;
    }

    private static long gpsMeters(double lat1, double lon1, double lat2, double lon2) {

        // Haversine distance with the equatorial radius 6378.137 km; the Grad-named values are
        // already radians. Truncation to whole meters turns 0.001 degree of latitude, about 111.32
        // m, into 111.
        final Double earthRadiusInKilometer = 6378.137;
        Double diffLonGrad = ((lon2 * Math.PI) / 180) - ((lon1 * Math.PI) / 180);
        Double diffLatGrad = ((lat2 * Math.PI) / 180) - ((lat1 * Math.PI) / 180);

        Double tempX = Math.sin(diffLatGrad / 2) * Math.sin(diffLatGrad / 2)
                + Math.cos(((lat1 * Math.PI) / 180))
                * Math.cos(((lat2 * Math.PI) / 180)) * Math.sin(diffLonGrad / 2)
                * Math.sin(diffLonGrad / 2);

        Double Y = 2 * Math.atan2(Math.sqrt(tempX), Math.sqrt(1 - tempX));

        Double endKm = earthRadiusInKilometer * Y;
        Double endInMeters =  endKm * 1000;
        long meters = Math.abs(endInMeters.longValue());

        return meters;
    }

}
