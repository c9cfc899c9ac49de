/*
 * Does the same job as RemoteTrackingInfo, asking the web service about tracking with the IMEI and
 * "on" or "off", but keeps its own static state, so an off request and an on request can run at
 * the same time without seeing each other's state. isRemoteTrackingOff returns while a request
 * launched under 60 seconds ago is still Started; otherwise it marks Started, stamps the time,
 * stores the context and launches an AsyncTask. The background run POSTs a JSON body to the
 * resolved host and reads the reply, whose "On" or "Off" content sets setTracking and
 * setTrackingParams. Failures leave the state Failed so the next call retries, and unlike
 * RemoteTrackingInfo no Emergency is looked up.
 */
package elverix.nothilfe.doze.OldStuff;

import elverix.nothilfe.helpers.DeviceHelper;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RemoteTrackingInfoOff {

    private static Context _context;
    /**
     * The %s is replaced on every request by the address resolved for the tracking host.
     */
    private static String _url = "http://%s/Web3MobileService/MobileService/GetMobileTrackingParams";
    /**
     * Cleared to null at each launch; only Finished combined with a non-null value here reads as
     * Success.
     */
    private static String _response = "";
    /**
     * Epoch milliseconds of the last launch; zero until the first one, which IsTimeOut reads as
     * not timed out.
     */
    private static long _dateTimeRequestStart;
    /**
     * Shared by the calling thread, the worker thread and the main-thread callback.
     */
    private static AlertStateEnum _state = AlertStateEnum.NotInvoked;

    private static boolean setTracking;             // Remote - soll Tracking durchgeführt werden oder nicht
    private static String setTrackingParams;        // Remote - mögliche Tracking-Parameter
    /**
     * Guards a single background run per launch: isRemoteTrackingOff clears it and
     * doRemoteTrackingInfoOff sets it before sending.
     */
    private static Boolean _isStarted = false;
    /**
     * Direction of the last launch, which picks "on" or "off" as the message.
     */
    private static Boolean _isOn = false;

    /****************************************************************** public ********************************************************************/

    public static void isRemoteTrackingOff(Context context, Boolean isOn) {

        try{

            // A Started request 60 seconds or older reads as Failed here, so it no longer blocks a
            // new one.
            _state = GetCurrentState();

            if(_state == AlertStateEnum.Started){
                return;
            }

            // Set before launching so an overlapping call returns at the check above.
            _state = AlertStateEnum.Started;
            setStartTimeForTimeout(); // falls kein response - bessere behandlung

            _context = context;
            String imei = DeviceHelper.getImeiNr(context);

            _isStarted = false;
            _isOn = isOn;

            asyncAwaitRequestRemoteTrackingInfoOff(_url, imei, _isOn);

        }  catch (Exception e) {
            // An exception while reading the IMEI or launching the task leaves Failed, allowing a
            // retry on the next call.
            _state = AlertStateEnum.Failed;
        }
    }

    private static AlertStateEnum GetInternalState(){
        return _state;
    }

    /**
     * Finished with non-null _response reads as Success, an expired Started as Failed, Started,
     * Success and Failed as themselves, and anything else, such as Finished after _response was
     * cleared, as NotInvoked.
     */
    private static AlertStateEnum GetCurrentState(){

        if(_state == AlertStateEnum.Finished && _response != null){
            return AlertStateEnum.Success;
        }

        if(_state == AlertStateEnum.Started && IsTimeOut()){
            return AlertStateEnum.Failed;
        }

        if(_state == AlertStateEnum.Started || _state == AlertStateEnum.Success || _state == AlertStateEnum.Failed){
            return _state;
        }

        return AlertStateEnum.NotInvoked;
    }



    /****************************************************************** private ********************************************************************/

    /*************************************************************************************************************************************************
    Webservice prüfen ob TrackingInfo durchgeführt werden soll
    *************************************************************************************************************************************************/
    private static void asyncAwaitRequestRemoteTrackingInfoOff( String url, String imei, boolean isOn){

        _response = null;
        // The first element is the IMEI, the second the message, which stays "off" unless isOn is
        // true.
        String[] params = { imei, "off" };

        if(isOn){
            params[1] = "on";
        }

        // doInBackground runs on a worker thread and onPostExecute afterwards on the main thread.
        new AsyncRemoteTrackingInfoOff().execute(params);
    }

    private static String doRemoteTrackingInfoOff (Context context, String url, String imei, String msg) {

        HttpURLConnection connection = null;
        URL requestUrl = null;

        String jsonResult = null;

        try {

            // already started
            if(_isStarted){
                // A null result makes onPostExecute return without changing the state.
                return null;
            }

            _isStarted = true;

            // Resolved again for each request, then substituted into the URL template.
            url = String.format(url, DeviceHelper.getIpAddressFromDns("api.tracking.example"));

            requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Server timout
            connection.setConnectTimeout(10 * 1000);
            // Ten minutes of read time against the 60-second window in IsTimeOut: after one minute
            // a new launch may begin while this read is still pending.
            connection.setReadTimeout(10 * 60000); // milliseconds
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");

            // A connect failure only records Failed; getOutputStream below then tries to connect
            // itself and throws into the outer IOException handler.
            try{
                // connect
                connection.connect();
            } catch (IOException e) {
                _state = AlertStateEnum.Failed;
                e.printStackTrace();
            } catch (Exception e) {
                _state = AlertStateEnum.Failed;
                e.printStackTrace();
            }

            OutputStream os = connection.getOutputStream();
                // The written JSON repeats the IMEI under ImeiNr and ImeiNr2 and puts "on" or
                // "off" under Message, each value placed verbatim between quotes.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            // Write setting to output stream
            writer.write("{"+
                "\"ImeiNr\":\"" + imei + "\"," +
                "\"ImeiNr2\":\"" + imei + "\"," +
                "\"Message\":\"" + msg + "\"" +
            "}");
            // The body is written and closed before getInputStream asks for the reply.
            writer.close();
            os.close();

            // GetInputStream start the http call
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Lines are appended without their breaks, so the reply becomes one string.
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();

            jsonResult = sb.toString();

            // Finished is set here on the worker thread and again in onPostExecute.
            _state = AlertStateEnum.Finished;

            // "On" is tested before "Off" and case matters: a reply with both turns tracking on, a
            // reply like {"Tracking":"Off"} turns it off and empties the params, and one with
            // neither changes nothing.
            if(jsonResult.contains("On")){
                setTracking = true;
                setTrackingParams = jsonResult;
                return jsonResult;
            }
            if(jsonResult.contains("Off")){
                setTracking = false;
                setTrackingParams = "";
                return jsonResult;
            }

            // Every branch returns the same reply text.
            return jsonResult;

        } catch (UnsupportedEncodingException e) {
            // Ordered before the IOException catch because it is a subclass; either path returns
            // null, as jsonResult is only assigned after a complete read.
            _state = AlertStateEnum.Failed;
            e.printStackTrace();
        }  catch (IOException e) {
            _state = AlertStateEnum.Failed;
            e.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Runs one request on a worker thread with the IMEI and message prepared in
     * asyncAwaitRequestRemoteTrackingInfoOff.
     */
    private static class AsyncRemoteTrackingInfoOff extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // _context and _url come from the static fields filled before the launch.
            return RemoteTrackingInfoOff.doRemoteTrackingInfoOff(_context, _url, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String jsonResult) {
            // Null comes from a skipped or failed run; the state is left as that run set it.
            if(jsonResult == null){
                return;
            }
            // Applies the same Finished state and On/Off values on the main thread as the worker
            // already did.
            _state = AlertStateEnum.Finished;

            try {
                if(jsonResult.contains("On")){
                    setTracking = true;
                    setTrackingParams = jsonResult;
                    return;
                }
                if(jsonResult.contains("Off")){
                    setTracking = false;
                    setTrackingParams = "";
                }
            } catch(Exception e){
                return;
            }
        }
    }

    private static Boolean IsTimeOut(){
        // Zero means no launch has happened yet.
        if(_dateTimeRequestStart == 0){
            return false;
        }

        long secondsDiff = getTimeDiffInSecondsToNow(_dateTimeRequestStart);

        // Whole seconds after truncation: 59999 ms counts as 59, not timed out, and 60000 ms as
        // 60, timed out.
        if (secondsDiff >= 60) { // Sekunden
            return true;
        }

        return false;
    }

    private static void setStartTimeForTimeout() {
        // Stores the current time in epoch milliseconds for IsTimeOut.
        _dateTimeRequestStart = Calendar.getInstance().getTime().getTime();

    }

    private static long getTimeDiffInSecondsToNow(Date oldDate) {
        Date currentDate = Calendar.getInstance().getTime();
        long diff = currentDate.getTime() - oldDate.getTime();
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        return seconds;
    }

    private static long getTimeDiffInSecondsToNow(long oldDate) {
        Date currentDate = Calendar.getInstance().getTime();
        // A clock set backwards gives a negative difference, so the timeout fires only once the
        // time is 60 seconds past the stamp again.
        long diff = currentDate.getTime() - oldDate;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        return seconds;
    }
}
