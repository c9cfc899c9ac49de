/*
 * Abstract bound Service that schedules Runnables through AlarmManager broadcasts to
 * AlarmReceiverService and runs them on new threads when an alarm arrives. postDelayedService
 * cancels any pending alarm for the same Runnable, registers or updates it in a static list that
 * gives each Runnable a request code, then sets a wakeup alarm carrying the item's id.
 * ExecuteRunnable looks items up by that id and starts each undelivered match. Once
 * TerminateRunningService sets IsAppFinish, no more scheduling takes place and the service stops.
 */
package elverix.nothilfe.doze.OldStuff;

import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.services.ServiceBLE;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public abstract class ServiceBase extends Service
{
	public boolean IsAppFinish = false;
	private static AlarmManager alarmManager;
	private static GeneralConfiguration generalConfiguration;

	private static ArrayList<AlarmServiceRunItem> runnableItems = new ArrayList<AlarmServiceRunItem>();
	private static AlarmServiceState _serviceState = new AlarmServiceState();
	private Context _Servicecontext;

	public static synchronized AlarmServiceState getServiceState()
	{
		return _serviceState;
	}

	/**
	 * Bound clients get this instance back through getService and call its methods directly.
	 */
	private IBinder binder = new InnerBinder();
	public class InnerBinder extends Binder
	{
		public ServiceBase getService()
		{
			return ServiceBase.this;
		}
	}

	public void setTerminateListener(ITerminateListener terminateListener)
	{
		this.terminateListener = terminateListener;
	}

	public static interface ITerminateListener
	{
		void onTerminate(String reason);
	}

	protected ITerminateListener terminateListener = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	private void StopSelf()
	{
		try
		{
			stopSelf();
		}
		catch (Exception ex1)
		{
		}
	}

	public void TerminateRunningService()
	{
		try
		{
			// Set before stopping so postDelayedService and AddRunnable refuse any later
			// scheduling.
			IsAppFinish = true;
		}
		catch (Exception ex1)
		{
		}

		try
		{
			stopSelf();
		}
		catch (Exception ex1)
		{
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}

	public void StartTasks(Context context, Intent intent) throws Exception
	{
		if (generalConfiguration == null)
		{
			generalConfiguration = GeneralConfiguration.getInstance(context);
		}
		if (generalConfiguration.isBle())
		{
			// Expects an "id" extra on the incoming intent; it is forwarded only when the
			// configuration enables BLE.
			ServiceBLE.ExecuteRunnable(intent.getExtras().getString("id"), "Ble");
		}
	}

	public void cancelDelayedService( Runnable r, Context context)
	{
		try
		{
			AlarmServiceRunItem alarmServiceRunItem = null;

			for (AlarmServiceRunItem i : runnableItems)
			{
				// Items match by Runnable equals, which for a plain Runnable means the same
				// instance.
				if (i.r.equals(r))
				{
					alarmServiceRunItem = i;
					break;
				}
			}

			if (alarmServiceRunItem == null)
				return;


			try
			{
				Intent alarmRepeatedScheduleServiceIntent = new Intent(context, AlarmReceiverService.class);
				// Built with the same component and request code as when scheduled; PendingIntent
				// matching ignores extras, so this finds the scheduled alarm for cancel.
				PendingIntent alarmPendingRepeatedScheduleServiceIntent = PendingIntent.getBroadcast(context, alarmServiceRunItem.requestCode, alarmRepeatedScheduleServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				if (alarmManager == null) {
					alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				}
				alarmManager.cancel(alarmPendingRepeatedScheduleServiceIntent);
			}
			catch (Exception ex)
			{
				Log.e("AlarmManager cancel", ex.getMessage());
			}

		}
		catch (Exception ex)
		{

		}
	}

	public void postDelayedService(Runnable r, long millisec, Context context)
	{
		if (IsAppFinish)
			return;

		_Servicecontext = context;

		if (alarmManager == null) {
			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		}

		try
		{
			// Cancelling first makes a reschedule replace the pending alarm instead of adding a
			// second one.
			cancelDelayedService(r, context);
		}
		catch (Exception ex)
		{

		}

		AlarmServiceRunItem alarmServiceRunItem = new AlarmServiceRunItem();
		alarmServiceRunItem.id = UUID.randomUUID().toString();
		alarmServiceRunItem.r = r;
		alarmServiceRunItem.milliseconds = millisec;

		// May return the existing item for this Runnable, which keeps its request code, in place
		// of the new one.
		alarmServiceRunItem = AddRunnable(alarmServiceRunItem);
		if (alarmServiceRunItem == null)
			return;

		Intent alarmRepeatedScheduleServiceIntent = new Intent(context, AlarmReceiverService.class);
		alarmRepeatedScheduleServiceIntent.putExtra("id", alarmServiceRunItem.id);

		// FLAG_UPDATE_CURRENT replaces the extras, so the alarm delivers the newest id.
		PendingIntent alarmPendingRepeatedScheduleServiceIntent = PendingIntent.getBroadcast(context, alarmServiceRunItem.requestCode, alarmRepeatedScheduleServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar then = Calendar.getInstance();
		// Used only by the pre-KitKat branch; the int cast limits the delay to about 24.8 days.
		then.add(Calendar.MILLISECOND, (int) millisec);
		final long triggerAt = System.currentTimeMillis() + millisec;

		// On M and later setExactAndAllowWhileIdle fires even in Doze; from KitKat, set is
		// inexact, so setExact is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmPendingRepeatedScheduleServiceIntent);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, alarmPendingRepeatedScheduleServiceIntent);
		}
		else
		{
			alarmManager.set(AlarmManager.RTC_WAKEUP, then.getTimeInMillis(), alarmPendingRepeatedScheduleServiceIntent);
		}
	}

	private AlarmServiceRunItem AddRunnable(AlarmServiceRunItem alarmServiceRunItem)
	{
		if (IsAppFinish)
			return null;

		// The request code is the item's 1-based position in the list
		int requestCode = 1;
		// Example: with A and B listed, adding C counts past both and gives C code 3; re-adding B
		// returns B with code 2 and its new id.
		for (AlarmServiceRunItem i : runnableItems)
		{
			if (i.r.equals(alarmServiceRunItem.r))
			{
				i.IsDelivered = false;
				i.id = alarmServiceRunItem.id;
				i.milliseconds = alarmServiceRunItem.milliseconds;
				return i;
			}

			requestCode++;
		}

		alarmServiceRunItem.IsDelivered = false;
		alarmServiceRunItem.requestCode = requestCode;
		runnableItems.add(alarmServiceRunItem);
		return alarmServiceRunItem;
	}

	public static void ExecuteRunnable(String id, String s)
	{
		for (AlarmServiceRunItem i : runnableItems)
		{
			if (i.id.equals(id))
			{
				// Stops one item from being started twice; AddRunnable clears the flag when the
				// item is rescheduled.
				if (i.IsDelivered == true)
					continue;

				i.IsDelivered = true;
				// Each runnable runs on its own new thread so the caller is not blocked.
				Thread t = new Thread(i.r);
				t.start();
			}
		}
	}
}
