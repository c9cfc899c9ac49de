/*
 * MobileServiceStandIn - a stand-in for the app's mobile service
 * (POST http://HOST/Web3MobileService/MobileService/METHOD), for development and tests only.
 * It is written from what RestClient sends and reads; it is not the real service.
 *
 *   LizenzInformation    always refuses: echoes LizenzNummer, never sends an ImeiNr.
 *   GeraeteKonfiguration configuration of the sent ImeiNr from the device data file
 *                        (keys "<ImeiNr>.<Name>", read fresh on each request); unknown ImeiNr -> 404.
 *   BleUnits             "<ImeiNr>.BleUnits" and "<ImeiNr>.Zeitstempel" from the same file.
 *   MobileAlarm          appends the alarm as one JSON line to the alarm log, prints it on stdout,
 *                        answers {"Antwort":"Alarm empfangen"}.
 *
 * Run alone:  java stubs/MobileServiceStandIn.java [bindAddress] [port] [devicesFile] [alarmLog]
 *   defaults: 0.0.0.0, 80, stubs/devices.properties (system property standin.devices),
 *             <java.io.tmpdir>/mobileservice-standin-alarms.log (system property standin.alarmLog)
 * In a test: HttpServer s = MobileServiceStandIn.start("127.0.0.1", 0, devices, alarmLog); ... s.stop(0);
 *
 * Plain Java 17, no dependencies.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MobileServiceStandIn {

    public static final String BASE_PATH = "/Web3MobileService/MobileService/";

    /** Keys RestClient.getConfiguration reads, in the order they are answered. */
    public static final List<String> CONFIG_KEYS = List.of(
            "SMSOn", "PhoneOn", "EmergencySMSNr", "EmergencyTelNr", "EmergencyTestSMSNr", "EmergencyTestTelNr",
            "PreAlarmDurationButtonSet", "PreAlarmDurationSet", "PreAlarmDurationTestButtonSet", "PreAlarmDurationTestSet",
            "SuspendedAllowed", "ImpactCheckOn", "AngleCheckOn", "MotionCheckOn",
            "ImpactGravSet", "AngleTimeSet", "AngleDegreeSet", "MotionTimeSet", "MotionThreshold",
            "VersionNr", "VersionUpdate", "StartupModeOn", "GPSSetOnEveryTime", "GPSCheck", "GPSCheckEditAllowed",
            "GSMCheckOn", "GSMCheckEditAllowed", "BleCheckOn", "BleSilentAlarmOn", "LayoutMode", "FontSize",
            "AlertStageTextHeight", "OkMessageOn", "SuspendedEditAllowed", "Kommunikation", "KommunikationPause");

    public static File defaultDevicesFile() {
        String p = System.getProperty("standin.devices");
        if (p != null) return new File(p);
        File f = new File("stubs", "devices.properties");
        return f.exists() ? f : new File("devices.properties");
    }

    public static File defaultAlarmLog() {
        String p = System.getProperty("standin.alarmLog");
        return p != null ? new File(p) : new File(System.getProperty("java.io.tmpdir"), "mobileservice-standin-alarms.log");
    }

    public static void main(String[] args) throws IOException {
        String bind = args.length > 0 ? args[0] : "0.0.0.0";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        File devices = args.length > 2 ? new File(args[2]) : defaultDevicesFile();
        File alarmLog = args.length > 3 ? new File(args[3]) : defaultAlarmLog();
        HttpServer server = start(bind, port, devices, alarmLog);
        System.out.println("MobileServiceStandIn listening on " + server.getAddress() + BASE_PATH
                + "  devices=" + devices.getAbsolutePath() + "  alarmLog=" + alarmLog.getAbsolutePath());
        if (!devices.isFile()) System.err.println("warning: device data file not found: " + devices.getAbsolutePath());
    }

    /** Starts the stand-in; port 0 picks a free port (see getAddress()). Stop it with stop(0). */
    public static HttpServer start(String bindAddress, int port, File devices, File alarmLog) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, devices, alarmLog);
            } catch (Exception e) {
                if (ex.getResponseCode() < 0) { // nothing sent yet: report it to the client
                    e.printStackTrace();
                    try { send(ex, 500, error("Interner Fehler: " + e)); } catch (IOException ignored) { }
                } // else the client (or stop()) closed the connection after the status line: nothing to do
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, File devices, File alarmLog) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = path.startsWith(BASE_PATH) ? path.substring(BASE_PATH.length()) : "";
        if (!List.of("LizenzInformation", "GeraeteKonfiguration", "BleUnits", "MobileAlarm").contains(method)) {
            send(ex, 404, error("Unbekannte Methode: " + path));
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, error("Nur POST"));
            return;
        }
        Map<String, String> req;
        try {
            req = parseFlatJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            send(ex, 400, error("Ungueltiges JSON: " + e.getMessage()));
            return;
        }
        String imei = req.getOrDefault("ImeiNr", "");
        Map<String, String> out = new LinkedHashMap<>();
        switch (method) {
            case "LizenzInformation": // never grants a licence: no ImeiNr in the answer, whatever is asked
                out.put("LizenzNummer", req.getOrDefault("LizenzNummer", ""));
                out.put("FreieLizenzNummern", "");
                out.put("Info", "Lizenz ungültig (Stand-in vergibt keine Lizenzen)");
                send(ex, 200, out);
                return;
            case "GeraeteKonfiguration": {
                Properties p = loadDevices(devices);
                if (!knownDevice(p, imei)) { send(ex, 404, error("Unbekanntes Gerät: " + imei)); return; }
                for (String k : CONFIG_KEYS) {
                    String v = p.getProperty(imei + "." + k);
                    if (v != null) out.put(k, v.trim());
                }
                send(ex, 200, out);
                return;
            }
            case "BleUnits": {
                Properties p = loadDevices(devices);
                if (!knownDevice(p, imei)) { send(ex, 404, error("Unbekanntes Gerät: " + imei)); return; }
                out.put("BleUnits", p.getProperty(imei + ".BleUnits", "").trim());
                out.put("Zeitstempel", p.getProperty(imei + ".Zeitstempel", "").trim());
                send(ex, 200, out);
                return;
            }
            default: { // MobileAlarm
                Map<String, String> rec = new LinkedHashMap<>();
                rec.put("Zeit", OffsetDateTime.now().toString());
                rec.put("ImeiNr", imei);
                rec.put("ImeiNr2", req.getOrDefault("ImeiNr2", ""));
                rec.put("TelNrGeraet", req.getOrDefault("TelNrGeraet", ""));
                rec.put("AlarmMessage", req.getOrDefault("AlarmMessage", ""));
                String line = toJson(rec);
                synchronized (MobileServiceStandIn.class) {
                    File dir = alarmLog.getAbsoluteFile().getParentFile();
                    if (dir != null) dir.mkdirs();
                    try (Writer w = new OutputStreamWriter(new FileOutputStream(alarmLog, true), StandardCharsets.UTF_8)) {
                        w.write(line + "\n");
                    }
                }
                System.out.println("ALARM " + line);
                out.put("Antwort", "Alarm empfangen");
                send(ex, 200, out);
            }
        }
    }

    private static boolean knownDevice(Properties p, String imei) {
        if (imei.isEmpty()) return false;
        for (String k : p.stringPropertyNames()) if (k.startsWith(imei + ".")) return true;
        return false;
    }

    /** Reads the device data file (UTF-8); a missing file means no devices. */
    private static Properties loadDevices(File f) throws IOException {
        Properties p = new Properties();
        if (f.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                p.load(r);
            }
        } else {
            System.err.println("warning: device data file not found: " + f.getAbsolutePath());
        }
        return p;
    }

    private static Map<String, String> error(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Fehler", text);
        return m;
    }

    private static void send(HttpExchange ex, int status, Map<String, String> body) throws IOException {
        byte[] b = toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    // ---- minimal JSON: flat objects only ------------------------------------------------------

    public static String toJson(Map<String, String> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            quote(sb, e.getKey());
            sb.append(':');
            quote(sb, e.getValue());
        }
        return sb.append('}').toString();
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    /**
     * Parses a flat JSON object. String values are unescaped; other scalar values
     * (numbers, true/false) are kept as their text, null is dropped. Nested values are rejected.
     */
    public static Map<String, String> parseFlatJson(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        int[] pos = {0};
        skipWs(s, pos);
        expect(s, pos, '{');
        skipWs(s, pos);
        if (peek(s, pos) == '}') { pos[0]++; return m; }
        while (true) {
            skipWs(s, pos);
            String key = readString(s, pos);
            skipWs(s, pos);
            expect(s, pos, ':');
            skipWs(s, pos);
            String value;
            if (peek(s, pos) == '"') {
                value = readString(s, pos);
            } else {
                int start = pos[0];
                while (pos[0] < s.length() && ",} \t\r\n".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
                value = s.substring(start, pos[0]);
                if (value.isEmpty() || value.startsWith("{") || value.startsWith("[")) throw new IllegalArgumentException("value at " + start);
                if (value.equals("null")) value = null;
            }
            if (value != null) m.put(key, value);
            skipWs(s, pos);
            char c = peek(s, pos);
            pos[0]++;
            if (c == '}') break;
            if (c != ',') throw new IllegalArgumentException("',' or '}' expected at " + (pos[0] - 1));
        }
        skipWs(s, pos);
        if (pos[0] != s.length()) throw new IllegalArgumentException("trailing data at " + pos[0]);
        return m;
    }

    private static char peek(String s, int[] pos) {
        if (pos[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
        return s.charAt(pos[0]);
    }

    private static void expect(String s, int[] pos, char c) {
        if (peek(s, pos) != c) throw new IllegalArgumentException("'" + c + "' expected at " + pos[0]);
        pos[0]++;
    }

    private static void skipWs(String s, int[] pos) {
        while (pos[0] < s.length() && " \t\r\n".indexOf(s.charAt(pos[0])) >= 0) pos[0]++;
    }

    private static String readString(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = peek(s, pos);
            pos[0]++;
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            char e = peek(s, pos);
            pos[0]++;
            switch (e) {
                case '"': case '\\': case '/': sb.append(e); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (pos[0] + 4 > s.length()) throw new IllegalArgumentException("bad \\u escape");
                    try {
                        sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                    } catch (NumberFormatException ne) {
                        throw new IllegalArgumentException("bad \\u escape at " + pos[0]);
                    }
                    pos[0] += 4;
                    break;
                default: throw new IllegalArgumentException("bad escape at " + (pos[0] - 1));
            }
        }
    }
}
