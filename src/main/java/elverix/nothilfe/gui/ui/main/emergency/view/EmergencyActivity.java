/*
 * Runs the main emergency screen. On create it marks the shared emergency object as in emergency
 * and suspended, sets up the tab pager and toolbar, and asks for runtime permissions. The
 * permission result then either ends the app or continues through the battery-optimization check
 * to setLicense. setLicense lifts the suspension when a license id is stored, or opens a dialog
 * whose OK press schedules a license request and starts waitForLicense, which re-posts itself
 * until a configuration has loaded or its countdown ends. Static fields let awake() show a toast
 * through whichever instance is currently resumed.
 */
package elverix.nothilfe.gui.ui.main.emergency.view;

import elverix.nothilfe.R;
import elverix.nothilfe.app.Locator;
import elverix.nothilfe.app.NothilfeApplication;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.configuration.LicenseInformation;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.domain.business.UserNotification;
import elverix.nothilfe.domain.enumeration.AlertState;
import elverix.nothilfe.gui.ui.main.bleconfiguration.BleConfigurationActivity;
import elverix.nothilfe.gui.ui.main.finish.Viewmodel.finish;
import elverix.nothilfe.gui.ui.main.hinweise.UsageNotesActivity;
import elverix.nothilfe.gui.ui.main.information.InformationActivity;
import elverix.nothilfe.gui.ui.main.plot.view.angle;
import elverix.nothilfe.gui.ui.main.plot.view.plot;
import elverix.nothilfe.gui.ui.main.settings.SettingActivity;
import elverix.nothilfe.helpers.Permissions;
import elverix.nothilfe.helpers.UserNotificationType;
import elverix.nothilfe.localization.LocalizationManager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.os.ConfigurationCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

public class EmergencyActivity extends AppCompatActivity  {

    /**
     * Posts the waitForLicense polls. The no-argument constructor binds it to the looper of the
     * thread that creates the activity.
     */
    private Handler licenseHandler = new Handler();
    /**
     * Guard that lets setLicense run only once per instance. onCreate resets it, and neither
     * success nor failure clears it.
     */
    private boolean isLicenseDialogStarted = false;

    /**
     * Set in onCreate and onResume and cleared in onPause and onDestroy, so TurnOn finds a context
     * only while an instance is in the foreground.
     */
    private static Context _staticContext;
    private static EmergencyActivity that;

    /**
     * Base offset for menu positions used in onPrepareOptionsMenu. With the value 1, position 7
     * follows the alert state and position 6 follows the BLE setting.
     */
    private static int menuModifyStart = 1;

    /**
     * Clearing the static references here suppresses the awake() toast while the screen is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        that = null;
        _staticContext = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        that = this;
        _staticContext = this.getApplicationContext();
    }

    private static Handler mainHandler;

    /**
     * Static entry point callable without an instance. It posts the toast 100 ms later on the main
     * looper and does nothing until onCreate has created mainHandler.
     */
    public static void awake() {
        if (mainHandler != null)
            mainHandler.postDelayed(runTurnOn, 100);
    }

