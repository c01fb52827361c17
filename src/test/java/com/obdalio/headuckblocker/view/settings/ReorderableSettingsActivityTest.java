/*
 * Checks that a list of JSON records passed in as one comma-joined string can be reordered by
 * dragging, and that going back returns them joined in the new order. The test builds the activity
 * with the records, lays out its list, calls the drag callback's onMove directly and reads the
 * result intent.
 */
package com.obdalio.headuckblocker.view.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.obdalio.headuckblocker.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReorderableSettingsActivityTest {

    /** A row dragged down comes back in its new place when the user goes back. */
    @Test
    public void movedRecordsComeBackInTheNewOrder() {
        // Two records as JSON strings; the second has an extra subId field, so the order can be
        // told apart in the result.
        String a = "{\"type\":\"idd\",\"prefix\":\"001\",\"roam\":\"Y\"}";
        String b = "{\"type\":\"idd\",\"prefix\":\"1678\",\"roam\":\"N\",\"subId\":\"1\"}";
        Intent intent = new Intent().putExtra("extra_pref_key", a + "," + b);
        ReorderableSettingsActivity activity = Robolectric.buildActivity(ReorderableSettingsActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.reorderable_recyclerview1);
        // RecyclerView makes no view holders until it is measured and laid out, so without these
        // two calls the lookups below would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, activity.adapter.getItemCount());

        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        // onMove is called directly with holders 0 and 1 instead of simulating a touch drag; it
        // moves the first record below the second.
        activity.new DragCallback(activity.adapter).onMove(list, first, second);
        activity.onBackPressed();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The records come back with the same comma joining, now second record first.
        assertEquals(b + "," + a, result.getStringExtra("extra_pref_key"));
    }
}
