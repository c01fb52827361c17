/*
 * Every request arrives as an intent, and onHandleIntent dispatches it by action. Before each
 * request it attaches the shared progress reporter to the JunkDbManager database and resets the
 * progress throttle. The scheduled "update" job ends with an END_JOB broadcast to
 * JobSchedulerReceiver. The on-demand actions report only through local broadcasts and
 * notifications. Every successful import goes through finishImport, which stores the version and
 * count, posts a JunkEvent and starts a trie rebuild in UserDbService. The 32-bit conversion also
 * posts the event and rebuilds the trie, and answers BootUpReceiver when started after an upgrade.
 */
package com.obdalio.headuckblocker.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import app.blocklist.sync.UpdateResultHandler;
import app.block.EventHub;
import app.block.JunkEvent;
import app.block.Prefs;
import app.data.JunkDbManager;
import app.core.LmdbDatabase;
import app.lmdb.LmdbTable;
import app.notification.NotificationHelper;
import app.updater.DbImporter;
import app.updater.JunkManager;
import base.ServiceStarter;
import logging.Logger;
import logging.LoggerFactory;

import com.obdalio.headuckblocker.JobSchedulerReceiver;
import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.receiver.BootUpReceiver;

import java.io.File;
import java.io.IOException;

import norneno.PageDumper;

/**
 * Updates the junk-number database: checks the server's version, downloads and imports the
 * archive, then tells the app (JunkEvent, trie rebuild, version settings, broadcasts to the main
 * screen, notifications). Runs as the scheduler's "update" job and on demand for the main
 * screen, which binds it through LocalBinder.
 */
public class UpdateService extends ServiceStarter {

    public static final Logger logger = LoggerFactory.getLogger("UpdateService");

    /** The scheduled "update" job: check, download when newer, then end the job. */
    public static final String ACTION_UPDATE_JOB = "com.obdalio.headuckblocker.ACTION_UPDATE_JOB";
    /** On demand: check the server's version only. */
    public static final String ACTION_CHECK_UPDATE = "com.obdalio.headuckblocker.ACTION_CHECK_UPDATE";
    /** On demand: download and import the database. */
    public static final String ACTION_DOWNLOAD_UPDATE = "com.obdalio.headuckblocker.ACTION_DOWNLOAD_UPDATE";
    /** The junk database that ships with the app, imported on the first run. */
    public static final String ASSET_DB = "junkdb.zip";

    /**
     * Told the progress of a download or import.
     */
    public interface ProgressReporter extends DbImporter.UpdateCallback {
        void reportProgress(long total, long progress) throws InterruptedException;
    }

    public class LocalBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    /**
     * Returns this instance, so a bound client calls checkVersion and startDownload directly on
     * the running service.
     */
    public final IBinder binder = new LocalBinder();
    public NotificationHelper notificationHelper;
    /**
     * With -1, the first broadcast goes out once progress reaches 16383, or at once when progress
     * equals total.
     */
    public long lastReported = -1;

    public final ProgressReporter progressReporter = new ProgressReporter() {
        @Override
        public void reportProgress(long total, long progress) {
            // A broadcast per 16 KiB is enough for the progress bar
            if (progress < lastReported || progress - lastReported >= 16384 || progress == total) {
                lastReported = progress;
                Intent intent = new Intent("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_PROGRESS");
                intent.putExtra("progress", progress);
                intent.putExtra("total", total);
                sendLocal(intent);
            }
        }
    };

    public UpdateService() {
        super("UpdateService");
    }

    /** Checks the server's version; the main screen gets STATUS, NOUPDATE or ERROR. */
    public void checkVersion() {
        // Sends an intent to the service itself, so the check runs in onHandleIntent like the
        // scheduled job instead of on the caller's thread.
        startService(this, new Intent(this, UpdateService.class).setAction(ACTION_CHECK_UPDATE));
    }

