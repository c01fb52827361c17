/*
 * Checks Record field access, copying with a field removed, JSON text output and parsing, and that
 * contentHash depends on field contents rather than on how the record was built.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import app.codec.ByteCodec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    @Test
    public void recordFieldsValueBytesJsonAndHash() {
        Record r = new Record();
        r.buffer.put("pn", "123", true);
        r.buffer.put("cn", "A \"b\"", true);
        assertEquals("123", r.buffer.getString("pn"));
        assertNull(r.buffer.getString("p"));

        // copyWithout drops the named field, and the result backs a new Record.
        Record stored = new Record(r.copyWithout(ByteCodec.toUtf8Bytes("pn")));
        assertNull(stored.buffer.getString("pn"));
        assertEquals("A \"b\"", stored.buffer.getString("cn"));
        // toString writes keys unquoted and escapes the quotes inside values.
        assertEquals("{cn:\"A \\\"b\\\"\"}", stored.toString());

        Record j = new Record();
        // The parser takes quoted or bare keys, ';' as a separator and a trailing comma, giving
        // the same fields as r.
        j.fromJson("{\"pn\":\"123\"; cn:\"A \\\"b\\\"\",}");
        assertEquals(r.contentHash(), j.contentHash());
    }

    @Test
    public void contentHashFollowsTheFieldsNotTheirFormAndSeesLaterPuts() {
        Record r = new Record();
        r.buffer.put("pn", "123", true);
        Record copy = new Record(r.copyWithout(null));
        Record shown = new Record(r.copyWithout(null));
        // toString is called only to check that rendering leaves the hash unchanged.
        shown.toString();
        assertEquals(r.contentHash(), copy.contentHash());
        assertEquals(r.contentHash(), shown.contentHash());

        long before = r.contentHash();
        r.buffer.put("cn", "Ann", true);
        // The hash reflects later puts instead of a value fixed at the first call.
        assertNotEquals(before, r.contentHash());
    }

    @Test(expected = StoreException.class)
    public void recordFromJsonRejectsNonObject() {
        // A JSON array instead of an object raises StoreException.
        new Record().fromJson("[1]");
    }
}
