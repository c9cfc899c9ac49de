/*
 * Sends the emergency's alert text as an SMS and records the outcome on the shared Emergency.
 * onStartJob zeroes the sent and delivered fields and runs sendSms through JobTask. sendSms
 * registers two one-shot receivers, then hands the message to SmsManager with pending intents that
 * fire those receivers on the send and delivery reports. jobFinished is called as soon as sendSms
 * returns, before either report arrives. The receivers live on the application context, so they
 * still fire after the job ends.
 */
package elverix.nothilfe.jobs;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.domain.enumeration.SmsConstants;
import elverix.nothilfe.helpers.DateAndTime;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.telephony.SmsManager;

public class SmsJobService extends JobService {
    private static Context applicationContext;
    private static Emergency emergency;

    @Override
    public boolean onStartJob(JobParameters params) {
        emergency = Locator.getEmergency(this.getApplicationContext());
        applicationContext = this.getApplicationContext();
        // Zeroed first, so a result code the receivers do not handle leaves 0 rather than a value
        // from an earlier send.
        emergency.setSmsSended(0);
        emergency.setSmsDelivered(0);

        // Do work.
        new JobTask(this).execute(params);

        return true;
    }

    /**
     * Depends on onStartJob having set the static context and emergency; until then both fields
     * are null.
     */
    public static void sendSms(){
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        Intent sentIntent = new Intent(SENT);
        Intent deliveredIntent = new Intent(DELIVERED);

        // Request code 0 and flags 0 mean each call with the same action gets back the existing
        // matching PendingIntent rather than a distinct one.
        PendingIntent sentPI = PendingIntent.getBroadcast(applicationContext, 0, sentIntent, 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(applicationContext, 0, deliveredIntent, 0);

        //---when the SMS has been sent---
        applicationContext.registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // RESULT_OK stores the local time; each listed error stores its SmsConstants code;
                // any other result code leaves the field unchanged.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        emergency.setSmsSended(DateAndTime.GetCurrentLocalTime());
                        break;

                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        emergency.setSmsSended(SmsConstants.Generic);
                        break;

                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        emergency.setSmsSended(SmsConstants.NoService);
                        break;

                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        emergency.setSmsSended(SmsConstants.NoPdu);
                        break;

                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        emergency.setSmsSended(SmsConstants.RadioOff);
                        break;
                }
                // Unregisters after the first report, so this receiver handles exactly one sent
                // broadcast.
                applicationContext.unregisterReceiver(this);
            }
        }, new IntentFilter(SENT));

        //---when the SMS has been delivered---
        applicationContext.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // RESULT_OK stores Delivered and RESULT_CANCELED stores NotDelivered; any other
                // code leaves the field unchanged before the receiver removes itself.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        emergency.setSmsDelivered(SmsConstants.Delivered);
                        break;

                    case Activity.RESULT_CANCELED:
                        emergency.setSmsDelivered(SmsConstants.NotDelivered);
                        break;
                }
                applicationContext.unregisterReceiver(this);
            }
        }, new IntentFilter(DELIVERED));

        SmsManager manager = SmsManager.getDefault();
        // A null service center address uses the default one. The call only hands the message over
        // and returns; the outcome comes later through sentPI and deliveredPI.
        manager.sendTextMessage(emergency.getSmsNumber(), null, emergency.getAlertInfoToSend(), sentPI, deliveredPI);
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
            // Runs on the AsyncTask background thread; jobFinished follows as soon as the message
            // is handed over, not after the reports.
            sendSms();
            return params[0];
        }

        @Override
        protected void onPostExecute(JobParameters jobParameters) {
            jobService.jobFinished(jobParameters, false);
        }
    }
}
