/*
 * Handles boot and app-update broadcasts in two passes. A boot-completed broadcast only arms a
 * wake-up alarm that sends an action-less broadcast back to this same receiver ten seconds later.
 * Any other delivery, whether that self-broadcast or a package-replaced broadcast, runs the
 * start-up work. That work shows a one-off notification after an update, guarded by the stored
 * message level, and restarts the block service when its preference is on. It then calls
 * JobSchedulerReceiver.initSchedule and arms a one-second alarm to that receiver.
 */
package com.obdalio.headuckblocker;

import app.block.Prefs;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obdalio.headuckblocker.dev.R;

public class BootUpReceiver extends BroadcastReceiver {
	final static logging.Logger LOG = logging.LoggerFactory.getLogger("BootUpReceiver");
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Send a broadcast without action back to this receiver, which runs the start-up work below
			Intent mAlarmReceiver = new Intent(context, BootUpReceiver.class);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// A second boot broadcast yields the same PendingIntent, so AlarmManager.set replaces
			// the earlier alarm instead of adding another one.
			PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 1, mAlarmReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC_WAKEUP takes an absolute wall-clock time, so the delay is added to the present.
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000L, mAlarmSender);
		} else {
			// Every action other than boot-completed lands in this branch, including the null
			// action of the self-sent alarm broadcast. The update checks below only decide about
			// the notification, while the service and schedule work after them runs for every such
			// delivery.
			if (action != null && action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
				long level = Prefs.getLong("app_duck_msg_level", -1L);
				LOG.debug("MY_PACKAGE_REPLACED received, msg level = {}", level );
				// The level reads -1 when it was never stored, so the notification shows on the
				// first update seen. Storing 1 keeps later updates from showing it again.
				if (level < 1L) {
					Prefs.putLong("app_duck_msg_level", 1L);
					NotificationHelper notifHelper = new NotificationHelper(context);
					String notifMsg = context.getString(R.string.text_special_notification_message);
					String notifMsgLong = context.getString(R.string.text_special_notification_message_long);
					notifHelper.showNotification(9, notifMsg, notifMsgLong);
				}
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 && action != null && action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				long level = Prefs.getLong("app_duck_msg_level", -1L);
				LOG.debug("PACKAGE_REPLACED received, msg level = {}", level );
				if (level < 1L) {
					Prefs.putLong("app_duck_msg_level", 1L);
					NotificationHelper notifHelper = new NotificationHelper(context);
					String notifMsg = context.getString(R.string.text_special_notification_message);
					String notifMsgLong = context.getString(R.string.text_special_notification_message_long);
					notifHelper.showNotification(9, notifMsg, notifMsgLong);
				}
			}
			if( Prefs.getBoolean("app_block_service_enabled", false)) {
				ObdaLioApplication.startBlockService();
			}
			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        Intent alarmIntent = new Intent(context, JobSchedulerReceiver.class);
	        alarmIntent.setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_BOOT");
	        PendingIntent pAlarmIntent = PendingIntent.getBroadcast(context, 2, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        // initSchedule is called before the alarm is armed, so it has already run by the time
	        // JobSchedulerReceiver gets the boot-schedule action one second later.
	        JobSchedulerReceiver.initSchedule();
	        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L, pAlarmIntent);
		}
	}
}
