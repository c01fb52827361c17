/*
 * Drives the preference host in two steps. A plain launch shows a list of three entries, and
 * clicking the first one records an activity start by action. That recorded intent then builds a
 * second EditPreferences showing the filter settings, where a click on the toast checkbox is
 * written through to Prefs.
 */
package com.obdalio.headuckblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.block.Prefs;

@RunWith(RobolectricTestRunner.class)
public class EditPreferencesTest {

    /** The legacy host lists the three screens; an entry opens its screen by action, which stores a change. */
    @Test
    public void entryOpensItsScreenByAction() {
        ActivityController<EditPreferences> headersController = Robolectric.buildActivity(EditPreferences.class).setup();
        EditPreferences headers = headersController.get();
        PreferenceScreen screen = headers.getPreferenceScreen();
        assertEquals(3, screen.getPreferenceCount());
        // Position 0 picks the first entry. Robolectric only records the resulting activity start,
        // so the intent is read back instead of being launched.
        screen.onItemClick(null, null, 0, 0);
        Intent started = shadowOf(headers).getNextStartedActivity();
        assertEquals("com.obdalio.headuckblocker.PREF_FILTER_ACTION", started.getAction());

        ActivityController<EditPreferences> controller = Robolectric.buildActivity(EditPreferences.class, started).setup();
        EditPreferences actions = controller.get();
        assertNull(actions.findPreference("cat_permissions"));
        Preference toast = actions.findPreference("checkbox_filter_toast");
        toast.performClick(actions.getPreferenceScreen());
        // Queued main-thread work runs before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true means a false result can only come from the click having stored the
        // unchecked state.
        assertEquals(false, Prefs.getBoolean("checkbox_filter_toast", true));
        assertNotNull(actions.findPreference("custom_filter_toast_pos"));
        // The second activity is destroyed before the first one that started it.
        controller.destroy();
        headersController.destroy();
    }
}
