/*
 * Drives the settings activity EditPreferencesHC under Robolectric. Tests open single screens
 * through fragment extras, click preferences, and answer started activities with results and
 * permission callbacks. They then check what ends up in Prefs, in the preference rows and in the
 * activity. setUp registers BlockProcessor's preference keys and a listener on the multi-process
 * preferences that counts change notices; tests expect exactly one notice per change. Results are
 * delivered in the system's order of stop, result and resume, and the main looper is drained
 * wherever the screen reacts later.
 */
package com.obdalio.headuckblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.obdalio.headuckblocker.multiprocess_preferences.MultiProcessPreferences;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.multiprocess_preferences.PreferencesProvider;
import com.obdalio.headuckblocker.view.settings.DragToastActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.Locale;

import app.block.BlockDisplayUtils;
import app.block.DayNightHelper;
import app.block.EventHub;
import app.block.Prefs;
import block.BlockProcessor;

@RunWith(RobolectricTestRunner.class)
public class EditPreferencesHCTest {
    private ActivityController<EditPreferencesHC> controller;
    private EditPreferencesHC activity;
    /**
     * Counts onPreferenceChanged calls from the multi-process preferences since this test's setUp.
     */
    private int serviceNotices;

    @Before
    public void setUp() {
        Prefs.initKeys(Arrays.asList(BlockProcessor.PREF_KEYS));
        PreferencesProvider.get(ObdaLioApplication.getAppContext()).registerListener(new MultiProcessPreferences.Listener() {
            @Override
            public void onPreferenceChanged() {
                serviceNotices++;
            }
        });
    }

    /** The screens stay on the shared event bus otherwise. */
    @After
    public void tearDown() {
        if (activity != null) {
            EventHub.getInstance().unregister(activity);
        }
    }

