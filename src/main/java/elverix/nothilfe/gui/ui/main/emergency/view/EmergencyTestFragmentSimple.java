/*
 * Drives a test screen for the emergency flow. Buttons start a manual pre-alarm or cancel it, a
 * switch briefly reveals a button that ends the app, and five coloured images show how far the
 * alarm has progressed. After onCreate has set up the shared context and the main-thread handlers,
 * onCreateView binds the views through initBinder and starts refreshGui. refreshGui re-reads the
 * Emergency from Locator every 2 seconds and reposts itself until onDestroyView removes it. The
 * Emergency, both handlers, the context, the root view and the instance handed out by newInstance
 * are static, so all instances share them. The exit switch and exitCheck form a 6-second window in
 * which End App stays visible before the switch turns itself off.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

public class EmergencyTestFragmentSimple extends Fragment {


    /**
     * Static, so the Emergency last read by refreshGui or onCreateView is the one resetExitButton
     * acts on; it stays null until onCreateView runs.
     */
    private static Emergency emergency;
    private static Handler mainThreadHandler;
    private static Handler exitCheckHandler;

    /**
     * Background colours used by alertAnzeige: resetColor for steps not yet reached and doneColor
     * for steps completed.
     */
    private static final int resetColor = Color.parseColor("#C0C0C0");
    private static final int doneColor = Color.parseColor("#00dd00");
    /**
     * Text colours of the cancel button, kept as strings and passed through Color.parseColor each
     * time they are applied.
     */
    private static final String enabledColor = "#000000";
    private static final String disabledColor = "#D3D3D3";
    private Button emergencyRaiseTest;
    private Button emergencyCancel;
    private TextView emergencyCountDown;
    private TextView emergencyLocation;
    private TextView emergencyIndoorLocation;
    private TextView emergencyNotfallText;
    private TextView emergencyAlertInfo;
    private TextView emergencyMeasurementInfo;
    private Switch emergencyExit;
    private Button endApp;
    /**
     * Application context captured once in onCreate; every Locator, configuration and localization
     * call in this class uses it.
     */
    private static Context context;
    private GeneralConfiguration generalConfiguration;

    /**
     * Root view from the last initBinder call; alertAnzeige is static and finds its indicator
     * images through it.
     */
    private static View fragmentView;


    // Tracks whether the app is in the background and whether
    // this fragment is visible to the user
    private static boolean isInBackground = false;
    private static boolean isVisible = false;
    private FragmentLifecycle fragmentLifecycle;
    /**
     * These accessors are synchronized on the fragment instance, while the flags they guard are
     * static. shouldBeDisplayed is true only when the page is visible and the app is in the
     * foreground.
     */
    private synchronized void setIsInBackground(final boolean inBackground) { isInBackground = inBackground; }
    private synchronized boolean getIsInBackground() { return isInBackground; }

    private synchronized void setIsVisible(final boolean visible) { isVisible = visible; }
    private synchronized boolean getIsVisible() { return isVisible; }

    private synchronized boolean shouldBeDisplayed() { return (isVisible && !isInBackground); }

    /**
     * The one instance returned by newInstance.
     */
    private static EmergencyTestFragmentSimple fragment;
    /**
     * Posted by finished(false) to run 6 seconds after the task is moved to the back; it calls
     * getActivity(), so the fragment must still be attached when it runs.
     */
    private Runnable exit = new Runnable() {
        @Override
        public void run() {
            getActivity().finish();
        }
    };
    /**
     * Runs 6 seconds after the exit switch is turned on (see startExitButton). It hides End App
     * again, clears the exit flag on the Emergency and turns the switch back off.
     */
    private Runnable exitCheck = new Runnable() {
        @Override
        public void run() {
            resetExitButton();
            Emergency emergency = Locator.getEmergency(context);
            emergency.setEmergencyExitPossible(false);
            emergencyExit.setChecked(false);
        }
    };
    /**
     * Periodic refresh on the main thread. Each run reposts itself 2000 ms later, even after an
     * exception, so the loop keeps going until onCreate or onDestroyView removes it.
     */
    private Runnable refreshGui =  new Runnable() {

        @Override
        public void run() {
            try {
                if(generalConfiguration == null)
                    generalConfiguration = GeneralConfiguration.getInstance(context);

                // A null raise button means the views are not bound yet. The method rebinds from
                // the stored root view when there is one and retries in 2 seconds, so it never
                // touches unbound views.
                if(emergencyRaiseTest == null) {
                    if(fragmentView != null) {
                        initBinder(fragmentView, true);
                    }
                    mainThreadHandler.postDelayed(refreshGui, 2000);
                    return;
                }
                emergency = Locator.getEmergency(context);

                emergencyAlertInfo.setText(emergency.getAlertInfo());
                emergencyMeasurementInfo.setText(emergency.getMeasurementInfo());

                if(generalConfiguration.isGps())
                    emergencyLocation.setText(emergency.getGpsInfo());
                else
                    emergencyLocation.setText("");

                if(generalConfiguration.isBle())
                    emergencyIndoorLocation.setText(emergency.getBleInfo());
                else
                    emergencyIndoorLocation.setText("");


                // The value is divided by 1000 for display, so 15000 shows "Alarm 15 sek. "; a
                // value of zero or less clears the text.
                if (emergency.getPreAlertTimeLeftSeconds() > 0) {
                    emergencyCountDown.setText(String.format("Alarm %d sek. ", emergency.getPreAlertTimeLeftSeconds() / 1000));
                } else {
                    emergencyCountDown.setText("");
                }

                // In PreAlert the raise button is swapped for the cancel button, but only while
                // the raise button is still showing.
                if (emergency.getAlertState() == AlertState.PreAlert && emergency.getAlertState() != AlertState.Alert)
                {
                    if (emergencyRaiseTest.getVisibility() == View.VISIBLE )
                    {
                        emergencyRaiseTest.setVisibility(View.GONE);
                        emergencyCancel.setVisibility(View.VISIBLE);
                    }
                }

                // Back in None, the buttons swap back and the cancel button regains its red,
                // enabled look, undoing the greyed-out state set in Alert.
                if (emergency.getAlertState() == AlertState.None)
                {
                    if (emergencyCancel.getVisibility() == View.VISIBLE )
                    {
                        emergencyRaiseTest.setVisibility(View.VISIBLE);
                        emergencyCancel.setVisibility(View.GONE);
                    }

                    if(! emergencyCancel.isEnabled() ) {
                        emergencyCancel.setEnabled(true);
                        emergencyCancel.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.button_rounded_corner_red));
                        emergencyCancel.setTextColor(Color.parseColor(enabledColor));
                    }
                    emergencyCountDown.setText("");
                }

                // In Alert the cancel button stays visible but is greyed and disabled, so the
                // alarm can no longer be cancelled from here. The grey drawable is applied only
                // while the button is still enabled.
                if (emergency.getAlertState() == AlertState.Alert)
                {
                    if (emergencyRaiseTest.getVisibility() == View.VISIBLE )
                    {
                        emergencyRaiseTest.setVisibility(View.GONE);
                        emergencyCancel.setVisibility(View.VISIBLE);
                    }
                    if(emergencyCancel.isEnabled())
                        emergencyCancel.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.button_rounded_corner_grey));

                    emergencyCancel.setTextColor(Color.parseColor(disabledColor));
                    emergencyCancel.setEnabled(false);
                }

                // The exit switch can be used only in None or PostAlert; in every other state it
                // is disabled.
                if (emergency.getAlertState() == AlertState.None || emergency.getAlertState() == AlertState.PostAlert)
                    emergencyExit.setEnabled(true);
                else
                    emergencyExit.setEnabled(false);

                emergencyNotfallText.setText(StringIntrinsics.getDisplayAlertText(context, emergency.getAlertState(),
                        emergency.getAlertType(), emergency.getAlertStep(), false));

                alertAnzeige(emergency);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mainThreadHandler.postDelayed(refreshGui, 2000);
        }
    };


    /**
     * Finds every view under the given root, applies the localized texts and installs the
     * listeners. Nothing happens unless force is true, and both callers pass true. Any exception
     * ends binding silently, leaving the remaining fields as they were.
     */
    private void initBinder(View view, boolean force) {
        if(force) {
            try {
                fragmentView = view;

                TextView txtContent = view.findViewById(R.id.test_content);
                txtContent.setText(LocalizationManager.getResourceString(context, R.string.test_title_content));

                emergencyMeasurementInfo = view.findViewById(R.id.emergencyMeasurementInfoTest);
                emergencyAlertInfo = view.findViewById(R.id.emergencyAlertInformationTest);
                emergencyCancel = view.findViewById(R.id.btnCancelEmergencyTest);
                emergencyRaiseTest = view.findViewById(R.id.btnAlertManualTest);
                emergencyCountDown = view.findViewById(R.id.countDownTest);
                emergencyLocation = view.findViewById(R.id.emergencyLocationInfoTest);
                emergencyIndoorLocation = view.findViewById(R.id.emergencyIndoorInfoTest);
                emergencyNotfallText = view.findViewById(R.id.notfallStufeTextTest);
                emergencyExit = view.findViewById(R.id.emergencyExitTest);
                endApp = view.findViewById(R.id.btnEndApplicationTest);

                emergencyRaiseTest.setText(LocalizationManager.getResourceString(context, R.string.test_notruf_starten));
                emergencyCancel.setText(LocalizationManager.getResourceString(context, R.string.test_notruf_abbrechen));
                endApp.setText(LocalizationManager.getResourceString(context, R.string.app_beenden));
                emergencyExit.setText(LocalizationManager.getResourceString(context, R.string.app_bildschirm_entsperren));

                // Starting a test writes the manual alert type and PreAlert straight to the shared
                // Emergency. It swaps the buttons at once instead of waiting for the next refresh.
                emergencyRaiseTest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Emergency emergency = Locator.getEmergency(context);
                        emergency.setAlertType(AlertType.Manuel);
                        emergency.setAlertState(AlertState.PreAlert);
                        emergencyRaiseTest.setVisibility(View.GONE);
                        emergencyCancel.setVisibility(View.VISIBLE);
                    }
                });


                // Cancelling calls reset(true, false, false) on the Emergency and brings the raise
                // button back immediately.
                emergencyCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Emergency emergency = Locator.getEmergency(context);
                        emergency.reset(true, false, false);
                        emergencyRaiseTest.setVisibility(View.VISIBLE);
                        emergencyCancel.setVisibility(View.GONE);
                    }
                });

                // Turning the switch on reveals End App for 6 seconds, and turning it off hides
                // it. In both cases the new state is stored through setEmergencyExitPossible.
                emergencyExit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // the toggle is enabled
                            startExitButton();
                        } else {
                            // the toggle is disabled
                            resetExitButton();
                        }

                        Emergency emergency = Locator.getEmergency(context);
                        emergency.setEmergencyExitPossible(isChecked);
                    }
                });

                // Shuts the app down in this order: stop the user notification, cancel the
                // scheduled jobs, stop the emergency runtime, set the finished flag, reset the
                // emergency and the exit controls, then close through finished(true).
                endApp.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        UserNotification.getInstance(context).stopNotification(UserNotificationType.Stop);

                        Locator.getScheduler().cancelAllJobs();
                        Locator.getEmergencyRuntime(context).stop();

                        NothilfeApplication.isAppFinishedPressed = true;

                        Locator.getEmergency(context).applicationReset();

                        resetExitButton();

                        finished(true);
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * With kill false, the task goes to the background and exit finishes the activity 6 seconds
     * later. With kill true, the activity finishes now and the finish activity starts from the
     * application context. Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started
     * from a context that is not an activity.
     */
    public void finished(boolean kill) {
        if (!kill)
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(exit, 6000);
            getActivity().moveTaskToBack(false);
        }
        else
        {
            getActivity().finish();
            Intent intent = new Intent(getActivity().getApplicationContext(), finish.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().getApplicationContext().startActivity(intent);
        }


    }

    /**
     * Hides the raise and cancel buttons and shows End App. Removing any pending exitCheck before
     * posting restarts the 6-second window, so repeated toggles leave only one revert queued.
     */
    private void startExitButton(){
        emergencyRaiseTest.setVisibility(View.GONE);
        emergencyCancel.setVisibility(View.GONE);
        endApp.setVisibility(View.VISIBLE);
        exitCheckHandler.removeCallbacks(exitCheck);
        exitCheckHandler.postDelayed(exitCheck, 6000);
    }

    /**
     * Hides End App and brings back the raise button in None and the cancel button in PreAlert,
     * Alert and PostAlert. Exceptions are swallowed, for example while emergency is still null
     * before onCreateView.
     */
    private void resetExitButton(){

        try
        {
            // Unchecking the switch fires its listener, which calls this method again. The inner
            // call no longer changes the switch, so the recursion stops after one level.
            emergency.setEmergencyExitPossible(false);
            emergencyExit.setChecked(false);
            endApp.setVisibility(View.GONE);
            if (emergency.getAlertState() == AlertState.None)
            {
                emergencyCancel.setVisibility(View.GONE);
                endApp.setVisibility(View.GONE);
                emergencyRaiseTest.setVisibility(View.VISIBLE);
            }
            if (emergency.getAlertState() != AlertState.None)
            {
                emergencyCancel.setVisibility(View.VISIBLE);
                endApp.setVisibility(View.GONE);
                emergencyRaiseTest.setVisibility(View.GONE);
            }
        }
        catch (Exception e){

        }
    }


    /**
     * Creates the instance lazily on the first call, so every caller, SectionsPagerAdapter
     * included, receives the same fragment object.
     */
    public static EmergencyTestFragmentSimple newInstance() {
        if (fragment == null) {
            fragment = new EmergencyTestFragmentSimple();
            Bundle args = new Bundle();
        }
        return fragment;
    }
    /**
     * Colours the five indicator images from the alert state. None greys them all, and PreAlert
     * marks only imgVoralarm. Alert marks imgVoralarm and imgAlarm, adds imgDaten once
     * getSmsDelivered() > 0 and adds imgTelefon once getPhoneCallEnded() > 0. PostAlert sets only
     * imgNachalarm and possibly imgTelefon, leaving the others as the previous run left them.
     * fragmentView must already be bound.
     */
    private static void alertAnzeige(Emergency emergency) {
        ImageView imgVoralarm = fragmentView.findViewById(R.id.voralarmTest);
        ImageView imgAlarm = fragmentView.findViewById(R.id.alarmTest);
        ImageView imgDaten = fragmentView.findViewById(R.id.datenTest);
        ImageView imgTelefon = fragmentView.findViewById(R.id.telefonTest);
        ImageView imgNachalarm = fragmentView.findViewById(R.id.nachalarmTest);

        if (emergency.getAlertState() == AlertState.None ) {
            imgVoralarm.setBackgroundColor(resetColor);
            imgAlarm.setBackgroundColor(resetColor);
            imgDaten.setBackgroundColor(resetColor);
            imgTelefon.setBackgroundColor(resetColor);
            imgNachalarm.setBackgroundColor(resetColor);
        }

        if (emergency.getAlertState() == AlertState.PreAlert  ) {
            imgVoralarm.setBackgroundColor(doneColor);
            imgAlarm.setBackgroundColor(resetColor);
            imgDaten.setBackgroundColor(resetColor);
            imgTelefon.setBackgroundColor(resetColor);
            imgNachalarm.setBackgroundColor(resetColor);
        }

        if (emergency.getAlertState() == AlertState.Alert ) {
            imgVoralarm.setBackgroundColor(doneColor);
            imgAlarm.setBackgroundColor(doneColor);

            if (emergency.getSmsDelivered() > 0)
                imgDaten.setBackgroundColor(doneColor);

            if (emergency.getPhoneCallEnded() > 0) imgTelefon.setBackgroundColor(doneColor);
            imgNachalarm.setBackgroundColor(resetColor);
        }

        if (emergency.getAlertState() == AlertState.PostAlert ) {
            imgNachalarm.setBackgroundColor(doneColor);
            if (emergency.getPhoneCallEnded() > 0) imgTelefon.setBackgroundColor(doneColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the application context only on the first call; because the field is static, later
        // instances reuse it.
        if(this.context == null && getActivity() != null && getActivity().getApplicationContext() !=null )
            this.context = getActivity().getApplicationContext();

        // Both handlers post to the main looper, so the runnables they run may touch views.
        if(mainThreadHandler == null)
            mainThreadHandler = new Handler(Looper.getMainLooper());

        if(exitCheckHandler == null)
            exitCheckHandler = new Handler(Looper.getMainLooper());

        try {
            // Drops a pending refresh of this instance, so the post in onCreateView does not start
            // a second 2-second loop.
            mainThreadHandler.removeCallbacks(refreshGui);
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View ret;
        // Reuses an existing root view instead of inflating a new one.
        if(this.getView() != null) {
            ret = this.getView();
        } else {
            ret = inflater.inflate(R.layout.fragment_test_simple, container, false);
        }

        initBinder(ret, true);

        this.emergency = Locator.getEmergency(context);

        // Calls setEmergency(false) each time the view is created, then lays out the buttons to
        // match the current alert state.
        this.emergency.setEmergency(false);
        this.resetExitButton();

        try {
            // Observes the lifecycle of the whole process, so isInBackground follows the app
            // moving to and from the foreground rather than this fragment alone. The observer is
            // removed in onDestroyView.
            fragmentLifecycle = new FragmentLifecycle();
            ProcessLifecycleOwner.get().getLifecycle().addObserver(fragmentLifecycle);
        } catch(Exception e) {
        }
        mainThreadHandler.postDelayed(refreshGui, 2000);
        return ret;
    }

    /**
     * Called as the pager shows or hides this page. When the page becomes visible and the views
     * are bound, the exit switch is reset, any pending exitCheck is cancelled and
     * setEmergency(false) is called. Hiding the page only records the flag.
     */
    @Override
    public void setUserVisibleHint(final boolean visible) {
        try {
            setIsVisible(visible);
            if(visible) {
                setIsInBackground(false);
                if (context != null && emergencyExit != null) {
                    this.resetExitButton();

                    try {
                        if(exitCheckHandler != null)
                            exitCheckHandler.removeCallbacks(exitCheck);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    this.emergency.setEmergency(false);
                }
            }
        } catch(Exception e)
        {
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the refresh loop so it no longer runs against a destroyed view.
        mainThreadHandler.removeCallbacks(refreshGui);

        try {
            if (fragmentLifecycle != null) {
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(fragmentLifecycle);
            }
        } catch(Exception e) {
        }
    }

    /**
     * Reacts to Android Lifecycle events and records whether the app is in the background.
     */
    private final class FragmentLifecycle implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void pause() {
            setIsInBackground(true);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void resume() {
            setIsInBackground(false);
        }

    }
}
