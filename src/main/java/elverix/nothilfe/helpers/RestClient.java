/*
 * Talks to a remote JSON web service over HTTP POST to fetch device configuration, license data
 * and BLE beacon lists and to send alarms, storing the answers in the shared configuration
 * singletons. Each request method builds a small JSON body and hands it, with a service method
 * name and server number, to doPost. The returned text is parsed with JSONObject, and each field
 * is converted through the lenient toBool, toInt, toFloat and toString helpers. Progress and
 * failures go to RequestStateFactory by request type rather than being thrown, so callers see only
 * a boolean, a DTO or a possibly null string.
 */
package elverix.nothilfe.helpers;

import elverix.nothilfe.R;
import elverix.nothilfe.configuration.AlertConfiguration;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.configuration.LicenseInformation;
import elverix.nothilfe.configuration.SensorConfiguration;
import elverix.nothilfe.data_transferrable_objects.DtoBleUnits;
import elverix.nothilfe.request_state.RequestStateFactory;
import elverix.nothilfe.request_state.RequestType;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {

    public RestClient() {
    }

    /**
     * doPost compares its server argument against these; any other value, including Server1, uses
     * the default host.
     */
    public final int Server1 = 1;
    public final int Server2 = 2;
    public final int Server3 = 3;

    /**
     * Posts only when no configuration version is stored yet (version number 0 or less) or when
     * force is true; otherwise it marks the configuration loaded and returns true. Every exit
     * marks it loaded, so anything waiting on that flag is released even after a failure.
     */
    public boolean getConfiguration(Context context, int server, boolean force) {
        GeneralConfiguration configuration = GeneralConfiguration.getInstance(context);
        try {
            RequestStateFactory.getInstance().setRequestState(RequestType.Configuration);
            String VersionInfo = context.getString(R.string.app_version);
            String AndroidVersion = "-";
            try {
                // If this throws an Exception, the placeholder "-" is sent instead.
                AndroidVersion = "Android " + Build.VERSION.RELEASE + " " + Build.VERSION.SECURITY_PATCH;
            } catch (Exception e) {
            }

            if ((configuration.getVersionNumber() <= 0) || (force)) {
                JSONObject jsonRequest = new JSONObject();
                try {
                    // create a jsonobject and put some value inside....
                    jsonRequest.put("ImeiNr", DeviceHelper.getImeiNr(context));
                    jsonRequest.put("TelNrGeraet", "");
                    jsonRequest.put("AppVersion", VersionInfo);
                    jsonRequest.put("AndroidVersion", AndroidVersion);
                } catch (JSONException e) {
                    // The failure is only recorded; the possibly partial request is still sent.
                    RequestStateFactory.getInstance().setResponseState(RequestType.Configuration, true, "Configuration Request", e.getMessage());
                }
                String jsonOut = jsonRequest.toString();
                String response = doPost(context, "GeraeteKonfiguration", server, jsonOut);
                try {
                    // Fields read with plain get are required: a missing one throws JSONException,
                    // which stops applying the response at that point and leaves the settings
                    // written before it changed. Fields in their own try block are optional and
                    // are skipped when absent.
                    JSONObject jsonReps = new JSONObject(response);

                    EmergencyConfiguration emergencyConfiguration = EmergencyConfiguration.getInstance(context);
                    emergencyConfiguration.setSms(toBool(jsonReps.get("SMSOn")));
                    emergencyConfiguration.setPhone(toBool(jsonReps.get("PhoneOn")));
                    emergencyConfiguration.setSmsNumberEmergency(toString(jsonReps.get("EmergencySMSNr")));
                    emergencyConfiguration.setPhoneNumberEmergency(toString(jsonReps.get("EmergencyTelNr")));
                    emergencyConfiguration.setSmsNumberTest(toString(jsonReps.get("EmergencyTestSMSNr")));
                    emergencyConfiguration.setPhoneNumberTest(toString(jsonReps.get("EmergencyTestTelNr")));
                    // Both silent manual pre-alert times are fixed at 0 rather than taken from the
                    // response.
                    emergencyConfiguration.setPreAlertAlertSilentManualSeconds(0);
                    emergencyConfiguration.setPreAlertAlertTimeManualSeconds(toInt(jsonReps.get("PreAlarmDurationButtonSet")));
                    emergencyConfiguration.setPreAlertAlertTimeSensorSeconds(toInt(jsonReps.get("PreAlarmDurationSet")));
                    emergencyConfiguration.setPreAlertTestSilentManualSeconds(0);
                    emergencyConfiguration.setPreAlertTestTimeManualSeconds(toInt(jsonReps.get("PreAlarmDurationTestButtonSet")));
                    emergencyConfiguration.setPreAlertTestTimeSensorSeconds(toInt(jsonReps.get("PreAlarmDurationTestSet")));
                    try { emergencyConfiguration.setSuspendedAllowed(toBool(jsonReps.get("SuspendedAllowed"))); } catch (Exception ex) { }
                    // When suspension is allowed, fixed values are written: 3 for both angles and
                    // on-charge true. When it is not allowed, the previous values stay.
                    if (emergencyConfiguration.suspendedAllowed()) {
                        emergencyConfiguration.setSuspededHorizontalAngle(3);
                        emergencyConfiguration.setSuspendedVerticalAngle(3);
                        emergencyConfiguration.setSuspendedOnCharge(true);
                    }


                    SensorConfiguration sensorConfiguration = SensorConfiguration.getInstance(context);
                    sensorConfiguration.setFreeFallEnabled(false);
                    sensorConfiguration.setImpactEnabled(toBool(jsonReps.get("ImpactCheckOn")));
                    sensorConfiguration.setAngleEnabled(toBool(jsonReps.get("AngleCheckOn")));
                    sensorConfiguration.setMovementEnabled(toBool(jsonReps.get("MotionCheckOn")));


                    AlertConfiguration alertConfiguration = AlertConfiguration.getInstance(context);
                    // Free fall is disabled in sensorConfiguration above, and its threshold is a
                    // fixed 9999 instead of a server value.
                    alertConfiguration.setFreeFallThresholdGravity(9999);
                    alertConfiguration.setImpactThresholdGravity(toFloat(jsonReps.get("ImpactGravSet")));
                    // Integer division by 1000, so 2500 from the server becomes 2 seconds and
                    // anything below 1000 becomes 0; the motion time below works the same way.
                    alertConfiguration.setAngleAlertTimeSeconds(toInt(jsonReps.get("AngleTimeSet"))/1000);
                    alertConfiguration.setAngleAlertThresholdDegrees(toFloat(jsonReps.get("AngleDegreeSet")));
                    alertConfiguration.setMovementAlertTimeSeconds(toInt(jsonReps.get("MotionTimeSet"))/1000);
                    alertConfiguration.setMovementAlertThresholdGravity(toFloat(jsonReps.get("MotionThreshold")));


                    configuration.setVersionInfo(toString(jsonReps.get("VersionNr")));
                    // Once a version above 0 is stored, later calls without force skip the
                    // request.
                    configuration.setVersionNumber(toInt(jsonReps.get("VersionUpdate")));
                    configuration.setStartOnBoot(toBool(jsonReps.get("StartupModeOn")));
                    configuration.setGps(toBool(jsonReps.get("GPSSetOnEveryTime")));
                    try { configuration.setGpsCheck(toBool(jsonReps.get("GPSCheck"))); configuration.setGpsCheckEditable(toBool(jsonReps.get("GPSCheckEditAllowed"))); } catch (Exception e) { }
                    try { configuration.setGsmCheck(toBool(jsonReps.get("GSMCheckOn"))); configuration.setGsmCheckEditable(toBool(jsonReps.get("GSMCheckEditAllowed"))); } catch (Exception e) { }
                    configuration.setBle(toBool(jsonReps.get("BleCheckOn")));
                    configuration.setSilent(toBool(jsonReps.get("BleSilentAlarmOn")));
                    configuration.setLayoutMode(toString(jsonReps.get("LayoutMode")));
                    try { configuration.setFontSize(toInt(jsonReps.get("FontSize"))); configuration.setAlertStageTextHeight(toInt(jsonReps.get("AlertStageTextHeight"))); } catch (Exception e) { }
                    // When the OK message is not editable, OK protection is forced on; if
                    // OkMessageOn is missing, neither setting changes.
                    try { configuration.setOkMessageEditable(toBool(jsonReps.get("OkMessageOn"))); if(!configuration.isOkMessageEditable()){ emergencyConfiguration.setIsProtectOk(true); } } catch (Exception e) { }
                    try { configuration.setSuspendedEditable(toBool(jsonReps.get("SuspendedEditAllowed"))); } catch (Exception e) { }
                    try { configuration.setKommunikation(toString(jsonReps.get("Kommunikation"))); } catch (Exception e) { }
                    try { configuration.setKommunikationPause(toInt(jsonReps.get("KommunikationPause"))); } catch (Exception e) { }

                    RequestStateFactory.getInstance().setResponseState(RequestType.Configuration, false, null, null);
                    configuration.setConfigurationLoaded();
                    return true;
                } catch (JSONException e) {
                    RequestStateFactory.getInstance().setResponseState(RequestType.Configuration, true, "Configuration Response", e.getMessage());
                    configuration.setConfigurationLoaded();
                    return false;
                }
            } else {
                configuration.setConfigurationLoaded();
            }
        } catch (Exception e) {
            RequestStateFactory.getInstance().setResponseState(RequestType.Configuration, true, "Configuration General", e.getMessage());
            configuration.setConfigurationLoaded();
            return false;
        }
        return true;
    }


    /**
     * Returns a DtoBleUnits filled as far as the response allowed; only an exception outside the
     * inner handlers yields a fresh empty one.
     */
    public DtoBleUnits doGetBleUnits(Context context, int server){
        try {
            RequestStateFactory.getInstance().setRequestState(RequestType.Ble);

            JSONObject jsonRequest = new JSONObject();
            try {
                // create a jsonobject and put some value inside....
                jsonRequest.put("ImeiNr", DeviceHelper.getImeiNr(context));
                jsonRequest.put("TelNrGeraet", "");
            } catch (JSONException e) {
                RequestStateFactory.getInstance().setResponseState(RequestType.Ble, true, "BLE Request", e.getMessage());
            }
            String jsonOut = jsonRequest.toString();

            String response = doPost(context, "BleUnits", server, jsonOut);

            DtoBleUnits bleUnits = new DtoBleUnits();

            try {
                JSONObject jsonReps = new JSONObject(response);
                bleUnits.setBleUnits(toString(jsonReps.get("BleUnits")));
                bleUnits.setZeitstempel(toString(jsonReps.get("Zeitstempel")));
            } catch (JSONException e) {
                RequestStateFactory.getInstance().setResponseState(RequestType.Ble, true, "BLE Response", e.getMessage());
            }

            // Only beacons with comma are kept, without '-' and '_'
            try {
                String[] delimited = bleUnits.getBleUnits().split(";");

                String delim = "";
                String result = "";

                // Kept entries are prepended, so they come out in reverse order:
                // "AA-BB,1;X;CC_DD,2" becomes "CCDD,2;AABB,1", and "X" is dropped because it has
                // no comma.
                for (int i = 0; i < delimited.length; i++) {
                    if (delimited[i].contains(",")) {
                        result = delimited[i].replace("-", "").replace("_", "") + delim + result;
                        delim = ";";
                    }
                }

                bleUnits.setBleUnits(result);
                // Success is reported only after filtering; if splitting throws, the failure is
                // recorded and the unfiltered value is returned.
                RequestStateFactory.getInstance().setResponseState(RequestType.Ble, false, null, null);
            } catch (Exception e) {
                RequestStateFactory.getInstance().setResponseState(RequestType.Ble, true, "BLE Response", e.getMessage());
            }
            return bleUnits;
        } catch (Exception e) {
            RequestStateFactory.getInstance().setResponseState(RequestType.Ble, true, "BLE General", e.getMessage());
            return new DtoBleUnits();
        }
    }

    /**
     * Starts by clearing the request-finished and configuration-loaded flags, and every return
     * sets request-finished again. If a stored IMEI longer than three characters exists, no
     * request is made and true is returned. Failure paths mark the configuration loaded, but the
     * success path leaves it reset until something such as getConfiguration sets it.
     */
    public boolean doGetLicenseInformation(Context context, int server) {
        GeneralConfiguration configuration = GeneralConfiguration.getInstance(context);
        try {
            LicenseInformation.getInstance(context).setIsRequestFinished(false);
            configuration.resetConfigurationLoaded();

            // Check Imei
            if (LicenseInformation.getInstance(context).getImeiNr().length()>3) {
                configuration.setConfigurationLoaded();
                LicenseInformation.getInstance(context).setIsRequestFinished(true);
                return true;
            }

            RequestStateFactory.getInstance().setRequestState(RequestType.License);

            JSONObject jsonRequest = new JSONObject();
            try {
                // create a jsonobject and put some value inside....
                jsonRequest.put("LizenzNummer", LicenseInformation.getInstance(context).getLicenseNumber());
            } catch (JSONException e) {
                LicenseInformation.getInstance(context).setIsRequestFinished(true);
                configuration.setConfigurationLoaded();
                RequestStateFactory.getInstance().setResponseState(RequestType.License, true, "Lizenz Request", e.getMessage());
                return false;
            }
            String jsonOut = jsonRequest.toString();

            String response = doPost(context, "LizenzInformation", server, jsonOut);
            try {
                JSONObject jsonReps = new JSONObject(response);
                // LizenzNummer is required. FreieLizenzNummern and Info share one try block, so a
                // missing FreieLizenzNummern also skips Info; ImeiNr is handled on its own.
                LicenseInformation.getInstance(context).setLicenseNumber(toString(jsonReps.get("LizenzNummer")));
                try {
                    LicenseInformation.getInstance(context).setAvailableLicenseNumber(toString(jsonReps.get("FreieLizenzNummern")));
                    LicenseInformation.getInstance(context).setInfo(toString(jsonReps.get("Info")));
                } catch (Exception ei) { }
                try { LicenseInformation.getInstance(context).setImeiNr(toString(jsonReps.get("ImeiNr"))); } catch (Exception ei) { }
                LicenseInformation.getInstance(context).setIsRequestFinished(true);
            } catch (JSONException e) {
                LicenseInformation.getInstance(context).setIsRequestFinished(true);
                configuration.setConfigurationLoaded();
                RequestStateFactory.getInstance().setResponseState(RequestType.License, true, "License Response", e.getMessage());
                return false;
            }
            RequestStateFactory.getInstance().setResponseState(RequestType.License, false, null, null);
        } catch (Exception e) {
            LicenseInformation.getInstance(context).setIsRequestFinished(true);
            configuration.setConfigurationLoaded();
            RequestStateFactory.getInstance().setResponseState(RequestType.License, true, "License General", e.getMessage());
            return false;
        }
        LicenseInformation.getInstance(context).setIsRequestFinished(true);
        return true;
    }

    /**
     * Builds the body by string concatenation, quoting each value with JSONObject.quote;
     * String.valueOf turns a null argument into the text null before quoting. The IMEI is sent
     * twice, as ImeiNr and ImeiNr2. Returns the raw response, or null when doPost failed.
     */
    public String doPostAlert(Context context, int server, String AdditionalTelNr, String AdditionalMessage) {
        String imeiNr = DeviceHelper.getImeiNr(context);
        String jsonstart = "{\"TelNrGeraet\":" + JSONObject.quote(String.valueOf(AdditionalTelNr))
                + ",\"ImeiNr\":" + JSONObject.quote(String.valueOf(imeiNr))
                + ",\"ImeiNr2\":" + JSONObject.quote(String.valueOf(imeiNr))
                + ",\"AlarmMessage\":" + JSONObject.quote(String.valueOf(AdditionalMessage)) + "}";
        String response = doPost(context, "MobileAlarm", server, jsonstart);
        return response;
    }

    /**
     * Builds the URL from a fixed base plus the method name and swaps in the address that
     * DeviceHelper.getIpAddressFromDns returns for the chosen host. It then writes jsonData as
     * UTF-8 and reads the whole reply into one string with line breaks removed. On an IOException
     * it records the error under RequestType.RestClient and returns null.
     */
    private String doPost(Context context, String method, int server, String jsonData) {
        String u = "http://appl.service.example/Web3MobileService/MobileService/" + method;
        String dest = "appl.service.example";

        if (server == Server2) {
            dest = "appl2.service.example";
        } else if (server == Server3) {
            dest = "appl3.service.example";
        }

        String destIp = DeviceHelper.getIpAddressFromDns(dest);
        // The replacement targets the default host text in u, so it applies whichever server was
        // picked, and the resolved string is used as the host exactly as returned.
        u = u.replace("appl.service.example", destIp);

        HttpURLConnection urlConnection = null;
        String data = null;

        try {
            URL url = new URL(u);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(10000); // 10 sec
            urlConnection.setReadTimeout(600000); // 10 min
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestMethod("POST");
            // A connect failure is only recorded and execution continues; any error from the
            // stream calls below is caught by the outer handlers.
            try {
                urlConnection.connect();
            } catch (IOException e) {
                RequestStateFactory.getInstance().setResponseState(RequestType.RestClient, true, "Connect", e.getMessage());
            } catch (Exception e) {
                RequestStateFactory.getInstance().setResponseState(RequestType.RestClient, true, "Service", e.getMessage());
            }

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonData);
            // Closing the writer flushes the body before the reply is read; getInputStream throws
            // IOException for HTTP error statuses, and that lands in the IO handler.
            writer.close();
            os.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            String line = null;
            StringBuilder sb = new StringBuilder();

            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                reader.close();
            }
            data = sb.toString();
        } catch (UnsupportedEncodingException e) {
            RequestStateFactory.getInstance().setResponseState(RequestType.RestClient, true, "Encoding", e.getMessage());
        } catch (IOException e) {
            RequestStateFactory.getInstance().setResponseState(RequestType.RestClient, true, "IO", e.getMessage());
        }
        return data;
    }


    /**
     * Case-insensitive substring test: any String containing yes or on gives true, for example
     * "Yes" or "ON". Null, other text and non-String values such as a JSON boolean give false, the
     * last through the failed cast.
     */
    private static Boolean toBool(Object o){
        Boolean b = false;
        if (o==null) return b;
        try{
            String s = (String) o;
            if (s.toLowerCase().contains("yes")) {
                return true;
            } else if (s.toLowerCase().contains("on")) {
                return true;
            }
        } catch (Exception e){
            return false;
        }
        return b;
    }

    /**
     * Accepts an Integer or a numeric String, so 15 or "15" gives 15. Anything else, including
     * null, a Double like 1.5 or the text "1.5", gives 0.
     */
    private static int toInt(Object o){
        int i = 0;
        if (o==null) return i;
        try{
            i = (Integer) o;
        } catch (Exception e){
            try{
                i = Integer.parseInt((String) o);
            } catch (Exception e2){
                return 0;
            }
        }
        return i;
    }

    /**
     * Parses only Strings, so "2.5" gives 2.5; a numeric JSON value fails the cast and gives 0, as
     * do null and unparsable text.
     */
    private static float toFloat(Object o){
        float f = 0;
        if (o==null) return f;
        try{
            f = Float.parseFloat((String) o);
        } catch (Exception e){
            return 0;
        }
        return f;
    }

    /**
     * Returns the value only when it is a String; null and any other type become the empty string.
     */
    private static String toString(Object o){
        String s = "";
        if (o==null) return s;
        try{
            s = (String) o;
        } catch (Exception e){
            return "";
        }
        return s;
    }
}
