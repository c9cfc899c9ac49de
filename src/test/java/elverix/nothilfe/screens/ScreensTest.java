/*
 * Robolectric tests that drive EmergencyActivity as a user would and open each screen it leads to.
 * start gets past the licence, the permission dialog and the battery dialog, then idles so the
 * app's delayed service start can run. open picks a real toolbar menu item and turns the intent
 * the app records into a built activity. Settings that change what a screen shows are written to
 * the configuration singletons before start or open, and the tests read them back from the same
 * singletons after clicks.
 */
package elverix.nothilfe.screens;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import elverix.nothilfe.Host;
import elverix.nothilfe.R;
import elverix.nothilfe.app.Locator;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.domain.enumeration.AlertState;
import elverix.nothilfe.gui.ui.main.bleconfiguration.BleConfigurationActivity;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyActivity;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyFragmentSimple;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyTestFragmentSimple;
import elverix.nothilfe.gui.ui.main.hinweise.UsageNotesActivity;
import elverix.nothilfe.gui.ui.main.information.InformationActivity;
import elverix.nothilfe.gui.ui.main.plot.view.angle;
import elverix.nothilfe.gui.ui.main.plot.view.plot;
import elverix.nothilfe.gui.ui.main.settings.SettingActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 29, 30, 34, 35, 36, 37 and the finish screen of 19: each screen opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * A new Host for each test, since JUnit creates a fresh instance per test.
     */
    private final Host host = new Host();

    /** Launched behind the licence (the test's own call), permissions and battery exemption answered. */
    private EmergencyActivity start() {
        host.license();
        EmergencyActivity activity = host.launch();
        // The permission answer's result is handed on to the battery answer, so the dialogs are
        // answered in this order.
        host.answerBatteryExemption(activity, host.answerPermissions(activity));
        // the application's start of the services 1 s after resume puts the emergency mode back
        ShadowLooper.idleMainLooper(1, SECONDS);
        return activity;
    }

    private static Menu menu(EmergencyActivity activity) {
        // The menu is read from the main toolbar, where the app places its items.
        return ((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu();
    }

    /** Picks the real menu item and builds the screen the app starts for it. */
    private AppCompatActivity open(EmergencyActivity activity, int item) throws Exception {
        // Robolectric only records the started activity, so its class is loaded from the intent's
        // component and built with that same intent, which keeps any extras.
        activity.onOptionsItemSelected(menu(activity).findItem(item));
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        // asSubclass throws ClassCastException if the target screen is not an AppCompatActivity.
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(AppCompatActivity.class), intent)
                .setup().get();
    }

    private static void select(TabLayout tabs, int tab) {
        tabs.getTabAt(tab).select();
        // Idling lets anything the tab listener posts run before the pager is checked.
        ShadowLooper.idleMainLooper(1, SECONDS);
    }

    @Test
    public void otherTabsSnapBackUnlessTheExitSwitchIsOn() {
        EmergencyActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The default layout mode gives three tabs.
        assertEquals(3, tabs.getTabCount());
        int[] icons = {R.drawable.menu_emergency_active, R.drawable.menu_test_inactive, R.drawable.menu_protection_inactive};
        for (int i = 0; i < 3; i++) {
            assertEquals(icons[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
        }
        // With the exit switch off, selecting tab 1 or tab 2 leaves the pager on page 0.
        select(tabs, 1);
        assertEquals(0, pager.getCurrentItem());
        select(tabs, 2);
        assertEquals(0, pager.getCurrentItem());

        // The fragment list is read in the order the pager added the pages; page 0 holds the exit
        // switch.
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        pages.get(0).getView().findViewById(R.id.emergencyExit).performClick();
        select(tabs, 2);
        // After the switch is clicked, the selection sticks and tab 2's icon changes to the active
        // one.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.menu_protection_active, shadowOf(tabs.getTabAt(2).getIcon()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.tab_text_3), ((TextView) pages.get(2).getView()).getText().toString());
    }

    @Test
    public void emergencyTabRecreatedFromSavedStateIsBoundAndTheOldViewNoLongerRefreshed() {
        host.license();
        // Launched without answering the dialogs, since only the restored emergency page is under
        // test.
        ActivityController<EmergencyActivity> controller = host.launchController();
        // The view from before recreation is kept, to show later that it is no longer updated.
        View old = controller.get().getSupportFragmentManager().getFragments().get(0).getView();
        // recreate destroys the activity and builds it again from the saved state.
        controller.recreate();
        ShadowLooper.idleMainLooper(3, SECONDS);
        controller.get().getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.btnAlertManual).performClick();
        // The click on the recreated page reaches the shared emergency state, which shows the new
        // view is bound.
        assertEquals(AlertState.PreAlert, Locator.getEmergency(host.app).getAlertState());
        ShadowLooper.idleMainLooper(3, SECONDS);
        // The old view keeps its visible button after the alert changed, so no refresh reached it.
        assertEquals(View.VISIBLE, old.findViewById(R.id.btnAlertManual).getVisibility());
    }

    @Test
    public void layoutModeMiniUsesTheSimpleFragments() {
        // The mode is set before start, because the pages are chosen when the activity builds
        // them.
        GeneralConfiguration.getInstance(host.app).setLayoutMode("mini");
        List<Fragment> pages = start().getSupportFragmentManager().getFragments();
        assertTrue(pages.get(0) instanceof EmergencyFragmentSimple);
        assertTrue(pages.get(1) instanceof EmergencyTestFragmentSimple);
    }

    @Test
    public void layoutModeMinixShowsOnlyTheFirstTab() {
        GeneralConfiguration.getInstance(host.app).setLayoutMode("minix");
        EmergencyActivity activity = start();
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        // In this mode the single page must still offer the start-emergency text.
        assertTrue(Host.texts(activity.findViewById(R.id.view_pager)).contains(activity.getString(R.string.notruf_starten)));
    }

    @Test
    public void menuOpensEachScreenAndEnablesBleAndEndByTheirRules() throws Exception {
        EmergencyActivity activity = start();
        // Items 6 and 7 are checked by position and are enabled at first.
        assertTrue(menu(activity).getItem(6).isEnabled());
        assertTrue(menu(activity).getItem(7).isEnabled());
        GeneralConfiguration.getInstance(host.app).setBle(false);
        Locator.getEmergency(host.app).setAlertState(AlertState.PreAlert);
        // The menu is rebuilt through the looper, so the next line idles before it is read.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        // With BLE switched off and a pre-alert running, both items are disabled.
        assertFalse(menu(activity).getItem(6).isEnabled());
        assertFalse(menu(activity).getItem(7).isEnabled());
        Locator.getEmergency(host.app).setAlertState(AlertState.PostAlert);
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        // In the post-alert state item 7 is enabled again.
        assertTrue(menu(activity).getItem(7).isEnabled());

        int[] items = {R.id.action_informations, R.id.action_notes, R.id.action_settings,
                R.id.action_analyse_winkel, R.id.action_analyse_acceleration, R.id.action_ble};
        Class<?>[] screens = {InformationActivity.class, UsageNotesActivity.class, SettingActivity.class,
                angle.class, plot.class, BleConfigurationActivity.class};
        // Each selection records one intent, and they are taken in order, one per item.
        for (int i = 0; i < items.length; i++) {
            activity.onOptionsItemSelected(menu(activity).findItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        }
        // The position URI puts the second argument first: 11.5 and 48.1 give "geo:48.1,11.5".
        Locator.getEmergency(host.app).setGps(11.5, 48.1, 5, 1000L);
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.action_positions));
        Intent maps = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo:48.1,11.5", maps.getDataString());
        // The intent is tied to one maps app package rather than left to a chooser.
        assertEquals("com.google.android.apps.maps", maps.getPackage());
    }

    @Test
    public void appBeendenShowsTheFinishScreenAndMovesTheTaskBack() throws Exception {
        EmergencyActivity activity = start();
        // Choosing finish ends the main activity and opens the finish screen, which sends its task
        // to the back.
        AppCompatActivity finish = open(activity, R.id.action_finish);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.title_activity_finished), finish.getSupportActionBar().getTitle());
        assertTrue(shadowOf(finish).isTaskMovedToBack());
    }

    @Test
    public void settingsShowStoredValuesEditableByFlagAndSaveAtOnce() throws Exception {
        GeneralConfiguration general = GeneralConfiguration.getInstance(host.app);
        EmergencyConfiguration emergency = EmergencyConfiguration.getInstance(host.app);
        // The editable flags and stored values are set before the screen opens, since it reads
        // them when it is built.
        general.setSuspendedEditable(true);
        general.setOkMessageEditable(false);
        general.setGsmCheckEditable(true);
        general.setGpsCheckEditable(false);
        emergency.setSuspendedAllowed(false);
        general.setGsmCheck(true);
        Activity settings = open(start(), R.id.action_settings);
        CheckBox[] boxes = {settings.findViewById(R.id.checkBoxSuspended), settings.findViewById(R.id.checkBoxProtectOk),
                settings.findViewById(R.id.checkGsm), settings.findViewById(R.id.checkGps)};
        // The suspended box follows suspendedAllowed, which is false; the ok and GPS boxes show
        // whatever the configuration returns without being set.
        boolean[] checked = {false, true, true, true};
        // Enabled mirrors the four editable flags set above, in the same order.
        boolean[] enabled = {true, false, true, false};
        for (int i = 0; i < 4; i++) {
            assertEquals(checked[i], boxes[i].isChecked());
            assertEquals(enabled[i], boxes[i].isEnabled());
        }
        // Each click is saved at once, with no save step, as the assertions on the configuration
        // show.
        boxes[0].performClick();
        boxes[2].performClick();
        assertTrue(emergency.suspendedAllowed());
        assertFalse(general.isGsmCheck());
    }

    @Test
    public void informationSectionsFromTheConfigurationExpandCollapseAndRefresh() throws Exception {
        GeneralConfiguration general = GeneralConfiguration.getInstance(host.app);
        general.setVersionInfo("Stand-in 1.0");
        general.setVersionNumber(7);
        EmergencyConfiguration.getInstance(host.app).setSmsNumberEmergency("+4915550004711");
        Activity info = open(start(), R.id.action_informations);
        LinearLayout box = info.findViewById(R.id.behaviorBox);
        // The behaviour box holds 16 views; child 11 is one section's text, child 14 a clickable
        // title and child 15 the text under it.
        assertEquals(16, box.getChildCount());
        String general6 = ((TextView) box.getChildAt(11)).getText().toString();
        assertTrue(general6, general6.contains(": 1.0\n") && general6.contains(": Stand-in 1.0\n") && general6.endsWith(": 7"));
        TextView title = (TextView) box.getChildAt(14);
        TextView parameters = (TextView) box.getChildAt(15);
        // Phone numbers are shown by their last four digits after "... ", so a number ending 4711
        // appears as "... 4711".
        assertTrue(parameters.getText().toString().contains(Host.DEVICE + "\n"));
        assertTrue(parameters.getText().toString().contains("\n... 4711\n"));

        // The parameter section starts collapsed.
        assertEquals(View.GONE, parameters.getVisibility());
        title.performClick();
        assertEquals(View.VISIBLE, parameters.getVisibility());
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right-hand
        // icon, which swaps between collapse and expand.
        assertEquals(R.drawable.ic_info_collapse, shadowOf(title.getCompoundDrawables()[2]).getCreatedFromResId());
        title.performClick();
        assertEquals(View.GONE, parameters.getVisibility());
        assertEquals(R.drawable.ic_info_expand, shadowOf(title.getCompoundDrawables()[2]).getCreatedFromResId());

        // The section is expanded again, to show that the refresh collapses it.
        title.performClick();
        general.setVersionInfo("Stand-in 2.0");
        info.findViewById(R.id.btnRefresh).performClick();
        // Refresh rebuilds the sections from the changed configuration, with the same 16 views,
        // the new version text and the section collapsed.
        assertEquals(16, box.getChildCount());
        assertTrue(((TextView) box.getChildAt(11)).getText().toString().contains(": Stand-in 2.0\n"));
        assertEquals(View.GONE, box.getChildAt(15).getVisibility());
    }

    @Test
    public void informationShowsShortNumbersWhole() throws Exception {
        EmergencyConfiguration.getInstance(host.app).setSmsNumberTest("112");
        Activity info = open(start(), R.id.action_informations);
        // A number shorter than four digits is shown whole, as "... 112".
        assertTrue(Host.texts(info.findViewById(R.id.behaviorBox)).contains("\n... 112\n"));
    }

    @Test
    public void usageNotesShowTheHtmlTextScrollableAndUpGoesBack() throws Exception {
        AppCompatActivity notes = open(start(), R.id.action_notes);
        TextView text = notes.findViewById(R.id.usage_notes);
        String shown = text.getText().toString();
        // The HTML text is rendered: it starts with its first heading and no tag characters
        // remain.
        assertTrue(shown, shown.startsWith("Schutz\n") && !shown.contains("<"));
        assertTrue(text.getMovementMethod() instanceof ScrollingMovementMethod);
        // The scroll view can scroll down, so the text is longer than the visible area.
        assertTrue(((ScrollView) text.getParent()).canScrollVertically(1));

        Toolbar toolbar = notes.findViewById(R.id.toolbar_usageNotes_activity);
        // The toolbar's up button is its ImageButton child; clicking it must finish the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(notes.isFinishing());
    }
}
