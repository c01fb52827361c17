/*
 * Opens the junk-call settings screen and checks it through its fragment. It covers summaries
 * built from stored Prefs, a switch whose change reaches a running BlockService, and the
 * update-time dial dialog. That dialog's result is stored and, once the screen pauses, turned into
 * a reschedule broadcast. setUp stores a database version and the value net for the next check
 * before the activity is built, so the summaries can read them when the fragment first loads.
 */
package com.obdalio.headuckblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import block.BlockServiceTest;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.services.BlockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.block.Prefs;
import picker.ugurtekbas.com.Picker.Picker;

@RunWith(RobolectricTestRunner.class)
public class JunkcallSettingsActivityTest {
    private ActivityController<JunkcallSettingsActivity> controller;
    private JunkcallSettingsFragment fragment;

    @Before
    public void setUp() {
        Prefs.putString("junkdb_ver", "2026.12.01");
        Prefs.putString("junkdb_next_update_check", "net");
        controller = Robolectric.buildActivity(JunkcallSettingsActivity.class).setup();
        fragment = (JunkcallSettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.junkcallFragment);
    }

    private String summary(String key) {
        // String.valueOf turns a missing summary into the text null instead of throwing, so a
        // wrong summary shows up as a plain mismatch.
        return String.valueOf(fragment.preferenceManager.findPreference(key).getSummary());
    }

    @Test
    public void showsTheDatabaseSummaries() {
        // More than ten rows shows the preference list was inflated, without tying the test to an
        // exact count.
        assertTrue(((ListView) fragment.getView()).getAdapter().getCount() > 10);
        assertEquals("2026.12.01", summary("junkdb_ver"));
        // No server version is stored, so the fallback text is expected. The stored value net is
        // shown as its pending-network text.
        assertEquals(fragment.getString(R.string.text_version_not_available), summary("junkdb_ver_server"));
        assertEquals(fragment.getString(R.string.text_update_pending_net), summary("junkdb_next_update_check"));
    }

    /** "Show organisations" switched here is seen by the running block service. */
    @Test
    public void showOrganisationsReachesTheBlockService() throws Exception {
        BlockServiceTest.setUpDevice(controller.get().getApplication());
        // The service exists before the switch changes, so the change must reach an instance that
        // is already running.
        ServiceController<BlockService> service = Robolectric.buildService(BlockService.class).create();
        ((SwitchPreferenceCompat) fragment.preferenceManager.findPreference("switch_hkjunkcall_enable_org")).setChecked(true);
        // Queued main-thread work runs before the service's field is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.get().blockProcessor.hkJunkCallOrg);
        service.destroy();
    }

    /** The dial picker stores the time it is set to, and leaving the screen asks for a new schedule. */
    @Test
    public void pickedTimeIsStoredAndReschedulesTheUpdate() {
        fragment.preferenceManager.findPreference("timepicker_network_update_time").performClick(fragment.preferenceScreen);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Picker picker = (Picker) dialog.findViewById(R.id.dialPicker);
        // The dial opens on hour 3 before anything is picked.
        assertEquals(3, picker.getHour(1));
        picker.setTime(7, 5, -1, -1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Hour and minute are stored zero-padded, as 07:05 for 7 and 5.
        assertEquals("07:05", Prefs.getString("timepicker_network_update_time", null));

        // Pausing the activity, not closing the dialog, is what requests the new schedule. It
        // flags an update, leaves the report flag unset and sends the trigger as the last
        // broadcast.
        controller.pause();
        assertTrue(Prefs.getBoolean("app_update_pending", false));
        assertFalse(Prefs.getBoolean("app_report_pending", false));
        List<Intent> sent = shadowOf(controller.get().getApplication()).getBroadcastIntents();
        assertEquals("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_TRIGGER", sent.get(sent.size() - 1).getAction());
    }
}
