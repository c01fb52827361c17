/*
 * Runs ContactImportLoader on the test thread against files written to a temporary folder. The
 * file path is passed in the loader's arguments bundle. One test feeds a UTF-16LE text list and
 * checks which bucket each good line lands in, along with the stored phone, name and remark
 * fields. The other checks the negative result codes returned for files that are missing, in the
 * wrong encoding, or too large.
 */
package app.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.core.Record;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactImportLoaderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Calls loadInBackground directly, so the result is available as soon as this call returns.
     */
    private ContactImportLoader.ImportResult load(File file) {
        Bundle args = new Bundle();
        args.putString("res_filename", file.getPath());
        return new ContactImportLoader(RuntimeEnvironment.getApplication(), args).loadInBackground();
    }

    private File write(String name, byte[] bytes) throws Exception {
        File f = new File(dir.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /**
     * Reads a named field from the i-th draft of a bucket, returning null when the draft lacks
     * that field.
     */
    private static String field(ArrayList<Record> drafts, int i, String name) {
        return drafts.get(i).buffer.getString(name);
    }

    @Test
    public void textLinesGoToTheirListsAndBadLinesAreCounted() throws Exception {
        // The text starts with a byte order mark and is encoded as UTF-16LE. The Java escape \\t
        // is a literal backslash and t, which the loader turns into a real tab in the phone field.
        // Lines -2 and -3 share a bucket, while the x status and the tab-less line are malformed.
        String text = "\uFEFF-1\t2123\\t4567\tAlice\n-2\t29999999\tBob\n-3\t+85261234567\tRoamer\nx\t123\tBad status\nno tabs here\n-7\t555\tOther\n";
        ContactImportLoader.ImportResult r = load(write("skcf.txt", text.getBytes(StandardCharsets.UTF_16LE)));

        assertEquals(3, r.resultCode);
        assertEquals("2123\t4567", field(r.buckets[0].drafts, 0, "pn"));
        assertEquals("Alice", field(r.buckets[0].drafts, 0, "cn"));
        assertEquals(2, r.buckets[1].drafts.size());
        // Bob's line carries no remark. Only the +852 number comes back with rm set to 2.
        assertNull(field(r.buckets[1].drafts, 0, "rm"));
        assertEquals("+85261234567", field(r.buckets[1].drafts, 1, "pn"));
        assertEquals("2", field(r.buckets[1].drafts, 1, "rm"));
    }

    @Test
    public void unreadableFilesGiveTheirErrorCodes() throws Exception {
        // The file name does not exist, so the loader gets -1. The UTF-8 file holds the same kind
        // of line as the first test, yet it fails with -5.
        assertEquals(-1, load(new File(dir.getRoot(), "missing.txt")).resultCode);
        assertEquals(-5, load(write("utf8.txt", "-1\t123\tA\n".getBytes(StandardCharsets.UTF_8))).resultCode);
        // Both files are one byte over 100 KiB and 400 KiB respectively. A .txt file and a .vcf
        // file get different size limits, but the same -3 code.
        assertEquals(-3, load(write("big.txt", new byte[102401])).resultCode);
        assertEquals(-3, load(write("big.vcf", new byte[409601])).resultCode);
    }
}
