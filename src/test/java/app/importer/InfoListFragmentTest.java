/*
 * Seeds two unread tips into DataStore database 7 and hosts InfoListFragment in a plain
 * AppCompatActivity. The test then drives the fragment's RecyclerView. The adapter loads its data
 * asynchronously, so row() polls the main looper until rows appear and then forces a layout so
 * that view holders exist. Clicking a row should open that tip's link and clear only that tip's
 * new flag. The mark-read menu action should clear every flag and the app_new_info preference.
 */
package app.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.obdalio.headuckblocker.dev.R;

import app.block.Prefs;
import app.codec.ByteCodec;
import app.core.Record;
import app.data.DataStore;
import app.lmdb.LmdbTable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The tips list: its records, newest first, opened and marked read. */
@RunWith(RobolectricTestRunner.class)
public class InfoListFragmentTest {
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private InfoListFragment list;

    /**
     * Stores the tip under its id as UTF-8 bytes. The new field is written only for unread tips,
     * so a missing field reads as already read.
     */
    private static void tip(LmdbTable table, String id, String date, String title, String link, boolean isNew) {
        Record r = new Record();
        r.buffer.put("id", id, true);
        r.buffer.put("date", date, true);
        r.buffer.put("titleEn", title, true);
        r.buffer.put("linkEn", link, true);
        if (isNew) {
            r.buffer.put("new", "Y", true);
        }
        table.write(r, ByteCodec.toUtf8Bytes(id));
    }

    /**
     * Opens its own read-only table for each check and closes it in finally, so the table is
     * released even if the read throws.
     */
    private static boolean isNew(String id) {
        LmdbTable table = DataStore.getDatabase(7).openStorage("Read", true, false);
        try {
            return "Y".equals(table.read(ByteCodec.toUtf8Bytes(id), false).buffer.getString("new"));
        } finally {
            table.closeTable(false);
        }
    }

    /**
     * Waits up to 2000 rounds of 5 ms for the adapter's data, idling the main looper each round so
     * that posted results get delivered. It then measures and lays out the list at 480 by 2000, so
     * the holder for the given position is bound and can be found.
     */
    private InfoListFragment.InfoListItemHolder row(int position) throws Exception {
        for (int i = 0; i < 2000 && (list.adapter.data == null || list.adapter.data.size() == 0); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.recyclerView.layout(0, 0, 480, 2000);
        return (InfoListFragment.InfoListItemHolder) list.recyclerView.findViewHolderForAdapterPosition(position);
    }

    @Before
    public void setUp() {
        // Drops any DataStore left by an earlier test before the tips are written.
        DataStore.instance = null;
        LmdbTable table = DataStore.getDatabase(7).openStorage("Write", false, false);
        tip(table, "t1", "20261201", "Older tip", "https://example.com/t1", true);
        // t2 has the later date, so it should appear in row 0 even though it was written second.
        tip(table, "t2", "20261205", "Newer tip", "https://example.com/t2", true);
        table.closeTable(false);
        // Set to true so that later checks can tell the row click leaves the preference alone and
        // the menu action clears it.
        Prefs.put("app_new_info", true);

        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        list = new InfoListFragment();
        // commitNow attaches the fragment synchronously, so its views and adapter exist when setUp
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void showsTipsNewestFirstAndAClickOpensItsLinkAndMarksItRead() throws Exception {
        InfoListFragment.InfoListItemHolder newest = row(0);
        assertEquals(2, list.adapter.getItemCount());
        assertEquals("Newer tip", newest.titleView.getText().toString());
        assertEquals(View.VISIBLE, newest.newView.getVisibility());

        // Row 1 is the older tip t1. Only t1 is marked read, and app_new_info stays true because
        // t2 is still unread.
        row(1).innerLayout.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/t1", opened.getDataString());
        assertFalse(isNew("t1"));
        assertTrue(isNew("t2"));
        assertTrue(Prefs.get("app_new_info", false));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_tips_mark_read));
        assertFalse(isNew("t2"));
        assertFalse(Prefs.get("app_new_info", true));
        // The new badge is refreshed asynchronously after the menu action, so the row is polled
        // until the badge hides or about 10 s pass.
        for (int i = 0; i < 2000 && row(0).newView.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, row(0).newView.getVisibility());
    }
}
