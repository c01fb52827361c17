/*
 * Drives the lists page end to end: its button opens the file picker, the chosen file goes through
 * the import options dialog into a preview, and confirming writes the entries into the user
 * databases and starts the background service. Each test starts from a fresh DataStore with its
 * tables opened, files are written to the shadow external storage, and the looper is idled by hand
 * because the picker and the preview load their data away from the main thread. The export test
 * writes records, exports them through the same page and imports the file back to prove a round
 * trip.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.devpaul.filepickerlibrary.FilePicker;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.service.UserDbServiceTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.codec.ByteCodec;
import app.core.LmdbDatabase;
import app.core.Record;
import app.data.DataStore;
import app.data.JunkDbManager;
import app.dialogs.ImportDialogFragment;
import app.lmdb.LmdbTable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** Import into the user lists and their export, from the lists page. */
@RunWith(RobolectricTestRunner.class)
public class DataFragmentImportTest {
    /**
     * Host activity for the page; rebuilt for every test in setUp.
     */
    private AppCompatActivity activity;
    private DataFragment page;

    @Before
    public void setUp() {
        // External storage has to report mounted, or the test files written there and the exported
        // file could not be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the singleton makes getInstance below build new databases, so one test's
        // records cannot leak into the next.
        DataStore.instance = null;
        // the tables exist once the app has started (LaunchActivity opens them)
        for (LmdbDatabase db : DataStore.getInstance().databases) {
            db.openStorage("Init", false, false).finish(false);
        }
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        page = DataFragment.newInstance(2);
        // commitNow adds the fragment at once, so its view and button exist before any test
        // touches them.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
    }

