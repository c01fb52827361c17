/*
 * Runs a scheduler for named background jobs whose in-memory states live in the ScheduleHelper
 * singleton. Each handled intent restores saved state on the first run in the process, updates
 * states for the action, re-checks time and network constraints, and starts the first job found
 * with all constraints met. It then arms or disarms the receivers that report network changes and
 * rewrites the job-state file when its text changed. scheduleNextWindow turns retry backoff or
 * daily timing into a timeMin constraint and an alarm. setAlarm, cancelAlarm and createAlarmIntent
 * pair each alarm with its job by name. The static flags sFirstRun and sRescheduleNeeded carry
 * state between intents.
 */
package com.obdalio.headuckblocker;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import app.core.StoreException;

import logging.Logger;
import logging.LoggerFactory;

import app.net.NetworkStatus;

import app.notification.NotificationHelper;

import app.core.Record;

import app.block.Prefs;

import app.codec.ByteCodec;

import base.ServiceStarter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

public class JobScheduleService extends ServiceStarter {
    public static final Logger LOG = LoggerFactory.getLogger("JobScheduleService");

    /**
     * Starts true and is cleared after the first onHandleIntent pass. Being static and volatile,
     * it outlives a single service instance in the process, so the state file is read only once
     * per process.
     */
    public static volatile boolean sFirstRun = true;
    /**
     * While true, the constraint pass starts no job. It is set when a job is started or a restored
     * job is found still marked running, and cleared when ACTION_JOB_ENDED arrives for a job
     * present in jobStates.
     */
    public static volatile boolean sRescheduleNeeded = false;
    /**
     * Created in onCreate and released in onDestroy. onHandleIntent uses it to post the foreground
     * notification.
     */
    public NotificationHelper wakefulHelper = null;

    public JobScheduleService() {
        super("JobScheduleService");
    }

