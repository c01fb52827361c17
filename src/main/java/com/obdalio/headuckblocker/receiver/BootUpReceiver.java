/*
 * Decides at boot, after a package update, after a data conversion and after a delayed-start alarm
 * whether to start the block service and schedule jobs. A boot records its boot instant and, if
 * the service is enabled, sets an alarm that comes back here as DELAY_START ten seconds later.
 * Every path that is not a boot and does not return early ends in scheduleJobStart. That method
 * starts the service when allowed and always arms a one-second alarm to JobSchedulerReceiver. The
 * stored boot time lets later broadcasts tell whether BOOT_COMPLETED has already run for the
 * current boot.
 */
package com.obdalio.headuckblocker.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.JobSchedulerReceiver;
import com.obdalio.headuckblocker.ScheduleHelper;
import com.obdalio.headuckblocker.dev.R;

import app.notification.NotificationHelper;

import app.block.Convert64Util;
import app.block.Prefs;

import logging.Logger;
import logging.LoggerFactory;

/**
 * Receiver class that manages
 * --- ACTION_BOOT_COMPLETED
 * --- ACTION_CONVERT_COMPLETED / ACTION_CONVERT_ERROR
 * --- ACTION_MY_PACKAGE_REPLACED
 * --- ACTION_DELAY_START
 */
public class BootUpReceiver extends BroadcastReceiver {
    public static final Logger logger = LoggerFactory.getLogger("BootUpReceiver");

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ((action != null) && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // if boot completed intent, calculate boot time
            long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            // Wall-clock time minus uptime gives the boot instant. For example, now = 1,000,000 ms
            // with 60,000 ms elapsed stores 940,000.
            Prefs.putLong(bootTime, "app_boot_time_bootreceiver");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // launch service if user settings is enabled
            if (Prefs.getBoolean("app_block_service_enabled", false)) {

                if (isNokiaAutostartRequired()) {
                    // disable the blocking service setting
                    Prefs.putBoolean("app_block_service_enabled", false);
                }
                // delayed start of the app
                Intent delayIntent = new Intent(context, BootUpReceiver.class);
                delayIntent.setAction("com.obdalio.headuckblocker.action.DELAY_START");
                // FLAG_UPDATE_CURRENT reuses the same PendingIntent on repeated boots.
                // AlarmManager.set then replaces any earlier alarm for it instead of adding a
                // second one.
                PendingIntent pi = PendingIntent.getBroadcast(context, 1, delayIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
                // RTC_WAKEUP fires even if the device is asleep. The DELAY_START action reaches
                // the final else path and then scheduleJobStart.
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pi);
            }
        } else {
            if ((action != null) && (action.equals("com.obdalio.headuckblocker.action.CONVERT_COMPLETED") || action.equals("com.obdalio.headuckblocker.action.CONVERT_ERROR"))) {
                // if conversion completed intent, see if there are other lists to convert
                final int listType = intent.getIntExtra("ExtraListType", 0);
                int dbVersion;
                // Type 5 asks for the junk database version. Type 4 is treated as version 1, so
                // finishing it never starts a junk conversion and goes straight to
                // scheduleJobStart.
                switch (listType) {
                    case 5:
                        dbVersion = Convert64Util.getJunkDbVersion(context);
                        break;
                    case 4:
                        dbVersion = 1;
                        break;
                    default:
                        return;
                }

                // Version 0 means the junk data is still unconverted. Its conversion is started,
                // and job scheduling is left to the next completion broadcast.
                if (dbVersion==0) {
                    Convert64Util.startConvertJunk(true);
                    return;
                }
            } else {
                if ((action != null) && action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)){
                    // Check and show special notification if not done yet
                    final long msgLevel = Prefs.getLong("app_duck_msg_level", -1L);
                    if (msgLevel < 10L) {
                        Prefs.putLong(10L, "app_duck_msg_level");
                        NotificationHelper notificationHelper = new NotificationHelper();
                        notificationHelper.setContext(context);
                        notificationHelper.postNotification(9,
                            context.getString(R.string.text_special_notification_message),
                            context.getString(R.string.text_special_notification_message_long));
                    }
                }

                // see if service needs to auto-restart, job needs to be scheduled
                final long timeDiffMargin = 10000;
                long prevBootTime = Prefs.getLong("app_boot_time_bootreceiver", 0L);
                long laptime = SystemClock.elapsedRealtime();
                // If stored and current boot instants differ by at least 10 s while uptime is at
                // most 3,600,000 ms (one hour), BOOT_COMPLETED has not yet run for this boot, and
                // it will handle startup itself. For example, a stored 0 with 5 minutes of uptime
                // returns here.
                long timeDiff = Math.abs(prevBootTime - (System.currentTimeMillis() - laptime));
                // Recently booted but boot time of this boot not yet recorded: return
                if ((timeDiff >= timeDiffMargin) && (laptime <= timeDiffMargin*360)) {
                    return;
                }

                // start data conversion if needed
                int junkDbVersion = Convert64Util.getJunkDbVersion(context);
                int userDbVersion = Convert64Util.getUserDbVersion(context);
                // Only after a package update does unconverted data block startup. The user
                // database is converted before the junk one, and scheduling waits for the
                // CONVERT_COMPLETED or CONVERT_ERROR handling above.
                if ((action != null) && action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                    && ((junkDbVersion==0) || (userDbVersion==0))) {
                    if (userDbVersion==0) {
                        Convert64Util.startConvertUser(true);
                    } else {
                        Convert64Util.startConvertJunk(true);
                    }
                    return;
                }
            }
            // A null action also reaches this point and gets only the enabled check and the job
            // alarm.
            scheduleJobStart(context, action);
        }
    }

    /**
     * True only on API 28, with a manufacturer equal to NOKIA ignoring case, and with the
     * force-autostart switch off.
     */
    public static boolean isNokiaAutostartRequired() {
        if (Build.VERSION.SDK_INT != 28 || !"NOKIA".equalsIgnoreCase(Build.MANUFACTURER))
            return false;
        return !Prefs.getBoolean("switch_filter_force_autostart", false);
    }

    public static void scheduleJobStart(Context context, String action) {
        boolean enabled = Prefs.getBoolean("app_block_service_enabled", false);

        // DELAY_START starts the service even when the setting is off, and then turns the setting
        // on. The Nokia case suppresses both.
        if (enabled || "com.obdalio.headuckblocker.action.DELAY_START".equals(action)) {
            if (isNokiaAutostartRequired()) {
                // Without forced autostart, a Nokia phone on API 28 does not start the service here.
            } else {
                if (!enabled) {
                    Prefs.putBoolean("app_block_service_enabled", true);
                }
                ObdaLioApplication.startBlockService();
            }
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, JobSchedulerReceiver.class);
        // The job alarm is set on every call, whether or not the service was started. Its
        // FLAG_UPDATE_CURRENT PendingIntent makes a later call replace a pending alarm rather than
        // stack a new one.
        intent.setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_BOOT");
        PendingIntent operation = PendingIntent.getBroadcast(context, 2, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        ScheduleHelper.prepareJobSchedule();
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, operation);
    }
}