    private PreferenceFragment open(Class<? extends Fragment> screen) {
        // Asking for one fragment with no headers opens the activity straight on that screen,
        // which is then the only fragment, at index 0.
        Intent intent = new Intent(ObdaLioApplication.getAppContext(), EditPreferencesHC.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        controller = Robolectric.buildActivity(EditPreferencesHC.class, intent).setup();
        activity = controller.get();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** Returns a result to the screen as the system does: while it is stopped, then it resumes. */
    private void returnResult(ShadowActivity.IntentForResult started, Intent data) {
        // The result arrives between stop and start, as after a real child activity; idle() then
        // runs whatever the screen posted on resuming.
        controller.pause().stop();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        controller.start().resume();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of a drop-down preference as the user does, through its spinner. */
    private static void pick(PreferenceFragment fragment, String key, int position) {
        Preference pref = fragment.findPreference(key);
        // The preference builds its row inside a throwaway ListView, and the spinner is taken to
        // be the row's first child. Its listener is called directly with the same value as
        // position and id, bypassing the spinner's own selection handling.
        ViewGroup row = (ViewGroup) pref.getView(null, new ListView(fragment.getActivity()));
        Spinner spinner = (Spinner) row.getChildAt(0);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void headersOpenTheirScreens() {
        activity = Robolectric.buildActivity(EditPreferencesHC.class).setup().get();
        Class<?>[] screens = {EditPreferencesHC.FilterActionFragment.class,
                EditPreferencesHC.FilterCriteriaFragment.class, EditPreferencesHC.FilterOptionsFragment.class};
        // Four headers: the first three swap in fragments, and the fourth starts another activity.
        assertEquals(4, activity.getListView().getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            activity.onHeaderClick(activity.getHeaders().get(i), i);
            // Fragment transactions run later by default; executing them now makes the new screen
            // visible to the check below.
            activity.getFragmentManager().executePendingTransactions();
            assertEquals(screens[i], activity.getFragmentManager().getFragments().get(0).getClass());
        }
        PreferenceActivity.Header junkcall = activity.getHeaders().get(3);
        assertEquals(activity.getString(R.string.pref_hkjunkcall_title), junkcall.getTitle(activity.getResources()).toString());
        activity.onHeaderClick(junkcall, 3);
        assertEquals(JunkcallSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toastPositionComesBackFromItsScreen() {
        PreferenceFragment fragment = open(EditPreferencesHC.FilterActionFragment.class);
        fragment.findPreference("custom_filter_toast_pos").performClick(fragment.getPreferenceScreen());

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DragToastActivity.class.getName(), started.intent.getComponent().getClassName());
        // The current position, 30, goes out as the starting value, and the returned 64 replaces
        // it in Prefs.
        assertEquals(30L, started.intent.getLongExtra("position", -1));
        returnResult(started, new Intent().putExtra("position", 64L));
        assertEquals(64L, Prefs.getLong("custom_filter_toast_pos", -1));
    }

    @Test
    public void refusedContactsPermissionTurnsScopeBack() {
        PreferenceFragment fragment = open(EditPreferencesHC.FilterActionFragment.class);
        // Entry 2 stores UNKNOWN. A denied READ_CONTACTS answer under request code 3 then sets the
        // scope back to LISTS.
        pick(fragment, "dropdown_filter_quick_report_scope", 2);
        assertEquals("UNKNOWN", Prefs.getString("dropdown_filter_quick_report_scope", null));

        fragment.onRequestPermissionsResult(3, new String[]{android.Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("LISTS", Prefs.getString("dropdown_filter_quick_report_scope", null));
    }

    @Test
    public void categoriesComeBackAndReachTheBlockService() {
        PreferenceFragment fragment = open(EditPreferencesHC.FilterCriteriaFragment.class);
        Preference ccat = fragment.findPreference("multi_profile_junkcall_ccat");
        ccat.performClick(fragment.getPreferenceScreen());

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MultiSelectCcatActivity.class.getName(), started.intent.getComponent().getClassName());
        // The current setting, ALL, is passed in. Returning 1|3 stores it, updates the summary
        // through BlockDisplayUtils and sends one change notice.
        assertEquals("ALL", started.intent.getStringExtra("extra_multi_ccat"));
        returnResult(started, new Intent().putExtra("extra_multi_ccat", "1|3"));

        assertEquals("1|3", Prefs.getString("multi_profile_junkcall_ccat", null));
        assertEquals(BlockDisplayUtils.describeCategories("1|3"), ccat.getSummary());
        assertEquals(1, serviceNotices);
    }

    @Test
    public void dependentRowsFollowTheSwitches() {
        PreferenceFragment fragment = open(EditPreferencesHC.FilterCriteriaFragment.class);
        assertTrue(fragment.findPreference("switch_profile_deny_nocallid").isEnabled());
        // Before the switch, hidden-caller denial is editable and the repeat-from-non-contacts
        // drop-down is not. Turning on deny-all disables both hidden-caller rows and enables both
        // repeat drop-downs, with a single change notice.
        assertFalse(fragment.findPreference("dropdown_profile_allow_repeat_notcontact").isEnabled());

        fragment.findPreference("switch_profile_deny_all").performClick(fragment.getPreferenceScreen());
        idle();

        assertTrue(Prefs.getBoolean("switch_profile_deny_all", false));
        assertFalse(fragment.findPreference("switch_profile_deny_nocallid").isEnabled());
        assertFalse(fragment.findPreference("dropdown_profile_deny_nocallid_afterblock").isEnabled());
        assertTrue(fragment.findPreference("dropdown_profile_allow_repeat_nocallid").isEnabled());
        assertTrue(fragment.findPreference("dropdown_profile_allow_repeat_notcontact").isEnabled());
        assertEquals(1, serviceNotices);
    }

    @Test
    public void languageChangeRecreatesTheScreen() {
        Locale before = Locale.getDefault();
        try {
            PreferenceFragment fragment = open(EditPreferencesHC.FilterOptionsFragment.class);
            // Entry 3 sets the default locale to simplified Chinese, and the activity is destroyed
            // so it can be recreated.
            pick(fragment, "dropdown_language", 3);
            idle();

            assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());
            assertTrue(activity.isDestroyed());
        } finally {
            // The default locale is JVM-wide, so restoring it keeps later tests from running in
            // the changed language.
            Locale.setDefault(before);
        }
    }

    @Test
    public void nightModeChangeReachesTheScreen() {
        DayNightHelper.lastAppliedMode = -2; // as in a fresh process; other tests may have applied night
        PreferenceFragment fragment = open(EditPreferencesHC.FilterOptionsFragment.class);
        // Entry 3 is stored as 2, and the open activity's dayNightMode becomes 2.
        pick(fragment, "dropdown_night_mode", 3);
        idle();

        assertEquals(2L, Prefs.getLong("dropdown_night_mode", -1));
        assertEquals(2, activity.dayNightMode);
    }

    @Test
    public void syncPermissionSwitchesFollowsTheSystem() {
        // Both switches start on. Syncing with the system, which grants neither here, turns both
        // off; granting overlays through ShadowSettings then turns that one back on.
        Prefs.putBoolean("switch_lollipop_notification_access", true);
        Prefs.putBoolean("switch_m_draw_over_apps", true);
        EditPreferencesHC.syncPermissionSwitches();
        assertFalse(Prefs.getBoolean("switch_lollipop_notification_access", true));
        assertFalse(Prefs.getBoolean("switch_m_draw_over_apps", true));

        ShadowSettings.setCanDrawOverlays(true);
        EditPreferencesHC.syncPermissionSwitches();
        assertTrue(Prefs.getBoolean("switch_m_draw_over_apps", false));
    }
}
