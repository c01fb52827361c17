/*
 * Starts the app without a UI, preparing preferences and storage and then forwarding to the main
 * screen in the light or dark theme. The first run is detected by the pref_app_inited flag. On
 * that run it creates a user id, loads XML defaults, marks the app as initialised, asks for an
 * update through the job schedule broadcast, opens the database tables once and starts the asset
 * import service. Later runs only fill in keys that are missing. Both paths then register the
 * block preference keys, sync permission switches, apply the day/night mode and pass whether this
 * was the first run to the next activity.
 */
package com.obdalio.headuckblocker;

import app.block.DayNightHelper;
import app.block.Prefs;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;

import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.service.UpdateService;

import base.ServiceStarter;
import app.core.LmdbDatabase;
import app.core.StoreException;
import app.data.DataStore;
import app.lmdb.LmdbTable;
import app.codec.ByteCodec;
import logging.Logger;
import logging.LoggerFactory;
import block.BlockProcessor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//UI-less activity to choose between light and dark theme
//also initializes preferences and database
public class LaunchActivity extends Activity {
    static final Logger LOG = LoggerFactory.getLogger("LaunchActivity");
    SharedPreferences prefs = null;

    /**
     * Enable the no wait phone flag by default on LG devices.
     */
    private static void initNoWaitPhoneFlag() {
        // The flag is true only when the manufacturer string equals "LGE" ignoring case; every
        // other device stores false.
        Prefs.put("switch_filter_nowait_phone", "LGE".equalsIgnoreCase(Build.MANUFACTURER));
    }

    /**
     * Open and close the database tables so that they get initialized
     */
    private static void initDatabaseTables() {
        // Tables are opened and closed in two groups: the phone tables, then the history table and
        // two entries of the databases array. A failed open stops its group, and the finally block
        // still finishes every handle opened so far.
        DataStore databases = DataStore.getInstance();
        List<LmdbTable> activeHandles = new ArrayList<>();

        try {
            for (LmdbDatabase table : databases.phoneTables) {
                //opening triggers lazy initialization
                activeHandles.add(table.openStorage("InitPhoneList", false, false));
            }
        } catch (StoreException e) {
            LOG.info("Error initialising user db phone tables", e);
        } finally {
            try {
                for (LmdbTable handle : activeHandles) {
                    handle.finish(false);
                }
            } catch (StoreException e) {
                // ignore errors on close
            }
        }

        // Clearing the list keeps the second finally block from finishing the first group's
        // handles again.
        activeHandles.clear();

        try {
            for (LmdbDatabase table : Arrays.asList(databases.history, databases.databases[7], databases.databases[8])) {
                //opening triggers lazy initialization
                activeHandles.add(table.openStorage("InitOthers", false, false));
            }
        } catch (StoreException e) {
            LOG.info("Error initialising user db tables", e);
        } finally {
            try {
                for (LmdbTable handle : activeHandles) {
                    handle.finish(false);
                }
            } catch (StoreException e) {
                // ignore errors on close
            }
        }
    }

    /**
     * Builds the id from 12 hex digits of the elapsed milliseconds after a fixed offset, followed
     * by the first 6 MD5 bytes, as two hex digits each, of a fixed prefix plus that count in
     * decimal. For example, a count of 255 gives "0000000000ff" and 12 more hex characters, 24 in
     * all. If MD5 is unavailable, the time digits are repeated instead, which also gives 24
     * characters.
     */
    private static void generateUserId() {
        long segment1 = System.currentTimeMillis() - 1449134500000L;
        String hexSegment1 = String.format("%012x", segment1);
        boolean generated = true;
        String segment2 = "Obdalio" + String.valueOf(segment1);

        StringBuilder hexUserId = new StringBuilder(hexSegment1);

        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(ByteCodec.toUtf8Bytes(segment2));

            if (md5.length >= 4) {
                for (int i = 0; i < 6; i++) {
                    // %02x formats a Byte as unsigned, so a negative byte such as -1 becomes "ff",
                    // and each byte adds exactly two characters.
                    hexUserId.append(String.format("%02x", md5[i]));
                }
            } else {
                generated = false;
            }
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Error in id", e);
            generated = false;
        }

