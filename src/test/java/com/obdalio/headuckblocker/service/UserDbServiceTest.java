/*
 * Drives UserDbService through its intents against real LMDB tables and checks what each action
 * leaves behind: the user-list match pattern in Prefs, the two number tries, a vCard export, the
 * conversion of an old 32-bit database file, and imported tips and settings. Each test seeds
 * tables through record and write, sends one or more intents through run, and then reads the
 * results back through read, trie, Prefs or the written files. run waits for the service's worker
 * thread, so the results are in place when it returns. writeOldDb and leafPage assemble the old
 * data.mdb by hand, page by page, so the conversion has a file to read.
 */
package com.obdalio.headuckblocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;


import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.block.BlockDisplayUtils;
import app.block.Convert64Util;
import app.block.Prefs;
import app.core.LmdbDatabase;
import app.core.Record;
import app.data.JunkDbManager;
import app.lmdb.LmdbTable;
import app.data.DataStore;
import radix.TrieBuffer;
import vcard.VCardReader;
import vcard.VcardEntity;

@RunWith(RobolectricTestRunner.class)
public class UserDbServiceTest {

    /**
     * Every action and broadcast name here is this prefix plus a suffix, so a sent intent and an
     * expected action compare as whole strings.
     */
    private static final String PREFIX = "com.obdalio.headuckblocker.";

