package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.codec.ByteCodec;
import app.core.Record;
import app.lmdb.LmdbTable;
import com.obdalio.headuckblocker.ObdaLioApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    private static Record call(String ts, String pn) {
        Record r = new Record();
        r.buffer.put("ts", ts, true);
        r.buffer.put("pn", pn, true);
        return r;
    }

    @Test
    public void historyIsKeptByTimeAndFoundByNumber() throws Exception {
        DataStore.instance = null;
        DataStore.addHistoryRecord(call("20261201", "21234567"), "20261201");
        DataStore.addHistoryRecord(call("20261202", "29999999"), "20261202");
        DataStore.addHistoryRecord(call("20261203", "21234567"), "20261203");
        assertTrue(DataStore.getDatabase(5).path.startsWith(ObdaLioApplication.userDataPath));
        assertNull(DataStore.getDatabase(9));

        LmdbTable history = DataStore.getInstance().history.openStorage("Read", true, false);
        assertEquals(3, history.getRecordCount());
        LmdbTable.TableCursor cursor = history.openCursor(true);
        cursor.seek(ByteCodec.toUtf8Bytes("21234567"));
        assertEquals("20261201", cursor.currentRecord().buffer.getString("ts"));
        assertEquals("20261203", cursor.currentRecord().buffer.getString("ts"));
        assertArrayEquals(ByteCodec.toUtf8Bytes("29999999"), cursor.peekNextKey());
        cursor.reset();
        history.finish(false);
    }
}