    /**
     * Fixed order: detect a reboot, restore or reschedule states, apply the action, evaluate
     * constraints and maybe start a job, update the network receivers, publish the next update
     * check, then persist all states. The early returns for a missing intent, action or extras
     * skip every later step, including the file write.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Check if boot time has changed, indicating the phone has been restarted
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long prevBootTime = prefs.getLong("app_boot_time", 0);
        // Wall-clock time minus time since boot gives the wall-clock instant of the boot, which
        // stays about constant until the device restarts.
        long currentBootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // A 10-second tolerance absorbs small clock jitter. Example: stored 1,000,000 and computed
        // 1,004,000 differ by 4,000, so no reboot is assumed. A stored value of 0 (never saved) or
        // a wall-clock change of more than 10 s also counts as changed.
        boolean bootTimeChanged = Math.abs(prevBootTime - currentBootTime) > 10000;
        if (bootTimeChanged) {
            prefs.edit().putLong("app_boot_time", currentBootTime).apply();
        }

        Bundle extras = intent.getExtras();
        // Show foreground notification if the service was started as a foreground service
        if (extras != null && extras.getBoolean(FOREGROUND_EXTRA, false)) {
            // Depends on onCreate having already created wakefulHelper.
            wakefulHelper.postNotification(18, null, null);
        }

        /**
         * Schedule jobs for next window
         */
        ScheduleHelper scheduleHelper = ScheduleHelper.getInstance();
        // These two flags feed scheduleNextWindow as needReschedule and rescheduleImmediately for
        // jobs that are restored or pending here.
        boolean schedResched = action.equals("com.obdalio.headuckblocker.ACTION_TRIGGER_RESCHEDULE_JOB");
        boolean schedImmed = action.equals("com.obdalio.headuckblocker.ACTION_TRIGGER_IMMEDIATE_JOB");
        boolean isFirstRun = sFirstRun;
        // Only the first run reads the file. On an IOException, savedState becomes null, which
        // forces the final write to run.
        if (isFirstRun) {
            // Load the saved job states
            String savedState;
            try {
                byte[] data = scheduleHelper.stateFile.readFully();
                savedState = new String(data, "UTF-8");
            } catch (IOException e) {
                savedState = null;
            }
            // The static savedState is both the restore source and the baseline that the end of
            // this method compares against before writing.
            ScheduleHelper.savedState = savedState;
        }
        JobState jSchedule;
        // Without a registry no job state can be created, so restore and pending scheduling are
        // both skipped.
        if (scheduleHelper.client.registry != null) {
            HashSet<String> schedules = new HashSet<>();
            // Each pending flag is cleared as it is read, so a request is acted on once. The job
            // name goes into schedules for a fresh schedule instead of a restore.
            if (Prefs.getBoolean("app_update_pending", false)) {
                Prefs.putBoolean("app_update_pending", false);
                schedules.add("update");
            }
            if (Prefs.getBoolean("app_report_pending", false)) {
                Prefs.putBoolean("app_report_pending", false);
                schedules.add("report");
            }

            // Each line of the saved text holds one job as a JSON Record. Lines that fail to parse
            // are skipped without stopping the loop.
            if (isFirstRun && ScheduleHelper.savedState != null && ScheduleHelper.savedState.length() > 0) {
                String[] lines = ScheduleHelper.savedState.split("\n");
                for (String line : lines) {
                    Record params;
                    try {
                        params = new Record();
                        params.fromJson(line);
                    } catch (StoreException e) {
                        continue;
                    }
                    String jobName;
                    try {
                        // The "key" entry holds the job name. A line without it is skipped.
                        byte[] keyBytes = params.buffer.getBytes("key");
                        jobName = (keyBytes != null) ? new String(keyBytes, "UTF-8") : null;
                    } catch (UnsupportedEncodingException e) {
                        jobName = null;
                    }
                    if (jobName == null) {
                        continue;
                    }
                    // A null result means the registry no longer knows this name. The job is then
                    // dropped from jobStates further down.
                    jSchedule = scheduleHelper.client.registry.createJobState(jobName);
                    // Known jobs without a pending request are restored field by field. Pending or
                    // unknown jobs take the else branch, which cancels the old alarm and schedules
                    // fresh.
                    if (!schedules.contains(jobName) && jSchedule != null) {
                        // Restore job state
                        jSchedule.runOnce = false;
                        byte[] retryBytes = params.buffer.getBytes("retries");
                        if (retryBytes != null) {
                            jSchedule.retries = ByteCodec.toInt(retryBytes);
                        }
                        jSchedule.passive = ScheduleHelper.parseBoolean(params.buffer.getBytes("passive"));
                        jSchedule.running = ScheduleHelper.parseBoolean(params.buffer.getBytes("running"));
                        jSchedule.alarmScheduled = ScheduleHelper.parseBoolean(params.buffer.getBytes("alarmScheduled"));
                        jSchedule.maybeReady = ScheduleHelper.parseBoolean(params.buffer.getBytes("maybeReady"));
                        jSchedule.expireTimeMillis = ScheduleHelper.parseLong(params.buffer.getBytes("expireTimeMillis"));
                        // The alarm bounds are written only for jobs with alarmScheduled, so they
                        // are read only in that case.
                        if (jSchedule.alarmScheduled) {
                            jSchedule.alarmStart = ScheduleHelper.parseLong(params.buffer.getBytes("alarmStart"));
                            jSchedule.alarmEnd = ScheduleHelper.parseLong(params.buffer.getBytes("alarmEnd"));
                        }
                        // Constraints are stored under indexed keys. The loop stops at the first
                        // missing name but skips an index that has no value. Example: names at 0,
                        // 1 and 2 with no value at 1 restore constraints 0 and 2.
                        jSchedule.constraints.clear();
                        for (int consIndex = 0; ; consIndex++) {
                            byte[] nameBytes = params.buffer.getBytes("consname." + consIndex);
                            if (nameBytes == null) {
                                break;
                            }
                            byte[] valueBytes = params.buffer.getBytes("consvalue." + consIndex);
                            if (valueBytes == null) {
                                continue;
                            }
                            JobState.Constraint constraint = new JobState.Constraint();
                            try {
                                constraint.name = new String(nameBytes, "UTF-8");
                                constraint.value = new String(valueBytes, "UTF-8");
                                constraint.satisfied = ScheduleHelper.parseBoolean(
                                        params.buffer.getBytes("conssatisfied." + consIndex));
                            } catch (UnsupportedEncodingException e) {
                                continue;
                            }
                            jSchedule.addConstraint(constraint);
                        }
                        // AlarmManager alarms do not survive a reboot, so a saved alarm is armed
                        // again. Without usable bounds (-1), the job is marked as having no alarm.
                        if (bootTimeChanged && jSchedule.alarmScheduled) {
                            // Boot time changed (so need to reschedule alarm)
                            if (jSchedule.alarmStart != -1 && jSchedule.alarmEnd != -1) {
                                setAlarm(jSchedule);
                            } else {
                                jSchedule.alarmScheduled = false;
                            }
                        }
                        // A job saved as running is force-ended through JobSchedulerReceiver with
                        // a reschedule request. sRescheduleNeeded keeps this pass from starting
                        // another job meanwhile.
                        if (jSchedule.running) {
                            // If running on startup, forcibly stop job and reschedule
                            Intent receiveIntent = new Intent(this, JobSchedulerReceiver.class);
                            receiveIntent.setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_END_JOB");
                            receiveIntent.putExtra("jobName", jSchedule.name);
                            receiveIntent.putExtra("needReschedule", true);
                            sendBroadcast(receiveIntent);
                            sRescheduleNeeded = true;
                        }
                    } else {
                        // A throwaway state carrying only the name is enough to cancel the old
                        // alarm, because createAlarmIntent builds the PendingIntent from the name
                        // alone.
                        JobState state = new JobState(jobName);
                        state.alarmScheduled = ScheduleHelper.parseBoolean(params.buffer.getBytes("alarmScheduled"));
                        cancelAlarm(state);
                        if (jSchedule != null) {
                            scheduleNextWindow(jSchedule, schedResched, schedImmed);
                        }
                        // Removing the name keeps the pending loop below from scheduling this job
                        // a second time.
                        schedules.remove(jobName);
                    }
                    if (jSchedule != null) {
                        scheduleHelper.jobStates.put(jobName, jSchedule);
                    } else {
                        scheduleHelper.jobStates.remove(jobName);
                    }
                }
            }
            // Pending jobs not handled during restore get a fresh state. Outside the first run,
            // the old in-memory state's alarm is cancelled first. On the first run, no prior
            // in-memory state is consulted.
            for (String jobName : schedules) {
                JobState jSchedStates = scheduleHelper.client.registry.createJobState(jobName);
                JobState state = isFirstRun ? null : scheduleHelper.jobStates.get(jobName);
                if (state != null) {
                    cancelAlarm(state);
                }
                if (jSchedStates != null) {
                    scheduleNextWindow(jSchedStates, schedResched, schedImmed);
                }
                if (jSchedStates != null) {
                    scheduleHelper.jobStates.put(jobName, jSchedStates);
                } else {
                    scheduleHelper.jobStates.remove(jobName);
                }
            }
        }
        // Cleared even when the registry was null, so no later intent in this process restores
        // from the file.
        if (sFirstRun) {
            sFirstRun = false;
        }

