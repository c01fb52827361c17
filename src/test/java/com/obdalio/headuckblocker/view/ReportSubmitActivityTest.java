/*
 * Drives ReportSubmitActivity through its ways of getting a number, then checks what a submit
 * stores. The number comes from a row picked in PhonePickerActivity, from an empty extra, or from
 * the newest call. CallLogProvider serves a fixed three-row call log, and setUp registers it and
 * grants READ_CALL_LOG. records, find and idle are shared with QuickReportActivityTest to read
 * database 8, where submitted reports go, and database 4, and to advance the main looper.
 */
package com.obdalio.headuckblocker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.ListView;
import android.widget.TextView;

import app.block.Prefs;
import app.codec.ByteCodec;
import app.core.Record;
import app.data.DataStore;
import app.lmdb.LmdbTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportSubmitActivityTest {

    /** The call log, newest call first: 29876543 (a contact), 21234567, then a hidden caller. */
    public static class CallLogProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Selection, args and sort are ignored; each row has four values, so the caller's
            // projection must name exactly four columns, because MatrixCursor.addRow throws on a
            // row of any other length.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The timestamps fall from row to row, so the rows are newest first; ids 1 to 3 match
            // the ids pickRow passes, and the empty number in the third row is the hidden caller.
            Object[][] calls = {{1L, "29876543", "1765700000000", "Ann"}, {2L, "21234567", "1765600000000", null}, {3L, "", "1765500000000", null}};
            for (Object[] call : calls) {
                cursor.addRow(call);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        DataStore.instance = null;
        // Registers the provider under CallLog.AUTHORITY, so call log queries made by the
        // activities reach it.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
    }

    public static List<Record> records(int db) throws Exception {
        List<Record> records = new ArrayList<>();
        LmdbTable table = DataStore.getDatabase(db).openStorage("Test", false, false);
        LmdbTable.TableCursor cursor = table.openCursor(false);
        // moveToFirst positions the cursor, then nextRecord is taken while hasNext holds; an empty
        // table gives an empty list.
        cursor.moveToFirst();
        while (cursor.hasNext()) {
            records.add(cursor.nextRecord());
        }
        cursor.close();
        table.finish(false);
        return records;
    }

    public static Record find(int db, String key) {
        LmdbTable table = DataStore.getDatabase(db).openStorage("Test", false, false);
        // The key goes through ByteCodec.toUtf8Bytes, and the record read is returned as it is,
        // after the table is finished.
        Record record = table.read(ByteCodec.toUtf8Bytes(key), false);
        table.finish(false);
        return record;
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis and runs what falls due; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** As the main screen starts the form: the number is picked from the given row of the call log. */
    private static ReportSubmitActivity pickRow(int row) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportSubmitActivity.class)
                .putExtra("extra_report_allow_edit", true);
        ReportSubmitActivity activity = Robolectric.buildActivity(ReportSubmitActivity.class, intent).setup().get();
        // Opened with only allow edit, the form starts with no number.
        assertNull(activity.phoneNumber);
        activity.editPhoneButton.performClick();
        // The edit button starts PhonePickerActivity for a result; its intent is taken from the
        // shadow and used to build the picker.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhonePickerActivity.class.getName(), pick.intent.getComponent().getClassName());

        PhonePickerActivity picker = Robolectric.buildActivity(PhonePickerActivity.class, pick.intent).setup().get();
        ListView list = (ListView) picker.findViewById(com.obdalio.headuckblocker.dev.R.id.phone_picker_list);
        // Clicks position row with id row + 1, the same id the provider gives that row.
        list.performItemClick(null, row, row + 1L);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result intent is handed back to the form as the result of the same request.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        return activity;
    }

    @Test
    public void reportOnAPickedCallIsStoredAndTheNumberListed() throws Exception {
        ReportSubmitActivity activity = pickRow(1);
        assertEquals("21234567", activity.phoneNumberView.getText().toString());

        activity.submitFragment.categorySpinner.setSelection(1);
        activity.submitButton.performClick();
        // The button is disabled at once, before the 5 s of looper time let the submit finish.
        assertFalse(activity.submitButton.isEnabled());
        idle(5000);

        List<Record> reports = records(8);
        assertEquals(1, reports.size());
        // Here the number is stored under newtelno with dest hkjunkcall, while the quick report
        // test reads it from pn.
        assertEquals("21234567", reports.get(0).buffer.getString("newtelno"));
        assertEquals("1", reports.get(0).buffer.getString("newtype"));
        assertEquals("hkjunkcall", reports.get(0).buffer.getString("dest"));
        assertTrue(Prefs.getBoolean("app_report_pending", false));
        // Database 4 gets one record for the number, with cat 1 for the spinner position chosen.
        assertEquals(1, records(4).size());
        assertEquals("1", find(4, "21234567").buffer.getString("cat"));
        assertTrue(activity.isFinishing());
    }

    /** A hidden caller's row gives the no-number snackbar, and nothing is queued. */
    @Test
    public void hiddenCallerRowGivesNoNumber() throws Exception {
        ReportSubmitActivity activity = pickRow(2);
        assertNull(activity.phoneNumber);
        // idle(0) runs the posted work that shows the snackbar.
        idle(0);
        TextView snack = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(com.obdalio.headuckblocker.dev.R.string.text_snack_null_phone), snack.getText().toString());

        activity.submitFragment.categorySpinner.setSelection(1);
        activity.submitButton.performClick();
        idle(5000);
        assertTrue(records(8).isEmpty());
    }

    /** An empty number from the intent counts as none: the header prompts, and submit shows the error. */
    @Test
    public void emptyNumberIsNotReported() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportSubmitActivity.class)
                .putExtra("extra_report_allow_edit", true).putExtra("extra_report_phone_num", "");
        ReportSubmitActivity activity = Robolectric.buildActivity(ReportSubmitActivity.class, intent).setup().get();
        assertEquals(activity.getString(com.obdalio.headuckblocker.dev.R.string.text_phonenum_prompt), activity.phoneNumberView.getText().toString());

        activity.submitFragment.categorySpinner.setSelection(1);
        activity.submitButton.performClick();
        idle(5000);
        // The submit leaves the error text in timeOrErrorText and stores no report.
        assertEquals(activity.getString(com.obdalio.headuckblocker.dev.R.string.text_report_err_number), activity.timeOrErrorText.getText().toString());
        assertTrue(records(8).isEmpty());
    }

    @Test
    public void newestCallIsReportedAndUndoKeepsItFromBeingStored() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportSubmitActivity.class)
                .putExtra("extra_report_from_recent", true);
        ReportSubmitActivity activity = Robolectric.buildActivity(ReportSubmitActivity.class, intent).setup().get();
        // From recent takes the first, newest row: its number and its millisecond timestamp.
        assertEquals("29876543", activity.phoneNumber);
        assertEquals("1765700000000", activity.timestamp);

        activity.submitFragment.categorySpinner.setSelection(2);
        activity.submitButton.performClick();
        // Half a second lets the snackbar appear.
        idle(500);
        // The button moves up out of the snackbar's way
        assertTrue(activity.submitButton.getTranslationY() < 0);
        // Undo within the 5 s wait keeps the report out of database 8 and leaves the form open
        // with submit enabled.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle(5000);

        assertEquals(0, records(8).size());
        assertTrue(activity.submitButton.isEnabled());
        assertFalse(activity.isFinishing());
    }
}
