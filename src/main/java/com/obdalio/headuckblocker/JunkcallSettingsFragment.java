/*
 * Preference screen for the junk call database and its automatic updates. onCreate inflates the
 * screen, fills the version and next-update summaries and removes the doze switch on systems that
 * lack doze. While the fragment is resumed, a shared-preference listener refreshes those summaries
 * and records in two flags whether network or update settings changed. onPause turns the flags
 * into pending report and update markers, resets the job schedule and sends the schedule-trigger
 * broadcast. It then unregisters the listener, so edits made while paused are not tracked.
 */
package com.obdalio.headuckblocker;

import app.block.Prefs;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.obdalio.headuckblocker.dev.R;

import preference.BasePreferenceFragment;
import preference.PreferenceHelper;
import window.NextUpdateSummaryTask;

public class JunkcallSettingsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // preferenceManager is set up by the base class, so the screen can only be built after
        // super.onCreate has run.
        if (preferenceManager == null) throw new RuntimeException("This should be called after super.onCreate.");

        // Bind the preference screen to this fragment
        preferenceScreen = PreferenceHelper.inflateScreen(preferenceManager, getActivity(), R.xml.pref_hkjunkcall, PreferenceHelper.getPreferenceScreen(preferenceManager));
        // Only a screen that was both built and attached counts; then message 1 is posted to the
        // inherited handler, and only if initialisation is done and no such message is already
        // queued, so at most one is pending.
        if (PreferenceHelper.setPreferences(preferenceManager, preferenceScreen) && preferenceScreen != null) {
            havePrefs = true;
            if (initDone && !handler.hasMessages(1))
                handler.obtainMessage(1).sendToTarget();
        }

        loadVersionSummary("junkdb_ver");
        loadVersionSummary("junkdb_ver_server");
        Preference nextUpdateTime = preferenceManager.findPreference("junkdb_next_update_check");
        // The next-update entry is informational, and its view is drawn disabled whenever the
        // preference is disabled.
        nextUpdateTime.setShouldDisableView(true);
        loadUpdateTimeSummary("junkdb_next_update_check");
        PreferenceCategory autoUpdateCategory = (PreferenceCategory) preferenceManager.findPreference("cat_auto_update");
        CheckBoxPreference updateDuringDoze = (CheckBoxPreference) preferenceManager.findPreference("switch_network_update_during_doze");
        if (autoUpdateCategory != null && updateDuringDoze != null) {
            // Doze exists only from Android 6.0 (M), so the switch for updating during doze is
            // removed on older systems.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                autoUpdateCategory.removePreference(updateDuringDoze);
            }
        }

    }


    /**
     * Sets the summary of the preference named by key from the string stored under the same key in
     * Prefs, falling back to a "version not available" text when it is empty.
     */
    private void loadVersionSummary(final String key) {
        //obtain summary from preferences
        Activity activity = getActivity();
        // A fragment that is no longer attached has no activity; the refresh is then skipped.
        if (activity != null) {
            // Summaries are set on the UI thread because the change listener may be called on
            // other threads.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Preference preference = preferenceManager.findPreference(key);
                    String summary =  Prefs.getString(key, "");
                    if (summary.length() == 0) {
                        preference.setSummary(R.string.text_version_not_available);
                    } else {
                        preference.setSummary(summary);
                    }
                }
            });
        }
    }

    /**
     * Hands the next-update summary to NextUpdateSummaryTask, which receives this fragment and
     * runs on the UI thread when an activity is attached.
     */
    private void loadUpdateTimeSummary(final String key) {
        //obtain summary from preferences
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new NextUpdateSummaryTask(this));
        }
    }

    // Set when preferences affecting network reporting or updates change while the fragment is resumed
    boolean networkChanged;
    boolean updateChanged;


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Prefs hears of the change first, so the summary reloads below, which read through Prefs,
        // come after it.
        Prefs.notifyChanged(key);
        if (key.equals("junkdb_ver")) {
            loadVersionSummary("junkdb_ver");
        } else if (key.equals("junkdb_ver_server")) {
            loadVersionSummary("junkdb_ver_server");
        } else if (key.equals("junkdb_next_update_check")) {
            loadUpdateTimeSummary("junkdb_next_update_check");
        } else if (key.equals("switch_network_background")
                || key.equals("dropdown_network_mode")
                || key.equals("switch_network_update_during_doze")) {
            // Network mode and background keys set both flags, while the schedule keys below set
            // only the update flag. For example, changing dropdown_network_sync_interval leads
            // onPause to mark only app_update_pending.
            updateChanged = true;
            networkChanged = true;
        } else if (key.equals("switch_hkjunkcall_autoupdate")
                || key.equals("dropdown_network_sync_interval")
                || key.equals("timepicker_network_update_time")) {
            updateChanged = true;
        }
    }

    @Override
    public void onResume() {
        // Set up a listener whenever a key changes
        PreferenceHelper.getPreferenceScreen(preferenceManager).getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        networkChanged = false;
        updateChanged = false;
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();

        //app_report_pending and app_update_pending flag should be set if relevant preferences changed.
        if (networkChanged) {
            Prefs.put("app_report_pending", true);
        }
        if (updateChanged) {
            Prefs.put("app_update_pending", true);
        }
        // Rescheduling happens once per pause, however many keys changed, and the flags are
        // cleared so a second pause without changes does nothing.
        if (networkChanged || updateChanged) {
            JobSchedulerReceiver.resetSchedule();
            Intent jobIntent = new Intent(ObdaLioApplication.getAppContext(), JobSchedulerReceiver.class);
            jobIntent.setAction("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_TRIGGER");
            ObdaLioApplication.getAppContext().sendBroadcast(jobIntent);
            networkChanged = false;
            updateChanged = false;
        }
        PreferenceHelper.getPreferenceScreen(preferenceManager).getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
