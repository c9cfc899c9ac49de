/*
 * Schedules the app's one-shot background jobs with the system JobScheduler and cancels them as a
 * group. Each job kind has a fixed ID from 1000 to 1005. Scheduling a kind again replaces its
 * pending job instead of adding a second one. getInstance must run first because it stores the
 * context that every other method uses. Most jobs get a window of 1000 to 2000 ms; the phone call
 * job waits 6000 to 8000 ms.
 */
package elverix.nothilfe.jobs;

import elverix.nothilfe.domain.business.Emergency;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public class Schedule {
    /**
     * These IDs are the only link between scheduling and cancelAllJobs, so a new job kind needs
     * its own distinct value here and a cancel entry below.
     */
    private final int JobIdSendSms = 1000;
    private final int JobIdPhoneCall = 1001;
    private final int JobIdSendAlert = 1002;
    private final int JobIdBle = 1003;
    private final int JobIdConfiguration = 1004;
    private final int JobIdLicense = 1005;

    private static Schedule internalInstance;
    private static Context applicationContext;


//    private constructor.
    private Schedule(){}
    /**
     * Synchronized so two concurrent first calls cannot build two instances. The context is
     * overwritten on every call, so whichever caller came last supplies the context for all later
     * scheduling and cancelling.
     */
    public static synchronized Schedule getInstance(Context context){
        if (internalInstance == null){
            internalInstance = new Schedule();
        }
        applicationContext = context;
        return internalInstance;
    }

    /**
     * Each cancel sits in its own try block, so an exception for one ID is discarded and the
     * remaining IDs are still cancelled; IDs with nothing pending are simply cancelled again.
     */
    public void cancelAllJobs(){
        JobScheduler jobScheduler = (JobScheduler)
                applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        try {
            jobScheduler.cancel(this.JobIdSendSms);
        }catch (Exception e){}
        try {
            jobScheduler.cancel(this.JobIdPhoneCall);
        }catch (Exception e){}
        try {
            jobScheduler.cancel(this.JobIdSendAlert);
        }catch (Exception e){}
        try {
            jobScheduler.cancel(this.JobIdBle);
        }catch (Exception e){}
        try {
            jobScheduler.cancel(this.JobIdConfiguration);
        }catch (Exception e){}
        try {
            jobScheduler.cancel(this.JobIdLicense);
        }catch (Exception e){}
    }

    public void scheduleSms(Emergency emergency){
        // With no other constraints set, the job becomes eligible after 1000 ms, and
        // setOverrideDeadline forces it to run by 2000 ms at the latest; the configuration,
        // license and BLE jobs below use the same window.
        JobInfo jobInfo = new JobInfo.Builder(
                this.JobIdSendSms,
                new ComponentName(applicationContext, SmsJobService.class))
                .setMinimumLatency(1000)
                .setOverrideDeadline(2000)
                .build();

        JobScheduler jobScheduler = (JobScheduler)
                applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Because the ID is fixed, a second scheduleSms before the first job runs replaces it, so
        // at most one SMS job is pending.
        jobScheduler.schedule(jobInfo);
    }

    public void scheduleAlertData(Emergency emergency){
        JobInfo jobInfo = new JobInfo.Builder(
                this.JobIdSendAlert,
                new ComponentName(applicationContext, SendAlertDataJobService.class))
                .setMinimumLatency(1000)
                .setOverrideDeadline(2000)
                .build();

        JobScheduler jobScheduler = (JobScheduler)
                applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        jobScheduler.schedule(jobInfo);
    }

    public void scheduleConfiguration(){
        JobInfo jobInfo = new JobInfo.Builder(
                this.JobIdConfiguration,
                new ComponentName(applicationContext, ConfigurationJobService.class))
                .setMinimumLatency(1000)
                .setOverrideDeadline(2000)
                .build();

        JobScheduler jobScheduler = (JobScheduler)
                applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        jobScheduler.schedule(jobInfo);
    }

    public void scheduleLicense(){
        JobInfo jobInfo = new JobInfo.Builder(
                this.JobIdLicense,
                new ComponentName(applicationContext, LicenseJobService.class))
                .setMinimumLatency(1000)
                .setOverrideDeadline(2000)
                .build();

        JobScheduler jobScheduler = (JobScheduler)
                applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        jobScheduler.schedule(jobInfo);
    }

    public void scheduleGetBleUnits(Emergency emergency){
        JobInfo jobInfo = new JobInfo.Builder(
                this.JobIdBle,
                new ComponentName(applicationContext, GeBleUnitsJobService.class))
                .setMinimumLatency(1000)
                .setOverrideDeadline(2000)
                .build();

        JobScheduler jobScheduler = (JobScheduler)
                applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        jobScheduler.schedule(jobInfo);
    }

    public void schedulePhoneCall(Emergency emergency){
        // The phone call gets a later window, 6000 to 8000 ms after scheduling, than the 1000 to
        // 2000 ms used by the other jobs here.
        JobInfo jobInfo = new JobInfo.Builder(
                this.JobIdPhoneCall,
                new ComponentName(applicationContext, PhoneJobService.class))
                .setMinimumLatency(6000)
                .setOverrideDeadline(8000)
                .build();

        JobScheduler jobScheduler = (JobScheduler)
                applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        jobScheduler.schedule(jobInfo);
    }
}
