/*
 * Tests the report upload against a local ReportServer, whose URL is put into the preferences
 * before each test and which is stopped after it. Reports submitted through ReportSender are
 * queued. Either the scheduler service starts the report job, or runJob calls ReportService
 * directly. The server's received reports and the queued records from
 * ReportSubmitActivityTest.records(8) show what was sent and what was kept.
 */
package com.obdalio.headuckblocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.block.Prefs;
import app.core.Record;
import app.data.DataStore;

import android.os.Looper;

import com.obdalio.headuckblocker.JobScheduleService;
import com.obdalio.headuckblocker.ReportSender;
import com.obdalio.headuckblocker.ScheduleHelper;
import com.obdalio.headuckblocker.view.ReportSubmitActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ReportServiceTest {
    ReportServer server;

    @Before
    public void setUp() throws Exception {
        // Drops the cached data store, so reports queued by another test are not sent here.
        DataStore.instance = null;
        server = new ReportServer();
        Prefs.putString("report_server_url", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static Record report(String ts, String pn) {
        Record report = new Record();
        report.buffer.put("ts", ts, true);
        report.buffer.put("newtelno", pn, true);
        report.buffer.put("newtype", "9", true);
        return report;
    }

    /** Runs the "report" job as the scheduler starts it; @return the job's end broadcast */
    static Intent runJob() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportService.class)
                .setAction(ReportService.ACTION_REPORT_JOB).putExtra("jobName", "report");
        Robolectric.buildIntentService(ReportService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** @return the intent the app started that service with */
    static Intent started(Class<?> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first lets work posted to the main looper start its services. Entries for other
        // services are discarded while scanning, and a missing class fails with AssertionError.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (serviceClass.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError(serviceClass.getName() + " not started");
    }

    @Test
    public void submittedReportsAreSentByTheReportJobAndDropped() throws Exception {
        // Resets these statics so scheduling state from earlier tests does not carry over.
        JobScheduleService.sFirstRun = true;
        ScheduleHelper.instance = null;
        ReportSender.submitReport("1765700000000", report("1765700000000", "21234567"), false);
        // The last argument differs between the two reports, yet both must reach the server.
        ReportSender.submitReport("1765700001000", report("1765700001000", "29876543"), true);
        JobScheduleService scheduler = Robolectric.setupService(JobScheduleService.class);
        // The scheduler handles its own start intent and starts ReportService, whose single run
        // sends both queued reports.
        scheduler.onHandleIntent(started(JobScheduleService.class));
        Robolectric.setupService(ReportService.class).onHandleIntent(started(ReportService.class));

        assertEquals(2, server.reports.size());
        Map<String, String> first = server.reports.get(0);
        assertEquals("21234567", first.get("newtelno"));
        assertEquals("9", first.get("newtype"));
        // Sent reports are removed from the queue.
        assertEquals(0, ReportSubmitActivityTest.records(8).size());
        // Another scheduler pass with the queue empty drops the report job from the job states.
        scheduler.onHandleIntent(started(JobScheduleService.class));
        assertFalse(ScheduleHelper.getInstance().jobStates.containsKey("report"));
    }

    @Test
    public void reportRefusedByTheServerIsKeptAndTheJobRunsAgain() throws Exception {
        ReportSender.submitReport("1765700000000", report("1765700000000", "21234567"), false);
        // Every later request is answered with 503.
        server.status = 503;

        Intent end = runJob();
        // A refusal asks the scheduler to run the job again and leaves the report queued.
        assertTrue(end.getBooleanExtra("needReschedule", false));
        assertEquals(1, ReportSubmitActivityTest.records(8).size());
    }
}
