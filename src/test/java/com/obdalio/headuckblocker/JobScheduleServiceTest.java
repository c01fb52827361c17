/*
 * Exercises the job scheduler end to end under Robolectric. Broadcasts to JobSchedulerReceiver
 * lead to JobScheduleService intents, which the tests run by hand through runScheduler. Results
 * are read from the update job's JobState, the shadow AlarmManager and stored Prefs.
 * ScheduleHelper keeps job states in static fields, so setUp clears them and the service's
 * first-run flags before each test. Other tests call scheduleNextWindow directly to check the
 * window arithmetic without broadcasts. Times are compared with about a minute of tolerance
 * because the test and the service read the clock at different moments.
 */
package com.obdalio.headuckblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Calendar;
import java.util.Iterator;

import app.block.Prefs;
import com.obdalio.headuckblocker.service.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class JobScheduleServiceTest {

    private Application app;
    private JobScheduleService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a single test. Left set, they would carry one test's jobs and
        // saved state into the next.
        ScheduleHelper.instance = null;
        ScheduleHelper.savedState = null;
        JobScheduleService.sFirstRun = true;
        JobScheduleService.sRescheduleNeeded = false;
        // The instance is only created here; its work runs when a test passes intents to
        // onHandleIntent.
        service = Robolectric.setupService(JobScheduleService.class);
    }

    /** Runs what JobSchedulerReceiver handed to JobScheduleService. */
    private void runScheduler() {
        // Delivers queued broadcasts so the receiver runs and records its startService calls.
        // Robolectric does not run a started IntentService, so the queue is drained until the
        // scheduler's intent is found and handled here. Earlier intents to other services are
        // consumed and dropped, and later ones stay queued for the test.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (JobScheduleService.class.getName().equals(started.getComponent().getClassName())) {
                service.onHandleIntent(started);
                return;
            }
        }
        // No scheduler intent at all means the broadcast never reached the service, which fails
        // the test.
        throw new AssertionError("JobScheduleService not started");
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the next moment, today or tomorrow, at the given hour and minute, keeping seconds
     * and milliseconds from now. Example: at 14:20:35 a call for 3, 0 gives tomorrow 03:00:35, and
     * at 02:10 it gives today's 03:00 plus the current seconds. A time equal to now also moves to
     * the next day.
     */
    private static long nextTimeOfDay(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        if (cal.getTimeInMillis() <= now) {
            cal.add(Calendar.DATE, 1);
        }
        return cal.getTimeInMillis();
    }

    private void setNetwork(int type) {
        // Builds a connected, available network of the given type with subtype 0 and makes it the
        // active one, so the scheduler's connectivity check sees it.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private JobState updateJob() {
        // Reads the update job through the live singleton, so the result reflects whatever the
        // last handled intent changed.
        return ScheduleHelper.getInstance().jobStates.get("update");
    }

    /** The settings trigger: the update job gets an alarm in its daily window and waits for it. */
    @Test
    public void triggerSchedulesUpdateAlarmAtSetTime() {
        Prefs.putString("timepicker_network_update_time", "03:00");
        Prefs.putBoolean("app_update_pending", true);
        // Clears earlier scheduling so the trigger lays out a fresh window from the stored time.
        JobSchedulerReceiver.resetSchedule();
        app.sendBroadcast(new Intent(app, JobSchedulerReceiver.class).setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_TRIGGER"));
        runScheduler();

        long start = nextTimeOfDay(3, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm may fall anywhere in the one-hour window starting near 03:00, hence the margin
        // of an hour plus a minute.
        assertTrue(Math.abs(alarm.triggerAtTime - start) < 3600000 + 60000);
        // The next-check pref holds the window as two millisecond times separated by a space:
        // start, then end.
        String[] window = Prefs.getString("junkdb_next_update_check", "").split(" ");
        assertTrue(Math.abs(Long.parseLong(window[0]) - start) < 60000);
        assertEquals(3600000, Long.parseLong(window[1]) - Long.parseLong(window[0]));
        assertFalse(updateJob().running);
        assertFalse(Prefs.getBoolean("app_update_pending", true));
        // The trigger consumes the pending flag and persists the job list. The receiver stays
        // enabled so later alarms and broadcasts still reach it.
        assertTrue(ScheduleHelper.savedState.contains("update"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, JobSchedulerReceiver.class)));
    }

    /** The job's alarm starts UpdateService; the job's end schedules the next day's window. */
    @Test
    public void alarmStartsUpdateJobAndItsEndSchedulesTheNextWindow() throws Exception {
        Prefs.putBoolean("app_update_pending", true);
        ScheduleHelper.prepareJobSchedule();
        app.sendBroadcast(new Intent(app, JobSchedulerReceiver.class).setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_TRIGGER"));
        runScheduler();
        // The window has come: its timeMin has passed
        for (JobState.Constraint constraint : updateJob().constraints) {
            if ("timeMin".equals(constraint.name)) {
                // Setting timeMin one millisecond in the past means the time constraint counts as
                // met when the alarm arrives.
                constraint.value = String.valueOf(System.currentTimeMillis() - 1);
            }
        }
        // Sending the pending intent by hand stands in for the alarm going off and leads to
        // another scheduler intent.
        alarms().getNextScheduledAlarm().operation.send();
        runScheduler();

        // UpdateService was started while the scheduler intent was being handled, so its intent is
        // still queued.
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), job.getComponent().getClassName());
        assertEquals(UpdateService.ACTION_UPDATE_JOB, job.getAction());
        assertEquals("update", job.getStringExtra("jobName"));
        assertTrue(updateJob().running);
        // A running job holds no alarm.
        assertNull(alarms().peekNextScheduledAlarm());

        app.sendBroadcast(new Intent(app, JobSchedulerReceiver.class).setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_END_JOB")
                .putExtra("jobName", "update").putExtra("needReschedule", false));
        runScheduler();
        assertFalse(updateJob().running);
        long next = Long.parseLong(Prefs.getString("junkdb_next_update_check", "").split(" ")[0]);
        // With needReschedule false the run counts as finished rather than failed. The next window
        // is therefore the following day's, more than twelve hours away, and not a retry.
        assertTrue(next - System.currentTimeMillis() > 12 * 3600000L);
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    /** A failed run retries after retryDelay * 2^n (capped), until the job expires. */
    @Test
    public void failedRunRetriesWithBackoffUntilExpiry() {
        // This job state comes straight from the registry without any broadcasts, so the window
        // arithmetic can be checked on its own.
        JobState state = ScheduleHelper.getInstance().client.registry.createJobState("update");
        state.runOnce = false;
        long now = System.currentTimeMillis();
        // An expiry two hours away limits how far the backoff may reach.
        state.expireTimeMillis = now + 2 * 3600000L;
        long delay = state.config.retryDelay;
        // Each attempt expects a window one delay wide, centred on now + delay, where delay is
        // retryDelay × 2^n. With retryDelay D, the first window runs from now + D/2 to now + 3D/2
        // and the fourth from now + 4D to now + 12D.
        for (int attempt = 0; attempt < 4; attempt++) {
            service.scheduleNextWindow(state, true, false);
            assertEquals(attempt + 1, state.retries);
            assertTrue(Math.abs(state.alarmStart - (now + delay / 2)) < 60000);
            assertTrue(Math.abs(state.alarmEnd - (now + 3 * delay / 2)) < 60000);
            delay *= 2;
        }
        // 160 minutes would end after expiry: back to the regular window
        service.scheduleNextWindow(state, true, false);
        // The retry count resets, and the next start lies retryDelay after now instead of half the
        // doubled delay.
        assertEquals(0, state.retries);
        assertTrue(Math.abs(state.alarmStart - (now + state.config.retryDelay)) < 60000);

        state.expireTimeMillis = now + 100 * 3600000L;
        // With six retries and doubling left unchecked, the delay would be retryDelay × 64. The
        // expected start of maxRetryDelay / 2 shows the delay is capped at maxRetryDelay.
        state.retries = 6;
        service.scheduleNextWindow(state, true, false);
        assertTrue(Math.abs(state.alarmStart - (now + state.config.maxRetryDelay / 2)) < 60000);
    }

    /** A day-timespan job (code -2: 06:00 to 12:00) gets its alarm inside the next such span. */
    @Test
    public void dayTimespanJobWaitsForItsSpan() {
        Prefs.putString("dropdown_network_sync_interval", "-2");
        // The 23:00 update time lies outside 06:00 to 12:00, so the assertions below show that the
        // span, not that time, places the window.
        Prefs.putString("timepicker_network_update_time", "23:00");
        JobState state = ScheduleHelper.getInstance().client.registry.createJobState("update");
        service.scheduleNextWindow(state, false, false);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(state.alarmStart);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(state.alarmEnd);
        // The window may start inside a span that is already under way, so its start only has to
        // be no earlier than about now.
        assertTrue(state.alarmStart >= System.currentTimeMillis() - 60000);
        assertTrue(start.get(Calendar.HOUR_OF_DAY) >= 6 && start.get(Calendar.HOUR_OF_DAY) < 12);
        // The window closes at the span's 12:00 end, so it lasts at most the six hours checked
        // next.
        assertEquals(12, end.get(Calendar.HOUR_OF_DAY));
        assertTrue(state.alarmEnd - state.alarmStart <= 6 * 3600000L);
    }

    /** A job that needs an unmetered network waits on mobile data and starts on Wi-Fi. */
    @Test
    public void netConstraintHoldsJobUntilNetworkFits() {
        Prefs.putString("dropdown_network_mode", "WIFI");
        Prefs.putBoolean("app_update_pending", true);
        ScheduleHelper.prepareJobSchedule();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(app, JobSchedulerReceiver.class).setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_TRIGGER"));
        runScheduler();
        // Removing through the iterator avoids a ConcurrentModificationException. Dropping the
        // time constraints leaves the network as the only thing holding the job back.
        Iterator<JobState.Constraint> it = updateJob().constraints.iterator();
        while (it.hasNext()) {
            if ("timeMin".equals(it.next().name)) {
                it.remove();
            }
        }
        app.sendBroadcast(new Intent(app, JobSchedulerReceiver.class).setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_NET_STATUS"));
        runScheduler();
        // On mobile data the job must stay idle.
        assertFalse(updateJob().running);

        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(app, JobSchedulerReceiver.class).setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_NET_STATUS"));
        runScheduler();
        assertTrue(updateJob().running);

        // Direct checks of the static network predicate for each mode, independent of the shadow
        // network.
        assertTrue(JobState.isNetSatisfied(1, "any"));
        assertFalse(JobState.isNetSatisfied(0, "any"));
        assertFalse(JobState.isNetSatisfied(1 | 4, "nonroam"));
        assertTrue(JobState.isNetSatisfied(3 | 4, "unmetered"));
    }

    /** After a reboot the saved job states come back from the state file, alarms set again. */
    @Test
    public void rebootRestoresJobsFromStateFile() {
        Prefs.putBoolean("app_update_pending", true);
        ScheduleHelper.prepareJobSchedule();
        app.sendBroadcast(new Intent(app, JobSchedulerReceiver.class).setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_TRIGGER"));
        runScheduler();
        long alarmStart = updateJob().alarmStart;

        // A new process after a reboot: no job states in memory, no alarms
        ScheduleHelper.instance = null;
        JobScheduleService.sFirstRun = true;
        ShadowAlarmManager.reset();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("app_boot_time", 0).commit();
        app.sendBroadcast(new Intent(app, JobSchedulerReceiver.class).setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_BOOT"));
        runScheduler();

        // The alarm start matches the one from before, so the window was restored rather than
        // recomputed. The constraint order is kept, with timeMin second.
        assertEquals(alarmStart, updateJob().alarmStart);
        assertTrue(updateJob().alarmScheduled);
        assertEquals("timeMin", updateJob().constraints.get(1).name);
        assertNotNull(alarms().peekNextScheduledAlarm());
    }
}
