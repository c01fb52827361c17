/*
 * Exercises the LMDB-backed table layer through an LmdbDatabase in a temporary folder. The table
 * is keyed by the primary field pn and has a secondary index on cn. setUp fills it with three
 * records written out of key order. The tests cover reads by key and by index, deletes,
 * overwrites, commit, abort and rollback, and the stored record count. They also cover forward,
 * backward and index cursors. Two tests go down to LmdbEnvironment: one checks how transactions
 * are handed out per context name, and the other checks that tables opened in the same directory
 * share one environment and one context transaction.
 */
package app.lmdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.codec.ByteCodec;
import app.core.LmdbDatabase;
import app.core.Record;
import app.core.StoreException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LmdbTableTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LmdbDatabase db;

    @Before
    public void setUp() throws Exception {
        // The arguments give the directory, the data and index files, and cn as the indexed field.
        // Reads with the index flag set look records up by their cn value.
        db = new LmdbDatabase(tmp.newFolder("user").getPath(), "black.db", "blackidx.db", "cn", false);
        db.setPrimaryField("pn");
        // The third argument set to true creates the storage. As the test below shows, that also
        // drops any existing table and index.
        LmdbTable t = db.openStorage("Fill", false, true);
        t.write(rec("200", "Bob"), b("200"));
        t.write(rec("100", "Ann"), b("100"));
        t.write(rec("300", "Cid"), b("300"));
        // finish(false) commits, so every test starts with 100 Ann, 200 Bob and 300 Cid stored.
        t.finish(false);
    }

    private static byte[] b(String s) {
        return ByteCodec.toUtf8Bytes(s);
    }

    /**
     * Leaves cn out when it is null, which makes a record with no index entry.
     */
    private static Record rec(String pn, String cn) {
        Record r = new Record();
        r.buffer.put("pn", pn, true);
        if (cn != null)
            r.buffer.put("cn", cn, true);
        return r;
    }

    @Test
    public void writeReadByKeyAndIndexDeleteCountReopen() {
        LmdbTable t = db.openStorage("Read", true, false);
        // The second argument picks the lookup. false searches by primary key, and true searches
        // by index value, as in the next read.
        Record r = t.read(b("100"), false);
        assertEquals("Ann", r.buffer.getString("cn"));
        assertNull("primary field is the key, not stored", r.buffer.getString("pn"));
        assertEquals("Cid", t.read(b("Cid"), true).buffer.getString("cn"));
        assertNull(t.read(b("999"), false));
        assertEquals(3, t.getRecordCount());
        t.finish(false);

        // finish(true) aborts, finish(false) commits and stores the count
        t = db.openStorage("Edit", false, false);
        // The first delete is aborted, so 200 still exists for the next transaction to delete.
        // Deleting it again in the same transaction then returns false.
        assertTrue(t.delete(b("200")));
        t.finish(true);
        t = db.openStorage("Edit", false, false);
        assertTrue(t.delete(b("200")));
        assertFalse(t.delete(b("200")));
        t.finish(false);

        t = db.openStorage("Read", true, false);
        assertNull(t.read(b("200"), false));
        assertNull(t.read(b("Bob"), true));
        assertEquals(2, t.getRecordCount());
        t.finish(false);

        // create drops table and index
        db.openStorage("Sync", false, true).finish(false);
        t = db.openStorage("Read", true, false);
        assertNull(t.read(b("Ann"), true));
        assertEquals(0, t.getRecordCount());
        t.finish(false);
    }

    @Test
    public void commitKeepsWritesAndCountRollbackUndoesThem() {
        LmdbTable t = db.openStorage("Edit", false, false);
        t.write(rec("400", "Dan"), b("400"));
        t.commit();
        t = db.openStorage("Edit", false, false);
        t.write(rec("500", "Eve"), b("500"));
        t.rollback();

        t = db.openStorage("Read", true, false);
        assertEquals("Dan", t.read(b("400"), false).buffer.getString("cn"));
        assertNull(t.read(b("500"), false));
        // Four records, the three from setUp plus Dan. Eve's write was rolled back and adds
        // nothing to the count.
        assertEquals(4, t.getRecordCount());
        t.finish(false);
    }

    @Test
    public void writeTransactionIsRefusedToAReadingContextAndWaitedForBySecondWriter() throws Exception {
        // Both environments point at the same path, and their transactions are tracked per context
        // name R and W.
        LmdbEnvironment reader = new LmdbEnvironment("R", db.path);
        LmdbEnvironment writer = new LmdbEnvironment("W", db.path);
        reader.acquireReadTransaction();
        writer.acquireWriteTransaction();
        try {
            // R already holds a read transaction, so asking it for a write transaction must throw
            // instead of handing back the read one.
            reader.acquireWriteTransaction();
            fail("read transaction handed out for writing");
        } catch (StoreException expected) {
        }

        // a waiter woken while another thread takes the slot waits again instead of giving up
        final LmdbEnvironment.EnvironmentState state = writer.envState;
        final LmdbEnvironment.TransactionHandle first = state.transactions.get("W");
        final LmdbEnvironment.TransactionHandle[] got = new LmdbEnvironment.TransactionHandle[1];
        Thread waiter = new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks here, because context W still holds the only write slot.
                got[0] = state.beginWriteTransaction();
                if (got[0] != null) {
                    got[0].txn.commit();
                }
            }
        });
        waiter.start();
        // Spins until the waiter is actually parked, so the close below must wake it rather than
        // find it not yet waiting.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        LmdbEnvironment.TransactionHandle second;
        // Closing W's transaction and starting the next write happen in one block under the
        // state's monitor, so the woken waiter finds the slot taken again.
        synchronized (state) {
            writer.closeTransaction(first.txn, false);
            second = state.beginWriteTransaction();
        }
        // Times out with the waiter still blocked. The waiter can only finish after second is
        // committed and released on the next lines.
        waiter.join(500);
        second.txn.commit();
        state.releaseTransaction(second);
        waiter.join();
        // A null here would mean the waiter gave up after its first wake-up instead of waiting
        // again.
        assertNotNull(got[0]);
        state.releaseTransaction(got[0]);
        reader.close();
        writer.close();
    }

    @Test
    public void overwriteKeepsCountAndMovesIndexEntry() {
        LmdbTable t = db.openStorage("Edit", false, false);
        // 400 is first written with no cn and then rewritten with Dan, which adds an index entry.
        // Overwriting 100 with Amy must move its index entry from Ann to Amy.
        t.write(rec("400", null), b("400"));
        t.write(rec("400", "Dan"), b("400"));
        t.write(rec("100", "Amy"), b("100"));
        t.finish(false);

        t = db.openStorage("Read", true, false);
        // Three records plus 400. Overwrites do not raise the count.
        assertEquals(4, t.getRecordCount());
        assertEquals("Dan", t.read(b("Dan"), true).buffer.getString("cn"));
        assertEquals("Amy", t.read(b("Amy"), true).buffer.getString("cn"));
        assertNull(t.read(b("Ann"), true));
        t.finish(false);
    }

    @Test
    public void cursorsForwardsBackwardsAndByIndex() throws Exception {
        LmdbTable t = db.openStorage("Read", true, false);
        LmdbTable.TableCursor c = t.openCursor(false);
        List<String> seen = new ArrayList<>();
        c.moveToFirst();
        while (c.hasNext()) {
            String cn = c.nextRecord().buffer.getString("cn");
            // getKey returns the key of the record just read, and keys come back in byte order, so
            // 100, 200, 300.
            seen.add(new String(c.getKey()) + cn);
        }
        assertEquals("[100Ann, 200Bob, 300Cid]", seen.toString());

        seen.clear();
        c.moveToLast();
        while (c.hasPrevious()) {
            seen.add(c.previousRecord().buffer.getString("cn"));
        }
        assertEquals("[Cid, Bob, Ann]", seen.toString());

        // 150 falls between keys 100 and 200. The cursor then sits with 200 ahead of it and Ann's
        // record behind it.
        c.seek(b("150"));
        assertArrayEquals(b("200"), c.peekNextKey());
        assertEquals("Ann", c.peekPrevious().buffer.getString("cn"));
        c.close();

        // index order, with the primary field put back into each record
        c = t.openCursor(true);
        c.moveToLast();
        Record r = c.previousRecord();
        // For an index cursor, getKey gives the index value Cid instead of the primary key.
        assertArrayEquals(b("Cid"), c.getKey());
        assertEquals("300", r.buffer.getString("pn"));
        c.close();
        t.finish(false);
    }

    @Test
    public void indexCursorPutNextAndDeletePrevious() throws Exception {
        LmdbTable t = db.openStorage("Edit", false, false);
        LmdbTable.TableCursor c = t.openCursor(true);
        c.moveToFirst();
        Record r = rec("100", "Ann");
        r.buffer.put("note", "x", true);
        // The record has pn 100, so writing it at the start of the index overwrites Ann's record
        // and adds the note field.
        c.putNext(r);
        c.nextRecord();
        c.nextRecord();
        // The two nextRecord calls pass Ann and then Bob, so this deletes Bob. That shows putNext
        // did not move the cursor.
        c.deletePrevious();
        c.close();
        t.finish(false);

        t = db.openStorage("Read", true, false);
        assertEquals("x", t.read(b("100"), false).buffer.getString("note"));
        assertNull(t.read(b("200"), false));
        assertNull(t.read(b("Bob"), true));
        assertEquals(2, t.getRecordCount());
        t.finish(false);
    }

    @Test
    public void tablesInOneDirShareEnvironmentAndContextTransaction() {
        // A second database in the same folder, with no index, sharing the folder's environment.
        LmdbDatabase other = new LmdbDatabase(db.path, "white.db");
        other.setPrimaryField("pn");
        LmdbTable a = db.openStorage("Ctx", false, false);
        LmdbTable w = other.openStorage("Ctx", false, true);
        w.write(rec("555", "Eve"), b("555"));
        a.delete(b("100"));
        assertSame(a.env.envState, w.env.envState);
        assertSame(a.txn, w.txn);
        // the shared transaction ends with its last holder, so this abort undoes both writes
        w.finish(false);
        // a is the last holder, so its abort ends the shared transaction. Eve's write and the
        // delete of 100 are both undone.
        a.finish(true);

        LmdbTable r = other.openStorage("Read", true, false);
        LmdbTable s = db.openStorage("Read", true, false);
        assertSame(r.txn, s.txn);
        assertNull(r.read(b("555"), false));
        assertEquals("Ann", s.read(b("100"), false).buffer.getString("cn"));
        r.finish(false);
        s.finish(false);
        // Once the last table using the folder finishes, the environment is dropped from the open
        // set.
        assertFalse(LmdbEnvironment.openEnvironments.containsKey(db.path));
    }
}