    /** Downloads and imports the database; the main screen gets PROGRESS, then IMPORT or ERROR. */
    public void startDownload() {
        startService(this, new Intent(this, UpdateService.class).setAction(ACTION_DOWNLOAD_UPDATE));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationHelper = new NotificationHelper();
        notificationHelper.setContext(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Notifications are released before the service itself is torn down.
        notificationHelper.releaseAll();
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        JunkManager manager = JunkDbManager.getDatabase();
        // Both callbacks get the same reporter, so the progress bar follows whichever one the
        // manager uses.
        manager.updateCallback = progressReporter;
        manager.fallbackCallback = progressReporter;
        // Reset for every request so that progress left from the last run does not hold back the
        // new run's broadcasts.
        lastReported = -1;
        if (ACTION_UPDATE_JOB.equals(action)) {
            Boolean newer = checkServerVersion(manager);
            // null (failed check) gives false; false (same version) gives true without a download;
            // true gives the download's result.
            boolean success = newer != null && (!newer || download(manager, true));
            Intent endIntent = new Intent(this, JobSchedulerReceiver.class);
            endIntent.setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_END_JOB");
            endIntent.putExtra("jobName", intent.getStringExtra("jobName"));
            // A reschedule is asked for when the check or the download failed.
            endIntent.putExtra("needReschedule", !success);
            sendBroadcast(endIntent);
        } else if (ACTION_CHECK_UPDATE.equals(action)) {
            checkServerVersion(manager);
        } else if (ACTION_DOWNLOAD_UPDATE.equals(action)) {
            download(manager, false);
        } else if ("com.obdalio.headuckblocker.ACTION_IMPORT_ASSET".equals(action)) {
            importAsset(manager);
        } else if ("com.obdalio.headuckblocker.ACTION_CONVERT_JUNK_64".equals(action)) {
            // fromUpgrade defaults to false, so only an explicit extra makes the conversion answer
            // BootUpReceiver.
            convertJunkDb(manager, intent.getBooleanExtra("fromUpgrade", false));
        } else {
            logger.warn("Unknown action {}", action);
        }
    }

    /**
     * @return true when the server has a version other than the one imported, false when not,
     * null when the check failed
     */
    public Boolean checkServerVersion(JunkManager manager) {
        notificationHelper.postNotification(2, null, null);
        String serverInfo = manager.fetchVersionInfo();
        if (serverInfo == null) {
            logger.warn("Version check failed: {}", manager.errorMessage);
            notificationHelper.postNotification(5, null, null);
            sendError(manager.errorMessage);
            return null;
        }
        // Saved even when nothing is new, so the main screen can show the server version.
        Prefs.putString("junkdb_ver_server", serverInfo);
        // Compared with "" when nothing is imported yet, so any server version counts as newer.
        if (serverInfo.equals(Prefs.getString("junkdb_ver", ""))) {
            sendLocal(new Intent("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_NOUPDATE"));
            return false;
        }
        Intent intent = new Intent("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_STATUS");
        intent.putExtra("datainfo", serverInfo);
        sendLocal(intent);
        return true;
    }

    /**
     * Downloads the archive into the junk tables. directDownload uses the version just checked
     * instead of asking the server again.
     */
    public boolean download(JunkManager manager, boolean directDownload) {
        notificationHelper.postNotification(1, null, null);
        manager.mode = 0;
        // Returns the imported version info, or null with manager.errorMessage set.
        String info = manager.runAction(1, manager.buildUpdateConfig(), false, directDownload);
        if (info == null) {
            logger.warn("Update failed: {}", manager.errorMessage);
            notificationHelper.postNotification(4, null, null);
            sendError(manager.errorMessage);
            return false;
        }
        finishImport(manager, info, 1);
        notificationHelper.postNotification(3, null, null);
        return true;
    }

    /**
     * Imports the database that ships with the app (first run).
     */
    public void importAsset(JunkManager manager) {
        notificationHelper.postNotification(1, null, null);
        String info = null;
        try {
            // runAction reads the archive through manager.inputStream instead of downloading.
            manager.inputStream = getAssets().open(ASSET_DB);
            info = manager.runAction(3, manager.buildUpdateConfig(), false, false);
        } catch (IOException e) {
            // Keeps the open failure's message so that sendError reports it.
            manager.errorMessage = e.getMessage();
        } finally {
            // Closed and cleared on every path, so a later request never sees a stale stream.
            DbImporter.closeAll(manager.inputStream);
            manager.inputStream = null;
        }
        if (info == null) {
            logger.warn("Asset import failed: {}", manager.errorMessage);
            // Unlike download, a failure here posts no notification.
            sendError(manager.errorMessage);
        } else {
            finishImport(manager, info, 1);
        }
    }

    /**
     * Copies the tables of the old (32-bit) junk database, data.mdb in junkDbDir, into the junk
     * tables of the same names. The old files are deleted only when every table converted.
     */
    public void convertJunkDb(JunkManager manager, boolean fromUpgrade) {
        notificationHelper.postNotification(1, null, null);
        String dbPath = ObdaLioApplication.junkDbDir + File.separator + "data.mdb";
        // One dumper reads every table from the same old file.
        PageDumper dumper = new PageDumper(dbPath);
        String errorMessage = null;
        for (LmdbDatabase db : new LmdbDatabase[] {manager.junkDb, manager.callCategoryDb, manager.categoryDb, manager.levelDb, manager.orgDb}) {
            boolean failed = true;
            // Each table gets its own storage, so a failed table's storage is finished as failed
            // while the tables converted before it keep their writes.
            LmdbTable storage = db.openStorage("ConvertJunkDb", false, true);
            try {
                dumper.dump(db.dbName, new UpdateResultHandler(storage, db.dbName));
                failed = false;
            } catch (Exception e) {
                String curError = db.dbName + ": " + e.getClass().getSimpleName() + "-" + e.getMessage();
                // Errors pile up as "name: ExceptionClass-message" parts joined by "; ", and the
                // loop still tries the remaining tables.
                errorMessage = errorMessage == null ? curError : errorMessage + "; " + curError;
            } finally {
                storage.finish(failed);
            }
        }
        if (errorMessage == null) {
            // Deleted only after every table converted, so a failed run leaves the old file for
            // another attempt.
            new File(dbPath).delete();
            new File(ObdaLioApplication.junkDbDir + File.separator + "lock.mdb").delete();
            EventHub.getInstance().postSticky(new JunkEvent(2, 1));
            rebuildTrie();
        }
        // The setting named by pref_app_db_junk_64 gets 1 after a full success and 2 otherwise.
        Prefs.putLong(errorMessage == null ? 1L : 2L, getString(R.string.pref_app_db_junk_64));
        if (fromUpgrade) {
            Intent callbackIntent = new Intent(this, BootUpReceiver.class);
            callbackIntent.setAction(errorMessage == null ? "com.obdalio.headuckblocker.action.CONVERT_COMPLETED"
                    : "com.obdalio.headuckblocker.action.CONVERT_ERROR");
            callbackIntent.putExtra("ExtraListType", 4);
            if (errorMessage != null) {
                callbackIntent.putExtra("ErrorMessage", errorMessage);
            }
            sendBroadcast(callbackIntent);
        }
    }

    public void rebuildTrie() {
        Intent trieIntent = new Intent(this, UserDbService.class);
        trieIntent.setAction("com.obdalio.headuckblocker.ACTION_EXPORT_TRIE");
        // Asks UserDbService to rebuild the trie rather than only export it.
        trieIntent.putExtra("rebuild", true);
        startService(this, trieIntent);
    }

    /**
     * After an import into the junk tables: stores the version and count, reloads the tables,
     * has the trie rebuilt and tells the main screen.
     */
    public void finishImport(JunkManager manager, String info, int dataType) {
        long count = 0;
        // Only the record count is read, and the table is closed with closeTable(false).
        LmdbTable table = manager.junkDb.openStorage("UpdateService", true, false);
        try {
            count = table.getRecordCount();
        } finally {
            table.closeTable(false);
        }
        // The version is stored before the broadcasts, so the next check against the same server
        // version reports no update.
        Prefs.putString("junkdb_ver", info);
        Prefs.putLong("junkdb_count", count);
        EventHub.getInstance().postSticky(new JunkEvent(2, 1));
        rebuildTrie();
        Intent intent = new Intent("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_IMPORT");
        intent.putExtra("datainfo", info);
        intent.putExtra("datatype", dataType);
        intent.putExtra("count", count);
        sendLocal(intent);
    }

    public void sendError(String message) {
        Intent intent = new Intent("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_ERROR");
        // When message is null the intent carries no message extra at all.
        if (message != null) {
            intent.putExtra("message", message);
        }
        sendLocal(intent);
    }

    public void sendLocal(Intent intent) {
        // Local broadcasts stay inside the app's process, so only receivers registered in this
        // process get them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
