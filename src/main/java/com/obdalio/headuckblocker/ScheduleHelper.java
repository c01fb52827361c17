/*
 * A single lazily built instance holds the job states in insertion order, the AtomicFile
 * jobschedule.state in the files folder, and a Client that carries the context and the Registry.
 * Registry.createJobState turns the current settings into a JobState with retry and expiry times
 * and a network constraint. It returns null when the job should not exist. parseBoolean and
 * parseLong decode stored byte values and fall back to false or -1.
 */
package com.obdalio.headuckblocker;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AtomicFile;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.block.Prefs;
import com.obdalio.headuckblocker.service.ReportService;
import com.obdalio.headuckblocker.service.UpdateService;

/**
 * The job states JobScheduleService keeps between runs, the file they are saved in, and the
 * registry that builds a job's state from the settings.
 */
public class ScheduleHelper implements Iterable<JobState> {
    public static ScheduleHelper instance = null;
    /** The state file text last read or written; null forces the next write. */
    public static String savedState = null;

    public Client client = new Client();
    /**
     * A LinkedHashMap, so iterator returns the jobs in the order they were added.
     */
    public Map<String, JobState> jobStates = new LinkedHashMap<>();
    public AtomicFile stateFile;

    /**
     * Synchronized so that two threads cannot each create an instance; it needs
     * ObdaLioApplication.onCreate to have run, or getFilesDir is called on null.
     */
    public static synchronized ScheduleHelper getInstance() {
        if (instance == null) {
            instance = new ScheduleHelper();
            instance.client.context = ObdaLioApplication.getAppContext();
            instance.stateFile = new AtomicFile(new File(instance.client.context.getFilesDir(), "jobschedule.state"));
        }
        return instance;
    }

    @Override
    public Iterator<JobState> iterator() {
        return jobStates.values().iterator();
    }

    public static boolean parseBoolean(byte[] value) {
        // Null, or any text other than "true" in any case, gives false; the bytes are decoded with
        // the platform's default charset.
        return value != null && Boolean.parseBoolean(new String(value));
    }

    /**
     * Returns -1 for null or non-numeric text, so a stored "-1" looks the same as a missing value.
     */
    public static long parseLong(byte[] value) {
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(new String(value));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** JobScheduleService turns the receiver off when idle; a new trigger needs it on again. */
    public static void enableSchedulerReceiver() {
        Context context = ObdaLioApplication.getAppContext();
        // DONT_KILL_APP keeps the app's process running while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, JobSchedulerReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void prepareJobSchedule() {
        enableSchedulerReceiver();
    }

    public static class Client {
        public Context context;
        public Registry registry = new Registry();
    }

    /**
     * Builds the jobs from the settings. "update" runs UpdateService every
     * dropdown_network_sync_interval days (or in a day timespan when negative) at
     * timepicker_network_update_time ("HH:mm"); "report" runs ReportService once, as soon as the
     * network allows, and keeps retrying. Both use the network that dropdown_network_mode names
     * ("any", "unmetered" or its "WIFI", "nonroam"). No job runs while switch_network_background
     * is off, and no update job while switch_hkjunkcall_autoupdate is off.
     */
    public static class Registry {
        public JobState createJobState(String name) {
            // Defaults to on; when it is off, every job name gets null.
            if (!Prefs.getBoolean("switch_network_background", true)) {
                return null;
            }
            JobState state = new JobState(name);
            JobState.Config config = new JobState.Config();
            // 10 minutes is 600,000 ms; the cap of 4 hours is 14,400,000 ms; expiry after 24 hours
            // is 86,400,000 ms.
            config.retryDelay = 10 * 60 * 1000L;
            config.maxRetryDelay = 4 * 3600 * 1000L;
            config.expiryDuration = 24 * 3600 * 1000L;
            // With auto-update off, "update" falls through to the last branch and gets null.
            if ("update".equals(name) && Prefs.getBoolean("switch_hkjunkcall_autoupdate", true)) {
                state.serviceClass = UpdateService.class;
                state.action = UpdateService.ACTION_UPDATE_JOB;
                // A non-numeric value throws NumberFormatException; for example, "7" gives a
                // period of 7.
                config.dailyPeriod = Integer.parseInt(Prefs.getString("dropdown_network_sync_interval", "1"));
                // "03:00" gives hour 3 and minute 0; a value without a colon throws when time[1]
                // is read.
                String[] time = Prefs.getString("timepicker_network_update_time", "03:00").split(":");
                config.hour = Integer.parseInt(time[0]);
                config.minute = Integer.parseInt(time[1]);
            } else if ("report".equals(name)) {
                state.serviceClass = ReportService.class;
                state.action = ReportService.ACTION_REPORT_JOB;
                config.passiveRetry = true;
            } else {
                return null;
            }
            state.config = config;
            JobState.Constraint net = new JobState.Constraint();
            net.name = "net";
            // The settings screen names an unmetered network "WIFI"
            String mode = Prefs.getString("dropdown_network_mode", "any");
            // Other values such as "any", "unmetered" or "nonroam" are passed on unchanged.
            net.value = "WIFI".equals(mode) ? "unmetered" : mode;
            state.addConstraint(net);
            return state;
        }
    }
}
