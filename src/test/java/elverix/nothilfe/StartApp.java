package elverix.nothilfe;

import android.view.View;

import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test: runs the app in its host (mvn test -Dtest=StartApp). Starts
 * NothilfeApplication and the launcher EmergencyActivity, grants the permissions and answers the
 * request, lets the battery exemption through, then prints what the screen shows and writes
 * target/screen.png. With no licence stored it ends at the licence dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        EmergencyActivity activity = host.launch();
        host.answerBatteryExemption(activity, host.answerPermissions(activity));
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen:\n" + Host.texts(screen));
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("Dialog:\n" + Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        }
        Host.screenshot(screen, "target/screen.png");
    }
}
