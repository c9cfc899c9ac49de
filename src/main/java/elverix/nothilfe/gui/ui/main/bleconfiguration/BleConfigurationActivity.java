/*
 * Shows the configured BLE units and the currently scanned ones, and lets the user request a fresh
 * unit list. Loading puts the controls in a busy state and schedules the request through the
 * scheduler. It then polls the shared BLE request state every 5 seconds until the request is no
 * longer in progress, shows a success or error mark, and rereads the lists. The widgets are held
 * in static fields so the static helper requestControl can switch them. onCreate must fill these
 * fields before any helper call, and onDestroy stops the polling.
 */
package elverix.nothilfe.gui.ui.main.bleconfiguration;

import elverix.nothilfe.R;
import elverix.nothilfe.app.Locator;
import elverix.nothilfe.configuration.BlueToothConfiguration;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.localization.LocalizationManager;
import elverix.nothilfe.request_state.RequestState;
import elverix.nothilfe.request_state.RequestStateFactory;
import elverix.nothilfe.request_state.RequestType;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class BleConfigurationActivity extends AppCompatActivity {

    /**
     * These static fields point at the widgets of the most recently created screen; requestControl
     * dereferences them, so they must be assigned before it runs.
     */
    private static ImageView check;
    private static ImageView error;
    private static ProgressBar progress;
    private static Button btnLoad;
    private static Button btnRefresh;
    /**
     * Kept for the poll runnable, which reads BlueToothConfiguration through it.
     */
    private static Context applicationContext;

    private Emergency emergency;
    /**
     * The no-argument Handler is bound to the creating thread's Looper, so polls run on that
     * thread and can update views.
     */
    private Handler requestHandler = new Handler();

    /*
        Enable scanned ble addresses info if request is ready.
        For that it checks in intervals, if the response has arrived.
     */
    public Runnable waitForResponse = new Runnable() {
        // Reposts itself every 5000 ms while the BLE request is in progress. Once it is done, an
        // error state shows the error mark and any other state shows the success mark, then the
        // three text views are refreshed.
        public void run() {
            RequestState requestState = RequestStateFactory.getInstance().getState(RequestType.Ble);

            if (requestState.isInProgress()) {
                requestHandler.postDelayed(waitForResponse,5000);
                return;
            }
            if (requestState.isError()){
                requestControl.stop(false);
            }
            else {
                requestControl.stop(true); 
            }

            // The stored lists are semicolon-separated and shown one entry per line, and the
            // keep-alive count is appended to its localized label. On any failure the previous
            // texts stay.
            try {
                ((TextView) findViewById(R.id.ConfiguredBle)).setText(BlueToothConfiguration.getInstance(applicationContext).getBleUnits().replace(";", "\n"));
                ((TextView) findViewById(R.id.CurrentBle)).setText(BlueToothConfiguration.getCurrentBle().replace(";", "\n"));
                ((TextView) findViewById(R.id.CountBleCycles)).setText(LocalizationManager.getResourceString(getApplicationContext(), R.string.ble_keepAlive_cycles) + BlueToothConfiguration.getKeepAlive());
            }
            catch (Exception ex){
                // ignored
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_configuration);
        // Stored before any poll can run, because the runnable depends on it.
        applicationContext = getApplicationContext();
        emergency = Locator.getEmergency(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar_bleconfiguration_activity);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Not null here, because the toolbar was just set as the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(LocalizationManager.getResourceString(getApplicationContext(), R.string.title_activity_ble));

        TextView tv1 = findViewById(R.id.ConfiguredBle);
        TextView tv2 = findViewById(R.id.CurrentBle);

        TextView l1 = findViewById(R.id.configuredBleLabel);
        TextView l2 = findViewById(R.id.currentBleLabel);

        l1.setText(LocalizationManager.getResourceString(getApplicationContext(), R.string.ble_configuration_geladen));
        l2.setText(LocalizationManager.getResourceString(getApplicationContext(), R.string.ble_configuration_scanned));

        Button b1 = findViewById(R.id.btnLoadBle);
        Button b2 = findViewById(R.id.btnRefresh);

        b1.setText(LocalizationManager.getResourceString(getApplicationContext(), R.string.ble_configuration_load));
        b2.setText(LocalizationManager.getResourceString(getApplicationContext(), R.string.ble_configuration_refresh));

        // TODO: Rename check and error to successMark and errorMark
        check = findViewById(R.id.check);
        error = findViewById(R.id.error);
        progress = findViewById(R.id.progress);

        btnLoad = findViewById(R.id.btnLoadBle);
        btnRefresh = findViewById(R.id.btnRefresh);

        // Starts in the idle state: both buttons enabled, marks hidden, and the progress bar
        // hidden but keeping its space.
        requestControl.reset();

        try {
            // Clears the current BLE data before the first display.
            BlueToothConfiguration.resetBle();
            tv1.setText(BlueToothConfiguration.getInstance(this).getBleUnits().replace(";", "\n"));
            tv2.setText(BlueToothConfiguration.getCurrentBle().replace(";", "\n"));
        }
        catch (Exception ex){
            // ignored
        }
    }

    /**
     * Ends the polling so it neither outlives the screen nor updates the views of another one.
     */
    @Override
    protected void onDestroy() {
        requestHandler.removeCallbacks(waitForResponse);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void btnLoadBle(View view) {
        // The poll is posted before the request is scheduled, and its first check runs after 5
        // seconds. The scan data is cleared so that only the new response shows as current.
        requestControl.start();
        requestHandler.postDelayed(waitForResponse, 5000);
        BlueToothConfiguration.resetBle();
        Locator.getScheduler().scheduleGetBleUnits(this.emergency);
    }

    /*
    Refresh BLE beacons scanning view
    */
    public void btnRefreshBle(View view){
        try {
            // Returns the controls to idle and rereads the stored lists without sending a request.
            requestControl.reset();
            ((TextView) findViewById(R.id.ConfiguredBle)).setText(BlueToothConfiguration.getInstance(this).getBleUnits().replace(";", "\n"));
            ((TextView) findViewById(R.id.CurrentBle)).setText(BlueToothConfiguration.getCurrentBle().replace(";", "\n"));
            ((TextView) findViewById(R.id.CountBleCycles)).setText(LocalizationManager.getResourceString(getApplicationContext(), R.string.ble_keepAlive_cycles) + BlueToothConfiguration.getKeepAlive());
        }
        catch (Exception ex){
            // ignored
        }
    }

    /**
     * Static helper over the static widgets, with three states: reset (idle), start (busy, with
     * progress visible) and stop (finished, with one mark visible).
     */
    private static class requestControl {

        public static void reset(){
            btnLoad.setEnabled(true);
            btnRefresh.setEnabled(true);

            check.setVisibility(View.GONE);
            error.setVisibility(View.GONE);
            // INVISIBLE keeps the bar's layout space, while stop uses GONE and frees that space.
            progress.setVisibility(View.INVISIBLE);
        }

        public static void start(){
            // Both buttons are disabled, so neither load nor refresh can be pressed while the
            // request runs.
            btnLoad.setEnabled(false);
            btnRefresh.setEnabled(false);

            check.setVisibility(View.GONE);
            error.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }

        public static void stop(boolean success){
            btnLoad.setEnabled(true);
            btnRefresh.setEnabled(true);

            // Both marks are hidden first, so exactly one is visible after the branch below.
            check.setVisibility(View.GONE);
            error.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);

            if (success)
                check.setVisibility(View.VISIBLE);
            else
                error.setVisibility(View.VISIBLE);
        }
    }
}
