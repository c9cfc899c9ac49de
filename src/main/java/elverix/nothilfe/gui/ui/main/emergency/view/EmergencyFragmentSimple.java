/*
 * Drives a single emergency screen: raise and cancel buttons, status texts, a switch that briefly
 * reveals an end-application button, and five coloured step indicators. Most state lives in static
 * fields (the cached fragment, the stored view, two main-looper handlers, the emergency, the
 * application context and the visibility flags), so every instance shares it. onCreate must run
 * before onCreateView, because it captures the context and creates the handlers. onCreateView
 * binds the widgets and starts refreshGui, which reads Locator.getEmergency every 2000 ms and maps
 * its state onto the widgets until onDestroyView removes it. A process lifecycle observer and
 * setUserVisibleHint keep the background and visibility flags current.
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

public class EmergencyFragmentSimple extends Fragment {
    /**
     * Colours kept as hex strings are parsed when used; disabledColor greys the cancel text during
     * Alert and enabledColor restores it in None.
     */
    private static final String disabledColor = "#D3D3D3"; // light grey
    private static final String enabledColor = "#000000"; // black
    /**
     * Pre-parsed ints for alertAnzeige: grey marks a step not reached, green a step reached.
     */
    private static final int resetColor = Color.parseColor("#C0C0C0");
    private static final int doneColor = Color.parseColor("#00dd00");
    /**
     * Cached instance returned by newInstance, so repeated calls hand back the same fragment
     * object.
     */
    private static EmergencyFragmentSimple fragment = null;
    /**
     * Created once in onCreate on the main looper; it carries the refreshGui loop.
     */
    private static Handler mainThreadHandler;
    private static Emergency emergency;
    /**
     * Stored by initBinder; refreshGui rebinds from it and alertAnzeige looks up the indicator
     * images in it.
     */
    private static View fragmentView;
    /**
     * Both flags are written through synchronized accessors, from setUserVisibleHint and
     * FragmentLifecycle.
     */
    private static boolean isInBackground = false;
    private static boolean isVisible = false;
    private static Handler exitCheckHandler;
    /**
     * The application context is captured once in onCreate; Locator, LocalizationManager and
     * configuration calls all depend on it being set first.
     */
    private static Context context = null;
    /**
     * finished(false) posts this to run 6000 ms later, finishing the activity after it was moved
     * to the back.
     */
    private Runnable exit = new Runnable() {
        @Override
        public void run() {
            getActivity().finish();
        }
    };
    /**
     * Timeout for the exit switch, posted by startExitButton. It hides the end button, clears the
     * exit-possible flag and unchecks the switch, so an unused switch falls back after 6 seconds.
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
     * Polling loop: each run maps the current emergency state onto the widgets, then reposts
     * itself. Because the repost sits after the catch, an exception is printed and the loop still
     * continues.
     */
    private Runnable refreshGui = new Runnable() {
        @Override
        public void run() {
            try {

                // Fetched lazily on the first tick, because the field is per instance and is not
                // set in onCreate.
                if (generalConfiguration == null) {
                    generalConfiguration = GeneralConfiguration.getInstance(context);
                }

                // Views are not bound yet, for example when initBinder stopped on an exception. Bind
                // from the stored view if there is one, then try again on the next tick.
                if (emergencyRaise == null) {
                    if (fragmentView != null) {
                        initBinder(fragmentView, true);
                    }

                    // The early return skips the repost at the end, so the loop has to repost here
                    // or it would stop.
                    mainThreadHandler.postDelayed(refreshGui, 2000);

                    return;
                }

                // Read again on every tick so the static field follows whatever emergency Locator
                // currently holds.
                emergency = Locator.getEmergency(context);
                emergencyRaise.setText(LocalizationManager.getResourceString(context, R.string.notruf_starten));

                emergencyAlertInfo.setText(emergency.getAlertInfo());
                emergencyMeasurementInfo.setText(emergency.getMeasurementInfo());

                // Location texts are shown only when the source is enabled; otherwise they are
                // cleared so older text does not stay on screen.
                if (generalConfiguration.isGps()) {
                    emergencyLocation.setText(emergency.getGpsInfo());
                } else {
                    emergencyLocation.setText("");
                }


                if (generalConfiguration.isBle()) {
                    emergencyIndoorLocation.setText(emergency.getBleInfo());
                } else {
                    emergencyIndoorLocation.setText("");
                }

                // The value is divided by 1000 before display, so 15000 shows as "Alarm 15 sek. ".
                // A value of zero or less clears the countdown.
                if (emergency.getPreAlertTimeLeftSeconds() > 0) {
                    emergencyCountDown.setText(String.format("Alarm %d sek. ", emergency.getPreAlertTimeLeftSeconds() / 1000));
                } else {
                    emergencyCountDown.setText("");
                }

                // The buttons are swapped only while raise is still visible, so repeated ticks in
                // PreAlert change nothing.
                if (emergency.getAlertState() == AlertState.PreAlert) {
                    if (emergency.getAlertState() != AlertState.Alert) {
                        if (emergencyRaise.getVisibility() == View.VISIBLE) {

                            emergencyRaise.setVisibility(View.GONE);
                            emergencyCancel.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // None undoes what the Alert branch did: raise comes back, and cancel is
                // re-enabled with the red background and black text.
                if (emergency.getAlertState() == AlertState.None) {
                    if (emergencyCancel.getVisibility() == View.VISIBLE) {
                        emergencyRaise.setVisibility(View.VISIBLE);
                        emergencyCancel.setVisibility(View.GONE);
                    }

                    if (!emergencyCancel.isEnabled()) {
                        emergencyCancel.setEnabled(true);
                        emergencyCancel.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.button_rounded_corner_red));
                        emergencyCancel.setTextColor(Color.parseColor(enabledColor));
                    }

                    emergencyCountDown.setText("");
                }

                // During Alert cancel stays visible but disabled and grey. The grey drawable is
                // set only on the tick when cancel was still enabled.
                if (emergency.getAlertState() == AlertState.Alert) {
                    if (emergencyRaise.getVisibility() == View.VISIBLE) {
                        emergencyRaise.setVisibility(View.GONE);
                        emergencyCancel.setVisibility(View.VISIBLE);
                    }

                    if (emergencyCancel.isEnabled()) {
                        emergencyCancel.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.button_rounded_corner_grey));
                    }
                    emergencyCancel.setEnabled(false);
                    emergencyCancel.setTextColor(Color.parseColor(disabledColor));
                }

                // The exit switch can be used only in None or PostAlert; in PreAlert and Alert it
                // is disabled.
                if (emergency.getAlertState() == AlertState.None || emergency.getAlertState() == AlertState.PostAlert) {
                    emergencyExit.setEnabled(true);
                } else {
                    emergencyExit.setEnabled(false);
                }

                // The status line is built from state, type and step together, so any change in
                // one of them updates the text.
                CharSequence alarmStufenText = StringIntrinsics.getDisplayAlertText(context, emergency.getAlertState(), emergency.getAlertType(), emergency.getAlertStep(), true);
                emergencyNotfallText.setText(alarmStufenText);

                alertAnzeige(emergency);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            mainThreadHandler.postDelayed(refreshGui, 2000);
        }
    };
    private TextView emergencyMeasurementInfo;
    private TextView emergencyAlertInfo;
    private Button emergencyCancel;
    private Button emergencyRaise;
    private TextView emergencyCountDown;
    private TextView emergencyLocation;
    private TextView emergencyIndoorLocation;
    private TextView emergencyNotfallText;
    private Switch emergencyExit;
    private Button endApp;
    private FragmentLifecycle fragmentLifecycle;
    private GeneralConfiguration generalConfiguration;

    /**
     * Does work only when isCreate is true. It stores the view, looks up every widget, sets the
     * localized labels and wires the listeners. Any exception is swallowed, so fields after the
     * failing step stay null; refreshGui sees a null emergencyRaise and retries binding from
     * fragmentView.
     */
    private void initBinder(View fragmentView, boolean isCreate) {
        if (isCreate) {

            try {

                EmergencyFragmentSimple.fragmentView = fragmentView;

                TextView title = fragmentView.findViewById(R.id.emergency_content);

                title.setText(LocalizationManager.getResourceString(context, R.string.emergency_title_content));

                emergencyMeasurementInfo = fragmentView.findViewById(R.id.emergencyMeasurementInfo);
                emergencyAlertInfo = fragmentView.findViewById(R.id.emergencyAlertInformation);
                emergencyCancel = fragmentView.findViewById(R.id.btnCancelEmergency);
                emergencyRaise = fragmentView.findViewById(R.id.btnAlertManual);

                emergencyCountDown = fragmentView.findViewById(R.id.countDown);

                emergencyLocation = fragmentView.findViewById(R.id.emergencyLocationInfo);
                emergencyIndoorLocation = fragmentView.findViewById(R.id.emergencyIndoorInfo);
                emergencyNotfallText = fragmentView.findViewById(R.id.notfallStufeText);

                emergencyExit = fragmentView.findViewById(R.id.emergencyExit);
                endApp = fragmentView.findViewById(R.id.btnEndApplication);

                String text = LocalizationManager.getResourceString(context, R.string.notruf_starten);
                emergencyRaise.setText(text);
                text = LocalizationManager.getResourceString(context, R.string.notruf_abbrechen);
                emergencyCancel.setText(text);
                text = LocalizationManager.getResourceString(context, R.string.app_beenden);
                endApp.setText(text);
                text = LocalizationManager.getResourceString(context, R.string.app_bildschirm_entsperren);
                emergencyExit.setText(text);

                // A manual raise puts the emergency into PreAlert and swaps the buttons at once
                // instead of waiting up to 2000 ms for the next tick.
                emergencyRaise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Emergency emergency = Locator.getEmergency(context);
                        emergency.setAlertType(AlertType.Manuel);
                        emergency.setAlertState(AlertState.PreAlert);
                        emergencyRaise.setVisibility(View.GONE);
                        emergencyCancel.setVisibility(View.VISIBLE);
                    }
                });

                // The buttons are swapped right away; the next tick in state None restores the
                // enabled state and the red styling of cancel.
                emergencyCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Emergency emergency = Locator.getEmergency(context);
                        emergency.reset(true, false, false);
                        emergencyRaise.setVisibility(View.VISIBLE);
                        emergencyCancel.setVisibility(View.GONE);
                    }
                });

                // Checking reveals the end button and starts the 6-second timeout; unchecking
                // restores the normal buttons. In both cases the emergency's exit-possible flag
                // mirrors the switch.
                emergencyExit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            startExitButton();
                        } else {
                            resetExitButton();
                        }
                        Emergency emergency = Locator.getEmergency(context);
                        emergency.setEmergencyExitPossible(isChecked);
                    }
                });

                // Background work is stopped first (notification, scheduled jobs, runtime), then
                // the static flag is set and the emergency is reset, before finished(true) leaves
                // the screen.
                endApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserNotification.getInstance(context).stopNotification(UserNotificationType.Stop);
                        Locator.getScheduler().cancelAllJobs();
                        Locator.getEmergencyRuntime(context).stop();
                        NothilfeApplication.isAppFinishedPressed = true;
                        Emergency e = Locator.getEmergency(context);
                        e.applicationReset();
                        resetExitButton();
                        finished(true);

                    }
                });

                // This sets the raise label from plain resources; each refreshGui tick sets it
                // again from LocalizationManager.
                Resources res = getResources();
                emergencyRaise.setText(res.getString(R.string.notruf_starten));
            } catch (Exception ex) {


            }
        }
    }

    /**
     * With false, the task is moved to the back and exit finishes the activity 6000 ms later. With
     * true, the activity finishes at once and the finish screen is started.
     */
    public void finished(boolean bCancelAll) {

        if (bCancelAll == false) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(exit, 6000);
            getActivity().moveTaskToBack(false);
        } else {
            getActivity().finish();
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an activity.
            Intent intent = new Intent(getActivity().getApplicationContext(), finish.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().getApplicationContext().startActivity(intent);

        }

    }

    /**
     * Any pending timeout is removed before the new one is posted, so only one is ever queued and
     * re-checking the switch restarts the full 6 seconds.
     */
    private void startExitButton() {
        emergencyRaise.setVisibility(View.GONE);
        emergencyCancel.setVisibility(View.GONE);
        endApp.setVisibility(View.VISIBLE);
        exitCheckHandler.removeCallbacks(exitCheck);
        exitCheckHandler.postDelayed(exitCheck, 6000L);
    }

    /**
     * Reads the static emergency set in onCreateView; a call before that throws, and the empty
     * catch swallows it silently. Unchecking the switch fires its listener only if it was checked,
     * so calls from that listener do not repeat.
     */
    private void resetExitButton() {
        try {
            emergency.setEmergencyExitPossible(false);
            emergencyExit.setChecked(false);
            endApp.setVisibility(View.GONE);
            if (emergency.getAlertState() == AlertState.None) {
                emergencyCancel.setVisibility(View.GONE);
                endApp.setVisibility(View.GONE);
                emergencyRaise.setVisibility(View.VISIBLE);
            }

            // During and after an alert the cancel button stays reachable instead of the raise button.
            if (emergency.getAlertState() != AlertState.None) {
                emergencyCancel.setVisibility(View.VISIBLE);
                endApp.setVisibility(View.GONE);
                emergencyRaise.setVisibility(View.GONE);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Android needs a public no-argument constructor to recreate fragments.
     */
    public EmergencyFragmentSimple() {
    }

    /**
     * Builds the fragment only on the first call; every later call returns the cached object.
     */
    public static EmergencyFragmentSimple newInstance() {
        if (fragment == null) {
            fragment = new EmergencyFragmentSimple();
            Bundle args = new Bundle();
        }
        return fragment;
    }


    /**
     * The five indicators are looked up in fragmentView on every call. PostAlert sets only the
     * post-alert indicator and, once a call has ended, the phone indicator; the other three keep
     * the colours from the previous tick.
     */
    private static void alertAnzeige(Emergency emergency) {

        ImageView view = fragmentView.findViewById(R.id.voralarm);
        ImageView alarmView = fragmentView.findViewById(R.id.alarm);
        ImageView datenView = fragmentView.findViewById(R.id.daten);
        ImageView telefonView = fragmentView.findViewById(R.id.telefon);
        ImageView nachalarmView = fragmentView.findViewById(R.id.nachalarm);


        if (emergency.getAlertState() == AlertState.None) {
            view.setBackgroundColor(resetColor);
            alarmView.setBackgroundColor(resetColor);
            datenView.setBackgroundColor(resetColor);
            telefonView.setBackgroundColor(resetColor);
            nachalarmView.setBackgroundColor(resetColor);
        }

        if (emergency.getAlertState() == AlertState.PreAlert) {
            view.setBackgroundColor(doneColor);
            alarmView.setBackgroundColor(resetColor);
            datenView.setBackgroundColor(resetColor);
            telefonView.setBackgroundColor(resetColor);
            nachalarmView.setBackgroundColor(resetColor);
        }

        if (emergency.getAlertState() == AlertState.Alert) {
            view.setBackgroundColor(doneColor);
            alarmView.setBackgroundColor(doneColor);

            // The data and phone indicators turn green once their counters exceed zero. Within
            // Alert nothing turns them grey again.
            if (emergency.getSmsDelivered() > 0) {
                datenView.setBackgroundColor(doneColor);
            }

            if (emergency.getPhoneCallEnded() > 0) {
                telefonView.setBackgroundColor(doneColor);
            }
            nachalarmView.setBackgroundColor(resetColor);
        }

        if (emergency.getAlertState() == AlertState.PostAlert) {
            nachalarmView.setBackgroundColor(doneColor);
            if (emergency.getPhoneCallEnded() > 0) {
                telefonView.setBackgroundColor(doneColor);
            }
        }
    }


    /**
     * The context and both handlers are created only once because they are static. Removing
     * refreshGui here keeps a recreated fragment from running two loops, since onCreateView posts
     * a fresh one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null && getActivity() != null && getActivity().getApplicationContext() != null) {
            context = getActivity().getApplicationContext();
        }

        if (mainThreadHandler == null) {
            mainThreadHandler = new Handler(Looper.getMainLooper());
        }

        if (exitCheckHandler == null) {
            exitCheckHandler = new Handler(Looper.getMainLooper());
        }

        try {
            mainThreadHandler.removeCallbacks(refreshGui);
        } catch (Exception ex) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view;
        // An existing view is reused; otherwise the layout is inflated.
        if (getView() != null) {
            view = getView();
        } else {
            view = inflater.inflate(R.layout.fragment_emergency_simple, container, false);
        }

        initBinder(view, true);
        // The emergency must be loaded before resetExitButton, which reads its state.
        emergency = Locator.getEmergency(context);
        emergency.setEmergency(true);
        resetExitButton();

        try {
            // An observer is added each time the view is created; onDestroyView removes it.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(fragmentLifecycle = new FragmentLifecycle());
        } catch (Exception ex) {

        }

        // The first tick runs 2000 ms after the view is created.
        mainThreadHandler.postDelayed(refreshGui, 2000);

        return view;
    }

    /**
     * Becoming visible clears the background flag, resets the exit switch, drops any pending
     * timeout and marks the emergency active. The null checks cover calls that come before
     * onCreate or onCreateView have run.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        try {
            setIsVisible(isVisibleToUser);
            if (isVisibleToUser) {
                setIsInBackground(false);

                if (context != null && emergencyExit != null) {
                    resetExitButton();
                    try {
                        if (exitCheckHandler != null) {
                            exitCheckHandler.removeCallbacks(exitCheck);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    emergency.setEmergency(true);
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroyView() {
        //remove the lifecycle observer
        super.onDestroyView();
        // Stops the polling loop so it no longer touches widgets of a destroyed view.
        mainThreadHandler.removeCallbacks(refreshGui);
        try {
            if (fragmentLifecycle != null) {
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(fragmentLifecycle);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Synchronized accessors for the static visibility and background flags.
     */
    private synchronized void setIsInBackground(boolean state) {
        isInBackground = state;
    }

    private synchronized boolean getIsInBackground() {
        return isInBackground;
    }

    private synchronized void setIsVisible(boolean state) {
        isVisible = state;
    }

    private synchronized boolean getIsVisible() {
        return isVisible;
    }

    private synchronized boolean shouldBeDisplayed() {
        /*
         * Can be displayed only if the fragment is visible and the app is not in the background
         *  (so if the fragment is visible but the app is in background then you can't display
         *  the content of the fragment, if the fragment is not visible and the app is not in the background
         *  then you can't display the content of the fragment)
         */
        return isVisible && !isInBackground;
    }

    /**
     * Observes the whole process rather than this fragment: ON_PAUSE marks the app as in the
     * background and ON_RESUME clears that flag.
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
