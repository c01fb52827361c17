/*
 * Fills the call-category table with three records and posts the sticky event an import sends. It
 * then checks the string MultiSelectCcatActivity returns in its result when back is pressed: the
 * checked category ids joined by |, or ALL.
 */
package com.obdalio.headuckblocker;

import android.app.Activity;
import android.content.Intent;

import com.obdalio.headuckblocker.dev.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.block.EventHub;
import app.block.JunkEvent;
import app.codec.ByteCodec;
import app.core.Record;
import app.data.JunkDbManager;
import app.lmdb.LmdbTable;
import app.updater.JunkManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectCcatActivityTest {

    /** Junk-call categories 3, 7 and 9 in the junk tables, as an update imports them. */
    @Before
    public void importCategories() {
        JunkManager junk = JunkDbManager.getDatabase();
        // Each record goes into the storage opened as Import, keyed by the UTF-8 bytes of its id.
        LmdbTable ccat = junk.callCategoryDb.openStorage("Import", false, true);
        for (String id : new String[]{"3", "7", "9"}) {
            Record category = new Record();
            category.buffer.put("name.en_us", "Category " + id, true);
            ccat.write(category, ByteCodec.toUtf8Bytes(id));
        }
        ccat.finish(false);
        // The import's category and level tables, empty here.
        junk.categoryDb.openStorage("Import", false, true).finish(false);
        junk.levelDb.openStorage("Import", false, true).finish(false);
        // As the update service tells the app after an import: the categories are read again.
        EventHub.getInstance().postSticky(new JunkEvent(2, 1));
    }

    String pick(String given, int menuItem) {
        Intent intent = new Intent().putExtra("extra_multi_ccat", given);
        ActivityController<MultiSelectCcatActivity> controller =
                Robolectric.buildActivity(MultiSelectCcatActivity.class, intent).setup();
        // A menuItem of 0 means no menu action, so the given selection is returned as the activity
        // read it.
        if (menuItem != 0) {
            controller.get().onOptionsItemSelected(new RoboMenuItem(menuItem));
        }
        // The back press is what sets the result, expected to be RESULT_OK.
        controller.get().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        return shadowOf(controller.get()).getResultIntent().getStringExtra("extra_multi_ccat");
    }

    @Test
    public void returnsTheCheckedCategories() {
        // Of 9|3|x||99, only 3 and 9 exist in the table, so x, the empty entry and 99 are dropped.
        // The two kept ids come back as 3|9 rather than in the order given.
        assertEquals("3|9", pick("9|3|x||99", 0));
        // Select-all returns the marker ALL rather than a list of ids, and select-none on a given
        // ALL returns the empty string.
        assertEquals("ALL", pick("", R.id.action_ccat_select_all));
        assertEquals("", pick("ALL", R.id.action_ccat_select_none));
    }
}
