/*
 * Posts a tracking message with the device IMEI as a JSON HTTP POST on a background AsyncTask and
 * stores the server's reply on the Emergency object. All state is static and shared: the public
 * entry point checks the current state, marks it Started, records a start time and hands the IMEI
 * and message to the task. The task's worker thread runs the request and sets Finished or Failed.
 * While a run is Started, new calls return at once until 60 seconds pass; then GetCurrentState
 * reports Failed and a new send may begin.
 */
package elverix.nothilfe.doze.OldStuff;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.helpers.DeviceHelper;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SendTrackingInfo
{
	private static Context _context;
	private static Emergency emergency;
	private static AlertStateEnum _state = AlertStateEnum.NotInvoked;

	private static String _response = "";
	private static String _url = "http://%s/Web3MobileService/MobileService/MobileTracking";
	private static long _dateTimeRequestStart;
	private static Boolean _isStarted = false;

	public static void sendTrackingInfo(Context context, String trackingInfo)
	{
		try
		{
			emergency = Locator.getEmergency(context);

			// A Finished state counts as Success only while _response is non-null; otherwise it
			// falls through to NotInvoked.
			_state = GetCurrentState();
			if (_state == AlertStateEnum.Started)
				return;

			_state = AlertStateEnum.Started;

			setStartTimeForTimeout();

			_context = context;

			String imei = DeviceHelper.getImeiNr(context);
			// Reset so the guard in the worker method lets this call's request through.
			_isStarted = false;
			asyncAwaitRequestSendTrackingInfo(_url, imei, trackingInfo);
		}
		catch (Exception ex)
		{
			// A setup failure, such as in the Locator or IMEI lookup, marks Failed so the next
			// call is not blocked as Started.
			_state = AlertStateEnum.Failed;
		}
	}

	private static AlertStateEnum GetInternalState()
	{
		return _state;
	}

	private static AlertStateEnum GetCurrentState()
	{
		if (_state == AlertStateEnum.Finished && _response != null )
			return AlertStateEnum.Success;
		else if (_state == AlertStateEnum.Started && IsTimeOut())
			return AlertStateEnum.Failed;
		else if (_state == AlertStateEnum.Started || _state == AlertStateEnum.Success || _state == AlertStateEnum.Failed)
			return _state;
		else
			return AlertStateEnum.NotInvoked;
	}

	private static void asyncAwaitRequestSendTrackingInfo(String url, String imei, String trackingInfo)
	{
		_response = null;
		String[] param = new String[] { imei, trackingInfo };
		new AsyncSendTrackingInfo().execute(param);
	}

	private static String sendTrackingInfo(Context context, String url, String imei, String trackingInfo)
	{
		HttpURLConnection connection;
		BufferedWriter writer;
		InputStream inputStream;
		BufferedReader bufferedReader;
		StringBuilder stringBuilder;

		String result = null;

		try
		{
			if (_isStarted == true)
				return null;

			_isStarted = true;

			String imeiNr = DeviceHelper.getImeiNr(context);

			// The resolved host address replaces the %s placeholder in the _url template.
			String ipAddress = DeviceHelper.getIpAddressFromDns("service.example");
			url = String.format(url, ipAddress);

			URL urlObject = new URL(url);
			connection = (HttpURLConnection) urlObject.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// The connect timeout is 10,000 ms and the read timeout 600,000 ms (10 min), so
			// IsTimeOut's 60 s limit can report Failed while a read is still pending.
			connection.setConnectTimeout(1000 * 10);
			connection.setReadTimeout(1000 * 60 * 10);

			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestMethod("POST");

			try
			{
				connection.connect();
			}
			catch (IOException ioEx)
			{
				_state = AlertStateEnum.Failed;
				ioEx.printStackTrace();
			}
			catch (Exception ex)
			{
				_state = AlertStateEnum.Failed;
				ex.printStackTrace();
			}

			OutputStream outputStream = connection.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			// JSONObject.quote escapes each value and wraps it in quotes; the same IMEI is sent
			// under both ImeiNr and ImeiNr2.
			writer.write("{\"ImeiNr\":" + JSONObject.quote(imeiNr) + ",\"ImeiNr2\":" + JSONObject.quote(imeiNr) + "," + "\"Message\":" + JSONObject.quote(trackingInfo) + "}");
			writer.close();
			outputStream.close();
			inputStream = connection.getInputStream();

			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			stringBuilder = new StringBuilder();
			String inputString;
			// readLine drops line breaks, so a multi-line reply is joined without separators.
			while ((inputString = bufferedReader.readLine()) != null)
				stringBuilder.append(inputString);

			bufferedReader.close();

			result = stringBuilder.toString();
			// Set here on the worker thread; onPostExecute sets it again on the main thread for a
			// non-null result.
			_state = AlertStateEnum.Finished;

			emergency.setTrackingInfo(result);
		}
		catch (UnsupportedEncodingException ueEx)
		{
			_state = AlertStateEnum.Failed;
			ueEx.printStackTrace();
		}
		catch (IOException ioEx)
		{
			_state = AlertStateEnum.Failed;
			ioEx.printStackTrace();
		}

		return result;
	}

	private static Boolean IsTimeOut()
	{
		// Zero means no request has been started yet.
		if (_dateTimeRequestStart == 0)
			return false;

		long seconds = getTimeDiffInSecondsToNow(_dateTimeRequestStart);
		// toSeconds truncates: a start at 1,000,000 ms checked at 1,059,999 ms gives 59 s, not a
		// timeout; at 1,060,000 ms it gives 60 s, a timeout.
		if (seconds >= 60)
			return true;

		return false;
	}

	private static void setStartTimeForTimeout()
	{
		_dateTimeRequestStart = Calendar.getInstance().getTime().getTime();
	}

	private static long getTimeDiffInSecondsToNow(Date fromDate)
	{
		long s = Calendar.getInstance().getTime().getTime();
		long d = fromDate.getTime() ;
		long diff = s - d ;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);

		return seconds;
	}

	private static long getTimeDiffInSecondsToNow(long milliseconds)
	{
		long s = Calendar.getInstance().getTime().getTime();
		long d = milliseconds;
		long diff = s - d ;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);

		return seconds;
	}

	private static class AsyncSendTrackingInfo extends AsyncTask<String, Void, String>

	{
		protected String doInBackground(String... param)
		{
			return sendTrackingInfo(_context, _url, param[0], param[1]);
		}

		protected void onPostExecute(String result) {
			// A null result comes from the started guard, a failure or an exception, and leaves
			// the state as the worker set it.
			if (result == null)
				return;
			_state = AlertStateEnum.Finished;
			emergency.setTrackingInfo(result);
		}
	}
}
