/*
 * Checks the launch order of EmergencyActivity. Once the permission request is answered, the
 * activity asks for the battery optimisation exemption. Once that is granted with no licence
 * stored, the licence input dialog is showing. A second test answers the permission request with
 * empty arrays and still expects the battery exemption request to follow.
 */
package elverix.nothilfe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: launch, permissions answered, battery exemption asked, licence dialog shown. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchAsksPermissionsThenBatteryExemptionThenShowsLicenceDialog() {
        Host host = new Host();
        EmergencyActivity activity = host.launch();
        Intent battery = host.answerPermissions(activity);
        // The next activity started for a result must be the system's battery exemption screen.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        host.answerBatteryExemption(activity, battery);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Host.texts(dialog.getWindow().getDecorView())
                .contains(activity.getString(R.string.license_input_text)));
    }

    @Test
    public void anInterruptedPermissionAnswerStillGoesOnToTheBatteryExemption() {
        Host host = new Host();
        EmergencyActivity activity = host.launch();
        // Empty permission and result arrays, as given when a request is interrupted, must not
        // stop the flow.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
