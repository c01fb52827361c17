/*
 * Checks the launcher's routing. LaunchActivity finishes at once and hands over to MainActivity.
 * On the first run it also creates a user id, default settings and an asset-import request to
 * UpdateService. With the night-mode setting it goes through LaunchActivityDark instead, so the
 * main screen gets a dark theme.
 */
package com.obdalio.headuckblocker;

import android.app.Application;
import android.content.Intent;
import android.util.TypedValue;

import com.obdalio.headuckblocker.service.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.block.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the launcher, requires that it finishes itself, and returns the activity start it
     * recorded.
     */
    Intent launch() {
        assertTrue(Robolectric.buildActivity(LaunchActivity.class).setup().get().isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstRunSetsUpTheAppAndLaterRunsOnlyOpenTheMainScreen() {
        Intent main = launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(MainActivity.initAction, false));
        String userId = Prefs.getString("app_userid", "");
        // Expects twenty-four lowercase hex characters. The id is passed as the failure message so
        // a bad value is shown.
        assertTrue(userId, userId.matches("[0-9a-f]{24}"));
        assertEquals(30L, Prefs.getLong("custom_filter_toast_pos", 0L));
        assertTrue(Prefs.getBoolean("app_update_pending", false));
        Intent importAsset = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), importAsset.getComponent().getClassName());
        assertEquals("com.obdalio.headuckblocker.ACTION_IMPORT_ASSET", importAsset.getAction());
        // Cleared so that an empty queue after the second launch shows that launch started no
        // service.
        shadowOf(app).clearStartedServices();

        // The second launch in the same test sees the first run's stored state, so it skips setup
        // and keeps the user id.
        Intent again = launch();
        assertFalse(again.getBooleanExtra(MainActivity.initAction, true));
        assertEquals(userId, Prefs.getString("app_userid", ""));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void nightModeGoesThroughTheDarkRelay() {
        // The night-mode setting is stored as a Long. With this value the launcher starts the
        // relay instead of the main screen.
        Prefs.put("dropdown_night_mode", 2L);
        Intent dark = launch();
        assertEquals(LaunchActivityDark.class.getName(), dark.getComponent().getClassName());
        // The relay also finishes at once and passes the first-run flag on to the main screen.
        assertTrue(Robolectric.buildActivity(LaunchActivityDark.class, dark).setup().get().isFinishing());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(MainActivity.initAction, false));
        // the main screen then takes the dark theme
        TypedValue light = new TypedValue();
        Robolectric.buildActivity(MainActivity.class, main).create().get().getTheme()
                .resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, light, true);
        // On the dark theme, isLightTheme resolves to 0, meaning false.
        assertEquals(0, light.data);
    }
}