    private static void idle() {
        // Runs every task queued on the main looper right now, including posted fragment
        // transactions and results posted back from background loading.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes the bytes to a file of that name in the external storage root, replacing any earlier
     * file of the same name, and returns it.
     */
    private static File file(String name, byte[] bytes) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    private ImportDialogFragment dialog() {
        // Idling first lets a pending show of the dialog be committed, so the lookup by the
        // "import" tag finds it.
        idle();
        return (ImportDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("import");
    }

    /** The page's button, the picker's row of the file and the options step; returns the preview once it has loaded. */
    private ImportDialogFragment preview(File file, int... optionViews) throws Exception {
        page.onFabClick(page.fabClickTarget);
        // The page's button is expected to start an activity for result; this takes that request
        // so its intent can be reused.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started by hand with the same intent, since Robolectric does not launch
        // the next activity itself.
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, request.intent).setup().get();
        // The picker lists files in the background, so this waits up to 2000 rounds of 5 ms, about
        // ten seconds, idling each time so a posted result can land.
        for (int i = 0; i < 2000 && picker.entries == null; i++) {
            Thread.sleep(5);
            idle();
        }
        // A tall exact size lays out enough rows that the chosen file's row gets a view holder; a
        // short list would leave it unbound and the lookup null.
        picker.list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        picker.list.layout(0, 0, 480, 4000);
        // The row is found by the file's index in the picker's entries, which relies on File
        // equality by path; a missing file gives index -1 and a null holder.
        RecyclerView.ViewHolder row = picker.list.findViewHolderForAdapterPosition(Arrays.asList(picker.entries).indexOf(file));
        row.itemView.performClick();
        assertTrue(picker.isFinishing());
        // The picker's result is delivered back to the host by hand, which is what makes the page
        // open the options dialog.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        ImportDialogFragment options = dialog();
        for (int id : optionViews) {
            // Each given id is clicked in the options dialog, such as a list choice radio button
            // or a checkbox.
            options.getView().findViewById(id).performClick();
        }
        options.positiveButton.performClick();
        // After the options step the fragment under the "import" tag is the preview.
        ImportDialogFragment preview = dialog();
        // Waits until either the import result is set or the text is no longer the loading text,
        // so a file that fails to parse also ends the wait with its error text shown.
        for (int i = 0; i < 2000 && preview.importResult == null && preview.emptyText.getText().toString()
                .equals(activity.getString(R.string.dialog_import_text_loading)); i++) {
            Thread.sleep(5);
            idle();
        }
        return preview;
    }

    private static String read(int db, String key, String field) {
        // Reads one record by its UTF-8 key from the given database and returns the named field,
        // or null when no record has that key.
        LmdbTable table = DataStore.getDatabase(db).openStorage("Read", true, false);
        try {
            Record r = table.read(ByteCodec.toUtf8Bytes(key), false);
            return r == null ? null : r.buffer.getString(field);
        } finally {
            // The table is closed in finally so a failed read cannot leave it open for the next
            // step.
            table.closeTable(false);
        }
    }

    private void confirm(ImportDialogFragment preview) {
        // Asserting the button is enabled makes a test fail plainly instead of clicking a button
        // that would do nothing.
        assertTrue(preview.positiveButton.isEnabled());
        preview.positiveButton.performClick();
        idle();
    }

    @Test
    public void textFileGoesIntoTheBlackAndWhiteLists() throws Exception {
        // A byte order mark starts the text and the whole string is encoded as UTF-16LE; each line
        // holds a number and a name, separated by tabs, after a leading code.
        String text = "\uFEFF-1\t21234567\tSpam\n-3\t+85291234567\tFriend abroad\n";
        ImportDialogFragment preview = preview(file("skcf-lists.txt", text.getBytes(StandardCharsets.UTF_16LE)));
        // Only the line starting with -1 shows in the black list preview, as number and name
        // joined by a tab.
        assertEquals("21234567\tSpam", preview.blacklistText.getText().toString());
        assertEquals(View.VISIBLE, preview.whitelistText.getVisibility());
        confirm(preview);

        // The -1 line lands in database 0 with its name under cn, and the -3 line lands in
        // database 1 with rm set to "2".
        assertEquals("Spam", read(0, "21234567", "cn"));
        assertEquals("2", read(1, "+85291234567", "rm"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.obdalio.headuckblocker.ACTION_PROCESS_USERDB", started.getAction());
        // Confirming starts the user database service for database 0.
        assertEquals(0, started.getIntExtra("dbNum", -1));
    }

    @Test
    public void contactsGoIntoTheListChosenWithTheirNames() throws Exception {
        // One card holds two TEL lines, one written with a space and a dash, to show that both are
        // imported and the formatting is stripped.
        String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob\r\nTEL;TYPE=CELL:+852 6123-4567\r\nTEL;TYPE=FAX:23456789\r\nEND:VCARD\r\n";
        ImportDialogFragment preview = preview(file("contacts.vcf", vcf.getBytes(StandardCharsets.UTF_8)), R.id.dialog_import_option_radio_white, R.id.dialog_import_option_checkbox_annotate);
        // With the white list chosen, the black list part of the preview is hidden.
        assertEquals(View.GONE, preview.blacklistText.getVisibility());
        confirm(preview);

        // With the annotate option on, both numbers take the card's FN name; the first is stored
        // as +85261234567, its space and dash removed.
        assertEquals("Bob", read(1, "+85261234567", "cn"));
        assertEquals("Bob", read(1, "23456789", "cn"));
    }

    @Test
    public void badFileEndsInItsErrorText() throws Exception {
        // A tab-separated line in UTF-8 without a byte order mark is rejected with the format
        // error text, and the confirm button stays disabled.
        ImportDialogFragment preview = preview(file("notes.txt", "-1\t123\tplain text\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(activity.getString(R.string.import_error_format), preview.emptyText.getText().toString());
        assertFalse(preview.positiveButton.isEnabled());
    }

    /** A preview opened without a single file name still loads its lists; it just has no confirm button. */
    @Test
    public void previewWithoutFileNameShowsTheListsWithoutConfirm() throws Exception {
        Bundle options = new Bundle();
        // The file path is passed in the options under "res_filename" while the file name argument
        // to newInstance stays null.
        options.putString("res_filename", file("skcf-lists.txt", "\uFEFF-1\t21234567\tSpam\n".getBytes(StandardCharsets.UTF_16LE)).getPath());
        ImportDialogFragment.newInstance(1, null, options, page).show(activity.getSupportFragmentManager(), "import");
        ImportDialogFragment preview = dialog();
        // Here only importResult is polled, since this file is expected to load.
        for (int i = 0; i < 2000 && preview.importResult == null; i++) {
            Thread.sleep(5);
            idle();
        }
        assertEquals("21234567\tSpam", preview.blacklistText.getText().toString());
        // Without a file name the dialog never creates its positive button.
        assertNull(preview.positiveButton);
    }

    @Test
    public void exportedListsImportBackTheSameEntries() throws Exception {
        // One black list record with a name and rm "1", and one record for database 3 with only
        // ccat, are written so the export has something in each chosen list.
        Record black = new Record();
        black.buffer.put("cn", "Spam", true);
        black.buffer.put("rm", "1", true);
        Record name = new Record();
        name.buffer.put("ccat", "12", true);
        LmdbTable table = DataStore.getDatabase(0).openStorage("Write", false, false);
        table.write(black, ByteCodec.toUtf8Bytes("21234567"));
        table.closeTable(false);
        table = DataStore.getDatabase(3).openStorage("Write", false, false);
        table.write(name, ByteCodec.toUtf8Bytes("Lucky Loans"));
        table.closeTable(false);

        ListView lists = (ListView) page.getView();
        // The page's last row opens the export dialog.
        lists.getAdapter().getView(lists.getCount() - 1, null, lists).performClick();
        ImportDialogFragment export = dialog();
        assertEquals(3, export.getArguments().getInt("reqtype"));
        ((CheckBox) export.getView().findViewById(R.id.dialog_export_option_checkbox_black_list)).setChecked(true);
        ((CheckBox) export.getView().findViewById(R.id.dialog_export_option_checkbox_junknamewhite_list)).setChecked(true);
        export.positiveButton.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The selected lists reach the service as the dbNums extra; the test then runs that intent
        // itself through UserDbServiceTest.run instead of a real service.
        assertEquals(9, intent.getIntExtra("dbNums", 0));
        UserDbServiceTest.run(intent);

        // The export is written to external storage under the name given by the export_file_name
        // resource.
        File exported = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.export_file_name));
        // Both records are deleted before importing, so finding them again afterwards can only
        // come from the exported file.
        table = DataStore.getDatabase(0).openStorage("Clear", false, false);
        table.delete(ByteCodec.toUtf8Bytes("21234567"));
        table.closeTable(false);
        table = DataStore.getDatabase(3).openStorage("Clear", false, false);
        table.delete(ByteCodec.toUtf8Bytes("Lucky Loans"));
        table.closeTable(false);
        assertNull(read(0, "21234567", "cn"));

        ImportDialogFragment preview = preview(exported);
        // The black list entry is previewed with the no-roam text added after its number and name,
        // and the names list shows its one key.
        assertEquals("21234567\tSpam" + activity.getString(R.string.dialog_import_text_noroam), preview.blacklistText.getText().toString());
        assertEquals("Lucky Loans", preview.junkNameWhitelistText.getText().toString());
        confirm(preview);

        assertEquals("Spam", read(0, "21234567", "cn"));
        // rm and ccat survive the round trip, not just the names.
        assertEquals("1", read(0, "21234567", "rm"));
        assertEquals("12", read(3, "Lucky Loans", "ccat"));
    }

    /** A name imported into the names list has the trie rebuilt, which then lets that name's junk numbers through. */
    @Test
    public void importedNameReachesTheTrie() throws Exception {
        // A junk database record with number, name and ccat is written first, so a name allowed by
        // the import has a junk number to apply to.
        LmdbTable junk = JunkDbManager.getDatabase().junkDb.openStorage("Write", false, true);
        Record record = new Record();
        record.buffer.put("pn", "31234567", true);
        record.buffer.put("cn", "Lucky Loans", true);
        record.buffer.put("ccat", "3", true);
        junk.write(record, ByteCodec.toUtf8Bytes("1"));
        junk.closeTable(false);
        // A card with only a name and the custom list type line ALLOWNAME is imported with the
        // .vch extension.
        String vch = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Lucky Loans\r\nX-EXAMPLEAPP-LISTTYPE:ALLOWNAME\r\nEND:VCARD\r\n";
        confirm(preview(file("names.vch", vch.getBytes(StandardCharsets.UTF_8))));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A name import starts the trie export action, not the user database action.
        assertEquals("com.obdalio.headuckblocker.ACTION_EXPORT_TRIE", started.getAction());
        UserDbServiceTest.run(started);
        // After running the service, trie 0 holds 15 for the junk number that carries the imported
        // name.
        assertEquals(Integer.valueOf(15), UserDbServiceTest.trie(0).get("31234567"));
    }
}
