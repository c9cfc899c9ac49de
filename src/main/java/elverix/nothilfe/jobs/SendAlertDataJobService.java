/*
 * Posts the emergency's alert text through RestClient, trying attempt numbers 1, 2 and 3 in turn
 * until one succeeds. The success time is recorded on the shared Emergency. onStartJob zeroes the
 * sent and delivered values, then JobTask does the posts off the main thread and calls
 * jobFinished. A reply counts as success only when it is non-null and contains "antwort" in any
 * letter case. If all three attempts fail, both values stay 0.
 */
package elverix.nothilfe.jobs;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.helpers.DateAndTime;
import elverix.nothilfe.helpers.RestClient;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;

public class SendAlertDataJobService extends JobService {
    private static Context applicationContext;
    private static Emergency emergency;


    public SendAlertDataJobService(){
    }
    @Override
    public boolean onStartJob(JobParameters params) {
        emergency = Locator.getEmergency(this.getApplicationContext());
        applicationContext = this.getApplicationContext();
        // Zeroed before each run so a success time left from an earlier send cannot remain when
        // every post of this run fails.
        emergency.setSmsSended(0);
        emergency.setSmsDelivered(0);

        new JobTask(this).execute(params);
        // Returning true keeps the job running until onPostExecute calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private static class JobTask extends AsyncTask<JobParameters, Void, JobParameters>{
        private final JobService jobService;

        public JobTask(JobService jobService) {
            this.jobService = jobService;
        }

        @Override
        protected JobParameters doInBackground(JobParameters... params) {
            RestClient restClient = new RestClient();
            String result = null;
            boolean alertDataSent = false;

            // The network posts run here because doInBackground is off the main thread; each
            // attempt sends the same alert text and differs only in the number passed second.
            result = restClient.doPostAlert(applicationContext, 1, "", emergency.getAlertInfoToSend());
            // AZ1
            if(result != null && result.toLowerCase().contains("antwort")) {
                alertDataSent = true;
                emergency.setSmsSended(DateAndTime.getCurrentTimestampInMillis());
                emergency.setSmsDelivered(DateAndTime.getCurrentTimestampInMillis());
            }
            // Reached with a post only when attempt 1 returned null or a reply without "antwort".
            if(alertDataSent == false) { // AZ2
                result = restClient.doPostAlert(applicationContext, 2, "", emergency.getAlertInfoToSend());
                if (result != null && result.toLowerCase().contains("antwort")) {
                    alertDataSent = true;
                    emergency.setSmsSended(DateAndTime.getCurrentTimestampInMillis());
                    emergency.setSmsDelivered(DateAndTime.getCurrentTimestampInMillis());
                }
            }

            if(alertDataSent == false){ // AZ3
                result = restClient.doPostAlert(applicationContext, 3, "", emergency.getAlertInfoToSend());
                // The last attempt does not update alertDataSent, since no later step reads it.
                if(result != null && result.toLowerCase().contains("antwort")) {
                    emergency.setSmsSended(DateAndTime.getCurrentTimestampInMillis());
                    emergency.setSmsDelivered(DateAndTime.getCurrentTimestampInMillis());
                }
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(JobParameters jobParameters) {
            jobService.jobFinished(jobParameters, false);
        }
    }
}
