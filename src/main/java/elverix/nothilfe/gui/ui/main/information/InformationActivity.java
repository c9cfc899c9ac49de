/*
 * Shows an information screen made of collapsible sections, built from localized strings and
 * current configuration values, and lets the user request a new configuration. The load button
 * switches the status views to busy, asks the scheduler for a configuration and polls the request
 * state every five seconds through a Handler. When the state is no longer in progress, the
 * sections are rebuilt and a check or error icon is shown. The status views and buttons sit in
 * static fields so the static nested requestControl class can reach them, so onCreate must assign
 * them before any requestControl call.
 */
package elverix.nothilfe.gui.ui.main.information;

import elverix.nothilfe.R;
import elverix.nothilfe.app.Locator;
import elverix.nothilfe.configuration.AlertConfiguration;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.configuration.LicenseInformation;
import elverix.nothilfe.configuration.SensorConfiguration;
import elverix.nothilfe.localization.LocalizationManager;
import elverix.nothilfe.request_state.RequestState;
import elverix.nothilfe.request_state.RequestStateFactory;
import elverix.nothilfe.request_state.RequestType;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class InformationActivity extends AppCompatActivity {
    private Context applicationContext;
    /**
     * The four configuration singletons are fetched once in onCreate and read again on every
     * refresh, so a refresh shows their current values.
     */
    private GeneralConfiguration generalConfiguration;
    private EmergencyConfiguration emergencyConfiguration;
    private AlertConfiguration alertConfiguration;
    private SensorConfiguration sensorConfiguration;
    /**
     * The section container; refresh looks it up again and empties it each time.
     */
    private LinearLayout behaviorBox;
    /**
     * These static view fields hold the views of the most recently created instance and are
     * assigned in onCreate before requestControl touches them.
     */
    private static ImageView check;
    private static ImageView error;
    private static ProgressBar progress;
    private static Button btnLoad;
    private static Button btnRefresh;

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * uses that thread's looper and posted runnables can touch views.
     */
    private Handler requestHandler = new Handler();

    /**
     * Polling loop: while the configuration request is in progress, it posts itself again 5000 ms
     * later. Otherwise it rebuilds the sections, then reports success unless the state is an
     * error. For example, a request that finishes after 12 s is seen as running at 5 s and 10 s
     * and is reported at 15 s.
     */
    public Runnable waitForResponse = new Runnable() {
        @Override
        public void run() {
            RequestState state = RequestStateFactory.getInstance().getState(RequestType.Configuration);

            if (state.isInProgress()) {
                requestHandler.postDelayed(waitForResponse,5000);
            } else {
                // Rebuilds before the icon is shown, so the values on screen already come from the
                // newly loaded configuration.
                refresh();
                if (state.isError())
                    requestControl.stop(false);
                else
                    requestControl.stop(true);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Used for all localized string lookups in refresh.
        applicationContext = getApplicationContext();
        setContentView(R.layout.activity_information);

        emergencyConfiguration = EmergencyConfiguration.getInstance(getApplicationContext());
        alertConfiguration = AlertConfiguration.getInstance(getApplicationContext());
        sensorConfiguration = SensorConfiguration.getInstance(getApplicationContext());
        generalConfiguration = GeneralConfiguration.getInstance(getApplicationContext());

        Toolbar tb = findViewById(R.id.toolbar_information_activity);
        setSupportActionBar(tb);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(LocalizationManager.getResourceString(applicationContext,R.string.title_activity_information));

        // These locals are the same views as btnLoad and btnRefresh assigned below; here they only
        // receive their localized labels.
        final Button button = findViewById(R.id.btnLoadBle);
        final Button refresh = findViewById(R.id.btnRefresh);
        button.setText(LocalizationManager.getResourceString(getApplicationContext(),R.string.configuration_load));
        refresh.setText(LocalizationManager.getResourceString(getApplicationContext(),R.string.configuration_refresh));

        // Must come before requestControl.reset below, which dereferences these static fields.
        check = findViewById(R.id.check);
        error = findViewById(R.id.error);
        progress = findViewById(R.id.progress);
        btnLoad = findViewById(R.id.btnLoadBle);
        btnRefresh = findViewById(R.id.btnRefresh);

        // Starts idle: both buttons enabled, both icons hidden, and the progress bar invisible but
        // still taking up its space.
        requestControl.reset();
        refresh();
    }

    /**
     * Rebuilds every section from scratch; without removeAllViews, a second call would append a
     * duplicate set of sections. Each addSubContent call adds a subtitle followed by a hidden
     * content text, so sections appear in call order.
     */
    private void refresh() {
        behaviorBox = findViewById(R.id.behaviorBox);
        behaviorBox.removeAllViews();

        addSubContent(behaviorBox,
                LocalizationManager.getResourceString(applicationContext,R.string.information_batteryTitle),
                LocalizationManager.getResourceString(applicationContext,R.string.information_batteryText));
        addSubContent(behaviorBox,
                LocalizationManager.getResourceString(applicationContext,R.string.information_falseAlarmTitle),
                LocalizationManager.getResourceString(applicationContext,R.string.information_falseAlarmText));
        addSubContent(behaviorBox,
                LocalizationManager.getResourceString(applicationContext,R.string.information_techEmergencyTitle),
                LocalizationManager.getResourceString(applicationContext,R.string.information_techEmergencyText));
        addSubContent(behaviorBox,
                LocalizationManager.getResourceString(applicationContext,R.string.information_testAlarmTitle),
                LocalizationManager.getResourceString(applicationContext,R.string.information_testAlarmText));
        addSubContent(behaviorBox,
                LocalizationManager.getResourceString(applicationContext,R.string.information_EinstellungenTitle),
                LocalizationManager.getResourceString(applicationContext,R.string.information_EinstellungenText));

        // The placeholders are replaced in order: x0 with the app version resource, x1 with the
        // configuration's version info, and x2 with the version number formatted as a decimal, so
        // a version number of 7 becomes "7". String.replace substitutes every occurrence of each
        // placeholder.
        addSubContent(behaviorBox,
                LocalizationManager.getResourceString(applicationContext,R.string.information_infoGeneralTitle),
                LocalizationManager.getResourceString(applicationContext,R.string.information_infoGeneralText)
                .replace("x0",getApplicationContext().getString(R.string.app_version))
                .replace("x1",generalConfiguration.getVersionInfo())
                .replace("x2",String.format("%d",generalConfiguration.getVersionNumber())));
        addSubContent(behaviorBox,
                LocalizationManager.getResourceString(applicationContext,R.string.information_versionsupdate),
                LocalizationManager.getResourceString(applicationContext,R.string.information_versionsupdate_content)
                +" <a href='https://www.appvendor.example/downloads/mobile/'>download</a>");

        // Labels are wrapped in strong tags; because the combined text then contains "</",
        // addSubContent renders it as HTML and the labels appear bold.
        String imeiLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_imei)+"</strong>";
        String imeiNr = LicenseInformation.getInstance(applicationContext).getImeiNr();
        String licenseNumberLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_licenseNumber)+"</strong>";
        String licenseNumber = LicenseInformation.getInstance(applicationContext).getLicenseNumber();
        String sprachenLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_sprache)+"</strong>";
        String sprachen = emergencyConfiguration.getLanguage();
        String bootLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_boot)+"</strong>";
        // Booleans in this list are concatenated as the words "true" or "false".
        boolean boot =  generalConfiguration.isStartOnBoot();

        String notfall_telLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_notfall_tel)+"</strong>";
        // Shows only the last four characters, or the whole number if it is shorter. For example,
        // "0123456789" is shown as " ... 6789".
        String notfall_tel = " ... " + emergencyConfiguration.getPhoneNumberEmergency().substring(Math.max(0, emergencyConfiguration.getPhoneNumberEmergency().length()-4));
        String notfall_smsLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_notfall_sms)+"</strong>";
        // Masked in the same way as the emergency phone number, keeping at most the last four
        // characters.
        String notfall_sms = " ... " + emergencyConfiguration.getSmsNumberEmergency().substring(Math.max(0, emergencyConfiguration.getSmsNumberEmergency().length()-4));
        String notfall_prealert_sensorLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_notfall_prealert_sensor)+"</strong>";
        // The getter's value is divided by 1000 with integer division before " sec" is appended,
        // so 30000 gives "30 sec" and 1500 gives "1 sec".
        String notfall_prealert_sensor = emergencyConfiguration.getPreAlertAlertTimeSensorSeconds()/1000 + " sec";
        String notfall_prealert_benutzerLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_notfall_prealert_benutzer)+"</strong>";
        String notfall_prealert_benutzer = emergencyConfiguration.getPreAlertAlertTimeManualSeconds()/1000 + " sec";

        String test_telLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_test_tel)+"</strong>";
        // Test numbers are masked the same way as the emergency numbers.
        String test_tel = " ... " + emergencyConfiguration.getPhoneNumberTest().substring(Math.max(0, emergencyConfiguration.getPhoneNumberTest().length()-4));
        String test_smsLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_test_sms)+"</strong>";
        String test_sms = " ... " + emergencyConfiguration.getSmsNumberTest().substring(Math.max(0, emergencyConfiguration.getSmsNumberTest().length()-4));
        String test_prealert_sensorLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_test_prealert_sensor)+"</strong>";
        // Same integer division by 1000 as the emergency pre-alert times.
        String test_prealert_sensor = emergencyConfiguration.getPreAlertTestTimeSensorSeconds()/1000 + " sec";
        String test_prealert_benutzerLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_test_prealert_benutzer)+"</strong>";
        String test_prealert_benutzer = emergencyConfiguration.getPreAlertTestTimeManualSeconds()/1000 + " sec";

        String angle_onLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_angle_on)+"</strong>";
        boolean angle_on = sensorConfiguration.isAngleEnabled();
        String angle_grenzeLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_angle_winkel)+"</strong>";
        // The angle threshold and time are shown as returned, with only a unit word appended.
        String angle_grenze = alertConfiguration.getAngleAlertThresholdDegrees() + " grad";
        String angle_zeitLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_angle_zeit)+"</strong>";
        String angle_zeit = alertConfiguration.getAngleAlertTimeSeconds() + " sec";

        String movement_onLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_movement_on)+"</strong>";
        boolean movement_on = sensorConfiguration.isMovementEnabled();
        String movement_grenzeLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_movement_deltag)+"</strong>";
        // Movement and impact thresholds are shown as returned, followed by " g".
        String movement_grenze = alertConfiguration.getMovementAlertThresholdGravity() + " g";
        String movement_zeitLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_movement_zeit)+"</strong>";
        String movement_zeit = alertConfiguration.getMovementAlertTimeSeconds() + " sec";

        String impact_onLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_impact_on)+"</strong>";
        boolean impact_on = sensorConfiguration.isImpactEnabled();
        String impact_grenzeLabel = "<strong>"+LocalizationManager.getResourceString(applicationContext,R.string.information_setting_impact_deltag)+"</strong>";
        String impact_grenze = alertConfiguration.getImpactThresholdGravity() + " g";


        addSubContent(behaviorBox,
                LocalizationManager.getResourceString(applicationContext,R.string.information_setting_parameter_title),
                imeiLabel+"<br />"+imeiNr+
                        "<br />"+licenseNumberLabel+"<br />"+licenseNumber+
                        "<br />"+sprachenLabel+"<br />"+sprachen+
                        "<br />"+bootLabel+"<br />"+boot+
                        "<br />"+notfall_telLabel+"<br />"+notfall_tel+
                        "<br />"+notfall_smsLabel+"<br />"+notfall_sms+
                        "<br />"+notfall_prealert_sensorLabel+"<br />"+notfall_prealert_sensor+
                        "<br />"+notfall_prealert_benutzerLabel+"<br />"+notfall_prealert_benutzer+
                        "<br />"+test_telLabel+"<br />"+test_tel+
                        "<br />"+test_smsLabel+"<br />"+test_sms+
                        "<br />"+test_prealert_sensorLabel+"<br />"+test_prealert_sensor+
                        "<br />"+test_prealert_benutzerLabel+"<br />"+test_prealert_benutzer+


                        "<br />"+angle_onLabel+"<br />"+angle_on+
                        "<br />"+angle_grenzeLabel+"<br />"+angle_grenze+
                        "<br />"+angle_zeitLabel+"<br />"+angle_zeit+


                        "<br />"+movement_onLabel+"<br />"+movement_on+
                        "<br />"+movement_grenzeLabel+"<br />"+movement_grenze+
                        "<br />"+movement_zeitLabel+"<br />"+movement_zeit+

                        "<br />"+impact_onLabel+"<br />"+impact_on+
                        "<br />"+impact_grenzeLabel+"<br />"+impact_grenze+

                        "<br /><br />.<br />.<br />");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending poll so waitForResponse does not run again after the activity is
        // gone.
        requestHandler.removeCallbacks(waitForResponse);
    }

    /**
     * The home id is the toolbar's up arrow enabled in onCreate; other items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Appends one section as two views: a fixed-height subtitle with side margins, then its
     * content text, which starts hidden and is toggled by tapping the subtitle. Both are inflated
     * without a parent, so their layout parameters are set here in code.
     */
    private void addSubContent(LinearLayout viewGroup, String title, String text) {
        TextView tv;
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        tv = (TextView) layoutInflater.inflate(R.layout.template_informationsubtitle, null);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // Full width, with a height taken from a dimension resource, because inflating with a null
        // parent leaves no layout parameters from the template.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.ACSubTitle_height));
        lp.setMargins(
                getResources().getDimensionPixelSize(R.dimen.ACContent_marginRightLeft),
                0,
                getResources().getDimensionPixelSize(R.dimen.ACContent_marginRightLeft),
                0);
        tv.setLayoutParams(lp);
        tv.setPadding(getResources().getDimensionPixelSize(R.dimen.ACContent_std_borderSpace), 0, 0, 0);
        tv.setText(title);

        // Sets the gap between the subtitle text and the expand or collapse icon that the click
        // listener sets on its right side.
        tv.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.ACSubTitle_paddingDrawable)); // in px

        viewGroup.addView(tv);
        // Final copies let the anonymous listener below capture both views.
        final TextView tvTitle = tv;

        tv = (TextView) layoutInflater.inflate(R.layout.template_contenttext, null);
        if (text.indexOf("https://") >= 0) {
            tv.setText(Html.fromHtml(text));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (text.indexOf("</") >= 0) {
            tv.setText(Html.fromHtml(text));
        } else {
            tv.setText(text);
        }
        // GONE hides the content and also removes its space until the subtitle is tapped.
        tv.setVisibility(View.GONE);
        viewGroup.addView(tv);
        final TextView tvContent = tv;
        // Tapping the subtitle expands or collapses its content text
        tvTitle.setOnClickListener(new View.OnClickListener() {
            // Each listener keeps its own flag, so sections open and close independently; it
            // starts false to match the hidden content.
            boolean open = false;
            @Override
            public void onClick(View v) {
                if (!open) {
                    tvContent.setVisibility(View.VISIBLE);
                    tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info_collapse, 0);
                    open = true;
                } else {
                    tvContent.setVisibility(View.GONE);
                    tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info_expand, 0);
                    open = false;
                }
            }
        });
    }

    /**
     * Drives the status views through three states: idle (reset), busy (start) and finished
     * (stop). Every method sets both buttons and all three status views, so each state is complete
     * no matter which state came before.
     */
    private static class requestControl {
        public static void reset() {
            btnLoad.setEnabled(true);
            btnRefresh.setEnabled(true);
            check.setVisibility(View.GONE);
            error.setVisibility(View.GONE);
            // INVISIBLE keeps the progress bar's space in the layout, so the row does not shift
            // when start makes it visible.
            progress.setVisibility(View.INVISIBLE);
        }

        public static void start() {
            // Both buttons are disabled while a request runs, so neither a second load nor a
            // refresh can start during polling.
            btnLoad.setEnabled(false);
            btnRefresh.setEnabled(false);
            check.setVisibility(View.GONE);
            error.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }

        /**
         * Re-enables the buttons, removes the progress bar and shows exactly one icon: check on
         * success, error otherwise.
         */
        public static void stop(boolean success) {
            btnLoad.setEnabled(true);
            btnRefresh.setEnabled(true);
            check.setVisibility(View.GONE);
            error.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            if (success) {check.setVisibility(View.VISIBLE);}
            else {error.setVisibility(View.VISIBLE);}
        }
    }

    /**
     * Takes a View, matching the signature of a click handler. It switches to busy, posts the
     * first state check 5000 ms ahead, then schedules the configuration request. The check runs on
     * the main thread after this method returns.
     */
    public void btnLoadConfig(View v) {
        // Wait for 5sec, then check
        requestControl.start();
        requestHandler.postDelayed(waitForResponse,5000);
        Locator.getScheduler().scheduleConfiguration();
    }

    /**
     * Reachable only while no request is polling, because start disables this button; it clears
     * the icons and re-reads the current configuration values without requesting a new
     * configuration.
     */
    public void btnRefreshConfig(View v) {
        requestControl.reset();
        refresh();
    }
}
