package elverix.nothilfe.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import elverix.nothilfe.Host;
import elverix.nothilfe.configuration.AlertConfiguration;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.request_state.RequestStateFactory;
import elverix.nothilfe.request_state.RequestType;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RestClient's rules for the service's answers, with the stand-in on server 1 only. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    /**
     * The Host licenses the app against the local server once it is running.
     */
    private final Host host = new Host();
    private final RestClient client = new RestClient();
    /**
     * Shared request states: each request type keeps its last error here.
     */
    private final RequestStateFactory states = RequestStateFactory.getInstance();
    private HttpServer server;

    @After
    public void stopStandIn() {
        // Stops the server without delay, so the next test can start its own.
        server.stop(0);
    }

    /** Starts the stand-in with the test device's data, keys changed as given (null: left out). */
    private void standIn(String... changes) throws Exception {
        Properties devices = new Properties();
        try (Reader in = Files.newBufferedReader(new File("stubs/devices.properties").toPath())) {
            devices.load(in);
        }
        // Changes come as key/value pairs, so an odd count would run past the array; each key gets
        // the Host.DEVICE prefix.
        for (int i = 0; i < changes.length; i += 2) {
            // A null value removes the key, so the server answers without it.
            if (changes[i + 1] == null) {
                devices.remove(Host.DEVICE + "." + changes[i]);
            } else {
                devices.setProperty(Host.DEVICE + "." + changes[i], changes[i + 1]);
            }
        }
        File file = File.createTempFile("devices", ".properties");
        try (Writer out = Files.newBufferedWriter(file.toPath())) {
            devices.store(out, null);
        }
        // The server serves the changed file and writes alarms to a temp log; licensing happens
        // only after it is up.
        server = Host.standIn("127.0.0.1", file, File.createTempFile("alarms", ".log"));
        host.license();
    }

    @Test
    public void configurationReadsStringBooleansAndNumbersAndSkipsMissingOptionalKeys() throws Exception {
        standIn("SMSOn", "no", "PhoneOn", "on", "ImpactGravSet", "2.5", "AngleTimeSet", "45000",
                "FontSize", "groß", "GPSCheck", null, "Kommunikation", null);
        // Server 1 is the local server on 127.0.0.1.
        assertTrue(client.getConfiguration(host.app, 1, true));
        assertFalse(states.getState(RequestType.Configuration).isError());

        // "no" is read as false and "on" as true.
        assertFalse(EmergencyConfiguration.getInstance(host.app).isSms());
        assertTrue(EmergencyConfiguration.getInstance(host.app).isPhone());
        assertEquals(2.5f, AlertConfiguration.getInstance(host.app).getImpactThresholdGravity(), 0);
        // 45000 ms is read as 45 s.
        assertEquals(45, AlertConfiguration.getInstance(host.app).getAngleAlertTimeSeconds());
        GeneralConfiguration general = GeneralConfiguration.getInstance(host.app);
        // The unreadable size "groß" leaves the font size at 0.
        assertEquals(0, general.getFontSize());
        assertEquals(60, general.getAlertStageTextHeight());
        assertTrue(general.isGpsCheckEditable()); // left as it was: GPSCheckEditAllowed is read with GPSCheck
        // The missing Kommunikation key does not fail the request; the value stays
        // "ApInUseTelefonie".
        assertEquals("ApInUseTelefonie", general.getKommunikation());
        assertEquals(1, general.getVersionNumber());
    }

    @Test
    public void missingRequiredKeyAndRefusedServerAreRecordedAsErrors() throws Exception {
        // Removing MotionThreshold, a required key, makes the request fail.
        standIn("MotionThreshold", null);
        assertFalse(client.getConfiguration(host.app, 1, true));
        assertTrue(states.getState(RequestType.Configuration).getErrorMessage().startsWith("Configuration Response"));

        // server 2 (127.0.0.2) refuses the connection
        assertFalse(client.getConfiguration(host.app, 2, true));
        assertTrue(states.getState(RequestType.Configuration).getErrorMessage().startsWith("Configuration General"));
        // The connection failure is also recorded under RestClient, with the IO message.
        assertEquals("IO -> Connection refused", states.getState(RequestType.RestClient).getErrorMessage());
        // The BLE unit request to the same refused server returns no units and records a BLE
        // error.
        assertNull(client.doGetBleUnits(host.app, 2).getBleUnits());
        assertTrue(states.getState(RequestType.Ble).getErrorMessage().startsWith("BLE General"));
    }
}
