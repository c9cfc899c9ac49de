/*
 * A job service whose start and stop callbacks do no work and only return true.
 */
package elverix.nothilfe.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * BleJobService
 */
public class BleJobService extends JobService
{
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
