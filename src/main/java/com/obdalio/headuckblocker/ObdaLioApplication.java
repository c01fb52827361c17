/*
 * onCreate fills static fields with the context, resources and folder paths under getFilesDir, and
 * the rest of the app reads them from there. Every static helper depends on those fields, so none
 * can be used before onCreate has run. The block-service helpers keep the
 * app_block_service_enabled setting in step with starting and stopping BlockService. The
 * night-mode and language hooks reapply the stored options.
 */
package com.obdalio.headuckblocker;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.view.WindowManager;

import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.services.BlockService;

import java.io.File;

import app.block.DayNightHelper;
import app.block.LocaleUtil;
import app.block.Prefs;
import app.net.NetworkStatus;

/**
 * The application: where the rest of the app finds its context, resources and data folders.
 */
public class ObdaLioApplication extends Application {

    /**
     * instance and context hold the same object; appContext is whatever getApplicationContext
     * returns.
     */
    public static ObdaLioApplication instance;
    public static Context context;
    public static Context appContext;
    public static Resources resources;
    public static Resources appResources;
    public static PackageManager packageManager;
    public static String appName;

    /** Folder of the junk-number tables and of the number trie. */
    public static String dataPath;
    /** The number trie file (the same path under both names). */
    public static String trieFile;
    /**
     * Holds the same string as trieFile.
     */
    public static String trieDir;
    /** Folders of the old (32-bit) junk and user data.mdb files, read by the 64-bit conversion. */
    public static String junkDbDir;
    public static String userDbDir;
    /**
     * Holds the same string as userDbDir.
     */
    public static String dataDir;
    /** Folder of the user's tables (lists, history, tips, reports). */
    public static String userDataPath;
    /** Address of the junk-database update server. */
    public static String baseUrl;

    /**
     * True once onCreate has left the junk folder in place, whether it made the folder or found it
     * already there.
     */
    public boolean dbInitialized = false;

    /** The typeface phone numbers are shown in. */
    public static Typeface getNumberTypeface() {
        return Typeface.MONOSPACE;
    }

    public static ObdaLioApplication getInstance() {
        return instance;
    }

    /** Applies the night mode set in the options; the screens hear of it through EventHub (IntPair 1). */
    public static void onNightModeChanged() {
        DayNightHelper.getNightMode(appContext);
        DayNightHelper.applyNightMode(appContext, true);
    }

    /** Applies the language set in the options; the screens hear of it through EventHub (IntPair 2). */
    public static void onLanguageChanged() {
        // "default" is passed when no language has been chosen.
        LocaleUtil.setAppLocale(Prefs.getString("dropdown_language", "default"));
    }

    /** The typeface of the app's own texts: the toast preview and the prefix rows. */
    public static Typeface getTypeface() {
        return Typeface.DEFAULT_BOLD;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return context;
    }

    /** The window manager the caller toast is shown in. */
    public static WindowManager getToastContainer() {
        // appContext is null before onCreate, so calling this earlier throws NullPointerException.
        return (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = this;
        appContext = getApplicationContext();
        resources = getResources();
        appResources = resources;
        packageManager = getPackageManager();
        // Set first so that NetworkStatus has a context before anything else uses it.
        NetworkStatus.context = appContext;

        File files = getFilesDir();
        // Gives, for example, files/junk as the junk folder and files/junk/junk.trie as the trie.
        dataPath = new File(files, "junk").getPath();
        trieFile = dataPath + File.separator + "junk.trie";
        trieDir = trieFile;
        junkDbDir = new File(files, "db").getPath();
        userDbDir = new File(files, "userdb").getPath();
        dataDir = userDbDir;
        userDataPath = new File(files, "user").getPath();
        baseUrl = getString(R.string.update_server_url);
        // mkdirs returns false when the folder already exists, so isDirectory covers that case;
        // the result is false only when the folder could not be made.
        dbInitialized = new File(dataPath).mkdirs() || new File(dataPath).isDirectory();
    }

    private static Intent blockServiceIntent() {
        return new Intent(appContext, BlockService.class);
    }

    /** Starts the block service, in the foreground from API 26. */
    public static void startBlockService() {
        Intent intent = blockServiceIntent();
        // From API 26, background apps must use startForegroundService, and the started service
        // must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    public static void enableBlocking() {
        // Saved before the start so that onScreeningServiceDestroyed sees blocking as on.
        Prefs.putBoolean("app_block_service_enabled", true);
        startBlockService();
    }

    public static void disableBlocking() {
        Prefs.putBoolean("app_block_service_enabled", false);
        appContext.stopService(blockServiceIntent());
    }

    /** The call screening service went while blocking was on: the block service is started again. */
    public static void onScreeningServiceDestroyed() {
        // Defaults to false, so nothing restarts unless blocking was explicitly enabled.
        if (Prefs.getBoolean("app_block_service_enabled", false)) {
            startBlockService();
        }
    }
}
