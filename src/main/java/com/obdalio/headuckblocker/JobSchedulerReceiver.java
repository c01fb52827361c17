/*
 * Maps each of five scheduler broadcast actions to a JobScheduleService action, copies the extras
 * across and starts the service; the two static methods both rebuild the schedule the same way.
 */
package com.obdalio.headuckblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import base.ServiceStarter;

/**
 * Hands the scheduler's broadcasts (boot, trigger, job alarm, job end, network status) to
 * JobScheduleService as its actions.
 */
public class JobSchedulerReceiver extends BroadcastReceiver {

    public static void initSchedule() {
        ScheduleHelper.prepareJobSchedule();
    }

    public static void resetSchedule() {
        ScheduleHelper.prepareJobSchedule();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String serviceAction;
        // Boot, trigger, alarm and job end are renamed to the service's own action names.
        if ("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_BOOT".equals(action)) {
            serviceAction = "com.obdalio.headuckblocker.BOOT_COMPLETED_RESTORE_JOB";
        } else if ("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_TRIGGER".equals(action)) {
            serviceAction = "com.obdalio.headuckblocker.ACTION_TRIGGER_JOB";
        } else if ("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_ALARM".equals(action)) {
            serviceAction = "com.obdalio.headuckblocker.ACTION_UPDATE_ALARM_RECEIVER";
        } else if ("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_END_JOB".equals(action)) {
            serviceAction = "com.obdalio.headuckblocker.ACTION_JOB_ENDED";
        } else if ("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_NET_STATUS".equals(action)) {
            // The network-status action is passed through unchanged, so the service handles it
            // under the same name.
            serviceAction = action;
        } else {
            // Any other action starts nothing.
            return;
        }
        Intent serviceIntent = new Intent(context, JobScheduleService.class);
        serviceIntent.setAction(serviceAction);
        // Extras are copied only when present, so whatever the broadcast carried reaches the
        // service.
        if (intent.getExtras() != null) {
            serviceIntent.putExtras(intent.getExtras());
        }
        ServiceStarter.startService(context, serviceIntent);
    }
}