    /** Sends the intents as their callers do and waits until the service's worker has run them. */
    public static void run(Intent... intents) {
        ServiceController<UserDbService> service = Robolectric.buildService(UserDbService.class).create();
        for (int i = 0; i < intents.length; i++) {
            // Start ids count up from 1 in send order, the way the system numbers successive
            // starts of one running service; create() has already run once before the first of
            // them.
            service.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // The main looper is advanced two seconds first, then the IntentService worker is idled,
        // then the main looper once more, so everything the intents set off has run before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The worker is found by the thread name IntentService gives it, IntentService[
            // followed by the service name; any other background looper is left alone.
            if (looper.getThread().getName().startsWith("IntentService[UserDbService")) {
                shadowOf(looper).idle();
            }
        }
        // This last pass runs whatever the worker posted to the main thread while it was being
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent intent(String action) {
        // For example, intent("ACTION_EXPORT_TRIE") gives an explicit intent for UserDbService
        // with the action com.obdalio.headuckblocker.ACTION_EXPORT_TRIE.
        return new Intent(RuntimeEnvironment.getApplication(), UserDbService.class).setAction(PREFIX + action);
    }

    private static Record record(String... fields) {
        Record r = new Record();
        // Fields come as key, value pairs: record("pn", "1234567", "ccat", "2") puts two fields,
        // and an odd count throws ArrayIndexOutOfBoundsException when it reaches the last key.
        for (int i = 0; i < fields.length; i += 2) {
            r.buffer.put(fields[i], fields[i + 1], true);
        }
        return r;
    }

    private static void write(LmdbDatabase db, boolean create, String key, Record r) {
        // Always writes to the table named Test; the tests pass create true on their first write
        // to a database and false after that, and finish(false) ends each single-record write.
        LmdbTable t = db.openStorage("Test", false, create);
        t.write(r, key.getBytes(StandardCharsets.UTF_8));
        t.finish(false);
    }

    private static Record read(int index, String key) {
        LmdbTable t = DataStore.getDatabase(index).openStorage("Test", true, false);
        try {
            // The key is encoded as UTF-8 exactly as write encodes it, so a record stored by write
            // is found again under the same string.
            return t.read(key.getBytes(StandardCharsets.UTF_8), false);
        } finally {
            // closeTable runs in finally, so the table is closed even when read throws.
            t.closeTable(false);
        }
    }

    @Test
    public void processUserDbStoresTheListPattern() {
        // Three numbers with rm 1, 0 and 2 go into database 0; the first two are expected to match
        // both bare and behind R, the rm 2 number only behind R.
        LmdbDatabase black = DataStore.getDatabase(0);
        write(black, true, "91234567", record("rm", "1"));
        write(black, false, "+85261234567", record("rm", "0"));
        write(black, false, "55555555", record("rm", "2"));

        run(intent("ACTION_PROCESS_USERDB").putExtra("dbNum", 0));

        // matches() needs the whole input to match, so the seven-digit 9123456 failing shows the
        // stored pattern does not accept a prefix of 91234567.
        Pattern p = Pattern.compile(Prefs.getString("app_pattern_user_black_list", null));
        assertTrue(p.matcher("91234567").matches());
        assertTrue(p.matcher("+85261234567").matches());
        assertTrue(p.matcher("R+85261234567").matches());
        assertTrue("white-only entries match after the roaming mark", p.matcher("R55555555").matches());
        assertFalse(p.matcher("55555555").matches());
        assertFalse(p.matcher("9123456").matches());
    }

    /** key → category of every number in one trie of the file. */
    public static Map<String, Integer> trie(int index) throws IOException {
        final Map<String, Integer> found = new HashMap<>();
        // The tests expect exactly two buffers: index 0 holds plain numbers, and index 1 holds
        // numbers that began with + stored without it, so +85291234567 is looked up as
        // 85291234567.
        TrieBuffer[] buffers = TrieBuffer.loadBuffers(ObdaLioApplication.trieDir);
        assertEquals(2, buffers.length);
        // collectAll hands every stored word to provide with its slot; the word bytes are read as
        // ASCII, the slot is kept as the category, and -1 is returned for every word.
        buffers[index].collectAll(new TrieBuffer.ByteProvider() {
            @Override
            public int provide(TrieBuffer.GrowableBytes word, int slot) {
                found.put(new String(word.toByteArray(), StandardCharsets.US_ASCII), slot);
                return -1;
            }
        });
        return found;
    }

    @Test
    public void exportTrieClassifiesTheJunkNumbers() throws IOException {
        // Junk records are keyed 1 to 5, with the number in pn and the category in ccat; record 5
        // also carries a name in cn that database 3 lists with ccat 1, and that number is expected
        // as category 15.
        LmdbDatabase junk = JunkDbManager.getDatabase().junkDb;
        write(junk, true, "1", record("pn", "+85291234567", "ccat", "3"));
        write(junk, false, "2", record("pn", "12345678", "ccat", "5"));
        write(junk, false, "3", record("pn", "23456789", "ccat", "92"));
        write(junk, false, "4", record("pn", "1234567", "ccat", "2"));
        write(junk, false, "5", record("pn", "87654321", "ccat", "4", "cn", "Acme"));
        write(DataStore.getDatabase(3), true, "Acme", record("ccat", "1"));

        // rebuild true builds both tries from the junk database as a whole.
        run(intent("ACTION_EXPORT_TRIE").putExtra("rebuild", true));

        Map<String, Integer> plain = trie(0);
        assertEquals(Integer.valueOf(5), plain.get("12345678"));
        assertEquals("92 is stored as 9", Integer.valueOf(9), plain.get("23456789"));
        assertEquals(Integer.valueOf(2), plain.get("1234567"));
        assertEquals("a name in the name list", Integer.valueOf(15), plain.get("87654321"));
        // The + number appears only in the second trie, without its plus sign.
        assertEquals(Integer.valueOf(3), trie(1).get("85291234567"));

        // the same numbers with new categories: the incremental update rewrites them in place
        write(junk, false, "1", record("pn", "+85291234567", "ccat", "7"));
        write(junk, false, "4", record("pn", "1234567", "ccat", "104"));
        // rebuild false runs the incremental update; the assertions below expect ccat 104 to be
        // read back as 10 and the untouched 12345678 to keep 5.
        run(intent("ACTION_EXPORT_TRIE").putExtra("rebuild", false));

        assertEquals(Integer.valueOf(7), trie(1).get("85291234567"));
        plain = trie(0);
        assertEquals(Integer.valueOf(10), plain.get("1234567"));
        assertEquals(Integer.valueOf(5), plain.get("12345678"));

        // a record that has lost its number: the update gives way to a rebuild without it
        write(junk, false, "4", record("ccat", "104"));
        // The plain trie loses 1234567 while the + trie keeps the 7 from the previous update, so
        // the fallback rebuild reads the junk database as it now stands.
        run(intent("ACTION_EXPORT_TRIE").putExtra("rebuild", false));
        assertNull(trie(0).get("1234567"));
        assertEquals(Integer.valueOf(7), trie(1).get("85291234567"));
    }

    @Test
    public void aNewerTrieRequestKeepsThePendingRebuild() throws IOException {
        LmdbDatabase junk = JunkDbManager.getDatabase().junkDb;
        // The first rebuild makes tries that do not yet hold 85299999999.
        write(junk, true, "1", record("pn", "+85291234567", "ccat", "3"));
        write(junk, false, "2", record("pn", "1234567", "ccat", "2"));
        run(intent("ACTION_EXPORT_TRIE").putExtra("rebuild", true));
        // a new '+' number that the incremental update passes over: only a rebuild adds it
        write(junk, false, "3", record("pn", "+85299999999", "ccat", "4"));

        // Both intents go into one run call, so the worker gets the rebuild and then the
        // incremental request; the new + number appearing shows the rebuild was not replaced by
        // the later request.
        run(intent("ACTION_EXPORT_TRIE").putExtra("rebuild", true), intent("ACTION_EXPORT_TRIE").putExtra("rebuild", false));

        assertEquals(Integer.valueOf(4), trie(1).get("85299999999"));

        // the same when the newer request carries no extras at all
        write(junk, false, "4", record("pn", "+85298888888", "ccat", "6"));
        // 85298888888 showing up with category 6 shows the pending rebuild still ran.
        run(intent("ACTION_EXPORT_TRIE").putExtra("rebuild", true), intent("ACTION_EXPORT_TRIE"));
        assertEquals(Integer.valueOf(6), trie(1).get("85298888888"));
    }

    @Test
    public void exportUserDbWritesTheListsAsVcards() throws IOException {
        // The exported file is looked for under the external storage directory, so storage is
        // first reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A black-list number goes into database 0 and an org-list number into database 6; the
        // mask 1 | 16 below asks for both lists, and the file is expected to hold exactly these
        // two cards.
        write(DataStore.getDatabase(0), true, "91234567", record("cn", "Spam", "rm", "1"));
        write(DataStore.getDatabase(6), true, "23456789", record("cn", "Org"));

        // file is a path relative to the external storage directory, the same one the test opens
        // below.
        run(intent("ACTION_EXPORT_USERDB").putExtra("dbNums", 1 | 16).putExtra("file", "export/lists.vch"));

        File file = new File(Environment.getExternalStorageDirectory(), "export/lists.vch");
        List<VcardEntity> cards = new ArrayList<>();
        VCardReader reader = new VCardReader(file);
        // readVCard returns null after the last card, which ends the loop.
        for (VcardEntity card; (card = reader.readVCard()) != null; ) {
            cards.add(card);
        }
        reader.close();
        assertEquals(2, cards.size());
        Map<String, String> listOf = new HashMap<>();
        for (VcardEntity card : cards) {
            // Cards are mapped by TEL value, so the list-type checks do not depend on card order;
            // only the FN check uses order and expects the black-list card first.
            listOf.put(card.getProperty("TEL").value, card.getProperty("X-EXAMPLEAPP-LISTTYPE").value);
        }
        assertEquals("BLACKLIST", listOf.get("91234567"));
        assertEquals("ORGLIST", listOf.get("23456789"));
        assertEquals("Spam", cards.get(0).getProperty("FN").value);
    }

    /** Puts one 4 KiB leaf page of key/value nodes at page number page. */
    private static void leafPage(ByteBuffer b, int page, List<byte[]> keys, List<byte[]> values, int nodeFlags) {
        // Each page starts at page * 4096, so page 2 starts at byte 8192.
        int p = page * 4096;
        b.putInt(p, page);
        b.putShort(p + 6, (short) 2);
        // The node pointer array starts at byte 12 of the page, two bytes per node, and its end,
        // 12 + 2 * keys.size(), goes at offset 8; with two nodes that is 16.
        b.putShort(p + 8, (short) (12 + 2 * keys.size()));
        int off = 4096;
        for (int i = 0; i < keys.size(); i++) {
            byte[] k = keys.get(i), v = values.get(i);
            // Nodes are packed downward from the page end, each taking 8 header bytes plus its key
            // and value, rounded down to an even offset: an 8-byte key with a 10-byte value gives
            // 4096 - 26 = 4070, and a 9-byte key gives 4069, rounded to 4068.
            off = (off - 8 - k.length - v.length) & ~1;
            // Node i's offset goes in pointer slot i, so the pointers follow the order of the
            // lists.
            b.putShort(p + 12 + 2 * i, (short) off);
            // Node header: the value length at 0, nodeFlags at 4 and the key length at 6; the key
            // bytes follow at 8 and the value bytes right after them.
            b.putShort(p + off, (short) v.length);
            b.putShort(p + off + 4, (short) nodeFlags);
            b.putShort(p + off + 6, (short) k.length);
            System.arraycopy(k, 0, b.array(), p + off + 8, k.length);
            System.arraycopy(v, 0, b.array(), p + off + 8 + k.length, v.length);
        }
        // After the loop, off is the lowest node offset and is stored at 10; with no keys it stays
        // 4096.
        b.putShort(p + 10, (short) off);
    }

    /** A 32-bit data.mdb: two meta pages, the main db naming the sub-dbs, one leaf page each. */
    private static void writeOldDb(File f, Map<String, Map<String, Record>> dbs) throws IOException {
        // Pages 0 and 1 are meta pages, page 2 is the main db leaf naming each sub-db, and pages 3
        // upward hold one leaf per sub-db, so n sub-dbs need 3 + n pages; two sub-dbs make a
        // 20480-byte file.
        int n = dbs.size();
        ByteBuffer b = ByteBuffer.wrap(new byte[4096 * (3 + n)]).order(ByteOrder.LITTLE_ENDIAN);
        // Both meta pages get the same contents except their own page number at 0 and m at 88.
        for (int m = 0; m < 2; m++) {
            int p = m * 4096;
            b.putInt(p, m);
            b.putShort(p + 6, (short) 8);
            b.putInt(p + 12, 0xBEEFC0DE);
            b.putInt(p + 16, 1);
            // At 56 sits a record laid out like the sub-db infos built below: entry count n at +20
            // and root page 2 at +24, pointing at the main db page.
            b.putInt(p + 56 + 20, n);
            b.putInt(p + 56 + 24, 2);
            // Offset 84 gets 2 + n, the index of the last page in the file: 4 for two sub-dbs.
            b.putInt(p + 84, 2 + n);
            b.putInt(p + 88, m);
        }
        List<byte[]> names = new ArrayList<>(), infos = new ArrayList<>();
        int page = 3;
        // dbs is walked in its map's order, so with a TreeMap the sub-db pages and the names on
        // page 2 follow key order.
        for (Map.Entry<String, Map<String, Record>> db : dbs.entrySet()) {
            List<byte[]> keys = new ArrayList<>(), values = new ArrayList<>();
            for (Map.Entry<String, Record> e : db.getValue().entrySet()) {
                keys.add(e.getKey().getBytes(StandardCharsets.UTF_8));
                // Each value is the record's bytes as copyWithout(null) returns them.
                values.add(e.getValue().copyWithout(null));
            }
            leafPage(b, page, keys, values, 0);
            // Each sub-db gets a 28-byte info with its entry count at 20 and its leaf page at 24;
            // page++ then moves on to the next sub-db's page.
            ByteBuffer info = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
            info.putInt(20, keys.size());
            info.putInt(24, page++);
            names.add(db.getKey().getBytes(StandardCharsets.UTF_8));
            infos.add(info.array());
        }
        // The main db page lists the sub-db names as keys with their infos as values, under node
        // flags 2 where the data pages use 0.
        leafPage(b, 2, names, infos, 2);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
    }

    @Test
    public void convertUser64CopiesTheOldTables() throws IOException {
        // The sorted map puts usrblack.db on page 3 and usrorg.db on page 4 and keeps the names on
        // page 2 in sorted order.
        Map<String, Record> black = new HashMap<>();
        black.put("91234567", record("cn", "Spam"));
        Map<String, Record> org = new HashMap<>();
        org.put("23456789", record("cn", "Org"));
        Map<String, Map<String, Record>> dbs = new java.util.TreeMap<>();
        dbs.put("usrblack.db", black);
        dbs.put("usrorg.db", org);
        File data = new File(ObdaLioApplication.dataDir, "data.mdb");
        writeOldDb(data, dbs);
        Application app = RuntimeEnvironment.getApplication();
        // Before conversion the user db version reads 0.
        assertEquals(0, Convert64Util.getUserDbVersion(app));

        // startConvertUser only starts the service; Robolectric records the started intent instead
        // of running it, so the test takes that intent and sends it through run.
        Convert64Util.startConvertUser(true);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PREFIX + "ACTION_CONVERT_USER_64", start.getAction());
        run(start);

        // usrblack.db rows are expected in database 0 and usrorg.db rows in database 6, with the
        // black-list number not copied into database 1.
        assertEquals("Spam", read(0, "91234567").buffer.getString("cn"));
        assertEquals("Org", read(6, "23456789").buffer.getString("cn"));
        assertNull(read(1, "91234567"));
        // After conversion the old data.mdb is gone, and both the version and the pref read 1.
        assertFalse(data.exists());
        assertEquals(1, Convert64Util.getUserDbVersion(app));
        assertEquals(1L, Prefs.getLong(app.getString(R.string.pref_app_db_user_64), 0));
        Intent done = null;
        // The loop keeps the last CONVERT_COMPLETED broadcast if more than one was sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + "action.CONVERT_COMPLETED").equals(sent.getAction())) {
                done = sent;
            }
        }
        assertNotNull(done);
        assertEquals(5, done.getIntExtra("ExtraListType", 0));
    }

    @Test
    public void importAppUpdatesStoresTipsAndSettings() {
        // t0 exists beforehand, so the deleted entry in the import has something to remove.
        write(DataStore.getDatabase(7), true, "t0", record("titleEn", "Old"));
        // The tip object is left open here and closed in json; the loop appends title, subtitle
        // and empty link fields for each of En, Tc and Sc.
        String tip = "{\"id\":\"t1\",\"date\":\"2026-12-01\",\"new\":true,\"notify\":true";
        for (String l : new String[] {"En", "Tc", "Sc"}) {
            tip += ",\"title" + l + "\":\"Hello\",\"subtitle" + l + "\":\"Sub\",\"link" + l + "\":\"\"";
        }
        // In source the pattern has four backslashes, the JSON text has two, and the decoded value
        // has one, 9\d{7}, which is also what the Java literal in the assertion denotes.
        String json = "{\"tips\":[" + tip + "},{\"id\":\"t0\",\"deleted\":true}],"
                + "\"pref\":[{\"key\":\"wangiri_blacklist\",\"value\":\"882,881\"},"
                + "{\"key\":\"approx_list_norm\",\"value\":\"9\\\\d{7}\"}],\"timestamp\":\"1765700000\"}";

        BlockDisplayUtils.ensureWangiri(); // the list as the settings and the block service hold it
        run(intent("ACTION_IMPORT_APP_UPDATES").putExtra("appUpdates", json));

        // The tip is stored in database 7 under its id, with new true stored as Y.
        assertEquals("Hello", read(7, "t1").buffer.getString("titleEn"));
        assertEquals("Y", read(7, "t1").buffer.getString("new"));
        assertNull(read(7, "t0"));
        assertTrue(Prefs.getBoolean("app_new_info", false));
        // Setting keys are stored under other names: approx_list_norm under
        // app_pattern_approx_list_norm and wangiri_blacklist under app_duck_wangiri_blacklist.
        assertEquals("9\\d{7}", Prefs.getString("app_pattern_approx_list_norm", null));
        assertEquals("1765700000", Prefs.getString("app_update_timestamp", null));
        assertEquals("882,881", Prefs.getString("app_duck_wangiri_blacklist", null));
        // the newly listed code is blocked at once (new codes are blocked by default)
        List<String> blocked = java.util.Arrays.asList(Prefs.getString("app_filter_wangiri_blacklist", "").split(","));
        assertTrue(blocked.toString(), blocked.contains("882"));
        assertTrue(blocked.contains("881"));
    }
}
