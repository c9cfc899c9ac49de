/*
 * Shows the live state of one emergency and lets the user raise, cancel or leave it. A static
 * main-looper handler runs refreshGui every 2 s. Each run reads the current Emergency from
 * Locator, rewrites the texts, swaps the raise and cancel buttons and colours the stage icons in
 * alertAnzeige. The context, the handlers, the emergency and the root view are static, so they
 * outlive any single view and are shared with the one cached instance from newInstance. onCreate
 * must run before onCreateView, because onCreateView uses the context and staticHandler that
 * onCreate prepares; onDestroyView stops the loop again.
 */
package elverix.nothilfe.gui.ui.main.emergency.view;

import elverix.nothilfe.R;
import elverix.nothilfe.app.Locator;
import elverix.nothilfe.app.NothilfeApplication;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.domain.business.UserNotification;
import elverix.nothilfe.domain.enumeration.AlertState;
import elverix.nothilfe.domain.enumeration.AlertType;
import elverix.nothilfe.gui.ui.main.finish.Viewmodel.finish;
import elverix.nothilfe.helpers.StringIntrinsics;
import elverix.nothilfe.helpers.UserNotificationType;
import elverix.nothilfe.localization.LocalizationManager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * The raise and cancel buttons take turns in the same place, while the exit switch temporarily
 * swaps both for the end button.
 */
public class EmergencyFragment extends Fragment {
    private TextView emergencyMeasurementInfo, emergencyAlertInfo, emergencyCountDown,emergencyLocation, emergencyIndoorLocation,emergencyNotfallText;
    private Switch emergencyExit;
    private Button emergencyRaise, btnCancelEmergency, btnEndApplication;
    /**
     * Set in onCreateView and on each refresh; resetExitButton and setUserVisibleHint read it
     * without fetching it again.
     */
    private static Emergency emergency;
    /**
     * Holds the application context, not the activity, so it stays usable after the activity that
     * created it is gone.
     */
    private static Context context;
    private static EmergencyFragment fragment;
    private GeneralConfiguration generalConfiguration;
    /**
     * staticHandler drives the refresh loop and staticExitCheck drives the 6 s exit timeout; both
     * are separate so each can be cancelled without touching the other.
     */
    private static Handler staticHandler, staticExitCheck;
    private static final String disabledcommand = "#D3D3D3";
    private static final String enabledcommand = "#000000";
    private static final int GRAU = Color.parseColor("#C0C0C0");
    private static final int GRUEN = Color.parseColor("#00dd00");
    /**
     * Kept static so alertAnzeige, which is static, can look up the stage icons.
     */
    private static View fragmentView;
    private FragmentLifecycle fragmentlifeCycle;
    /**
     * onBackground follows the whole process through FragmentLifecycle; isVisible follows
     * setUserVisibleHint.
     */
    private static boolean onBackground = false;
    private static boolean isVisible = false;

    /**
     * Posted by finished(false) 6 s after the task is moved to the back, so the activity closes
     * only after the delay.
     */
    private Runnable exit = new Runnable()
    {
        public void run()
        {
            getActivity().finish();
        }
    };

    /**
     * Fires 6 s after the exit switch is turned on unless it is removed first; it hides the end
     * button again and clears the exit permission on the emergency.
     */
    private Runnable exitCheck = new Runnable()
    {
        public void run()
        {
            resetExitButton();
            Emergency emergency = Locator.getEmergency(context);
            emergency.setEmergencyExitPossible(false);
            emergencyExit.setChecked(false);
        }
    };

    /**
     * Each run posts itself again after 2000 ms, so one post from onCreateView keeps the screen
     * updating until the callbacks are removed.
     */
    private Runnable refreshGui = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if(generalConfiguration==null)
                {
                    generalConfiguration = GeneralConfiguration.getInstance(context);
                }
                // sind die Views schon gebunden?
                if(emergencyRaise == null)
                {
                    if(fragmentView!=null)
                    {
                        initBinder(fragmentView,true);
                    }
                    // wir warten und rufen nochmal dieses Runnable 2s später
                    staticHandler.postDelayed(refreshGui, 2000);
                    return;
                }
                // Fetched fresh on every run so changes made elsewhere, such as by the scheduler,
                // appear within 2 s.
                emergency = Locator.getEmergency(context);
                emergencyRaise.setText(LocalizationManager.getResourceString(context,R.string.notruf_starten));

