/*
 * Runs only for ACTION_REPORT_JOB and works in three phases. It reads every queued report and its
 * key from database 8, posts each one, and then deletes the keys the server accepted. The table is
 * closed while the network calls run. The end broadcast to JobSchedulerReceiver carries the job
 * name and asks for a reschedule when any report is left.
 */
package com.obdalio.headuckblocker.service;

import android.content.Intent;

import app.block.Prefs;
import app.core.Record;
import app.data.DataStore;
import app.lmdb.LmdbTable;
import base.ServiceStarter;
import logging.Logger;
import logging.LoggerFactory;

import com.obdalio.headuckblocker.JobSchedulerReceiver;
import com.obdalio.headuckblocker.dev.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scheduler's "report" job: posts each report queued in the report table (user db 8) to the
 * report server as a form, and drops those the server took. The job is run again while any is left.
 * The server's address is the setting report_server_url.
 */
public class ReportService extends ServiceStarter {

    public static final Logger logger = LoggerFactory.getLogger("ReportService");

    public static final String ACTION_REPORT_JOB = "com.obdalio.headuckblocker.ACTION_REPORT_JOB";

    public ReportService() {
        super("ReportService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Other intents are dropped without an end broadcast.
        if (intent == null || !ACTION_REPORT_JOB.equals(intent.getAction())) {
            return;
        }
        // The setting overrides the address built into the resources.
        boolean success = sendReports(Prefs.getString("report_server_url", getString(R.string.report_server_url)));
        Intent endIntent = new Intent(this, JobSchedulerReceiver.class);
        endIntent.setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_END_JOB");
        endIntent.putExtra("jobName", intent.getStringExtra("jobName"));
        // True when any report failed, so the scheduler runs the job again.
        endIntent.putExtra("needReschedule", !success);
        sendBroadcast(endIntent);
    }

    /** @return true when every queued report was sent */
    public static boolean sendReports(String address) {
        List<byte[]> keys = new ArrayList<>();
        List<Record> reports = new ArrayList<>();
        LmdbTable table = DataStore.getDatabase(8).openStorage("ReadReports", false, false);
        // A read error is logged, and whatever was read before it is still sent.
        try {
            LmdbTable.TableCursor cursor = table.openCursor(false);
            cursor.moveToFirst();
            // Records and keys are added in step, so index i pairs each key with its report.
            while (cursor.hasNext()) {
                reports.add(cursor.nextRecord());
                keys.add(cursor.getKey());
            }
            cursor.close();
        } catch (IOException e) {
            logger.error("Reading reports failed", e);
        } finally {
            table.finish(false);
        }
        List<byte[]> sent = new ArrayList<>();
        for (int i = 0; i < reports.size(); i++) {
            try {
                // A non-2xx answer leaves the report queued; an IOException is logged and the loop
                // moves on to the next report.
                if (post(address, reports.get(i))) {
                    sent.add(keys.get(i));
                }
            } catch (IOException e) {
                logger.warn("Report not sent: " + e);
            }
        }
        if (!sent.isEmpty()) {
            table = DataStore.getDatabase(8).openStorage("SentReports", false, false);
            boolean failed = true;
            try {
                for (byte[] key : sent) {
                    table.delete(key);
                }
                failed = false;
            } finally {
                // failed stays true if a delete throws, so finish(true) handles the partial
                // deletion.
                table.finish(failed);
            }
        }
        // For example, 3 read and 2 sent gives false and a reschedule; an empty queue gives 0 ==
        // 0, which is true.
        return sent.size() == reports.size();
    }

    /** Posts the report's fields as a form; true when the server answers 2xx. */
    public static boolean post(String address, Record report) throws IOException {
        // A fresh map on every call, so fields from an earlier build are not sent again.
        report.buffer.map = new HashMap<>();
        report.buffer.buildMap();
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : report.buffer.map.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Joined as key=value pairs separated by '&', each encoded as UTF-8; for example, "a
            // b" becomes "a+b".
            form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // 10 seconds to connect and 20 seconds to read; a timeout surfaces as an IOException
            // to the caller.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Sends a Content-Length of the body size instead of buffering or chunking.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } finally {
            // Runs on success and on exceptions alike, so each post frees its connection.
            connection.disconnect();
        }
    }
}
