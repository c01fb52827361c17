/*
 * Queues a report by writing it to user database 8, keyed by its time stamp text as UTF-8. It then
 * sets app_report_pending, resets the schedule and broadcasts a trigger to JobSchedulerReceiver.
 * The write must succeed before any of that is done. formatLocalTime turns a millisecond stamp
 * into readable local time.
 */
package com.obdalio.headuckblocker;

import android.content.Context;
import android.content.Intent;

import app.block.Prefs;
import app.codec.ByteCodec;
import app.core.Record;
import app.data.DataStore;
import app.lmdb.LmdbTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Queues junk-call reports in the report table; the "report" job sends what is queued.
 */
public final class ReportSender {

    /** @return the local time of a time stamp in milliseconds, or null when it is no number */
    public static String formatLocalTime(String ts) {
        try {
            // Uses the device's time zone; Locale.US keeps the digits ASCII. For example, "1000"
            // becomes the time one second after the epoch in that zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(Long.parseLong(ts)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Stores the report under its time stamp, marks the report job pending and has the scheduler
     * take it up.
     * @param byUser true when the user sent it, false for an automatic report
     */
    public static void submitReport(String ts, Record report, boolean byUser) {
        LmdbTable table = DataStore.getDatabase(8).openStorage("SubmitReport", false, false);
        // Stays true if write throws, so finish(true) runs and the exception propagates before the
        // flag and the trigger.
        boolean failed = true;
        try {
            table.write(report, ByteCodec.toUtf8Bytes(ts));
            failed = false;
        } finally {
            table.finish(failed);
        }
        Prefs.putBoolean("app_report_pending", true);
        // Order matters: the record is stored and the flag set before the scheduler is reset and
        // triggered.
        JobSchedulerReceiver.resetSchedule();
        Context context = ObdaLioApplication.getAppContext();
        context.sendBroadcast(new Intent(context, JobSchedulerReceiver.class)
                .setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_TRIGGER"));
    }
}
