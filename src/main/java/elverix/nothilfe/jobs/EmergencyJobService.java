/*
 * A job service that does no work: starting reports work in progress, and stopping asks the
 * scheduler to reschedule.
 */
package elverix.nothilfe.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * EmergencyJobService
 */
public class EmergencyJobService extends JobService
{
	/**
	 * onStartJob
	 *
	 * @param params
	 * @return
	 */
	@Override
	public boolean onStartJob(JobParameters params)
	{
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		return true;
	}
}
