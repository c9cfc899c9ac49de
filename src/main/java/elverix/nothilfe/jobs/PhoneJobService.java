/*
 * Places a call to the emergency phone number and records when the call starts and ends.
 * onStartJob registers a fresh PhoneJob receiver, launches the call activity and hands the job
 * parameters to JobTask. JobTask polls that receiver about once a second on a background thread
 * and stamps the shared Emergency. The static context and emergency fields are rewritten on every
 * start and read by JobTask, so a newer run replaces them under an older task that is still
 * polling.
 */
package elverix.nothilfe.jobs;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.helpers.DateAndTime;
import elverix.nothilfe.helpers.DeviceHelper;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;

public class PhoneJobService extends JobService {
    private static Context applicationContext;
    private static Emergency emergency;
    private static PhoneJob phoneJob = null;

    @Override
    public boolean onStartJob(JobParameters params) {

        applicationContext = getApplicationContext();
        emergency = Locator.getEmergency(applicationContext);

        phoneJob = new PhoneJob();
        PhoneJob.setApplicationContext(applicationContext);
        PhoneJob.reset();
        IntentFilter callFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
        callFilter.addAction("android.intent.action.PHONE_STATE");
        // The receiver is registered before the call is placed, so the first outgoing-call and
        // phone-state broadcasts of this call are not missed.
        applicationContext.registerReceiver(phoneJob, callFilter);

        startActivity(DeviceHelper.PhoneCall(emergency.getPhoneNumber()));

        new PhoneJobService.JobTask(this).execute(params);
        // Returning true keeps the job alive until onPostExecute calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule a job it stops early.
        return false;
    }

    private static class JobTask extends AsyncTask<JobParameters, Void, JobParameters> {
        private final JobService jobService;
        // This run's receiver; a later run replaces only the shared field.
        private PhoneJob phoneJob = PhoneJobService.phoneJob;

        public JobTask(JobService jobService) {
            this.jobService = jobService;
        }

        @Override
        protected JobParameters doInBackground(JobParameters... params) {

            boolean isCallStarted = false;

            // Each pass sleeps ten times 100 ms, about one second, so 60000 passes cap the wait
            // near 60000 seconds, roughly 16.7 hours, unless the call ends first.
            for(int i = 0; i < 60000 ; i++){
                if(phoneJob != null){
                    if(phoneJob.isIsPhoneCallEnded() == true){
                        emergency.setPhoneCallEnded(DateAndTime.getCurrentTimestampInMillis());
                        break;
                    }
                    // isCallStarted lets the start timestamp be written once, on the first pass
                    // that sees the call started; later passes leave it alone.
                    if(phoneJob.isPhoneCallStarted() == true && isCallStarted == false) {
                        isCallStarted = true;
                        emergency.setPhoneCallStarted(DateAndTime.getCurrentTimestampInMillis());
                    }
                }

                for(int j = 0; j < 10; j++){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt only prints its stack trace and the wait goes on.
                        e.printStackTrace();
                    }
                }
            }
            // Unregisters this run's receiver whether the loop broke on call end or ran out, then
            // drops the task's reference to it.
            applicationContext.unregisterReceiver(phoneJob);
            phoneJob = null;

            return params[0];
        }

        @Override
        protected void onPostExecute(JobParameters jobParameters) {
            jobService.jobFinished(jobParameters, false);
        }
    }
}
