/*
 * Service locator that lazily creates each business object and configuration, caches it in a
 * static field and returns that same instance on later calls. Most private getters pass the stored
 * applicationContext to getInstance, so construct (or getBlueToothConfiguration) must set it
 * before any other getter runs. getEmergency wires the graph: Alert is constructed with Motion and
 * two configurations, then Emergency receives the emergency configuration, Alert, UserNotification
 * and AlertMessage. Because every field is static, all callers in the process share these
 * instances.
 */
package elverix.nothilfe.app;

import elverix.nothilfe.configuration.AccelerationConfiguration;
import elverix.nothilfe.configuration.AlertConfiguration;
import elverix.nothilfe.configuration.AlertMessageConfiguration;
import elverix.nothilfe.configuration.BlueToothConfiguration;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.configuration.SensorConfiguration;
import elverix.nothilfe.domain.business.Alert;
import elverix.nothilfe.domain.business.AlertMessage;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.domain.business.Motion;
import elverix.nothilfe.domain.business.UserNotification;
import elverix.nothilfe.helpers.Permissions;
import elverix.nothilfe.jobs.Schedule;
import elverix.nothilfe.three_dimension.execution.EmergencyRuntime;

import android.app.Activity;
import android.content.Context;

/**
 * Locator classes used for Dependency injections
 */
public class Locator {
    private static final Locator ourInstance = new Locator();

    /**
     * Shared context read by the lazy getters; it is overwritten by construct and by every
     * getBlueToothConfiguration call.
     */
    private static Context applicationContext;
    private static Emergency emergency;
    private static EmergencyRuntime emergencyRuntime;
    private static Motion motion;
    private static UserNotification userNotification;
    private static Alert alert;
    private static AlertConfiguration alertConfiguration;
    private static AlertMessage alertMessage;
    private static AlertMessageConfiguration alertMessageConfiguration;
    private static EmergencyConfiguration emergencyConfiguration;
    private static AccelerationConfiguration accelerationConfiguration;
    private static SensorConfiguration sensorConfiguration;
    private static Schedule schedule;
    private static Permissions permissions;
    private static BlueToothConfiguration blueToothConfiguration;


    private Locator() {
    }

    public static void construct(Context applicationContext) {
        Locator.applicationContext = applicationContext;
    }


    public static BlueToothConfiguration getBlueToothConfiguration(Context applicationContext)
    {
        // Replaces the stored context on every call, even when the configuration is already
        // cached.
        Locator.applicationContext = applicationContext;
        if (blueToothConfiguration == null)
        {
            blueToothConfiguration = BlueToothConfiguration.getInstance(applicationContext);
        }
        return blueToothConfiguration;
    }
    private static SensorConfiguration getSensorConfiguration() {
        if (sensorConfiguration == null) {
            sensorConfiguration = SensorConfiguration.getInstance(applicationContext);
        }
        return sensorConfiguration;
    }

    private static AccelerationConfiguration getAccelerationConfiguration() {
        if (accelerationConfiguration == null) {
            accelerationConfiguration = AccelerationConfiguration.getInstance();
            // The acceleration configuration is bound to the sensor configuration only once, when
            // it is first created.
            accelerationConfiguration.construct(getSensorConfiguration());
        }
        return accelerationConfiguration;
    }

    private static EmergencyConfiguration getEmergencyConfiguration() {
        if (emergencyConfiguration == null) {
            emergencyConfiguration = EmergencyConfiguration.getInstance(applicationContext);
        }
        return emergencyConfiguration;
    }

    private static AlertConfiguration getAlertConfiguration() {
        if (alertConfiguration == null) {
            alertConfiguration = AlertConfiguration.getInstance(applicationContext);
        }

        // Unlike the other getters, construct runs on every call, so each call re-binds the cached
        // instance to the sensor configuration.
        alertConfiguration.construct(getSensorConfiguration());
        return alertConfiguration;
    }

    private static AlertMessageConfiguration getAlertMessageConfiguration() {
        if (alertMessageConfiguration == null) {
            alertMessageConfiguration = AlertMessageConfiguration.getInstance(applicationContext);
        }

        return alertMessageConfiguration;
    }

    private static UserNotification getUserNotification() {
        if (userNotification == null) {
            userNotification = UserNotification.getInstance(applicationContext);
        }

        return userNotification;
    }

    private static Alert getAlert() {
        if (alert == null) {
            alert = Alert.getInstance(applicationContext);
        }

        return alert;
    }

    private static Motion getMotion() {

        if (motion == null) {
            motion = Motion.getInstance(applicationContext);
        }
        return motion;
    }

    private static AlertMessage getAlertMessage() {


        if (alertMessage == null) {
            alertMessage = AlertMessage.getInstance();
            // AlertMessage is constructed once, on creation, with the stored context and its
            // message configuration.
            alertMessage.construct(applicationContext, getAlertMessageConfiguration());
        }

        return alertMessage;
    }

    public static Emergency getEmergency(Context context) {
        // Java evaluates getAlert() first and then its arguments from left to right, so on the
        // first call this line also creates Motion through getMotion().
        if (alert == null) {

            getAlert().construct(context, getMotion(), getAlertConfiguration(), getEmergencyConfiguration());
        }


        // After the block above, this runs only when alert already existed but motion did not.
        if (motion == null) {
            getMotion().construct(context);
        }

        // Emergency is built once; later calls return it unchanged, whatever context they pass.
        if (emergency == null) {

            emergency = new Emergency(context, getEmergencyConfiguration(), getAlert(), getUserNotification(), getAlertMessage());
        }

        return emergency;
    }

    public static Motion getAcceleration(Context context) {

        // On the first call Motion is created and constructed with the stored application context.
        if (motion == null) {
            getMotion().construct(applicationContext);
        }


        return motion;
    }


    public static EmergencyRuntime getEmergencyRuntime(Context context) {
        if (emergencyRuntime == null) {
            emergencyRuntime = EmergencyRuntime.getInstance(context);
        }
        return emergencyRuntime;
    }

    public static Permissions getPermissions(Context context, Activity activity) {
        // construct runs once, with the first call's context and activity; later calls return that
        // instance.
        if (permissions == null) {
            permissions = Permissions.getInstance();
            permissions.construct(context, activity);
        }
        return permissions;
    }

    public static Schedule getScheduler() {
        if (schedule == null) {
            schedule = Schedule.getInstance(applicationContext);
        }
        return schedule;
    }
}
