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

import app.codec.ByteCodec;
import app.core.Record;
import app.data.JunkDbManager;
import app.lmdb.LmdbTable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectCcatActivityTest {

    /** Junk-call categories 3, 7 and 9, as an update puts them into the category table. */
    @Before
    public void importCategories() {
        LmdbTable ccat = JunkDbManager.getDatabase().lmdbTwo.openStorage("Import", false, true);
        for (String id : new String[]{"3", "7", "9"}) {
            Record category = new Record();
            category.buffer.put("name.en_us", "Category " + id, true);
            ccat.write(category, ByteCodec.toUtf8Bytes(id));
        }
        ccat.finish(false);
    }

    String pick(String given, int menuItem) {
        Intent intent = new Intent().putExtra("extra_multi_ccat", given);
        ActivityController<MultiSelectCcatActivity> controller =
                Robolectric.buildActivity(MultiSelectCcatActivity.class, intent).setup();
        if (menuItem != 0) {
            controller.get().onOptionsItemSelected(new RoboMenuItem(menuItem));
        }
        controller.get().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        return shadowOf(controller.get()).getResultIntent().getStringExtra("extra_multi_ccat");
    }

    @Test
    public void returnsTheCheckedCategories() {
        assertEquals("3|9", pick("9|3|x||99", 0));
        assertEquals("ALL", pick("", R.id.action_ccat_select_all));
        assertEquals("", pick("ALL", R.id.action_ccat_select_none));
    }
}