        //CODE to run only when constraint satisfaction calculation is really needed
        boolean processConstraintUpdate = true;
        JobState nextJob = null;
        // Network changes need no action-specific work; the shared evaluation below re-checks the
        // net constraints.
        if (action.equals("com.obdalio.headuckblocker.ACTION_UPDATE_NET_RECEIVER")
                || action.equals("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_NET_STATUS")) {
            // Network status changed, update now
        }
        else if (action.equals("com.obdalio.headuckblocker.ACTION_JOB_ENDED")) {
            if (extras == null) {
                return;
            }
            String jobName = extras.getString("jobName");
            if (jobName != null) {
                boolean needReschedule = extras.getBoolean("needReschedule");
                JobState state = ScheduleHelper.getInstance().jobStates.get(jobName);
                if (state != null) {
                    if (state.running) {
                        state.running = false;
                    }
                    sRescheduleNeeded = false;
                    scheduleNextWindow(state, needReschedule, false);
                }
            }
        }
        else if (action.equals("com.obdalio.headuckblocker.ACTION_UPDATE_ALARM_RECEIVER")) {
            if (extras == null) {
                return;
            }
            String jobName = extras.getString("jobName");
            if (jobName != null) {
                nextJob = scheduleHelper.jobStates.get(jobName);
                if (nextJob != null) {
                    nextJob.alarmScheduled = false;
                }
            } else {
                nextJob = null;
            }
        }
        else if (action.equals("com.obdalio.headuckblocker.ACTION_TRIGGER_RESCHEDULE_JOB")
                || action.equals("com.obdalio.headuckblocker.ACTION_TRIGGER_IMMEDIATE_JOB")
                || action.equals("com.obdalio.headuckblocker.ACTION_TRIGGER_JOB")
                || (action.equals("com.obdalio.headuckblocker.BOOT_COMPLETED_RESTORE_JOB") && bootTimeChanged)
                ) {
            // At least something occurred that will change the constraint status
        } else {
            // Other actions skip evaluation but still update the receivers and persist the state.
            processConstraintUpdate = false;
        }
        if (processConstraintUpdate) {
            /**
             * For constraints that depend on elapsedtime use currentTime
             */
            ScheduleHelper sScheduleHelper = ScheduleHelper.getInstance();
            long currentTime = System.currentTimeMillis();
            // Running jobs are skipped. A timeMin constraint holds an epoch-millisecond value.
            // Once the current time reaches it, the constraint is removed rather than marked
            // satisfied, so it no longer blocks startIfConstraintsMet.
            for (JobState jState : sScheduleHelper) {
                if (jState.running) {
                    continue;
                }
                Iterator<JobState.Constraint> iterator = jState.constraints.iterator();
                while (iterator.hasNext()) {
                    JobState.Constraint constraint = iterator.next();
                    if ("timeMin".equals(constraint.name)) {
                        long consTime = 0;
                        String consValue = constraint.value;
                        try {
                            // An unparseable value leaves consTime at 0, so the constraint counts
                            // as met and is removed.
                            consTime = Long.valueOf(consValue);
                        } catch (NumberFormatException e) {
                            //Just don't parse if wrong
                        }
                        boolean metConstraint = (currentTime >= consTime);
                        if (metConstraint) {
                            // Once met remove the constraint
                            iterator.remove();
                            jState.maybeReady = true;
                        } else {
                            jState.maybeReady = false;
                        }
                    }
                }
            }
            ScheduleHelper currScheduleHelper = ScheduleHelper.getInstance();
            // maybeReady changes only when a net constraint's satisfied flag flips. Unchanged
            // flags leave it alone.
            int currentNetType = NetworkStatus.getNetworkType();
            for (JobState jState : currScheduleHelper) {
                for (JobState.Constraint constraint : jState.constraints) {
                    if ("net".equals(constraint.name)) {
                        boolean metNet = JobState.isNetSatisfied(currentNetType, constraint.value);
                        if (constraint.satisfied != metNet) {
                            constraint.satisfied = metNet;
                            if (metNet && !jState.running) {
                                jState.maybeReady = true;
                            } else {
                                jState.maybeReady = false;
                            }
                        }
                    }
                }
            }
            // nextJob, the job whose alarm fired, is tried first. If it is null or not startable,
            // all jobs are scanned until one returns true. A running job whose constraints all
            // hold also returns true and ends the scan.
            if (!sRescheduleNeeded && (nextJob == null || !startIfConstraintsMet(nextJob))) {
                for (JobState state : ScheduleHelper.getInstance()) {
                    if (startIfConstraintsMet(state)) {
                        break;
                    }
                }
            }
        }

