package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.codec.ByteCodec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordAndMemoryStorageTest {

    @Test
    public void recordFieldsValueBytesJsonAndHash() {
        Record r = new Record();
        r.buffer.put("pn", "123", true);
        r.buffer.put("cn", "A \"b\"", true);
        assertEquals("123", r.buffer.getString("pn"));
        assertNull(r.buffer.getString("p"));

        Record stored = new Record(r.findValue(ByteCodec.toUtf8Bytes("pn")));
        assertNull(stored.buffer.getString("pn"));
        assertEquals("A \"b\"", stored.buffer.getString("cn"));
        assertEquals("{cn:\"A \\\"b\\\"\"}", stored.toString());

        Record j = new Record();
        j.fromJson("{\"pn\":\"123\"; cn:\"A \\\"b\\\"\",}");
        assertEquals(r.contentHash(), j.contentHash());
    }

    @Test(expected = StoreException.class)
    public void recordFromJsonRejectsNonObject() {
        new Record().fromJson("[1]");
    }

    @Test
    public void memoryStorageKeepsRecordsWithoutPrimaryField() {
        MemoryDatabase db = new MemoryDatabase("version.hash");
        db.setPrimaryField("region");
        Record r = new Record();
        r.buffer.put("region", "HKG", true);
        r.buffer.put("version", "7", true);
        Storage s = db.openStorage("x", false, true);
        s.write(r, ByteCodec.toUtf8Bytes("HKG"));
        s.finish(false);
        assertEquals("7", db.map.get("HKG").buffer.getString("version"));
        assertNull(db.map.get("HKG").buffer.getString("region"));

        db.openStorage("x", false, true);
        assertTrue(db.map.isEmpty());
    }
}
