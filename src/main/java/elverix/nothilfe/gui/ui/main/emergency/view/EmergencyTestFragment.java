/*
 * Runs a test screen for the emergency flow. It binds the layout's views and lets the user start a
 * manual pre-alert or cancel it. A self-rescheduling refreshGui loop copies the shared Emergency
 * object from Locator into texts, button states and five stage indicator colours. onCreate sets up
 * the static context and main-thread handlers, onCreateView binds the views and starts the loop,
 * and onDestroyView stops it. A switch opens a 6-second window for an end button, which shuts down
 * the emergency services and opens the finish screen. Most state is static, so all instances share
 * one context, handler pair, Emergency reference and root view.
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

public class EmergencyTestFragment extends Fragment {

    /**
     * Shared instance handed out by newInstance; it is created on the first call and reused after
     * that.
     */
    private static EmergencyTestFragment fragment;
    /**
     * Application context taken from the activity in onCreate and kept across instances; Locator,
     * LocalizationManager and the configuration all receive it.
     */
    private static Context context;
    private static Handler mainThreadHandler;
    /**
     * Handler used only to schedule and cancel exitCheck, the timer that closes the exit window.
     */
    private static Handler exitCheckHandler;
    /**
     * Cached Emergency set in onCreateView and refreshed on each refreshGui tick; resetExitButton
     * and setUserVisibleHint read this field rather than asking Locator again.
     */
    private static Emergency emergency;

    /**
     * Root view of the layout, stored by initBinder. The static alertAnzeige looks up its
     * indicator images through it, and refreshGui uses it to retry binding.
     */
    private static View fragmentView;

    /**
     * Text colours kept as strings and parsed each time they are applied; the two indicator
     * colours below are parsed once when the class loads.
     */
    private static final String disabledColor = "#D3D3D3";
    private static final String enabledColor = "#000000";
    private static final int resetColor  = Color.parseColor("#C0C0C0");
    private static final int doneColor = Color.parseColor("#00dd00");

    /**
     * View references stay null until initBinder assigns them; refreshGui treats a null
     * emergencyRaiseTest as meaning the views are not bound yet.
     */
    private TextView emergencyNotfallText;
    private TextView emergencyMeasurementInfo;
    private Button emergencyCancel;
    private Button emergencyRaiseTest;
    private TextView emergencyCountDown;
    private TextView emergencyAlertInfo;
    private TextView emergencyLocation;
    private TextView emergencyIndoorLocation;
    private Switch emergencyExit;
    private Button endApp;

    /**
     * isInBackground follows app-wide pause and resume through FragmentLifecycle, and isVisible
     * follows setUserVisibleHint; both go through the synchronized accessors at the end.
     */
    private static boolean isInBackground = false;
    private static boolean isVisible = false;

    private GeneralConfiguration generalConfiguration;

    private FragmentLifecycle fragmentLifecycle;

    /**
     * Closes the activity; finished(false) schedules it to run 6 s after sending the task to the
     * back.
     */
    private Runnable exit = new Runnable() {
        @Override
        public void run() {
            getActivity().finish();
        }
    };

    // Withdraws the exit option again when the end button was not pressed in time
    private Runnable exitCheck = new Runnable() {
        @Override
        public void run() {
            // resetExitButton unchecks the switch, and when the switch was on this fires its
            // listener, which runs resetExitButton again and clears the exit flag on the shared
            // Emergency.
            resetExitButton();
            Locator.getEmergency(context).setEmergencyExitPossible(false);
            emergencyExit.setChecked(false);
        }
    };

    // Periodically mirrors the emergency state into the views and reschedules itself
    private Runnable refreshGui = new Runnable() {
        @Override
        public void run() {
            // Any exception thrown while updating views is printed here, and the loop still
            // reschedules itself below.
            try {
                if (generalConfiguration == null) {
                    generalConfiguration = GeneralConfiguration.getInstance(context);
                }

                if (emergencyRaiseTest == null) {
                    if (fragmentView != null) {
                        initBinder(fragmentView, true);
                    }
                    // Views are not bound yet, for example when initBinder stopped on an exception.
                    // Binding is retried here, and the loop keeps polling every 2 s until it
                    // succeeds.
                    mainThreadHandler.postDelayed(refreshGui, 2000);
                    return;
                }

                // Fetched again on each tick so that state changes made by other components show
                // up within 2 s.
                emergency = Locator.getEmergency(context);

                emergencyAlertInfo.setText(emergency.getAlertInfo());
                emergencyMeasurementInfo.setText(emergency.getMeasurementInfo());

                // Location texts are shown only for sources enabled in the configuration;
                // otherwise they are cleared so old text does not stay on screen.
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

                // The value is divided by 1000 with integer division, so 15000 shows "Alarm 15
                // sek. " and 999 shows "Alarm 0 sek. "; zero or less clears the text.
                if (emergency.getPreAlertTimeLeftSeconds() > 0) {
                    emergencyCountDown.setText(String.format("Alarm %d sek. ", emergency.getPreAlertTimeLeftSeconds() / 1000));
                } else {
                    emergencyCountDown.setText("");
                }

                // In PreAlert the raise button is swapped for the cancel button, but only while
                // the raise button is still visible, so later ticks leave the views alone.
                if (emergency.getAlertState() == AlertState.PreAlert && emergency.getAlertState() != AlertState.Alert) {
                    if (emergencyRaiseTest.getVisibility() == View.VISIBLE) {
                        emergencyRaiseTest.setVisibility(View.GONE);
                        emergencyCancel.setVisibility(View.VISIBLE);
                    }
                }

                // Returning to None undoes the Alert branch: the raise button comes back, and the
                // cancel button is enabled again with a red background and black text.
                if (emergency.getAlertState() == AlertState.None) {
                    if (emergencyCancel.getVisibility() == View.VISIBLE) {
                        emergencyRaiseTest.setVisibility(View.VISIBLE);
                        emergencyCancel.setVisibility(View.GONE);
                    }

                    if (!emergencyCancel.isEnabled()) {
                        emergencyCancel.setEnabled(true);
                        emergencyCancel.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.button_rounded_corner_red));
                        emergencyCancel.setTextColor(Color.parseColor(enabledColor));
                    }

                    emergencyCountDown.setText("");
                }

                // In Alert the cancel button stays visible but greyed out and disabled. Its
                // background is replaced only while it is still enabled, which happens on the
                // first Alert tick only.
                if (emergency.getAlertState() == AlertState.Alert) {
                    if (emergencyRaiseTest.getVisibility() == View.VISIBLE) {
                        emergencyRaiseTest.setVisibility(View.GONE);
                        emergencyCancel.setVisibility(View.VISIBLE);
                    }

                    if (emergencyCancel.isEnabled()) {
                        emergencyCancel.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.button_rounded_corner_grey));
                    }

                    emergencyCancel.setTextColor(Color.parseColor(disabledColor));
                    emergencyCancel.setEnabled(false);
                }

                // The unlock switch can be used only in None or PostAlert, so the exit window
                // cannot be opened during PreAlert or Alert.
                if (emergency.getAlertState() == AlertState.None || emergency.getAlertState() == AlertState.PostAlert) {
                    emergencyExit.setEnabled(true);
                } else {
                    emergencyExit.setEnabled(false);
                }

                emergencyNotfallText.setText(StringIntrinsics.getDisplayAlertText(context, emergency.getAlertState(), emergency.getAlertType(), emergency.getAlertStep(), false));
                alertAnzeige(emergency);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Placed outside the try, so the loop keeps running after an exception; it stops only
            // when onCreate or onDestroyView removes the pending callback.
            mainThreadHandler.postDelayed(refreshGui, 2000);
        }
    };


    /**
     * Watches the whole process through ProcessLifecycleOwner, not this fragment, so pause and
     * resume mean the app left or returned to the foreground.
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


    /**
     * Does nothing when isNewView is false. Every exception is swallowed, so a lookup that fails
     * part-way leaves the later fields null, and refreshGui retries the binding.
     */
    private void initBinder(View view, boolean isNewView) {

        if (!isNewView) {
            return;
        }

        try {
            // Stored before any lookup, so refreshGui can retry binding from this view even if a
            // lookup below throws.
            fragmentView = view;

            TextView txtMainTitleContent = view.findViewById(R.id.test_content);
            txtMainTitleContent.setText(LocalizationManager.getResourceString(context, R.string.test_title_content));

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

            // Marks the shared Emergency as a manual pre-alert and swaps the buttons at once,
            // instead of waiting up to 2 s for refreshGui to do it.
            emergencyRaiseTest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Emergency emergency = Locator.getEmergency(context);
                    emergency.setAlertType(AlertType.Manuel);
                    emergency.setAlertState(AlertState.PreAlert);
                    emergencyRaiseTest.setVisibility(View.GONE);
                    emergencyCancel.setVisibility(View.VISIBLE);
                }
            });

            // Resets the shared Emergency with the given flags and puts the raise button back
            // right away.
            emergencyCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Locator.getEmergency(context).reset(true, false, false);
                    emergencyRaiseTest.setVisibility(View.VISIBLE);
                    emergencyCancel.setVisibility(View.GONE);
                }
            });

            // Checking the switch opens the exit window and unchecking it closes the window; the
            // Emergency's exit flag always takes the switch's new value.
            emergencyExit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        startExitButton();
                    } else {
                        resetExitButton();
                    }

                    Locator.getEmergency(context).setEmergencyExitPossible(isChecked);
                }
            });

            // Stops the notification, scheduled jobs and emergency runtime, then sets the
            // application-wide finished flag and resets the Emergency before leaving through
            // finished(true).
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

    /**
     * With exit false the activity goes to the back and the exit runnable finishes it 6 s later.
     * With exit true the activity finishes and the finish screen starts from the application
     * context, which requires FLAG_ACTIVITY_NEW_TASK.
     */
    public void finished(boolean exit) {
        if (!exit) {
            new Handler(Looper.getMainLooper()).postDelayed(this.exit, 6000);
            getActivity().moveTaskToBack(false);
            return;
        }
        getActivity().finish();
        Intent intent = new Intent(getActivity().getApplicationContext(), finish.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().getApplicationContext().startActivity(intent);
    }

    /**
     * Hides both alert buttons so that only the end button is offered while the exit window is
     * open.
     */
    private void startExitButton() {
        emergencyRaiseTest.setVisibility(View.GONE);
        emergencyCancel.setVisibility(View.GONE);
        endApp.setVisibility(View.VISIBLE);

        // The end button is offered for 6 s only. After that, exitCheck withdraws it unless the
        // switch was turned off earlier. A timer from an earlier switch-on is dropped.
        exitCheckHandler.removeCallbacks(exitCheck);
        exitCheckHandler.postDelayed(exitCheck, 6000);
    }

    /**
     * Closes the exit window and restores the alert button that fits the current state: raise in
     * None, cancel in any other state. Exceptions are swallowed, for example when it runs before
     * emergency or the views are set.
     */
    private void resetExitButton() {
        try {
            emergency.setEmergencyExitPossible(false);
            emergencyExit.setChecked(false);
            endApp.setVisibility(View.GONE);

            if (emergency.getAlertState() == AlertState.None) {
                emergencyCancel.setVisibility(View.GONE);
                endApp.setVisibility(View.GONE);
                emergencyRaiseTest.setVisibility(View.VISIBLE);
            }

            if (emergency.getAlertState() != AlertState.None) {
                emergencyCancel.setVisibility(View.VISIBLE);
                endApp.setVisibility(View.GONE);
                emergencyRaiseTest.setVisibility(View.GONE);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Colours five stage indicators: green for stages reached, silver for reset. In Alert, data
     * turns green only after an SMS is delivered and call only after a call has ended. Those two
     * are never set back to silver in that branch. In PostAlert only postAlert and call are
     * touched, so the other indicators keep the colours from earlier ticks.
     */
    private static void alertAnzeige(Emergency emergency) {

        ImageView imgPreAlert = fragmentView.findViewById(R.id.voralarmTest);
        ImageView imgAlert = fragmentView.findViewById(R.id.alarmTest);
        ImageView imgData = fragmentView.findViewById(R.id.datenTest);
        ImageView imgcall = fragmentView.findViewById(R.id.telefonTest);
        ImageView imgPostAlert = fragmentView.findViewById(R.id.nachalarmTest);

        if (emergency.getAlertState() == AlertState.None) {
            imgPreAlert.setBackgroundColor(resetColor);
            imgAlert.setBackgroundColor(resetColor);
            imgData.setBackgroundColor(resetColor);
            imgcall.setBackgroundColor(resetColor);
            imgPostAlert.setBackgroundColor(resetColor);
        }

        if (emergency.getAlertState() == AlertState.PreAlert) {
            imgPreAlert.setBackgroundColor(doneColor);
            imgAlert.setBackgroundColor(resetColor);
            imgData.setBackgroundColor(resetColor);
            imgcall.setBackgroundColor(resetColor);
            imgPostAlert.setBackgroundColor(resetColor);
        }


        if (emergency.getAlertState() == AlertState.Alert) {
            imgPreAlert.setBackgroundColor(doneColor);
            imgAlert.setBackgroundColor(doneColor);

            if (emergency.getSmsDelivered() > 0) {
                imgData.setBackgroundColor(doneColor);
            }

            if (emergency.getPhoneCallEnded() > 0) {
                imgcall.setBackgroundColor(doneColor);
            }

            imgPostAlert.setBackgroundColor(resetColor);
        }

        if (emergency.getAlertState() == AlertState.PostAlert) {
            imgPostAlert.setBackgroundColor(doneColor);
            if (emergency.getPhoneCallEnded() > 0) {
                imgcall.setBackgroundColor(doneColor);
            }
        }
    }


    /**
     * Returns the shared instance, so each caller gets the same fragment object.
     */
    public static EmergencyTestFragment newInstance() {
        if (fragment == null) {
            fragment = new EmergencyTestFragment();
            Bundle args = new Bundle();
        }

        return fragment;
    }


    /**
     * Sets the static context and both handlers only if they are not set yet. It then removes any
     * pending refreshGui of this instance, so the loop started in onCreateView runs once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (context == null) {
            if (this.getActivity() != null && this.getActivity().getApplicationContext() != null) {
                context = this.getActivity().getApplicationContext();
            }
        }

        if (mainThreadHandler == null) {
            mainThreadHandler = new Handler(Looper.getMainLooper());
        }


        if (exitCheckHandler == null) {
            exitCheckHandler = new Handler(Looper.getMainLooper());
        }

        try {
            mainThreadHandler.removeCallbacks(refreshGui);
        } catch (Exception e) {
        }
    }

    /**
     * Reuses the existing view if there is one and otherwise inflates the layout, then binds it.
     * It takes the current Emergency, sets its emergency flag to false and closes the exit window.
     * Finally it registers the process observer and starts the refresh loop after 2 s.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        if (getView() != null) {
            view = getView();
        } else {
            view = inflater.inflate(R.layout.fragment_test, container, false);
        }

        initBinder(view, true);

        emergency = Locator.getEmergency(context);
        emergency.setEmergency(false);
        resetExitButton();

        try {
            // A new observer is registered each time a view is created; onDestroyView removes it
            // with the view.
            fragmentLifecycle = new FragmentLifecycle();
            ProcessLifecycleOwner.get().getLifecycle().addObserver(fragmentLifecycle);
        } catch (Exception e) {
        }

        mainThreadHandler.postDelayed(refreshGui, 2000);

        return view;
    }

    /**
     * Records visibility. On becoming visible it also clears the background flag, and it returns
     * early if the context or views are not set up yet. Otherwise it closes the exit window,
     * cancels a pending exitCheck and sets the emergency flag to false.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        try {
            setIsVisible(isVisibleToUser);
            if (isVisibleToUser) {
                setIsInBackground(false);

                if (context == null) {
                    return;
                }

                if (emergencyExit == null) {
                    return;
                }

                resetExitButton();

                try {
                    if (exitCheckHandler != null) {
                        exitCheckHandler.removeCallbacks(exitCheck);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                emergency.setEmergency(false);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Stops the refresh loop and removes the process observer, so neither outlives the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainThreadHandler.removeCallbacks(refreshGui);
        try {
            if (fragmentLifecycle != null) {
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(fragmentLifecycle);
            }
        } catch (Exception e) {
        }
    }


    /**
     * These accessors synchronize on this instance, while the flags they guard are static and
     * shared by all instances.
     */
    private synchronized void setIsInBackground(boolean value) {
        isInBackground = value;
    }

    private synchronized boolean getIsInBackground() {
        return isInBackground;
    }

    private synchronized void setIsVisible(boolean value) {
        isVisible = value;
    }

    private synchronized boolean getIsVisible() {
        return isVisible;
    }

    /**
     * True only while the screen is marked visible and the app is in the foreground.
     */
    private synchronized boolean shouldBeDisplayed() {
        return isVisible && !isInBackground;
    }
}
