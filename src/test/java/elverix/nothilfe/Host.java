package elverix.nothilfe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import elverix.nothilfe.configuration.LicenseInformation;
import elverix.nothilfe.gui.ui.main.emergency.view.EmergencyActivity;
import elverix.nothilfe.services.EmergencyService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SignalStrengthBuilder;

/** Test helper: does Android's part for the app (grants, answers, runs what it would run). */
public class Host {

    /** The device id that stubs/devices.properties holds a configuration for. */
    public static final String DEVICE = "000000000000001";

    public final Application app = RuntimeEnvironment.getApplication();

    private Sensor accelerometer;
    private long sensorTime;

    /** The test's own call that stores a licence; the app never makes one. */
    public void license() {
        LicenseInformation.getInstance(app).setImeiNr(DEVICE);
    }

    /**
     * Runs each pending job as the system would: builds its JobService, starts it and drops it
     * from the pending list. Returns how many ran.
     */
    public int runPendingJobs() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            scheduler.cancel(job.getId());
            try {
                Class<? extends JobService> service =
                        Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
                Robolectric.buildService(service).create().get().onStartJob(null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return jobs.size();
    }

    /** Lets the main looper and background work go on until the condition holds or time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the service stand-in (stubs/MobileServiceStandIn.java, a test source) on port 80 of
     * the address, outside Robolectric's sandbox; the test stops it with stop(0). Waits a while
     * for the port should another run on this machine still hold it.
     */
    public static HttpServer standIn(String address, File devices, File alarmLog) throws Exception {
        Method start = ClassLoader.getSystemClassLoader().loadClass("MobileServiceStandIn")
                .getMethod("start", String.class, int.class, File.class, File.class);
        for (int i = 0; ; i++) {
            try {
                return (HttpServer) start.invoke(null, address, 80, devices, alarmLog);
            } catch (InvocationTargetException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** From now on records the raw resource id of each sound the app starts playing. */
    public static List<Integer> sounds() {
        List<Integer> played = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
            info.scheduleEventAtOffset(1, (player, shadow) -> played.add(shadow.getSourceResId()));
            return info;
        });
        return played;
    }

    /** A GSM reading as the network gives it: rssi -113..-51 dBm is 0..31 on the GSM scale. */
    public static SignalStrength gsmSignal(int rssi) {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build();
    }

    /**
     * Launches with an accelerometer, lets the app's delayed start run, starts the EmergencyService
     * it asked for, then answers the permission and battery requests (as a user would, later).
     */
    public EmergencyActivity monitor() {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        EmergencyActivity activity = launch();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        startService(EmergencyService.class);
        answerBatteryExemption(activity, answerPermissions(activity));
        return activity;
    }

    /** Runs a service the app started as the system would; null if the app did not start it. */
    public <T extends Service> T startService(Class<T> type) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            }
        }
        return null;
    }

    /**
     * Lets the app run while the accelerometer reports the readings (m/s², one per step, in turn,
     * 100 ms apart by their timestamps) until the condition holds or time is up.
     */
    public boolean senseUntil(long millis, BooleanSupplier condition, float[]... readings) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        return waitFor(() -> {
            float[] values = readings[(int) (sensorTime++ % readings.length)].clone();
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(values).setTimestamp(sensorTime * 100_000_000L).build());
            return condition.getAsBoolean();
        }, millis);
    }

    public EmergencyActivity launch() {
        return launchController().get();
    }

    public ActivityController<EmergencyActivity> launchController() {
        shadowOf(app).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE",
                "android.permission.READ_SMS", "android.permission.SEND_SMS",
                "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        return Robolectric.buildActivity(EmergencyActivity.class).setup();
    }

    /** Answers the activity's permission request; returns the battery exemption request it starts. */
    public Intent answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    public void answerBatteryExemption(Activity activity, Intent request) {
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
    }

    /** Lays the view out at phone size and writes what it draws as a PNG. */
    public static void screenshot(View view, String file) throws java.io.IOException {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
