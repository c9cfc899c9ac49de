/*
 * Tests that send the app's requests to a local HTTP server, which Host.standIn starts with the
 * device data file and a temporary alarm log. A test starts the server, triggers the request
 * through the screen or the emergency state, and then runs the jobs the app scheduled with
 * host.runPendingJobs. The answers arrive asynchronously, so each test polls with Host.waitFor for
 * a visible sign of completion. The server is stopped after each test, and one test first runs the
 * load with no server at all to see the error path.
 */
package elverix.nothilfe.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import elverix.nothilfe.Host;
import elverix.nothilfe.R;
import elverix.nothilfe.app.Locator;
import elverix.nothilfe.configuration.AlertConfiguration;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.configuration.LicenseInformation;
import elverix.nothilfe.configuration.SensorConfiguration;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.domain.enumeration.AlertState;
import elverix.nothilfe.domain.enumeration.AlertStep;
import elverix.nothilfe.gui.ui.main.bleconfiguration.BleConfigurationActivity;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyActivity;
import elverix.nothilfe.gui.ui.main.information.InformationActivity;
import elverix.nothilfe.request_state.RequestStateFactory;
import elverix.nothilfe.request_state.RequestType;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3, 14, 30 (load button) and 31: the app's requests to the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    /**
     * Resolved against the working directory the tests run in.
     */
    static final File DEVICES = new File("stubs/devices.properties");

    private final Host host = new Host();
    /**
     * Stays null in a test that never starts the server, which is why stopping checks for null.
     */
    private HttpServer server;

    @After
    public void stopStandIn() {
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Unlicensed, so once both dialogs are answered the latest dialog is the licence prompt.
     */
    private AlertDialog licenceDialog() {
        EmergencyActivity activity = host.launch();
        host.answerBatteryExemption(activity, host.answerPermissions(activity));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void licenceEntryIsRefused() throws Exception {
        server = Host.standIn("127.0.0.1", DEVICES, File.createTempFile("alarms", ".log"));
        AlertDialog dialog = licenceDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("L-4711");
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        // The button stays disabled while the request runs, and exactly one job is scheduled.
        assertFalse(ok.isEnabled());
        assertEquals(1, host.runPendingJobs());

        // The button coming back on marks the end of the request.
        assertTrue(Host.waitFor(ok::isEnabled, 20000));
        assertEquals("Keine gültige Lizenz !", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A refused licence is not an error of the request; the entered number is stored, but no
        // IMEI is.
        assertFalse(RequestStateFactory.getInstance().getState(RequestType.License).isError());
        assertEquals("", LicenseInformation.getInstance(host.app).getImeiNr());
        assertEquals("L-4711", LicenseInformation.getInstance(host.app).getLicenseNumber());
    }

    @Test
    public void configurationLoadsBehindTheLicence() throws Exception {
        server = Host.standIn("127.0.0.1", DEVICES, File.createTempFile("alarms", ".log"));
        AlertDialog dialog = licenceDialog();
        // Licensed locally before OK is pressed, so the dialog is expected to close instead of
        // being refused.
        host.license();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, host.runPendingJobs());
        assertTrue(Host.waitFor(() -> !dialog.isShowing(), 20000));
        assertFalse(Locator.getEmergency(host.app).getSuspended());

        // A second job loads the configuration; KommunikationPause reaching 30 shows that the
        // answer has been applied.
        assertEquals(1, host.runPendingJobs());
        GeneralConfiguration general = GeneralConfiguration.getInstance(host.app);
        assertTrue(Host.waitFor(() -> general.getKommunikationPause() == 30, 20000));
        assertEquals("+4915550000002", EmergencyConfiguration.getInstance(host.app).getPhoneNumberEmergency());
        assertEquals(30000, EmergencyConfiguration.getInstance(host.app).getPreAlertAlertTimeSensorSeconds());
        assertTrue(SensorConfiguration.getInstance(host.app).isAngleEnabled());
        assertEquals(60, AlertConfiguration.getInstance(host.app).getMovementAlertTimeSeconds());
        assertEquals(1, general.getVersionNumber());
        assertEquals("telefon", general.getKommunikation());
    }

    @Test
    public void informationScreenLoadsTheConfigurationOrShowsTheError() throws Exception {
        host.license();
        InformationActivity screen = Robolectric.buildActivity(InformationActivity.class).setup().get();
        View load = screen.findViewById(R.id.btnLoadBle);
        View check = screen.findViewById(R.id.check);
        View error = screen.findViewById(R.id.error);

        // With no server the load fails, the error view is shown and the check view stays hidden.
        load.performClick(); // no stand-in running
        host.runPendingJobs();
        assertTrue(Host.waitFor(() -> error.getVisibility() == View.VISIBLE, 30000));
        assertEquals(View.GONE, check.getVisibility());

        server = Host.standIn("127.0.0.1", DEVICES, File.createTempFile("alarms", ".log"));
        load.performClick();
        // The button is disabled while the second request runs.
        assertFalse(load.isEnabled());
        host.runPendingJobs();
        assertTrue(Host.waitFor(() -> check.getVisibility() == View.VISIBLE, 30000));
        assertEquals(View.GONE, error.getVisibility());
        // The loaded numbers are shown shortened to their last four digits.
        assertTrue(Host.texts(screen.findViewById(R.id.behaviorBox)).contains("... 0002"));
    }

    @Test
    public void bleScreenLoadsTheUnits() throws Exception {
        server = Host.standIn("127.0.0.1", DEVICES, File.createTempFile("alarms", ".log"));
        host.license();
        BleConfigurationActivity screen = Robolectric.buildActivity(BleConfigurationActivity.class).setup().get();
        screen.findViewById(R.id.btnLoadBle).performClick();
        assertEquals(1, host.runPendingJobs());

        assertTrue(Host.waitFor(() -> screen.findViewById(R.id.check).getVisibility() == View.VISIBLE, 30000));
        // The screen lists one unit per line as id,name.
        assertEquals("sos24aid0003,Büro 2. OG\nsos24aid0002,Lager Nord\nsos24aid0001,Halle 1 Eingang",
                ((TextView) screen.findViewById(R.id.ConfiguredBle)).getText().toString());
    }

    /** The alarm step schedules the post; returns what the stand-in recorded. */
    private List<String> postAlarm(String standInAddress) throws Exception {
        File alarmLog = File.createTempFile("alarms", ".log");
        server = Host.standIn(standInAddress, DEVICES, alarmLog);
        host.license();
        Emergency emergency = Locator.getEmergency(host.app);
        // The alarm state and the send-data step are set directly, so checkForAlert schedules the
        // post without a real alert sequence.
        emergency.setAlertState(AlertState.Alert);
        emergency.setAlertStep(AlertStep.SendData);
        emergency.checkForAlert();
        host.runPendingJobs();
        // A positive delivery count is taken as the sign that the post has finished.
        assertTrue(Host.waitFor(() -> emergency.getSmsDelivered() > 0, 30000));
        List<String> alarms = Files.readAllLines(alarmLog.toPath());
        // Exactly one record means the alarm was posted once; its message must be the text the app
        // sends.
        assertEquals(1, alarms.size());
        assertTrue(alarms.get(0).contains("\"AlarmMessage\":\"" + emergency.getAlertInfoToSend() + "\""));
        return alarms;
    }

    @Test
    public void alarmDataIsPosted() throws Exception {
        // The record must name the test device as ImeiNr.
        assertTrue(postAlarm("127.0.0.1").get(0).contains("\"ImeiNr\":\"" + Host.DEVICE + "\""));
    }

    @Test
    public void alarmDataFailsOverToServer3() throws Exception {
        postAlarm("127.0.0.3"); // servers 1 and 2 refuse the connection
    }
}
