/*
 * Robolectric tests that call the app's screen logic directly, without opening an activity. They
 * cover how SectionsPagerAdapter picks pages from the layout mode stored in GeneralConfiguration,
 * the degrees AngleMeasurement derives from accelerometer values, and the texts StringIntrinsics
 * builds. The layout mode is written to the configuration singleton before each adapter is built,
 * so the adapter sees the mode of that row.
 */
package elverix.nothilfe.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyFragment;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyFragmentSimple;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyTestFragment;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyTestFragmentSimple;
import elverix.nothilfe.gui.ui.main.emergency.view.ProtectionFragment;
import elverix.nothilfe.gui.ui.main.emergency.view.SectionsPagerAdapter;
import elverix.nothilfe.helpers.StringIntrinsics;
import elverix.nothilfe.three_dimension.measurement.measurement.AngleMeasurement;
import elverix.nothilfe.three_dimension.sensor.SensorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: page choice per layout mode, tilt degrees, measurement texts. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    /**
     * The application object passed as the context to the configuration and text helpers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pagerChoosesPagesByLayoutModeInAnyCase() {
        // Each row holds the mode string, the expected page count and the classes of pages 0 and
        // 1; the mixed spelling of the modes checks that case is ignored.
        Object[][] modes = {
                {"normal", 3, EmergencyFragment.class, EmergencyTestFragment.class},
                {"Mini", 3, EmergencyFragmentSimple.class, EmergencyTestFragmentSimple.class},
                {"MINIX", 1, EmergencyFragmentSimple.class, EmergencyTestFragmentSimple.class}};
        for (Object[] mode : modes) {
            GeneralConfiguration.getInstance(app).setLayoutMode((String) mode[0]);
            // Only getCount and getItem are called, and they work here with the second argument
            // null.
            SectionsPagerAdapter pages = new SectionsPagerAdapter(app, null);
            assertEquals(mode[1], pages.getCount());
            assertEquals(mode[2], pages.getItem(0).getClass());
            assertEquals(mode[3], pages.getItem(1).getClass());
            // Pages 2 and 3 are asked for even when getCount is 1 or 3; index 3 gives the full
            // EmergencyFragment in every mode.
            assertEquals(ProtectionFragment.class, pages.getItem(2).getClass());
            assertEquals(EmergencyFragment.class, pages.getItem(3).getClass());
        }
    }

    private static float[] degrees(AngleMeasurement angles, float x, float y, float z) {
        // Feeds one accelerometer event and returns the three degrees of the result.
        return angles.addSensortEvent(new float[]{x, y, z}, 1, SensorType.TYPE_ACCELEROMETER).getAngleVetor();
    }

    @Test
    public void degreesOfATiltAndTheirMean() {
        // z tilted 30 degrees by a y component gives Z 60
        assertArrayEquals(new float[]{0, 60, 60}, degrees(new AngleMeasurement(), 0, 4.9f, 8.5f), 0.1f);
        // y not positive mirrors x and y into 90..180
        assertArrayEquals(new float[]{180, 120, 60}, degrees(new AngleMeasurement(), 0, -4.9f, 8.5f), 0.1f);
        // One instance fed twice: the second reading alone would give 60, but (0 + 60) / 2 = 30 is
        // expected, the mean with the upright first reading.
        AngleMeasurement angles = new AngleMeasurement();
        assertArrayEquals(new float[]{0, 0, 0}, degrees(angles, 0, 9.8f, 0), 0.1f);
        assertArrayEquals(new float[]{0, 30, 30}, degrees(angles, 0, 4.9f, 8.5f), 0.1f);
        // An event from a sensor other than the accelerometer gives no result.
        assertNull(angles.addSensortEvent(new float[]{1, 2, 3}, 2, SensorType.TYPE_MAGNETIC_FIELD));
    }

    @Test
    public void measurementAndIndoorTexts() {
        // 60 s of the 90 s movement time left, the angle time already over; the y angle is shown
        assertEquals("Sensor: " + String.format("Bew. %.1f", 0.25f) + ":60" + String.format("  Wkl. %.1f", 45f) + ":0",
                StringIntrinsics.getMeasurement(app, 0.25f, 90, 30000, 60, 70000, new float[]{10, 45, 80}));
        // With a NaN movement value and zero times, only the prefix is left.
        assertEquals("Sensor: ", StringIntrinsics.getMeasurement(app, Float.NaN, 90, 0, 60, 0, new float[]{Float.NaN, 45, 80}));
        assertEquals("Indoor: Halle 1", StringIntrinsics.getIndoorInfo(app, "Halle 1"));
        // Both null and an empty location give an empty text, not the bare "Indoor: " prefix.
        assertEquals("", StringIntrinsics.getIndoorInfo(app, null));
        assertEquals("", StringIntrinsics.getIndoorInfo(app, ""));
    }
}
