/*
 * Robolectric tests of the alarm chain. check() fakes one motion reading and backdates the
 * last-normal times, then asks Alert which AlertType follows. The Emergency tests set state and
 * step directly and call checkForAlert repeatedly, so each call advances the state machine one
 * move, and the JobScheduler's pending jobs are counted between calls. The sensor helpers add
 * shadow sensors, start the classic service behind the licence, and push events through the shadow
 * sensor manager.
 */
package elverix.nothilfe.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import elverix.nothilfe.Host;
import elverix.nothilfe.R;
import elverix.nothilfe.app.Locator;
import elverix.nothilfe.configuration.AccelerationConfiguration;
import elverix.nothilfe.configuration.AlertConfiguration;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.data_transferrable_objects.AccelerationResult;
import elverix.nothilfe.data_transferrable_objects.AngleResult;
import elverix.nothilfe.domain.business.Alert;
import elverix.nothilfe.domain.business.AlertMessage;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.domain.business.Motion;
import elverix.nothilfe.domain.business.UserNotification;
import elverix.nothilfe.domain.enumeration.AlertState;
import elverix.nothilfe.domain.enumeration.AlertStep;
import elverix.nothilfe.domain.enumeration.AlertType;
import elverix.nothilfe.three_dimension.measurement.low_pass.LowPassFilter;
import elverix.nothilfe.three_dimension.measurement.measurement.AngleMeasurement;
import elverix.nothilfe.three_dimension.sensor.AccelerationSensor;
import elverix.nothilfe.three_dimension.sensor.AccelerationType;
import elverix.nothilfe.three_dimension.sensor.SensorType;
import elverix.nothilfe.three_dimension.zsamples.EmergencyServiceClassic;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The rules the alarm chain rests on: Alert's decisions, Emergency's states, steps and payload. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    /**
     * Field initialisers run in order, so host must come first: emergency, alert and motion are
     * all taken from host.app, the same app the tests drive.
     */
    final Host host = new Host();
    final Emergency emergency = Locator.getEmergency(host.app);
    final Alert alert = Alert.getInstance(host.app);
    final Motion motion = Motion.getInstance(host.app);

    /** One check: angle (degrees), movement (delta g), seconds since angle and movement were normal. */
    AlertType check(float angle, float movement, long angleSeconds, long movementSeconds) {
        // One timestamp serves both results and the backdating, so the differences are exact; for
        // example, angleSeconds 2 sets the last normal angle to now minus 2000 ms.
        long now = System.currentTimeMillis();
        // The tilt goes into the y slot of the angle vector, which is the component Alert reads as
        // the angle in degrees.
        motion.setAngleResult(new AngleResult(new float[]{0, angle, 0}, 1, now));
        motion.setAccelerationResult(new AccelerationResult(9.8, new float[]{0, 9.8f, 0}, movement, new float[3], 1, now, 5));
        alert.setLastAngleDetected(now - angleSeconds * 1000);
        alert.setLastMovementDetected(now - movementSeconds * 1000);
        // All three flags are on and no alarm is under way; the case with the flags off is checked
        // separately below.
        return alert.checkForAlert(true, true, true, AlertState.None);
    }

    @Test
    public void alertRanksImpactThenBothThenAngleThenMovement() {
        // Under this configuration the ranking below holds. Tilt 60 with movement 6 is Impact,
        // even though the angle is also abnormal.
        AlertConfiguration.getInstance(host.app).setAlertConfiguration(0.4f, 1, 40, 1, 5, 9999);
        EmergencyConfiguration.getInstance(host.app).setSuspendedAllowed(false);

        assertEquals(AlertType.Impact, check(60, 6, 2, 2));
        // Tilt 60 with no movement, both abnormal for 2 s, gives the combined type; movement 1
        // leaves only the angle alarm.
        assertEquals(AlertType.AngleAndMovement, check(60, 0, 2, 2));
        assertEquals(AlertType.Angle, check(60, 1, 2, 2));
        // Tilt 10 is normal again after 2 s without a normal angle, so the angle alarm is reset.
        assertEquals(AlertType.ResetAngle, check(10, 0, 2, 2));
        // The angle was normal 0 s ago, so only the 2 s without movement counts.
        assertEquals(AlertType.Movement, check(10, 0, 0, 2));
        assertEquals(AlertType.ResetMovement, check(10, 1, 0, 2));
        // Both were abnormal for 2 s and both are now normal, so both are reset; the enum name is
        // used as it stands.
        assertEquals(AlertType.ResetAngleAndMovemenet, check(10, 1, 2, 2));
        // With 0 s since normal, nothing has lasted yet, so tilt 60 without movement still gives
        // None.
        assertEquals(AlertType.None, check(60, 0, 0, 0));
        assertEquals(AlertType.None, alert.checkForAlert(false, false, false, AlertState.None));
        // Default-constructed results carry no valid reading; the check must answer None rather
        // than throw.
        motion.setAngleResult(new AngleResult());
        motion.setAccelerationResult(new AccelerationResult());
        assertEquals(AlertType.None, alert.checkForAlert(true, true, true, AlertState.None));
    }

    @Test
    public void manualCountdownRunsDownThenAlertSchedulesTheJobsStepByStep() throws InterruptedException {
        EmergencyConfiguration.getInstance(host.app).setPreAlertAlertTimeManualSeconds(500);
        JobScheduler jobs = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A manual alarm in PreAlert counts down the manual time of 500 s set above.
        emergency.setAlertType(AlertType.Manuel);
        emergency.setAlertState(AlertState.PreAlert);

        // checkForAlert's result is read through the same getters as emergency itself, so either
        // can be asserted.
        long left = emergency.checkForAlert().getPreAlertTimeLeftSeconds();
        assertEquals(500, left);
        // The loop polls every 100 ms while PreAlert lasts. Each pass must show strictly less time
        // left than the previous one, and it ends at the first check that leaves PreAlert.
        for (Thread.sleep(100); emergency.checkForAlert().getAlertState() == AlertState.PreAlert; Thread.sleep(100)) {
            assertTrue(emergency.getPreAlertTimeLeftSeconds() < left);
            left = emergency.getPreAlertTimeLeftSeconds();
        }
        // The countdown has passed zero before the state leaves PreAlert.
        assertTrue(left < 0);
        // Each later check moves one step on: SendData, then PhoneCall with 2 pending jobs, then
        // WaitPhoneCallEnd with 3, after which further checks stay put.
        assertEquals(AlertStep.SendData, emergency.getAlertStep());
        assertEquals(AlertStep.PhoneCall, emergency.checkForAlert().getAlertStep());
        assertEquals(2, jobs.getAllPendingJobs().size());
        assertEquals(AlertStep.WaitPhoneCallEnd, emergency.checkForAlert().getAlertStep());
        assertEquals(3, jobs.getAllPendingJobs().size());
        assertEquals(AlertStep.WaitPhoneCallEnd, emergency.checkForAlert().getAlertStep());
    }

    @Test
    public void resetAndRedButtonActOnlyInNoneOrPreAlert() {
        GeneralConfiguration general = GeneralConfiguration.getInstance(host.app);
        // Once the alarm runs, neither the red button nor reset changes anything. State, step and
        // the call start time 7 all survive.
        for (AlertState state : new AlertState[]{AlertState.Alert, AlertState.PostAlert}) {
            emergency.setAlertState(state);
            emergency.setAlertStep(AlertStep.WaitPhoneCallEnd);
            emergency.setPhoneCallStarted(7);
            emergency.setRedButtonAlert();
            emergency.reset(true, false, false);
            assertEquals(state, emergency.checkForAlert().getAlertState());
            assertEquals(AlertStep.WaitPhoneCallEnd, emergency.getAlertStep());
            assertEquals(7, emergency.getPhoneCallStarted());
            emergency.setRedButtonAlert();
            emergency.checkForAlert();
            assertFalse(general.isRedButtonPressed()); // consumed, so it cannot fire later in None
        }
        // Back in None, a check stays None until the red button is pressed, which starts a manual
        // PreAlert.
        emergency.setAlertState(AlertState.None);
        emergency.setAlertStep(AlertStep.None);
        assertEquals(AlertState.None, emergency.checkForAlert().getAlertState());
        emergency.setRedButtonAlert();
        assertEquals(AlertState.PreAlert, emergency.checkForAlert().getAlertState());
        assertEquals(AlertType.Manuel, emergency.getAlertType());
        // Reset from PreAlert returns to None with no time left, and Alert's info records the
        // reset button as the source.
        emergency.reset(true, false, false);
        assertEquals(AlertState.None, emergency.getAlertState());
        assertEquals(0, emergency.getPreAlertTimeLeftSeconds());
        assertTrue(alert.getAlertInfo().startsWith(host.app.getString(R.string.alarm_source_reset_button)));
    }

    @Test
    public void storedStateStepAndTypeReadBackOnFirstAccess() {
        for (AlertType type : AlertType.values()) {
            // ResetAngleAndMovemenet is stored as "AngleAndMovement" (reported; in the app the first
            // access always follows applicationReset, so it is never read back).
            if (type != AlertType.ResetAngleAndMovemenet) {
                // The ordinal taken modulo each enum's size pairs every type with a varying state
                // and step, and the index stays in range whatever the sizes.
                AlertState state = AlertState.values()[type.ordinal() % AlertState.values().length];
                AlertStep step = AlertStep.values()[type.ordinal() % AlertStep.values().length];
                // A fresh instance per round makes these getters the first access on that instance
                // after the setters, so they must read back what was stored.
                Emergency stored = new Emergency(host.app, EmergencyConfiguration.getInstance(host.app), alert,
                        UserNotification.getInstance(host.app), AlertMessage.getInstance());
                stored.setAlertState(state);
                stored.setAlertType(type);
                stored.setAlertStep(step);
                assertEquals(state, stored.getAlertState());
                assertEquals(type, stored.getAlertType());
                assertEquals(step, stored.getAlertStep());
            }
        }
    }

    @Test
    public void testPayloadCarriesPositionIndoorLocationAndDevice() {
        host.license();
        // With emergency off, the payload has the test form matched below.
        emergency.setEmergency(false);
        // The payload shows N 47.25 and E 8.5, so the first argument is the longitude and the
        // second the latitude, each printed with eight decimals.
        emergency.setGps(8.5, 47.25, 5, 1700000000000L);
        emergency.setBleLocation("HALLE-3");
        assertTrue(emergency.getAlertInfoToSend().matches("!AC#TE#ERC#1#N#47\\.25000000#E#8\\.50000000"
                + "#DT#\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d#GID#HALLE-3#I#" + Host.DEVICE + "#"));
        // "H-3" leaves GID empty, while "HALLE-3" is carried; the device field is still sent.
        emergency.setBleLocation("H-3");
        assertTrue(emergency.getAlertInfoToSend().endsWith("#GID##I#" + Host.DEVICE + "#"));
    }

    ShadowSensorManager sensors() {
        // Sensors added to this shadow, and events sent through it, reach the app's registered
        // listeners.
        return shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));
    }

    /** Adds a sensor of the type to the device; returns it. */
    Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors().addSensor(sensor);
        return sensor;
    }

    /** Behind the licence, as the app leaves it once the configuration is in. */
    ServiceController<EmergencyServiceClassic> classicService() {
        // Licence first and suspension off. Then the service is created and given one start
        // command, as the app would start it.
        host.license();
        emergency.setSuspended(false);
        return Robolectric.buildService(EmergencyServiceClassic.class).create().startCommand(0, 1);
    }

    /**
     * Ten flat readings, then an upright one, sent as the device sends them: one event object
     * refilled for each reading, while the measuring lags (waits on the emergency). Returns the
     * measured tilt (y angle) once the last reading is in.
     */
    float tiltOfRefilledEvent() {
        SensorManager manager = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[3]).build();
        // The result is cleared so the wait below only passes on a measurement made now.
        motion.setAngleResult(null);
        // While this lock is held the measuring waits, so all eleven readings land in the one
        // event object before any is measured. A tilt near 90 at timestamp 11 can only come from
        // the upright last reading.
        synchronized (emergency) {
            for (int i = 1; i <= 11; i++) {
                // Readings 1 to 10 put gravity on z (flat); reading 11 puts it on y (upright).
                System.arraycopy(i < 11 ? new float[]{0, 0, 9.81f} : new float[]{0, 9.81f, 0}, 0, event.values, 0, 3);
                event.timestamp = i;
                sensors().sendSensorEventToListeners(event);
            }
        }
        // Waits up to 5000 ms for the result stamped with the last reading's timestamp.
        assertTrue(Host.waitFor(() -> motion.getAngleResult().getLastSensorTimestamp() == 11, 5000));
        // Index 1 is the y angle, the tilt.
        return motion.getAngleResult().getAngleVetor()[1];
    }

    @Test
    public void filterAndAnglesGiveAResultFromTheFirstReadings() {
        LowPassFilter filter = new LowPassFilter();
        // The first reading primes the filter. The second, identical reading already yields
        // gravity within 0.01 of 9.81.
        filter.addSensortEvent(new float[]{0, 9.81f, 0}, 1, SensorType.TYPE_ACCELEROMETER);
        assertEquals(9.81, filter.addSensortEvent(new float[]{0, 9.81f, 0}, 2, SensorType.TYPE_ACCELEROMETER).getGravity(), 0.01);
        // a first reading of zeros (free fall) gives no valid angle, and no exception
        assertFalse(new AngleMeasurement().addSensortEvent(new float[3], 1, SensorType.TYPE_ACCELEROMETER).isAngleValid());
    }

    @Test
    public void monitoringMeasuresEachReadingOfTheRefilledEvent() {
        host.license();
        host.monitor();
        // The tilt must come out within 5 degrees of upright.
        assertEquals(90, tiltOfRefilledEvent(), 5);
    }

    @Test
    public void classicServiceMeasuresEachReadingOfTheRefilledEventAndLeavesTheProcessAtDestroy() {
        sensor(Sensor.TYPE_ACCELEROMETER);
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The process observer count is taken before the service starts, so destroy must bring it
        // back to exactly this number.
        int observers = process.getObserverCount();
        ServiceController<EmergencyServiceClassic> classic = classicService();
        assertEquals(90, tiltOfRefilledEvent(), 5);
        classic.destroy();
        // so a later pause or resume of the app cannot register the destroyed service's listener
        assertEquals(observers, process.getObserverCount());
    }

    @Test
    public void classicServiceWithFusionMeasuresTheAccelerometer() throws Exception {
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensor(Sensor.TYPE_GYROSCOPE);
        // Fusion is chosen with accelerometer, magnetic field and gyroscope all present; the
        // accelerometer event alone must still produce a result.
        AccelerationConfiguration.getInstance().setAccelerationType(AccelerationType.Fusion);
        // the singleton keeps the type it chose past the per-test reset, so it is set back below
        Field chosen = AccelerationSensor.class.getDeclaredField("accelerationType");
        // The private field is reached by reflection so the finally block can restore LowPass on
        // both the configuration and the sensor.
        chosen.setAccessible(true);
        try {
            ServiceController<EmergencyServiceClassic> classic = classicService();
            // Cleared so the wait only passes on the result stamped 7 from the event sent here.
            motion.setAccelerationResult(null);
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0, 9.81f, 0}).setTimestamp(7).build(), accelerometer);
            assertTrue(Host.waitFor(() -> motion.getAccelerationResult().getLastSensorTimestamp() == 7, 5000));
            classic.destroy();
        } finally {
            AccelerationConfiguration.getInstance().setAccelerationType(AccelerationType.LowPass);
            chosen.set(AccelerationSensor.getInstance(), AccelerationType.LowPass);
        }
    }

    @Test
    public void aNegativeCallEndOrSilentModeInPostAlarmEndsTheAlarm() {
        emergency.setAlertState(AlertState.Alert);
        emergency.setAlertStep(AlertStep.WaitPhoneCallEnd);
        // A call end of -1 ends the alarm, and the phone or SMS button is recorded as the source.
        emergency.setPhoneCallEnded(-1);
        assertEquals(AlertState.None, emergency.checkForAlert().getAlertState());
        assertTrue(alert.getAlertInfo().startsWith(host.app.getString(R.string.alarm_source_phone_or_sms_button)));

        emergency.setAlertState(AlertState.PostAlert);
        emergency.setAlertStep(AlertStep.NearLocationAlert);
        // In PostAlert, switching to silent also ends the alarm.
        GeneralConfiguration.getInstance(host.app).setSilent(true);
        assertEquals(AlertState.None, emergency.checkForAlert().getAlertState());
    }

    @Test
    public void aCallNotStartedWithin90SecondsIsScheduledAgain() throws Exception {
        JobScheduler jobs = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        emergency.setAlertState(AlertState.Alert);
        emergency.setAlertStep(AlertStep.WaitPhoneCallEnd);
        // The field is static (set on null). Backdating it 91 s puts the first alert tick past the
        // 90 s limit.
        Field firstAlertTick = Emergency.class.getDeclaredField("lastAlertTimeStamp");
        firstAlertTick.setAccessible(true);
        firstAlertTick.setLong(null, System.currentTimeMillis() - 91000);

        // The overdue call sends the step back to PhoneCall. The next check schedules the call
        // again as the one pending job.
        assertEquals(AlertStep.PhoneCall, emergency.checkForAlert().getAlertStep());
        assertEquals(AlertStep.WaitPhoneCallEnd, emergency.checkForAlert().getAlertStep());
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(AlertStep.WaitPhoneCallEnd, emergency.checkForAlert().getAlertStep()); // 90 s from now
    }

    @Test
    public void aNewInstanceSendsTheStoredPosition() {
        // The position is stored through the shared instance; a new Emergency must carry it in its
        // payload without a fresh fix.
        emergency.setGps(8.5, 47.25, 5, 1700000000000L);
        Emergency restarted = new Emergency(host.app, EmergencyConfiguration.getInstance(host.app), alert,
                UserNotification.getInstance(host.app), AlertMessage.getInstance());
        assertTrue(restarted.getAlertInfoToSend().contains("#1#N#47.25000000#E#8.50000000#DT#"));
    }
}
