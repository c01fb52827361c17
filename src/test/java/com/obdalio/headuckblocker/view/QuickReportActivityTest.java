package com.obdalio.headuckblocker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
        DataStore.instance = null;
    }

    /** As the receiver starts it after a short call from an unknown number. */
    static QuickReportActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickReportActivity.class)
                .putExtra("extra_report_phone_num", "23456789").putExtra("extra_report_ts", "1765700000000")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        QuickReportActivity activity = Robolectric.buildActivity(QuickReportActivity.class, intent).setup().get();
        ReportSubmitActivityTest.idle(1000);
        return activity;
    }

    @Test
    public void sheetOpensHalfGoesFullOnTapAndHidesOnBack() {
        QuickReportActivity activity = open();
        assertEquals(1, activity.bottomSheet.controller.state);
        assertTrue(activity.countdownView.countdownDrawable.isRunning());

        activity.titleBarButton.performClick();
        ReportSubmitActivityTest.idle(1000);
        assertEquals(2, activity.bottomSheet.controller.state);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ReportSubmitActivityTest.idle(1000);
        assertEquals(4, activity.bottomSheet.controller.state);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void countdownHidesTheSheet() {
        QuickReportActivity activity = open();
        ReportSubmitActivityTest.idle(3000);
        assertFalse(activity.isFinishing());
        ReportSubmitActivityTest.idle(3000);
        assertEquals(0, activity.countdownView.getProgress());
        assertEquals(4, activity.bottomSheet.controller.state);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportFromTheSheetIsStored() throws Exception {
        QuickReportActivity activity = open();
        activity.submitFragment.categorySpinner.setSelection(6);
        activity.titleBarButton.performClick();
        ReportSubmitActivityTest.idle(500);
        activity.titleBarButton.performClick();
        assertFalse(activity.titleBarButton.isEnabled());
        ReportSubmitActivityTest.idle(5000);

        List<Record> reports = ReportSubmitActivityTest.records(8);
        assertEquals(1, reports.size());
        assertEquals("23456789", reports.get(0).buffer.getString("pn"));
        assertEquals("7", reports.get(0).buffer.getString("newtype"));
        assertEquals("7", ReportSubmitActivityTest.find(4, "23456789").buffer.getString("cat"));
        assertTrue(activity.isFinishing());
    }
}