                emergencyAlertInfo.setText(emergency.getAlertInfo());
                emergencyMeasurementInfo.setText(emergency.getMeasurementInfo());
                // GPS and BLE texts are blanked rather than hidden when the matching option is
                // off, so the layout keeps its size.
                if(generalConfiguration.isGps()){
                    emergencyLocation.setText(emergency.getGpsInfo());
                }
                else{
                    emergencyLocation.setText("");
                }

                if(generalConfiguration.isBle()){
                    emergencyIndoorLocation.setText(emergency.getBleInfo());
                }
                else{
                    emergencyIndoorLocation.setText("");
                }

                // countdown nur anzeigen wenn er vorhanden ist
                if(emergency.getPreAlertTimeLeftSeconds()>0)
                {
                    // The value is divided by 1000 with integer division, so 15000 shows "Alarm 15
                    // sek. " and any value from 1 to 999 shows "Alarm 0 sek. ".
                    emergencyCountDown.setText(String.format("Alarm %d sek. ", (emergency.getPreAlertTimeLeftSeconds()/1000)));
                }
                else
                {
                    emergencyCountDown.setText("");
                }

                // The swap only runs while the raise button is still visible, so repeated
                // refreshes during PreAlert change nothing.
                if((emergency.getAlertState()== AlertState.PreAlert) && (emergency.getAlertState() != AlertState.Alert))
                {
                    if (emergencyRaise.getVisibility() == View.VISIBLE)
                    {
                        emergencyRaise.setVisibility((View.GONE));
                        btnCancelEmergency.setVisibility(View.VISIBLE);
                    }
                }
                // Back to None: the raise button returns and the cancel button gets its enabled
                // look again, undoing what the Alert branch did.
                if((emergency.getAlertState()== AlertState.None))
                {
                    if(btnCancelEmergency.getVisibility() == View.VISIBLE)
                    {
                        emergencyRaise.setVisibility(View.VISIBLE);
                        btnCancelEmergency.setVisibility((View.GONE));
                    }
                    if(!btnCancelEmergency.isEnabled())
                    {
                        btnCancelEmergency.setEnabled(true);
                        btnCancelEmergency.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.button_rounded_corner_red));
                        btnCancelEmergency.setTextColor(Color.parseColor(enabledcommand));
                    }
                    emergencyCountDown.setText("");
                }
                // During Alert the cancel button stays visible but is greyed and disabled. The
                // grey drawable is only set while it is still enabled, so it is applied once per
                // Alert.
                if(emergency.getAlertState()== AlertState.Alert)
                {
                    if (emergencyRaise.getVisibility() == View.VISIBLE)
                    {
                        emergencyRaise.setVisibility((View.GONE));
                        btnCancelEmergency.setVisibility(View.VISIBLE);
                    }
                    if(btnCancelEmergency.isEnabled())
                    {
                        btnCancelEmergency.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.button_rounded_corner_grey));
                    }
                    btnCancelEmergency.setTextColor(Color.parseColor(disabledcommand));
                    btnCancelEmergency.setEnabled(false);
                }
                // The exit switch can only be used while no alarm is pending or running, that is
                // in None or PostAlert.
                if((emergency.getAlertState()== AlertState.None)||(emergency.getAlertState()== AlertState.PostAlert))
                {
                    emergencyExit.setEnabled(true);
                }
                else {
                    emergencyExit.setEnabled(false);
                }

                emergencyNotfallText.setText(StringIntrinsics.getDisplayAlertText(context, emergency.getAlertState(),emergency.getAlertType(),emergency.getAlertStep(),true));
                alertAnzeige(emergency);
            }
            catch (Exception ex)
            {
                // Any failure is only printed, so the repost below still runs and the loop
                // survives a bad refresh.
                ex.printStackTrace();
            }
            staticHandler.postDelayed(refreshGui, 2000);
        }
    };

    /**
     * Does nothing when refresh is false; every call in this class passes true.
     */
    private void initBinder (View view, boolean refresh)
    {
        if(!refresh)
            return;
        try
        {
            // Stored before any lookup, so that refreshGui can retry binding from this view if a
            // later step throws.
            fragmentView=view;
            // title
            TextView emergencyContent = view.findViewById(R.id.emergency_content);
            emergencyContent.setText(LocalizationManager.getResourceString(context, R.string.emergency_title_content)) ;

            emergencyMeasurementInfo = view.findViewById(R.id.emergencyMeasurementInfo);
            emergencyAlertInfo = view.findViewById(R.id.emergencyAlertInformation);
            btnCancelEmergency = view.findViewById(R.id.btnCancelEmergency);
            emergencyRaise = view.findViewById(R.id.btnAlertManual);
            emergencyCountDown = view.findViewById(R.id.countDown);

            emergencyLocation = view.findViewById(R.id.emergencyLocationInfo);
            emergencyIndoorLocation = view.findViewById(R.id.emergencyIndoorInfo);
            emergencyNotfallText = view.findViewById(R.id.notfallStufeText);

            emergencyExit = view.findViewById(R.id.emergencyExit);
            btnEndApplication = view.findViewById(R.id.btnEndApplication);

            // Buttons
            emergencyRaise.setText(LocalizationManager.getResourceString(context,R.string.notruf_starten));
            btnCancelEmergency.setText(LocalizationManager.getResourceString(context, R.string.notruf_abbrechen));
            btnEndApplication.setText(LocalizationManager.getResourceString(context,R.string.app_beenden));
            emergencyExit.setText(LocalizationManager.getResourceString(context,R.string.app_bildschirm_entsperren));

            // EventHandler
            emergencyRaise.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Emergency emergency = Locator.getEmergency(context);
                    emergency.setAlertType(AlertType.Manuel);
                    emergency.setAlertState(AlertState.PreAlert);
                    emergencyRaise.setVisibility(View.GONE);
                    btnCancelEmergency.setVisibility(View.VISIBLE);
                }
            });
            btnCancelEmergency.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Emergency emergency = Locator.getEmergency(context);
                    // Resets the emergency in the same place; the next refresh then sees state
                    // None and keeps the raise button shown.
                    emergency.reset(true,false,false);

                    emergencyRaise.setVisibility(View.VISIBLE);
                    btnCancelEmergency.setVisibility(View.GONE);
                }
            });

            // Turning the switch on starts the 6 s window for the end button and turning it off
            // closes it. In both cases the emergency is told whether exit is allowed.
            emergencyExit.setOnCheckedChangeListener((buttonView, checked) -> {
                if(checked)
                {
                    startExitButton();
                }
                else
                {
                    resetExitButton();
                }

                Emergency emergency = Locator.getEmergency(context);
                emergency.setEmergencyExitPossible(checked);
            });

            btnEndApplication.setOnClickListener(new View.OnClickListener() {
                // Shutdown order: stop the notification, cancel all scheduled jobs, stop the
                // emergency runtime, set the global finished flag, reset the emergency, then close
                // the UI.
                public void onClick(View v) {
                    UserNotification.getInstance(context).stopNotification(UserNotificationType.Stop);

                    Locator.getScheduler().cancelAllJobs();

                    Locator.getEmergencyRuntime(context).stop();

                    NothilfeApplication.isAppFinishedPressed = true;
                    // wir starten die Acitivity um die App endgültig zu beenden
                    Emergency emergency = Locator.getEmergency(context);
                    emergency.applicationReset();
                    resetExitButton();
                    finished(true);
                }
            });

            Resources res = getResources();
            emergencyRaise.setText(res.getString(R.string.notruf_starten));             // Ausgabe des Strings
        }
        catch (Exception ex)
        {
            // wenn hier was schief geht muß nochmal nachgeladen werden und
            // neu vorbereitet werden, sonst landet man beim null abfangen in refreshGui!
        }
    }

    /**
     * With closeApp false the task only moves to the back and the activity finishes 6 s later via
     * exit. With true the activity finishes at once and the finish activity is started.
     */
    public void finished(boolean closeApp){
        if(closeApp==false){
            // A new main-looper handler is used here, so staticExitCheck and staticHandler are not
            // affected by this delayed post.
            final Handler handler = new Handler(Looper.getMainLooper());
            // Anzeige für 6 sekunden, danach App minimieren
            handler.postDelayed(exit, 6000);

            getActivity().moveTaskToBack(false);
        }
        else {

            getActivity().finish();

            try {
                // Intent um finish direkt aufzurufen => App beenden!
                Intent i = new Intent(this.getActivity().getApplicationContext(), finish.class);
                // flags für beenden
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().getApplicationContext().startActivity(i);
            }
            catch (Exception ex)
            {
            }
            try
            {
                // Intent um finish direkt aufzurufen => App beenden!
                Intent i = new Intent(this.getActivity().getApplicationContext(), finish.class);
                // flags für beenden
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().getApplicationContext().startActivity(i);
            }
            catch (Exception ex)
            {
            }
        }
    }
    /*
    Starte Application ausblendtimer, danach schalte Switch wieder aus
     */
    private void startExitButton() {
        // Hides both alarm buttons so only the end button is offered while the switch is on.
        emergencyRaise.setVisibility(View.GONE);
        btnCancelEmergency.setVisibility(View.GONE);
        btnEndApplication.setVisibility(View.VISIBLE);
        // The end button stays available for 6 s. After that, exitCheck turns the switch off again
        // unless setUserVisibleHint removed it first. A timer from an earlier switch-on is dropped.
        staticExitCheck.removeCallbacks(exitCheck);
        staticExitCheck.postDelayed(exitCheck, 6000);
    }

    /*
    Schalte Switch und Beenden-Button aus
     */
    private void resetExitButton() {
        try
        {
            emergency.setEmergencyExitPossible(false);
            // If the switch was on, this fires its listener with false, which calls this method
            // once more. That nested call changes nothing further because the switch is already
            // off.
            emergencyExit.setChecked(false);
            btnEndApplication.setVisibility(View.GONE);
            // None brings back the raise button; PreAlert, Alert and PostAlert the cancel button.
            if(emergency.getAlertState()==AlertState.None)
            {
                btnCancelEmergency.setVisibility(View.GONE);
                btnEndApplication.setVisibility(View.GONE);
                emergencyRaise.setVisibility(View.VISIBLE);
            }
            if(emergency.getAlertState()!=AlertState.None)
            {
                btnCancelEmergency.setVisibility(View.VISIBLE);
                btnEndApplication.setVisibility(View.GONE);
                emergencyRaise.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Returns the same cached instance on every call, which is why the static fields can be
     * treated as belonging to one fragment.
     */
    public static EmergencyFragment newInstance()
    {
        if(fragment == null)
        {
            fragment = new EmergencyFragment();
            Bundle args = new Bundle();
        }

        return fragment;
    }

    /**
     * Each later stage colours the earlier stage icons GRUEN as well. In Alert, daten and telefon
     * only turn GRUEN once the SMS or call counters are above zero and otherwise keep their
     * previous colour. PostAlert only sets nachalarm and possibly telefon and leaves the other
     * icons as they were.
     */
    private static void alertAnzeige(Emergency emergency){
        ImageView voralarm = fragmentView.findViewById(R.id.voralarm);
        ImageView alarm = fragmentView.findViewById(R.id.alarm);
        ImageView daten = fragmentView.findViewById(R.id.daten);
        ImageView telefon = fragmentView.findViewById(R.id.telefon);
        ImageView nachalarm = fragmentView.findViewById(R.id.nachalarm);

        if (emergency.getAlertState() == AlertState.None) {
            voralarm.setBackgroundColor(GRAU);
            alarm.setBackgroundColor(GRAU);
            daten.setBackgroundColor(GRAU);
            telefon.setBackgroundColor(GRAU);
            nachalarm.setBackgroundColor(GRAU);


        }
        if (emergency.getAlertState() == AlertState.PreAlert){
            voralarm.setBackgroundColor(GRUEN);
            alarm.setBackgroundColor(GRAU);
            daten.setBackgroundColor(GRAU);
            telefon.setBackgroundColor(GRAU);
            nachalarm.setBackgroundColor(GRAU);

        }
        if (emergency.getAlertState() == AlertState.Alert) {
            voralarm.setBackgroundColor(GRUEN);
            alarm.setBackgroundColor(GRUEN);
            if (emergency.getSmsDelivered() > 0){
                daten.setBackgroundColor(GRUEN);
            }
            if (emergency.getPhoneCallEnded() > 0){
                telefon.setBackgroundColor(GRUEN);
            }
            nachalarm.setBackgroundColor(GRAU);
        }
        if (emergency.getAlertState() == AlertState.PostAlert) {
            nachalarm.setBackgroundColor(GRUEN);
            if (emergency.getPhoneCallEnded() > 0){
                telefon.setBackgroundColor(GRUEN);
            }
        }
    }

    /**
     * The context and both handlers are created only once, on the main looper. Any refresh loop
     * still queued from an earlier view is removed so that onCreateView does not start a second
     * one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(context == null)
        {
            if(getActivity() != null)
            {
                if(getActivity().getApplicationContext() != null)
                {
                    context = getActivity().getApplicationContext();
                }
            }
        }

        if(staticHandler == null)
        {
            staticHandler = new Handler(Looper.getMainLooper());
        }
        if(staticExitCheck == null)
        {
            staticExitCheck = new Handler(Looper.getMainLooper());
        }

        try
        {
            staticHandler.removeCallbacks(refreshGui);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v;
        // An existing view is reused instead of inflating a new one.
        if(getView() != null)
        {
            v = getView();
        }
        else
        {
            v = inflater.inflate(R.layout.fragment_emergency, container, false);
        }
        initBinder(v,true);
        // The emergency must be assigned before resetExitButton, which reads it.
        emergency = Locator.getEmergency(context);
        emergency.setEmergency(true);
        resetExitButton();
        // lifeCylce
        try {
            // Observes the process lifecycle, not the fragment's own, so onBackground follows the
            // whole app going to or returning from the background.
            fragmentlifeCycle = new FragmentLifecycle();
            ProcessLifecycleOwner.get().getLifecycle().addObserver(fragmentlifeCycle);
        } catch (Exception e) {}
        // Starts the refresh loop; the first run happens 2 s after the view is created.
        staticHandler.postDelayed(refreshGui, 2000);

        return v;
    }

    /**
     * The check on context and emergencyExit skips the reset before onCreate and initBinder have
     * run. When the page becomes visible, the switch is turned off and any pending 6 s exit
     * timeout is cancelled.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        try
        {
            setIsVisible(isVisibleToUser);
            if(isVisibleToUser)
            {
                setIsInBackground(false);

                if(context != null && emergencyExit!=null)
                {
                    resetExitButton();
                    try
                    {
                        if(staticExitCheck != null)
                        {
                            staticExitCheck.removeCallbacks(exitCheck);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    emergency.setEmergency(true);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Stops the refresh loop and detaches the process observer; the static fragmentView and
     * emergency stay set.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        staticHandler.removeCallbacks(refreshGui);
        try {
            if (fragmentlifeCycle != null)
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(fragmentlifeCycle);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Only updates the background flag; it does not start or stop the refresh loop.
     */
    private final class FragmentLifecycle implements LifecycleObserver    {
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void pause()
        {
            setIsInBackground(true);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void resume()
        {
            setIsInBackground(false);
        }
    }

    private synchronized void setIsInBackground(boolean value) {
        onBackground = value;
    }

    private synchronized boolean getIsInBackground() {
        return onBackground;
    }

    private synchronized void setIsVisible(boolean value) {
        isVisible = value;
    }

    private synchronized boolean getIsVisible() {
        return isVisible;
    }

    /**
     * True only when the page is marked visible and the process is not paused.
     */
    private synchronized boolean shouldBeDisplayed() {
        return isVisible && !onBackground;
    }
}
