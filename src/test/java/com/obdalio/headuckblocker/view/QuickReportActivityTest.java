/*
 * Exercises the quick report sheet that opens after a short call. It checks the bottom sheet's
 * states on open, tap and back, the countdown that hides the sheet on its own, and a report sent
 * from the sheet along with its undo. open and tap are shared helpers that also advance the main
 * looper, and storage is read back through ReportSubmitActivityTest's records and find.
 */
package com.obdalio.headuckblocker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import app.core.Record;
import app.data.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickReportActivityTest {

    @Before
    public void setUp() {
        // Drops any DataStore instance left over from an earlier test.
        DataStore.instance = null;
    }

    /** As the receiver starts it after a short call from an unknown number. */
    static QuickReportActivity open() {
        // The timestamp is in milliseconds as a string; NEW_TASK is added because the start does
        // not come from an activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickReportActivity.class)
                .putExtra("extra_report_phone_num", "23456789").putExtra("extra_report_ts", "1765700000000")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        QuickReportActivity activity = Robolectric.buildActivity(QuickReportActivity.class, intent).setup().get();
        ReportSubmitActivityTest.idle(1000);
        return activity;
    }

    /** A tap on the title bar; the touch also ends the countdown. */
    static void tap(View view) {
        // A down at time 0 and an up at 10 ms on the same point make one click.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        ReportSubmitActivityTest.idle(1000);
    }

    @Test
    public void sheetOpensHalfGoesFullOnTapAndHidesOnBack() {
        QuickReportActivity activity = open();
        // After opening, the sheet's controller is in state 1 and the countdown is running; a tap
        // moves the sheet to state 2, and back moves it to 4.
        assertEquals(1, activity.bottomSheet.controller.state);
        assertTrue(activity.countdownView.countdownDrawable.isRunning());

        tap(activity.titleBarButton);
        assertEquals(2, activity.bottomSheet.controller.state);
        assertFalse(activity.countdownView.countdownDrawable.isRunning());
        // Six more seconds, more than the countdown test needs to finish, leave the activity open
        // once the countdown has stopped.
        ReportSubmitActivityTest.idle(6000);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ReportSubmitActivityTest.idle(1000);
        assertEquals(4, activity.bottomSheet.controller.state);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void countdownHidesTheSheet() {
        QuickReportActivity activity = open();
        // open has already advanced 1 s, so the activity is still open at 4 s and is finished by 7
        // s, with the countdown at 0 and the sheet in state 4.
        ReportSubmitActivityTest.idle(3000);
        assertFalse(activity.isFinishing());
        ReportSubmitActivityTest.idle(3000);
        assertEquals(0, activity.countdownView.getProgress());
        assertEquals(4, activity.bottomSheet.controller.state);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportFromTheSheetIsStoredUnlessUndone() throws Exception {
        QuickReportActivity activity = open();
        activity.submitFragment.categorySpinner.setSelection(6);
        // The first tap expands the sheet and the second submits, which disables the title bar
        // button.
        tap(activity.titleBarButton);
        tap(activity.titleBarButton);
        assertFalse(activity.titleBarButton.isEnabled());
        // The snackbar's undo keeps the report from being stored and re-enables the button.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ReportSubmitActivityTest.idle(5000);
        assertEquals(0, ReportSubmitActivityTest.records(8).size());
        assertTrue(activity.titleBarButton.isEnabled());
        assertFalse(activity.isFinishing());

        // The sheet is still expanded, so this single tap submits again.
        tap(activity.titleBarButton);
        ReportSubmitActivityTest.idle(5000);
        List<Record> reports = ReportSubmitActivityTest.records(8);
        assertEquals(1, reports.size());
        assertEquals("23456789", reports.get(0).buffer.getString("pn"));
        // Spinner position 6 is stored as type 7 in the report and as cat 7 in database 4.
        assertEquals("7", reports.get(0).buffer.getString("newtype"));
        assertEquals("7", ReportSubmitActivityTest.find(4, "23456789").buffer.getString("cat"));
        assertTrue(activity.isFinishing());
    }
}
