/*
 * Runs a scheduled job that requests license information through RestClient on a background
 * AsyncTask, making up to three attempts before reporting the job finished without rescheduling.
 */
package elverix.nothilfe.jobs;

import elverix.nothilfe.helpers.RestClient;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;

/**
 * LicenseJobService
 */
public class LicenseJobService extends JobService
{
	/**
	 * Assigned in onStartJob before the task starts, since the static nested task cannot reach the
	 * service's context.
	 */
	private static Context applicationContext;

	/**
	 * onStartJob
	 *
	 * @param params
	 * @return
	 */
	@Override
	public boolean onStartJob(final JobParameters params)
	{
		applicationContext = getApplicationContext();
		new JobTask(this).execute(params);

		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		return false;
	}

	private static class JobTask extends AsyncTask<JobParameters, Void, JobParameters>
	{
		private final JobService jobService;

		public JobTask(JobService jobService)
		{
			this.jobService = jobService;
		}

		/**
		 * doInBackground
		 *
		 * @param params
		 * @return
		 */
		@Override
		protected JobParameters doInBackground(JobParameters... params)
		{
			RestClient restClient = new RestClient();

			// 1) first try
			boolean ok = restClient.doGetLicenseInformation(applicationContext, 1);

			// Attempts stop at the first true result; the third attempt's result is ignored.
			if (!ok)
			{
				// 2) second try
				ok = restClient.doGetLicenseInformation(applicationContext, 2);

				if (!ok)
				{
					// 3) third try
					restClient.doGetLicenseInformation(applicationContext, 3);
				}
			}

			return params[0];
		}

		@Override
		protected void onPostExecute(JobParameters params)
		{
			// Runs on the main thread after doInBackground; false means the job is not
			// rescheduled.
			jobService.jobFinished(params, false);
		}
	}
}
