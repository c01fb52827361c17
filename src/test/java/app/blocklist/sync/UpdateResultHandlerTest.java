/*
 * Feeds an UpdateResultHandler two dumped key-value pairs, one holding a NUL-separated field and
 * one with a null value, then reopens the table to check that only the first was stored.
 */
package app.blocklist.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.codec.ByteCodec;
import app.core.LmdbDatabase;
import app.lmdb.LmdbTable;
import java.util.Arrays;
import norneno.PageDumper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateResultHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dumpedEntriesAreWrittenAndEmptyOnesSkipped() throws Exception {
        // Each run gets a new temporary folder, so the database starts empty.
        LmdbDatabase db = new LmdbDatabase(tmp.newFolder().getPath(), "ccat.db");
        LmdbTable table = db.openStorage("Convert", false, true);
        new UpdateResultHandler(table, "ccat.db").accept(Arrays.asList(
                new PageDumper.KeyValue(ByteCodec.toUtf8Bytes("11"), ByteCodec.toUtf8Bytes("name.en_us\0Sales\0")),
                new PageDumper.KeyValue(ByteCodec.toUtf8Bytes("12"), null)));
        // Ends this storage session so the check below opens a new one on the written data.
        table.finish(false);

        table = db.openStorage("Check", true, false);
        assertEquals("Sales", table.read(ByteCodec.toUtf8Bytes("11"), false).buffer.getString("name.en_us"));
        // The entry with a null value is skipped, not stored, so its key reads as null and the
        // count below stays at 1.
        assertNull(table.read(ByteCodec.toUtf8Bytes("12"), false));
        assertEquals(1, table.getRecordCount());
        table.finish(false);
    }
}
