/*
 * Runs a scheduled job that downloads BLE unit data through RestClient on a background AsyncTask
 * and stores it in BlueToothConfiguration. It makes up to three attempts and stops at the first
 * accepted response. The job is then reported finished without rescheduling.
 */
package elverix.nothilfe.jobs;

import elverix.nothilfe.app.Locator;
import elverix.nothilfe.configuration.BlueToothConfiguration;
import elverix.nothilfe.data_transferrable_objects.DtoBleUnits;
import elverix.nothilfe.domain.business.Emergency;
import elverix.nothilfe.helpers.RestClient;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;

/**
 * GeBleUnitsJobService
 */
public class GeBleUnitsJobService extends JobService
{
	private static Emergency emergency = null;

	private static Context applicationContext;
	private static BlueToothConfiguration blueToothConfiguration;

	/**
	 * onStartJob
	 *
	 * @param params
	 * @return
	 */
	@Override
	public boolean onStartJob(final JobParameters params)
	{
		// These statics are set on each start, before the task is launched; the task itself reads
		// only applicationContext.
		emergency = Locator.getEmergency(getApplicationContext());

		applicationContext = getApplicationContext();
		blueToothConfiguration = BlueToothConfiguration.getInstance(applicationContext);

		new JobTask(this).execute(params);

		// True keeps the job alive until onPostExecute calls jobFinished.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		// False means a stopped job is not rescheduled.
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
			BlueToothConfiguration localBlueToothConfiguration = BlueToothConfiguration.getInstance(applicationContext);

			RestClient restClient = new RestClient();

			// 1) first try to GET Ble Units
			DtoBleUnits bleUnits = restClient.doGetBleUnits(applicationContext, 1);

			 // The first attempt is accepted when the unit list itself is non-null.
			 if (bleUnits != null && bleUnits.getBleUnits() != null)
			 {
				 localBlueToothConfiguration.setBleUnits(bleUnits.getBleUnits());
			 }
			 else
			 {
				// 2) second try to GET Ble Units
				 bleUnits = restClient.doGetBleUnits(applicationContext, 2);

				 // The second and third attempts accept any response whose getZeitstempel() is
				 // non-null, without checking getBleUnits().
				 if (bleUnits != null && bleUnits.getZeitstempel() != null)
				 {
					 localBlueToothConfiguration.setBleUnits(bleUnits.getBleUnits());
				 }
				 else
				 {
					 // 3) third try to GET Ble Units
					 bleUnits = restClient.doGetBleUnits(applicationContext, 3);

					 if (bleUnits != null && bleUnits.getZeitstempel() != null)
					 {
						 localBlueToothConfiguration.setBleUnits(bleUnits.getBleUnits());
					 }
				 }
			 }

			// The parameters pass through to onPostExecute, which needs them for jobFinished.
			return params[0];
		}

		@Override
		protected void onPostExecute(JobParameters params)
		{
			jobService.jobFinished(params, false);
		}
	}
}
