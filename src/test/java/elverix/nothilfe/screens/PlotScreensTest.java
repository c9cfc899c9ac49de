/*
 * Robolectric tests that start the app's monitoring and check that the angle and plot screens show
 * what the accelerometer delivers. startMonitoringAndBuild licenses the app, launches
 * EmergencyActivity and answers its permission and battery dialogs. It then runs the
 * EmergencyService the app asked to start, and only after that builds the screen under test. feed
 * sends readings through the SensorManager shadow to every registered listener. It needs the
 * sensors field and the registered accelerometer that startMonitoringAndBuild sets up, so each
 * test starts with that call. Native graphics mode makes View.draw paint real pixels, so the
 * bitmaps from draw can be compared and counted.
 */
package elverix.nothilfe.screens;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import elverix.nothilfe.Host;
import elverix.nothilfe.R;
import elverix.nothilfe.domain.business.Motion;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyActivity;
import elverix.nothilfe.gui.ui.main.plot.view.angle;
import elverix.nothilfe.gui.ui.main.plot.view.plot;
import elverix.nothilfe.services.EmergencyService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 32 and 33: the plots draw what the accelerometer feeds through the app's monitoring. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlotScreensTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own Host.
     */
    private final Host host = new Host();
    /**
     * Every event sent by feed names this sensor; it is added to the SensorManager before the
     * service is created.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private SensorManager sensors;
    /**
     * Set only in startMonitoringAndBuild and destroyed after each test.
     */
    private ServiceController<EmergencyService> service;

    @After
    public void stopMonitoring() {
        // Every test must have gone through startMonitoringAndBuild, because service is only
        // assigned there.
        service.destroy();
    }

    private <T extends Activity> T startMonitoringAndOpen(Class<T> screen) {
        return startMonitoringAndBuild(screen).get();
    }

    /** Behind the licence; the EmergencyService the application starts is run as Android would. */
    private <T extends Activity> ActivityController<T> startMonitoringAndBuild(Class<T> screen) {
        // Motion's instance is final, so the per-test reset of the statics does not reach it
        Motion.getInstance(host.app).setAngleResult(null);
        Motion.getInstance(host.app).setAccelerationResult(null);
        // The sensor is registered before the app is launched, so it already exists when the
        // service is built further down.
        sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        host.license();
        EmergencyActivity activity = host.launch();
        // The permission answer's result feeds the battery-exemption answer, so the two dialogs
        // are handled in this order.
        host.answerBatteryExemption(activity, host.answerPermissions(activity));
        // The app starts its services one second after resume; idling one second lets that start
        // happen and be recorded.
        ShadowLooper.idleMainLooper(1, SECONDS);
        // Robolectric only records started services, so the recorded intent is used to create the
        // service and deliver one start command by hand (flags 0, start id 1).
        service = Robolectric.buildService(EmergencyService.class, shadowOf(host.app).getNextStartedService())
                .create().startCommand(0, 1);
        // setup takes the screen through create, start and resume, so its views are laid out
        // before they are drawn.
        return Robolectric.buildActivity(screen).setup();
    }

    /**
     * Sends ten identical readings with timestamps 1 to 10 ns, each to all listeners registered
     * for the accelerometer.
     */
    private void feed(float x, float y, float z) {
        for (int i = 1; i <= 10; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, y, z}).setTimestamp(i).build());
        }
    }

    /**
     * The view must already be laid out: a zero width or height makes createBitmap throw.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void angleScreenShowsTheTiltAsTextAndTurnsTheArrows() {
        angle screen = startMonitoringAndOpen(angle.class);
        int[] arrows = {R.id.compassx, R.id.compassy, R.id.compassz};
        // Snapshots of the arrows before any reading, to compare against after the tilt.
        Bitmap[] upright = new Bitmap[3];
        for (int i = 0; i < 3; i++) {
            upright[i] = draw(screen.findViewById(arrows[i]));
        }
        TextView z = screen.findViewById(R.id.z);
        // tilted 30 degrees from lying flat, with x and y parts
        feed(3f, 4f, 8.66f);
        // A non-empty Z text is the sign that a reading has reached the screen.
        assertTrue(Host.waitFor(() -> z.getText().length() > 0, 5000));
        // The reading has length sqrt(9+16+75)=10, and the expected figures equal asin(0.866)=60,
        // asin(0.3)=17.5 and acos(0.4)=66.4 degrees; String.format keeps the default locale's
        // decimal separator.
        assertEquals(String.format("Z - %.1f", 60f), z.getText().toString());
        assertEquals(String.format("X - %.1f", 17.5f), ((TextView) screen.findViewById(R.id.x)).getText().toString());
        // The view with id y carries the label "W".
        assertEquals(String.format("W - %.1f", 66.4f), ((TextView) screen.findViewById(R.id.y)).getText().toString());
        for (int i = 0; i < 3; i++) {
            // Each arrow must look different from its upright snapshot, which shows it was turned.
            assertFalse(draw(screen.findViewById(arrows[i])).sameAs(upright[i]));
        }
    }

    @Test
    public void closedAngleScreenIsNoLongerPolled() {
        // The screen is closed completely before any reading is sent.
        ActivityController<angle> screen = startMonitoringAndBuild(angle.class).pause().stop().destroy();
        feed(3f, 4f, 8.66f);
        // Idling gives any update posted to the main looper the chance to run.
        ShadowLooper.idleMainLooper(1, SECONDS);
        // An empty text shows that no update reached the destroyed screen.
        assertEquals("", ((TextView) screen.get().findViewById(R.id.z)).getText().toString());
    }

    /** Pixels of the curve's colour left of the axis ticks at the right edge. */
    private static int curvePixels(View view) {
        Bitmap bitmap = draw(view);
        int count = 0;
        // Only the left 95% of the width is scanned, so the axis ticks at the right edge are not
        // counted.
        for (int x = 0; x < view.getWidth() * 0.95; x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int c = bitmap.getPixel(x, y);
                // A pixel counts when red exceeds green by more than 60: pure red (255, 0) counts,
                // while grey (128, 128) and white do not.
                count += Color.red(c) > Color.green(c) + 60 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void movementScreenDrawsTheShockCurve() {
        plot screen = startMonitoringAndOpen(plot.class);
        // The curve is the first child of the measurement container.
        View curve = ((ViewGroup) screen.findViewById(R.id.measurement)).getChildAt(0);
        ShadowLooper.idleMainLooper(1, SECONDS);
        // The curve starts with no red pixels, so any red pixels found later come from the
        // reading.
        assertEquals(0, curvePixels(curve));
        feed(0f, 3f, 9.5f);
        assertTrue(Host.waitFor(() -> curvePixels(curve) > 0, 5000));
    }
}