        if (!generated) {
            hexUserId.append(hexSegment1);
        }

        Prefs.put("app_userid", hexUserId.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty);
        boolean doInitialization = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (!prefs.getBoolean(getString(R.string.pref_app_inited), false)) {
            doInitialization = true;

            generateUserId();

            LOG.info("Initialize preferences");

            // Passing true for readAgain applies the XML defaults even if defaults were set
            // before.
            PreferenceManager.setDefaultValues(this, R.xml.pref_filter_action, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_hkjunkcall, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_profile_deny, true);

            Prefs.put("custom_filter_toast_pos", 30L);
            initNoWaitPhoneFlag();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Prefs.put("dropdown_filter_action_callwait_root", "PICK_HANGUP_ROOT_NOFALLBACK");
            }

            SharedPreferences.Editor editor = prefs.edit();
            // The initialised flag is committed synchronously before the update work below, so the
            // next launch takes the else branch.
            editor.putBoolean(getString(R.string.pref_app_inited), true);
            // Commit the edits!
            editor.commit();

            Prefs.put("app_update_pending", true);
            Intent jobIntent = new Intent(ObdaLioApplication.getAppContext(), JobSchedulerReceiver.class);
            jobIntent.setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_TRIGGER");

            JobSchedulerReceiver.resetSchedule();
            ObdaLioApplication.getAppContext().sendBroadcast(jobIntent);

            // Opening every table once runs their lazy initialisation before the asset import
            // service starts working on them.
            initDatabaseTables();

            final Intent intent = new Intent(ObdaLioApplication.getAppContext(), UpdateService.class);
            intent.setAction("com.obdalio.headuckblocker.ACTION_IMPORT_ASSET");
            ServiceStarter.startService(ObdaLioApplication.getAppContext(), intent);
        } else {
            // Generate the user id if it is missing
            if (Prefs.getString("app_userid", "").length() == 0) {
                generateUserId();
            }

            if (!Prefs.contains("switch_filter_nowait_phone")) {
                initNoWaitPhoneFlag();
            }

            // Set defaults for preferences not present yet
            if (!Prefs.contains("switch_network_app_display_status")) {
                Prefs.put("switch_network_app_display_status", false);
                Prefs.put("switch_network_update_during_doze", false);
                Prefs.put("dropdown_filter_foreground_service", "OFF");
                Prefs.put("dropdown_filter_action_callwait_root", "HANGUP_ROOT_NOFALLBACK");
            }
        }

        // This runs on both paths, so the key list is registered with Prefs on every launch after
        // the defaults are in place.
        Prefs.initKeys(Arrays.asList(BlockProcessor.PREF_KEYS));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            EditPreferencesHC.syncPermissionSwitches();
        }

        DayNightHelper.apply(this);

        // night mode value 2 launches the dark theme
        boolean isDaytimeTheme = DayNightHelper.getNightMode(this) != AppCompatDelegate.MODE_NIGHT_YES;
        // Anything other than MODE_NIGHT_YES, including follow-system or auto modes, goes straight
        // to MainActivity.
        if (isDaytimeTheme) {
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivityIntent.putExtra(MainActivity.initAction, doInitialization);
            // finish() only marks this activity to close, so starting the next one afterwards
            // still works; CLEAR_TOP reuses an existing MainActivity and drops the activities
            // above it.
            finish();
            startActivity(mainActivityIntent);
        } else {
            Intent mainActivityIntent = new Intent(this, LaunchActivityDark.class);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivityIntent.putExtra(MainActivity.initAction, doInitialization);
            finish();
            startActivity(mainActivityIntent);
        }
    }

}