        // Update connectivity Listener
        ScheduleHelper jobStates = ScheduleHelper.getInstance();
        // Aggregated over non-running jobs only. A job's net needs count toward listening only
        // when it has no pending alarm and is not passive.
        boolean useNetwork = false;
        boolean noRoaming = false;
        boolean unmetenredOnly = false;
        boolean hasRunningJob = false;
        boolean needAlarmServices = false;
        for (JobState jState : jobStates) {
            if (jState.running) {
                hasRunningJob = true;
            } else {
                boolean netOnly = false;
                boolean noRoamingForThis = false;
                boolean unmeteredOnlyForThis = false;
                for (JobState.Constraint constraint : jState.constraints) {
                    if ("net".equals(constraint.name)) {
                        netOnly = true;
                        if ("nonroam".equals(constraint.value)) {
                            noRoamingForThis = true;
                        } else if ("unmetered".equals(constraint.value)) {
                            unmeteredOnlyForThis = true;
                        }
                    }
                }
                if (jState.alarmScheduled) {
                    needAlarmServices = true;
                } else if (netOnly && !jState.passive) {
                    useNetwork = true;
                    unmetenredOnly |= unmeteredOnlyForThis;
                    noRoaming |= noRoamingForThis;
                }
            }
        }
        // The scheduler receiver stays enabled while alarms are pending, a job runs, or network
        // listening is needed on API 24 and later. Otherwise it is disabled without killing the
        // app.
        if (needAlarmServices || hasRunningJob || (useNetwork && Build.VERSION.SDK_INT >= 24)) {
            // Alarms or running jobs need the scheduler receiver
            ScheduleHelper.enableSchedulerReceiver();
        } else {
            Context appContext = ScheduleHelper.getInstance().client.context;
            ComponentName receiverComponent =
                    new ComponentName(appContext, JobSchedulerReceiver.class);
            PackageManager pm = appContext.getPackageManager();
            pm.setComponentEnabledSetting(
                    receiverComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
            );
        }
        // API 24 and later use NetStatusJobService for network callbacks. Older versions toggle
        // the manifest receiver NetStatusLegacyReceiver.
        if (Build.VERSION.SDK_INT >= 24) {
            if (useNetwork) {
                // Unmetered-only applies only when no job asks for non-roaming. Example: job A
                // wants "unmetered" and job B wants "nonroam", so the request is unmetered false
                // and non-roaming true.
                boolean unmeteredOnlyForAll = unmetenredOnly && !noRoaming;
                NetStatusJobService.schedule(this, unmeteredOnlyForAll, noRoaming);
            } else {
                NetStatusJobService.cancel(this);
            }
        } else {
            if (useNetwork) {
                ComponentName receiverComponent =
                        new ComponentName(this, NetStatusLegacyReceiver.class);
                getPackageManager().setComponentEnabledSetting(
                        receiverComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            } else {
                ComponentName receiverComponent =
                        new ComponentName(this, NetStatusLegacyReceiver.class);
                getPackageManager().setComponentEnabledSetting(
                        receiverComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }

        /**
         * Write next update check
         */
        String updateCheckTime = "";
        // The value is "start end" from the alarm bounds, "net" while a net constraint is unmet,
        // or empty. It is left unpublished while the update job runs. With no "update" job, an
        // empty value is published.
        boolean updateJobRunning = false;
        for (JobState jState : scheduleHelper) {
            if ("update".equals(jState.name)) {
                if (jState.running) {
                    updateJobRunning = true;
                    break;
                }
                if (!jState.alarmScheduled) {
                    boolean hasNetConstraint = false;
                    for (JobState.Constraint constraint : jState.constraints) {
                        if ("net".equals(constraint.name)) {
                            if (!constraint.satisfied) {
                                hasNetConstraint = true;
                                break;
                            }
                        }
                    }
                    updateCheckTime = hasNetConstraint ? "net" : "";
                } else {
                    updateCheckTime = new StringBuilder(Long.toString(jState.alarmStart))
                            .append(" ").append(Long.toString(jState.alarmEnd)).toString();
                }
                break;
            }
        }
        if (!updateJobRunning) {
            String oldUpdateCheckTime = Prefs.getString("junkdb_next_update_check", "");

            // The preference is written only when the value changed.
            if (!oldUpdateCheckTime.equals(updateCheckTime)) {
                Prefs.putString("junkdb_next_update_check", updateCheckTime);
            }
        }

        // Writes one Record per job, using the same keys the restore loop reads. Constraint
        // indexes follow iteration order, starting at 0 with no gaps, which the restore loop's
        // stop-at-first-missing-name rule depends on.
        StringBuilder fileString = new StringBuilder();
        boolean isFirstLine = true;
        for (JobState jState : scheduleHelper) {
            if (!isFirstLine) {
                fileString.append("\n");
            } else {
                isFirstLine = false;
            }
            Record params = new Record();
            params.buffer.put("key", jState.name, true);
            params.buffer.put("retries", String.valueOf(jState.retries), true);
            params.buffer.put("passive", String.valueOf(jState.passive), true);
            params.buffer.put("expireTimeMillis", String.valueOf(jState.expireTimeMillis), true);
            params.buffer.put("running", String.valueOf(jState.running), true);
            params.buffer.put("alarmScheduled", String.valueOf(jState.alarmScheduled), true);
            // The bounds are saved only together with alarmScheduled, which matches how restore
            // reads them.
            if (jState.alarmScheduled) {
                params.buffer.put("alarmStart", String.valueOf(jState.alarmStart), true);
                params.buffer.put("alarmEnd", String.valueOf(jState.alarmEnd), true);
            }
            params.buffer.put("maybeReady", String.valueOf(jState.maybeReady), true);
            int consIndex = 0;
            for (JobState.Constraint constraint : jState.constraints) {
                params.buffer.put("consname." + consIndex, constraint.name, true);
                params.buffer.put("consvalue." + consIndex, constraint.value, true);
                params.buffer.put("conssatisfied." + consIndex, String.valueOf(constraint.satisfied), true);
                consIndex++;
            }
            fileString.append(params.toString());
        }
        String currString = fileString.toString();
        // The file is written only when its text differs from the last loaded or written text, or
        // when nothing was loaded.
        if (ScheduleHelper.savedState == null || (!currString.equals(ScheduleHelper.savedState))) {
            FileOutputStream fos;
            try {
                fos = scheduleHelper.stateFile.startWrite();
                try {
                    fos.write(ByteCodec.toUtf8Bytes(currString));
                } catch (IOException e) {
                    // failWrite runs on a write error before the error is rethrown. The outer
                    // catch swallows it and savedState stays unchanged, so the next intent tries
                    // the write again.
                    scheduleHelper.stateFile.failWrite(fos);
                    throw e;
                }
                // Sync, close and remove the backup
                scheduleHelper.stateFile.finishWrite(fos);
                // The baseline moves only after finishWrite succeeds.
                ScheduleHelper.savedState = currString;
            } catch (IOException e) {
            }
        }
	}

    /**
     * Returns true when every constraint is satisfied, and also when the list is empty or the job
     * is already running. maybeReady is always cleared. For a job not yet running, the job is
     * marked running and starting is blocked for others. Its alarm is cancelled and its
     * serviceClass is started with its action and jobName.
     */
    public final boolean startIfConstraintsMet(JobState state) {
        // Check if all metConstraints are satified
        boolean startService = true;
        for (JobState.Constraint constraint : state.constraints) {
            if (!constraint.satisfied) {
                //Check if all constraints are satisfied
                startService = false;
                break;
            }
        }

        //Once processed the constraintsUpdatePending if job is ready has already been updated
        // (Where requisite constraints are met and no alarms hinder it from running)
        state.maybeReady = false;
        if (startService) {
            if (!state.running) {
                //Set running to true before to prevent duplicate calls
                state.running = true;
                sRescheduleNeeded = true;
                cancelAlarm(state);
                Intent newIntent = new Intent(this, state.serviceClass);
                //Needed to pass parameters to subclass job intents
                newIntent.putExtra("jobName", state.name);
                newIntent.setAction(state.action);
                //Get WifiLock if needed for the current network
                if ((NetworkStatus.getNetworkType() & 2) != 0) {
                    WifiManager.WifiLock wifilock = getWifiLock(this);
                    try {
                        if (!wifilock.isHeld()) {
                            wifilock.acquire();
                        }
                    } catch (UnsupportedOperationException e) {
                        //Skip if the lock cannot be acquired
                    }
                }
                startService(this, newIntent);
            }
        }
        return startService;
    }

	/**
	 * Runs up to three phases. First, exponential retry backoff. If that yields no window, a
	 * passive retry or a daily or one-shot time follows. Finally, the job is dropped when there is
	 * still no window; otherwise the window becomes a timeMin constraint and/or an alarm.
	 */
	public final void scheduleNextWindow(JobState state, boolean needReschedule, boolean rescheduleImmediately) {
        JobWindowCalculator.TimeWindow window = null;
        //Try rescheduling
        if (!state.runOnce && needReschedule && !state.passive && state.retries >= 0) {
            long currentTime = System.currentTimeMillis();
            long delay = 0;
            int attempts = state.retries;
            state.retries++;
            // attempts·ln2 < ln(max/retry) means 2^attempts < max/retry, which keeps the shift
            // bounded. Example: retryDelay 60,000 and max 3,600,000: at attempt 3, 2.08 < 4.09
            // gives min(480,000, max) = 480,000. At attempt 6, 4.16 ≥ 4.09 gives the maximum.
            if (attempts*Math.log(2) < Math.log(state.config.maxRetryDelay/state.config.retryDelay)) {
                delay = Math.min(state.config.retryDelay << attempts, state.config.maxRetryDelay);
            } else {
                delay = state.config.maxRetryDelay;
            }
            long startMillis = currentTime + delay;
            if (startMillis <= state.expireTimeMillis) {
                // Delays over 4 hours build the window through createWindow over now+delay/2 to
                // now+delay. Shorter ones span from half to one and a half times the delay.
                // Example: a delay of 480,000 gives a window from now+240,000 to now+720,000, with
                // minTime at its start.
                if (delay > 14400000) {
                    Pair<Long, Long> timeRange = new Pair<Long, Long>(currentTime + delay/2, startMillis);
                    window = JobWindowCalculator.createWindow(currentTime, timeRange, 0,  false);
                } else {
                    window = new JobWindowCalculator.TimeWindow();
                    long start =(currentTime + delay/2);
                    window.start = start;
                    window.end = currentTime + 3*delay/2;
                    window.minTime = start;
                }
            } else {
                // past the end time, ignore
                state.retries = 0;
                window = null;
            }
        }

        // With no retry window, the retry count restarts at 0.
        if (window == null) {
            if (state.retries > 0) {
                //Do not increment attempts if run attempt fails anyway
                state.retries = 0;
            }

            boolean runOnce = state.runOnce;
            // Non-daily, non-one-shot jobs get a window only with a reschedule request and
            // passiveRetry set. That window carries only a minTime 15 minutes away and turns the
            // job passive.
            if (!runOnce && (state.config == null || state.config.dailyPeriod == 0)) {
                if (needReschedule && state.config != null && state.config.passiveRetry) {
                    window = new JobWindowCalculator.TimeWindow();
                    window.minTime = System.currentTimeMillis() + 15*60*1000;
                    state.passive = true;
                }
            } else {
                state.runOnce = false;

                long currentTime = System.currentTimeMillis();
                int dailyTimeOfDay = (state.config != null) ? state.config.dailyPeriod : 0;
                if (runOnce || dailyTimeOfDay != 0) {
                    //if is fire-once job or is a daily schedule

                    long timeOfDay = 0;
                    if (rescheduleImmediately) {
                        timeOfDay = currentTime;
                    } else {
                        if (dailyTimeOfDay != 0) {
                            // A positive dailyPeriod on a repeating job means a gap in days. Zero,
                            // negative or one-shot use the next occurrence of the configured hour
                            // and minute.
                            int dayDelay = (dailyTimeOfDay>=0 && !runOnce) ? dailyTimeOfDay : 0;
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(currentTime);
                            int currentHour = cal.get(Calendar.HOUR_OF_DAY);
                            int currentMinute = cal.get(Calendar.MINUTE);
                            boolean isDayIncl = true;
                            // Example at 14:30: a setting of 16:00 is still ahead, so today is
                            // used. A setting of 09:00 (or exactly 14:30) has passed, so tomorrow
                            // is used.
                            if (dayDelay == 0) {
                                if ((state.config.hour > currentHour)
                                        || (state.config.hour == currentHour && state.config.minute > currentMinute)) {
                                    isDayIncl = false;
                                }
                            }
                            cal.set(Calendar.HOUR_OF_DAY, state.config.hour);
                            cal.set(Calendar.MINUTE, state.config.minute);
                            if (dayDelay == 0) {
                                cal.add(Calendar.DATE, isDayIncl?1:0);
                                timeOfDay = cal.getTimeInMillis();
                            } else {
                                // Adds dayDelay days plus the offset from today's set time,
                                // shifted by 12 hours and floored to whole days. Example: dayDelay
                                // 2, set time 09:00, now 14:30 (5.5 h later): 48 + 5.5 + 12 = 65.5
                                // h gives 2 days, so 09:00 two days ahead.
                                long oldMillis = cal.getTimeInMillis();
                                // round to whole days from the set time of day
                                timeOfDay = oldMillis
                                        + (dayDelay * 86400000L + currentTime - oldMillis + 43200000L)
                                        / 86400000L * 86400000L;
                            }
                        }
                        // A reschedule overrides the daily time with now plus retryDelay, or 10
                        // minutes when there is no config.
                        if (needReschedule) {
                            // If reschedule, start after the retry delay (10 mins if none)
                            timeOfDay = currentTime + ((state.config != null) ? state.config.retryDelay : 10*60*1000);
                        }
                    }

                    Pair<Long, Long> timespan = null;
                    // A negative dailyPeriod describes a period of the day. A one-shot whose time
                    // falls in the current span starts now if over 2 hours remain; otherwise it
                    // may run until the next span ends. Other cases use the next span.
                    if (dailyTimeOfDay < 0) {
                        //Check daily period and round down if end time has elapsed, and start time is not in the past
                        Pair<Long, Long> dayTimespan = JobWindowCalculator.getDayTimespan(currentTime, dailyTimeOfDay, true);
                        if (runOnce && timeOfDay >= dayTimespan.first && timeOfDay < dayTimespan.second
                                && timeOfDay >= currentTime ) {
                            if (dayTimespan.second - currentTime > 7200000) {
                                //Start right away if more than 2 hours remaining
                                timespan = new Pair<Long, Long>(currentTime, dayTimespan.second);
                            } else {
                                // If only little time remaining schedule for next period
                                dayTimespan = JobWindowCalculator.getDayTimespan(currentTime, dailyTimeOfDay, false);
                                // Start right away, end at the end of next period
                                timespan = new Pair<Long,Long>(currentTime, dayTimespan.second);
                            }
                        } else {
                            timespan = JobWindowCalculator.getDayTimespan(currentTime, dailyTimeOfDay, false);
                        }

                        // A time outside the chosen span becomes 0, leaving createWindow to place
                        // the job from the span alone.
                        if (timeOfDay < timespan.first || timeOfDay >= timespan.second) {
                            // invalid timespan
                            timeOfDay = 0;
                        }
                    }

                    // Expiry counts from the end of the span, else from the computed time, else
                    // from now. Backoff compares against it to give up retries.
                    if (state.config != null) {
                        long expiryTime;
                        if (timespan != null) {
                            expiryTime = timespan.second + state.config.expiryDuration;
                        } else if (timeOfDay != 0) {
                            expiryTime = timeOfDay + state.config.expiryDuration;
                        } else {
                            expiryTime = currentTime + state.config.expiryDuration;
                        }
                        state.expireTimeMillis = expiryTime;
                    }

                    window = JobWindowCalculator.createWindow(currentTime, timespan, timeOfDay, rescheduleImmediately);
                }
            }
        }

        // No window means nothing is scheduled, so the job is dropped from jobStates and is no
        // longer persisted.
        if (window == null) {
            ScheduleHelper sScheduleHelper = ScheduleHelper.getInstance();
            String jobName = state.name;
            if (sScheduleHelper.client.registry != null) {
                sScheduleHelper.jobStates.remove(jobName);
            }
        } else {
            // minTime becomes a timeMin constraint that the evaluation in onHandleIntent removes
            // once the current time reaches it.
            if (window.minTime >= 0) {
                JobState.Constraint constraint = new JobState.Constraint();
                constraint.name = "timeMin";
                constraint.value = String.valueOf(window.minTime);
                constraint.satisfied = false;
                state.addConstraint(constraint);
                state.maybeReady = false;
            }
            if (window.start > 0 && window.end > 0) {
                state.alarmStart = window.start;
                state.alarmEnd = window.end;
                setAlarm(state);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void setAlarm(JobState state) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        long startMillis = state.alarmStart;
        long endMillis = state.alarmEnd;
        long startDiff = startMillis - currentTimeMillis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                boolean updateDuringDoze = Prefs.getBoolean("switch_network_update_during_doze", true);
                if (updateDuringDoze) {
                    startMillis = startMillis + (long)(Math.random()*(endMillis - startMillis));
                    // startDiff comes from the start bound before randomization, so the
                    // exact-or-inexact choice does not depend on the random offset.
                    if(startDiff < 43200000L) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startMillis, createAlarmIntent(state));
                    } else {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startMillis, createAlarmIntent(state));
                    }
                } else {
                    alarmManager.setWindow(
                            AlarmManager.RTC_WAKEUP,
                            startMillis,
                            endMillis-startMillis,
                            createAlarmIntent(state)
                    );
                }
            } else {
                alarmManager.setWindow(
                    AlarmManager.RTC_WAKEUP,
                    startMillis,
                    endMillis-startMillis,
                    createAlarmIntent(state)
                );
            }

        } else {
            //Android 18-
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                startMillis + (long)(Math.random()*(endMillis - startMillis)),
                createAlarmIntent(state)
            );
        }
		state.alarmScheduled = true;
	}

    /**
     * The PendingIntent built from the job name matches the one setAlarm registered. The flag
     * stays set if AlarmManager is unavailable.
     */
    public final void cancelAlarm(JobState state) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        am.cancel(createAlarmIntent(state));
        state.alarmScheduled = false;
    }

    /**
     * The request code comes from the name's hash, and PendingIntents with equal intents and codes
     * are the same. So each name maps to one alarm slot, repeated setAlarm calls replace it, and
     * cancel finds it.
     */
    public final PendingIntent createAlarmIntent(JobState state) {
        final Intent intent = new Intent(this, JobSchedulerReceiver.class);
        intent.setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_ALARM");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("jobName", state.name);

        return PendingIntent.getBroadcast(this, state.name.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        wakefulHelper = new NotificationHelper();
        wakefulHelper.setContext(this);
    }

    @Override
    public final void onDestroy() {
        // Releases whatever the helper still holds before the service goes away.
        wakefulHelper.releaseAll();
        super.onDestroy();
    }
}
