/*
 * Schedules a one-shot system job whose only constraint is the network type chosen from two flags.
 * When the job runs, it broadcasts the net-status action to JobSchedulerReceiver and finishes.
 * schedule and cancel share JOB_ID, so scheduling again replaces the pending job instead of adding
 * a second one.
 */
package com.obdalio.headuckblocker;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * From API 24: a system job that runs once the network the waiting jobs need is up, and then
 * tells the scheduler through JobSchedulerReceiver.
 */
@TargetApi(24)
public class NetStatusJobService extends JobService {
    public static final int JOB_ID = 1001;

    public static void schedule(Context context, boolean unmeteredOnly, boolean notRoaming) {
        // unmeteredOnly takes precedence: with both flags true, the type is
        // NETWORK_TYPE_UNMETERED.
        int networkType = unmeteredOnly ? JobInfo.NETWORK_TYPE_UNMETERED
                : notRoaming ? JobInfo.NETWORK_TYPE_NOT_ROAMING : JobInfo.NETWORK_TYPE_ANY;
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, NetStatusJobService.class))
                .setRequiredNetworkType(networkType)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    public static void cancel(Context context) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent(this, JobSchedulerReceiver.class);
        intent.setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_NET_STATUS");
        sendBroadcast(intent);
        // false because the only work is the broadcast, so the job is finished on return and
        // nothing stays pending.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