    /**
     * Reads the static context when the runnable executes, not when it is posted, so a pause
     * during the 100 ms delay means no toast is shown.
     */
    private static void TurnOn() {

        Context context = _staticContext;

        if (context != null) {
            Toast.makeText(context, "Voralarm", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One shared runnable, so repeated awake() calls each post the same object.
     */
    private static Runnable runTurnOn = new Runnable() {
        @Override
        public void run() {
            TurnOn();
        }
    };


    /**
     * Created only once per instance. The null check in onCreate keeps the pager and its listener
     * from being built twice.
     */
    private SectionsPagerAdapter sectionsPagerAdapter;

    // Settings Bar
    private Toolbar toolbar;

    // Konfigurations Objekt
    private GeneralConfiguration generalConfiguration;

    // Emergency
    private Emergency emergency;

    // Application Context
    private Context applicationContext;

    // Main
    private Context _context;

    // Checkt Licenz
    private static AlertDialog licenseDialog;
    /**
     * Static so that both the dialog's click handler and waitForLicense can reach it. Failure
     * paths re-enable it, and the success path clears it after dismissing the dialog.
     */
    private static Button positiveButton;
    /**
     * Counts the remaining license polls. AskForLicense sets it to 30, and each poll that neither
     * succeeds nor finds it at zero takes one off. The first poll runs 3 s after OK and the rest
     * every 2 s, so the last poll comes at about 3 + 30 × 2 = 63 s.
     */
    private static int licenseDialogTimeout = 120 * 1;

    /**
     * Stores the language and relaunches this activity's own intent with NEW_TASK and CLEAR_TASK.
     * That empties the task, so the screen is rebuilt through attachBaseContext with the new
     * locale.
     */
    private void setNewLocale(String language) {
        LocalizationManager.setNewLocale(this, language);
        Intent i = this.getIntent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Wraps the base context before onCreate runs, so every resource lookup in this activity uses
     * the locale chosen by LocalizationManager.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocalizationManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isLicenseDialogStarted = false;

        that = this;
        _staticContext = this.getApplicationContext();

        this.applicationContext = this.getApplicationContext();
        // Rebinds the static handler to the main looper on every create. awake() stays a no-op
        // until this line has run once.
        mainHandler = new Handler(Looper.getMainLooper());

        if (this.generalConfiguration == null) {
            this.generalConfiguration = GeneralConfiguration.getInstance(this.getApplicationContext());
        }

        if (generalConfiguration.getLayoutMode().toLowerCase().contains("mini")) {
            setContentView(R.layout.activity_emergency);
        } else {
            setContentView(R.layout.activity_emergency);
        }

        // The object starts in emergency mode and suspended. Only setLicense or a successful
        // waitForLicense poll sets suspended back to false.
        this.emergency = Locator.getEmergency(this.getApplicationContext());
        this.emergency.setEmergency(true);
        this.emergency.setSuspended(true);

        try
        {
            // Resources.getSystem() gives the device configuration, not the context wrapped in
            // attachBaseContext, so this stores the system language. Any failure is ignored so
            // that startup continues.
            Locale locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
            EmergencyConfiguration.getInstance(this.getApplicationContext()).setLanguage(locale.getLanguage());
        }
        catch (Exception ex)
        {
        }

        Permissions permissions = Locator.getPermissions(this.getApplicationContext(), this);
        // From API 23 on, the result arrives in onRequestPermissionsResult, which continues
        // startup. Older versions grant permissions at install, so startup goes straight to
        // setLicense.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(permissions.GetPermissions(), permissions.GetRequestCode());
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setLicense(this.getApplicationContext());
        }

        if (sectionsPagerAdapter == null) {
            sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
            ViewPager viewPager = findViewById(R.id.view_pager);
            // Keeps up to four pages on each side of the current one alive, so switching tabs does
            // not rebuild their fragments.
            viewPager.setOffscreenPageLimit(4);
            viewPager.setAdapter(sectionsPagerAdapter);
            TabLayout tabs = findViewById(R.id.tabs);
            tabs.setupWithViewPager(viewPager);

            tabs.getTabAt(0).setIcon(R.drawable.menu_emergency_active);
            // The check at 155 uses "mini", which also matches "minix". In the "minix" layout only
            // tab 0 gets an icon here and in the listener.
            if (!generalConfiguration.getLayoutMode().toLowerCase().contains("minix")) {

                tabs.getTabAt(1).setIcon(R.drawable.menu_test_inactive);

                tabs.getTabAt(2).setIcon(R.drawable.menu_protection_inactive);
            }

            // Every selection first sets all icons to inactive and then either accepts the tab or
            // forces another one 200 ms later. Example: in emergency mode, with no exit check
            // possible, tapping tab 2 posts setCurrentItem(0) and returns with all icons inactive.
            // That change fires this listener again with position 0, which passes the checks and
            // turns the emergency icon active.
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (generalConfiguration == null) {
                        generalConfiguration = GeneralConfiguration.getInstance(applicationContext);
                    }


                    tabs.getTabAt(0).setIcon(R.drawable.menu_emergency_inactive);
                    if (!generalConfiguration.getLayoutMode().toLowerCase().contains("minix")) {
                        tabs.getTabAt(1).setIcon(R.drawable.menu_test_inactive);

                        tabs.getTabAt(2).setIcon(R.drawable.menu_protection_inactive);
                    }

                    // Takes the position from the TabLayout itself rather than from the tab
                    // argument.
                    int selected = tabs.getSelectedTabPosition();

                    // In "minix" every selection is pushed back to tab 0.
                    if (generalConfiguration.getLayoutMode().toLowerCase().contains("minix")) {
                        viewPager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewPager.setCurrentItem(0);
                            }
                        }, 200);
                        return;

                    } else if (emergency.isEmergency()) {
                        // While the emergency is active, tabs other than 0 are allowed only when
                        // an exit check is possible.
                        if (selected > 0 && !emergency.isEmergencyExitCheckPossible()) {
                            viewPager.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewPager.setCurrentItem(0);
                                }
                            }, 200);
                            return;
                        }
                    } else {
                        // Outside an emergency, any tab but 1 is pushed back to tab 1 unless an
                        // exit check is possible.
                        if (selected != 1 && !emergency.isEmergencyExitCheckPossible()) {
                            viewPager.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewPager.setCurrentItem(1);
                                }
                            }, 200);
                            return;
                        }
                    }

                    // Only positions 0 to 2 have active icons, so any other position leaves all
                    // icons inactive.
                    switch (selected) {
                        case 0: {
                            tabs.getTabAt(0).setIcon(R.drawable.menu_emergency_active);
                            break;
                        }
                        case 1: {
                            tabs.getTabAt(1).setIcon(R.drawable.menu_test_active);
                            break;
                        }
                        case 2: {
                            tabs.getTabAt(2).setIcon(R.drawable.menu_protection_active);
                            break;
                        }
                    }

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    int selected = tabs.getSelectedTabPosition();
                }
            });
        }

        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar_main);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_small_icon_application);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        // Runs on every create, so the title follows the app locale from LocalizationManager and
        // not the system language.
        getSupportActionBar().setTitle(LocalizationManager.getResourceString(applicationContext, R.string.title_activity_emergency));

        startDozeModeService();
    }

    /**
     * Retitles six items through LocalizationManager. Any other items in the menu resource keep
     * the titles they were inflated with.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.layout.menu_activity_main, menu);

        MenuItem menuItem = menu.findItem(R.id.action_notes);
        menuItem.setTitle(LocalizationManager.getResourceString(applicationContext, R.string.menu_usage_notes));

        menuItem = menu.findItem(R.id.action_settings);
        menuItem.setTitle(LocalizationManager.getResourceString(applicationContext, R.string.menu_settings));

        menuItem = menu.findItem(R.id.action_analyse_winkel);
        menuItem.setTitle(LocalizationManager.getResourceString(applicationContext, R.string.menu_analyse_winkel));

        menuItem = menu.findItem(R.id.action_analyse_acceleration);
        menuItem.setTitle(LocalizationManager.getResourceString(applicationContext, R.string.menu_analyse_bewegung));

        menuItem = menu.findItem(R.id.action_ble);
        menuItem.setTitle(LocalizationManager.getResourceString(applicationContext, R.string.menu_ble_verwaltung));

        menuItem = menu.findItem(R.id.action_finish);
        menuItem.setTitle(LocalizationManager.getResourceString(applicationContext, R.string.app_beenden));

        return true;
    }

    /**
     * Items are addressed by position, not by id, so reordering the menu resource changes which
     * items these rules affect. An out-of-range position is caught: the first block prints it, the
     * second ignores it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (this.emergency == null) {
            this.emergency = Locator.getEmergency(this.getApplicationContext());
        }

        try
        {
            // Position 7 is enabled only when the alert state is PostAlert or None. Every other
            // state disables it.
            if (this.emergency.getAlertState() == AlertState.PostAlert || this.emergency.getAlertState() == AlertState.None) {
                menu.getItem(menuModifyStart + 6).setEnabled(true);
            } else {
                menu.getItem(menuModifyStart + 6).setEnabled(false);
            }
        }
        catch (Exception ex)
            {
                ex.printStackTrace();
            }

        if (this.generalConfiguration == null) {
            this.generalConfiguration = GeneralConfiguration.getInstance(this.getApplicationContext());
        }

        if (generalConfiguration.getLayoutMode().toLowerCase().contains("mini")) {

        }

        try {
            // BLE configuration
            if (generalConfiguration.isBle()) {
                menu.getItem(menuModifyStart + 5).setEnabled(true);
            } else {
                menu.getItem(menuModifyStart + 5).setEnabled(false);
            }
        } catch (Exception ex) {

        }

        return true;
    }

    /**
     * Each screen opens with SINGLE_TOP, so asking for a screen that is already on top reuses it
     * rather than stacking a copy.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_positions) {
            OpenIntent();
            return true;
        } else if (id == R.id.action_notes) {
            Intent intent = new Intent(this, UsageNotesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_informations) {
            // Changes the info icon to its inactive drawable before the information screen opens.
            item.setIcon(R.drawable.menu_info_inactive);
            Intent intent = new Intent(this, InformationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_finish) {
            endApp();
            return true;
        } else if (id == R.id.action_ble) {
            Intent intent = new Intent(this, BleConfigurationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_analyse_winkel) {
            Intent intent = new Intent(this, angle.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_analyse_acceleration) {
            Intent intent = new Intent(this, plot.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the static references in the same way as onPause.
     */
    public void onDestroy() {
        super.onDestroy();
        that = null;
        _staticContext = null;

        stopDozeModeService();
    }

    /**
     * Suspends the emergency first, because every path except the final setLicense ends the app or
     * returns early.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (this.emergency == null) {
            this.emergency = Locator.getEmergency(this.applicationContext);
        }
        this.emergency.setSuspended(true);


        Permissions p = Locator.getPermissions(this.getApplicationContext(), this);
        // When CheckPermissions returns true on API 23 or higher, it asks for the permissions
        // again, shows a toast and then ends the app straight away.
        if (p.CheckPermissions(requestCode, permissions, grantResults)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(p.GetPermissions(), p.GetRequestCode());
                Toast.makeText(this.getApplicationContext(), "Die angezeigten Berechtigungen werden alle benötigt.", Toast.LENGTH_LONG).show();

                endApp();
                return;
            }
        }

        if (!p.IsSettingDone()) {
            endApp();
            return;
        } else {

            // Berechtigungen wurden geändert, daher App bitte neu starten.
            if ( Permissions.hasChangings) {
                Permissions.hasChangings = false;
                endApp();
                return;
            }

            // handleImportantPermissionsOnStartUp has only one return, which yields true, so
            // setLicense is reached even while the battery dialog is open. The later call from
            // onActivityResult then stops at the isLicenseDialogStarted guard.
            if (handleImportantPermissionsOnStartUp() == false) {
                return;
            }

            this.setLicense(this.getApplicationContext());
        }
    }

    /**
     * Asks the system to stop battery optimization for this package when it is not already exempt.
     * Request code 999 sends the answer to onActivityResult, and any exception skips the request.
     */
    private boolean handleImportantPermissionsOnStartUp() {
        // Handle battery optimization on start up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                final Intent powersettings = new Intent();
                final String name = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(name)) {
                    powersettings.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    powersettings.setData(Uri.parse("package:" + name));

                    startActivityForResult(powersettings, 999);
                }
            } catch (Exception ex) {

            }
        }

        return true;
    }

    /**
     * Checks the exemption again rather than trusting resultCode. If it was granted, setLicense
     * runs; if it was refused, the app ends.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==999) {

            final String name = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(name)) {
                setLicense(this.getApplicationContext());
            } else {
                endApp();
            }
        }
    }

    /**
     * A stored id shorter than three characters opens the license dialog; otherwise the emergency
     * object is un-suspended. If anything throws, the guard stays set and later calls return at
     * once.
     */
    private void setLicense(Context context) {
        if (this.isLicenseDialogStarted) {
            return;
        }
        this.isLicenseDialogStarted = true;

        try {
            this._context = context;
            if (LicenseInformation.getInstance(context).getImeiNr().length() < 3) {
                AskForLicense(context);
            } else {
                if (this.emergency == null) {
                    this.emergency = Locator.getEmergency(context);
                }
                this.emergency.setSuspended(false);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * @purpose fordert eine Lizenznummer an
     * @see setLicense
     */
    private void AskForLicense(Context applicationContext) {
        try {
            // Clears the loaded flag so that waitForLicense only counts a configuration loaded
            // after this dialog opened.
            GeneralConfiguration.getInstance(applicationContext).resetConfigurationLoaded();
            licenseDialogTimeout = 30 * 1;

            // The positive button gets a null listener here and a real one after show(). This
            // keeps the dialog open when OK is pressed, because getButton returns null before
            // show().
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.license_input_text).setPositiveButton(R.string.license_input_ok, null);
            final EditText input = new EditText(applicationContext);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setTextColor(Color.BLACK);
            builder.setView(input);

            // The dialog cannot be cancelled, so Back or a touch outside it does not close it
            // while polling.
            builder.setCancelable(false);

            licenseDialog = builder.create();

            licenseDialog.show();

            positiveButton = licenseDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled so the license cannot be sent twice. waitForLicense enables it
                    // again on failure or when its countdown runs out.
                    positiveButton.setEnabled(false);

                    LicenseInformation licenseInfo = LicenseInformation.getInstance(applicationContext);
                    licenseInfo.setLicenseNumber(input.getText().toString());
                    // Marks the request as unfinished, so waitForLicense waits until the scheduled
                    // job reports that it has finished.
                    licenseInfo.setIsRequestFinished(false);

                    Locator.getScheduler().scheduleLicense();

                    // The first poll runs after 3 s; after that, waitForLicense re-posts itself
                    // every 2 s.
                    licenseHandler.postDelayed(waitForLicense, 1000 * 3);
                }
            });
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * @purpose startet einen Konfigurationslader
     */
    private void loadConfiguration(Context context) {
        // Schedules a configuration load only when the stored version number is zero or below.
        try {
            if (GeneralConfiguration.getInstance(_context).getVersionNumber() <= 0) {
                Locator.getScheduler().scheduleConfiguration();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * @purpose Checkt ob Lizenz vorhanden ist, wenn nicht, dann wird Lizenz weiter abgefragt, ansonsten wird die Konfiguration geladen
     */
    public Runnable waitForLicense = new Runnable() {
        // Each run checks the license and configuration state in order. Only the success branch
        // and the zero-countdown branch stop the loop; every other outcome, including a re-enabled
        // button, is polled again.
        @Override
        public void run() {
            GeneralConfiguration generalConfiguration = GeneralConfiguration.getInstance(applicationContext);

            LicenseInformation licenseInfo = LicenseInformation.getInstance(_context);
            // A license id has arrived, so the configuration load is scheduled. There is no return
            // here, so later checks in this same run can still end the loop.
            if (licenseInfo.getImeiNr().length() > 3 && licenseInfo.getIsRequestFinished() == true) {
                try {
                    Toast.makeText(_context, "Lizenz gefunden bitte warten !", Toast.LENGTH_LONG).show();
                    loadConfiguration(_context);
                } catch (Exception ex) {
                }
            }

            // The request has finished without a usable id. OK is enabled again so the user can
            // enter another number, while polling goes on.
            if (licenseInfo.getImeiNr().length() < 3 && licenseInfo.getIsRequestFinished() == true) {
                Toast.makeText(_context, "Keine gültige Lizenz !", Toast.LENGTH_LONG).show();
                positiveButton.setEnabled(true);
            }

            if (generalConfiguration.isConfigurationLoaded() == true && licenseInfo.getImeiNr().length() < 3) {
                Toast.makeText(_context, "Keine gültige Lizenz !", Toast.LENGTH_LONG).show();
                positiveButton.setEnabled(true);
            }

            // Lizenz ok.
            if (generalConfiguration.isConfigurationLoaded() == true && licenseInfo.getImeiNr().length() > 3) {

                if (emergency == null) {
                    emergency = Locator.getEmergency(_context);
                }
                emergency.setSuspended(false);

                try {
                    licenseDialog.dismiss();
                    licenseDialog = null;
                    positiveButton = null;
                } catch (Exception ex) {

                }
                return;
            }

            // Once the countdown reaches zero, a toast is shown, OK is enabled again and polling
            // stops.
            if (licenseDialogTimeout == 0) {
                Toast.makeText(_context, "Keine gültige Lizenz !", Toast.LENGTH_LONG).show();
                positiveButton.setEnabled(true);
                return;
            }

            licenseDialogTimeout--;

            licenseHandler.postDelayed(waitForLicense, 1000 * 2);
        }
    };

    /**
     * Marks the emergency, stops the notification and cancels all scheduled jobs. It then stops
     * the runtime and sets the app-wide finished flag. The emergency state is reset before the
     * finish screen opens.
     */
    private void endApp() {
        if (this.emergency != null) {
            this.emergency.setEmergency(true);
        }

        UserNotification.getInstance(this.getApplicationContext()).stopNotification(UserNotificationType.Stop);

        Locator.getScheduler().cancelAllJobs();
        stopDozeModeService();
        Locator.getEmergencyRuntime(this.getApplicationContext()).stop();

        NothilfeApplication.isAppFinishedPressed = true;
        Locator.getEmergency(this.getApplicationContext()).applicationReset();

        this.finished(true);
    }

    /**
     * With true, this activity finishes and the finish screen starts from the application context.
     * If that start throws, it is retried with NEW_TASK, which a non-activity context needs. With
     * false, the task moves to the background and the exit runnable finishes the activity after 6
     * s.
     */
    public void finished(boolean finishEmergencyActivity) {
        if (finishEmergencyActivity) {

            finish();

            try {
                Intent intent = new Intent(getApplicationContext(), finish.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getApplicationContext().startActivity(intent);
            } catch (Exception ex) {
                try {
                    Intent intent = new Intent(getApplicationContext(), finish.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                } catch (Exception ex2) {

                }
            }
        } else {
            Handler handler = new Handler(this.getMainLooper());
            handler.postDelayed(exit, 6000);

            moveTaskToBack(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is reported as handled, and the onBackPressed that follows does nothing, so Back
        // never leaves this screen. Other keys return false and skip the superclass handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.onKeyDown(keyCode, event);
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    private Runnable exit = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Treats the stored position string as a URI and opens it only in the Maps app package.
     * Strings of one character or less are ignored, and a failed launch is swallowed.
     */
    private void OpenIntent() {
        String gpsPosition = emergency.getGpsPosition();
        if (gpsPosition.length() > 1) {
            try {
                Uri gmmIntentUri = Uri.parse(gpsPosition);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            } catch (Exception ex) {
            }
        }
    }

    private void startDozeModeService() {
    }

    private void stopDozeModeService() {
    }
}
