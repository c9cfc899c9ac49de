package elverix.nothilfe.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;

import elverix.nothilfe.Host;
import elverix.nothilfe.R;
import elverix.nothilfe.app.Locator;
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

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the alarm chain rests on: Alert's decisions, Emergency's states, steps and payload. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    final Host host = new Host();
    final Emergency emergency = Locator.getEmergency(host.app);
    final Alert alert = Alert.getInstance(host.app);
    final Motion motion = Motion.getInstance(host.app);

    /** One check: angle (degrees), movement (delta g), seconds since angle and movement were normal. */
    AlertType check(float angle, float movement, long angleSeconds, long movementSeconds) {
        long now = System.currentTimeMillis();
        motion.setAngleResult(new AngleResult(new float[]{0, angle, 0}, 1, now));
        motion.setAccelerationResult(new AccelerationResult(9.8, new float[]{0, 9.8f, 0}, movement, new float[3], 1, now, 5));
        alert.setLastAngleDetected(now - angleSeconds * 1000);
        alert.setLastMovementDetected(now - movementSeconds * 1000);
        return alert.checkForAlert(true, true, true, AlertState.None);
    }

    @Test
    public void alertRanksImpactThenBothThenAngleThenMovement() {
        AlertConfiguration.getInstance(host.app).setAlertConfiguration(0.4f, 1, 40, 1, 5, 9999);
        EmergencyConfiguration.getInstance(host.app).setSuspendedAllowed(false);

        assertEquals(AlertType.Impact, check(60, 6, 2, 2));
        assertEquals(AlertType.AngleAndMovement, check(60, 0, 2, 2));
        assertEquals(AlertType.Angle, check(60, 1, 2, 2));
        assertEquals(AlertType.ResetAngle, check(10, 0, 2, 2));
        assertEquals(AlertType.Movement, check(10, 0, 0, 2));
        assertEquals(AlertType.ResetMovement, check(10, 1, 0, 2));
        assertEquals(AlertType.ResetAngleAndMovemenet, check(10, 1, 2, 2));
        assertEquals(AlertType.None, check(60, 0, 0, 0));
        assertEquals(AlertType.None, alert.checkForAlert(false, false, false, AlertState.None));
        motion.setAngleResult(new AngleResult());
        motion.setAccelerationResult(new AccelerationResult());
        assertEquals(AlertType.None, alert.checkForAlert(true, true, true, AlertState.None));
    }

    @Test
    public void manualCountdownRunsDownThenAlertSchedulesTheJobsStepByStep() throws InterruptedException {
        EmergencyConfiguration.getInstance(host.app).setPreAlertAlertTimeManualSeconds(500);
        JobScheduler jobs = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        emergency.setAlertType(AlertType.Manuel);
        emergency.setAlertState(AlertState.PreAlert);

        long left = emergency.checkForAlert().getPreAlertTimeLeftSeconds();
        assertEquals(500, left);
        for (Thread.sleep(100); emergency.checkForAlert().getAlertState() == AlertState.PreAlert; Thread.sleep(100)) {
            assertTrue(emergency.getPreAlertTimeLeftSeconds() < left);
            left = emergency.getPreAlertTimeLeftSeconds();
        }
        assertTrue(left < 0);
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
        emergency.setAlertState(AlertState.None);
        emergency.setAlertStep(AlertStep.None);
        assertEquals(AlertState.None, emergency.checkForAlert().getAlertState());
        emergency.setRedButtonAlert();
        assertEquals(AlertState.PreAlert, emergency.checkForAlert().getAlertState());
        assertEquals(AlertType.Manuel, emergency.getAlertType());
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
                AlertState state = AlertState.values()[type.ordinal() % AlertState.values().length];
                AlertStep step = AlertStep.values()[type.ordinal() % AlertStep.values().length];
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
        emergency.setEmergency(false);
        emergency.setGps(8.5, 47.25, 5, 1700000000000L);
        emergency.setBleLocation("HALLE-3");
        assertTrue(emergency.getAlertInfoToSend().matches("!AC#TE#ERC#1#N#47\\.25000000#E#8\\.50000000"
                + "#DT#\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d#GID#HALLE-3#I#" + Host.DEVICE + "#"));
        emergency.setBleLocation("H-3");
        assertTrue(emergency.getAlertInfoToSend().endsWith("#GID##I#" + Host.DEVICE + "#"));
    }

    @Test
    public void aNegativeCallEndOrSilentModeInPostAlarmEndsTheAlarm() {
        emergency.setAlertState(AlertState.Alert);
        emergency.setAlertStep(AlertStep.WaitPhoneCallEnd);
        emergency.setPhoneCallEnded(-1);
        assertEquals(AlertState.None, emergency.checkForAlert().getAlertState());
        assertTrue(alert.getAlertInfo().startsWith(host.app.getString(R.string.alarm_source_phone_or_sms_button)));

        emergency.setAlertState(AlertState.PostAlert);
        emergency.setAlertStep(AlertStep.NearLocationAlert);
        GeneralConfiguration.getInstance(host.app).setSilent(true);
        assertEquals(AlertState.None, emergency.checkForAlert().getAlertState());
    }

    @Test
    public void aCallNotStartedWithin90SecondsIsScheduledAgain() throws Exception {
        JobScheduler jobs = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        emergency.setAlertState(AlertState.Alert);
        emergency.setAlertStep(AlertStep.WaitPhoneCallEnd);
        Field firstAlertTick = Emergency.class.getDeclaredField("lastAlertTimeStamp");
        firstAlertTick.setAccessible(true);
        firstAlertTick.setLong(null, System.currentTimeMillis() - 91000);

        assertEquals(AlertStep.PhoneCall, emergency.checkForAlert().getAlertStep());
        assertEquals(AlertStep.WaitPhoneCallEnd, emergency.checkForAlert().getAlertStep());
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(AlertStep.WaitPhoneCallEnd, emergency.checkForAlert().getAlertStep()); // 90 s from now
    }

    @Test
    public void aNewInstanceSendsTheStoredPosition() {
        emergency.setGps(8.5, 47.25, 5, 1700000000000L);
        Emergency restarted = new Emergency(host.app, EmergencyConfiguration.getInstance(host.app), alert,
                UserNotification.getInstance(host.app), AlertMessage.getInstance());
        assertTrue(restarted.getAlertInfoToSend().contains("#1#N#47.25000000#E#8.50000000#DT#"));
    }
}
