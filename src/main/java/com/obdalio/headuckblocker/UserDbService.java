/*
 * Runs jobs over the user phone-number lists on the worker thread: compiling one list into a regex
 * stored in preferences, rewriting or rebuilding a two-part category trie file from the main
 * database, and exporting selected lists as vCard. onStartCommand validates each intent, registers
 * an ActionRequest in pendingRequests (cancelling any equal one still waiting), tags the intent
 * with a serial and schedules a delayed release. doWakefulWork later finds the request by that
 * serial, waits for the release, claims the request and runs the job. pendingCount and notifier
 * keep one progress notification up while any accepted request is outstanding, and results or
 * failures go out as a local broadcast.
 */
package com.obdalio.headuckblocker;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import com.obdalio.headuckblocker.dev.R;

import database.DatabaseHandle;
import database.DatabaseRecord;
import database.DatabaseTable;
import vcard.VcardWriter;
import trie.RegexBuilder;
import trie.TrieNodes;
import trie.TrieReader;
import trie.TrieWriter;
import encoding.ByteEncoder;
import encoding.TreeEncoder;
import logging.Logger;
import logging.LoggerFactory;
import base.ServiceStarter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

// Lock order: pendingRequests is taken before request.lock.

public class UserDbService extends ServiceStarter {

    /**
     * Compiles the user database named by the int extra "dbNum" into a regex stored under a
     * preference key; onStartCommand rejects it when dbNum is missing.
     */
    public final static String ACTION_PROCESS_USERDB =
            "com.obdalio.headuckblocker.ACTION_PROCESS_USERDB";
    /**
     * Refreshes the category trie file: rewrites it in place from the main database, or rebuilds
     * it when the Bundle flag "rebuild" is set or the in-place rewrite fails.
     */
    public final static String ACTION_EXPORT_TRIE =
            "com.obdalio.headuckblocker.ACTION_EXPORT_TRIE";
    /**
     * Writes the user databases selected by the bitmask extra "dbNums" as vCard, either to the
     * relative path in extra "file" under external storage or to the intent's data URI; a zero
     * mask or no destination is rejected.
     */
    public final static String ACTION_EXPORT_USERDB =
            "com.obdalio.headuckblocker.ACTION_EXPORT_USERDB";


    final static Logger log = LoggerFactory.getLogger("UserDbService");

    /**
     * Set at the start of doWakefulWork and cleared in its finally block; onDestroy reads it to
     * tell that the service was destroyed mid-job.
     */
    private volatile boolean busy = false; // this may be set / reset in any thread
    /**
     * Requests accepted by onStartCommand and not yet claimed or cancelled. An equal new request
     * replaces an older one, so at most one per equality class of ActionRequest.equals is pending;
     * this lock also guards nextSerial and the cancelled flags.
     */
    private final HashSet<ActionRequest> pendingRequests = new HashSet<ActionRequest>();
    /**
     * Set by onDestroy when destruction happens while a job is running.
     */
    private volatile boolean stoppedBySystem = false;
    /**
     * Created in onCreate, which the platform calls before any onStartCommand, so onStartCommand
     * and releaseActive can use it.
     */
    private NotificationHelper notifier = null;

    private final Object queueLock = new Object(); // guards pendingCount
    /**
     * Incremented once per accepted start command, decremented once per finished doWakefulWork run
     * and once more by onDestroy when a job was running; it never goes below zero.
     */
    private volatile int pendingCount = 0; // Use only within queueLock

    /**
     * Returned from onBind.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Serial for the next accepted request, starting at 1; read and incremented only inside the
     * pendingRequests lock, so no two requests share one. The serial travels in the intent extra
     * "serial" and lets doWakefulWork find its request.
     */
    private int nextSerial = 1;


    public UserDbService() {
        super("UserDbService");
    }

    /**
     * Releases one pending count. The notification is cancelled only on the step from 1 to 0: with
     * two requests outstanding, the first call leaves it shown and the second cancels it. The zero
     * check keeps a call with no count outstanding from going negative.
     */
    private void releaseActive() {
        synchronized (queueLock) { // down ref count
            if (pendingCount == 1) { // cancel only when the last request finishes
                notifier.cancel();
            }
            if (pendingCount > 0) --pendingCount;
        }
    }

    /**
     * Wraps a byte array so a HashSet compares keys by content through Arrays.equals and
     * Arrays.hashCode instead of by identity; classifyRecord uses it to cache name lookups. The
     * array is stored as given, so it must not change while in a set.
     */
    public static final class ByteArrayKey {
        public final byte[] bytes;
        public ByteArrayKey(byte[] bytes)
        {
            // Rejecting null here means bytes is never null in equals or hashCode.
            if (bytes == null) throw new NullPointerException();
            this.bytes = bytes;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof ByteArrayKey)) return false;
            return Arrays.equals(bytes, ((ByteArrayKey) o).bytes);
        }

        @Override
        public final int hashCode() {
            return Arrays.hashCode(bytes);
        }
    }

    /**
     * Walks every record of user database dbNum and adds one vCard entry per record with a
     * non-empty key, tagged with appCat and a roaming mode read from field "rm". Null records are
     * logged and skipped, and a NoSuchElementException from the cursor ends the walk early,
     * keeping what was already added. The cursor and handle are closed on every exit.
     */
    private static void exportDbRecords(int dbNum, int appCat, VcardWriter writer)
            throws UnsupportedEncodingException
    {
        byte[] curKey;
        boolean emptyNum = (dbNum == 3); // records of this database are keyed by name
        boolean hasRM = isRoamingDb(dbNum);

        DatabaseHandle dbHdl = null;
        DatabaseHandle.RecordCursor cursor = null;
        DatabaseRecord rec;

        // Field names as byte arrays, built once per call rather than once per record.
        byte[] rm_key = ByteEncoder.toBytes("rm");
        byte[] ccat_key = ByteEncoder.toBytes("ccat");
        byte[] cn_key = ByteEncoder.toBytes("cn");

        try {
            DatabaseTable db = DatabaseManager.getUserDb(dbNum);
            // A database that does not exist exports nothing and raises no error.
            if (db == null) return;

            dbHdl = db.open("ExportUserDb", true, false);
            cursor = dbHdl.query(false).cursor();
            log.debug("Export dbNum = {}", dbNum);
            try {
                while (cursor.hasNext()) {
                    rec = cursor.getRecord();
                    if (rec != null) {
                        curKey = cursor.getKey();
                        if (curKey != null && curKey.length > 0) {
                            // Roaming mode stays 0 unless the database supports roaming and "rm"
                            // starts with '1' or '2'; for example "2x" gives 2 and "3" gives 0.
                            int roamMode = 0;
                            if (hasRM) { // read current record
                                byte[] tRM = rec.fields.get(rm_key);
                                if (tRM != null && tRM.length > 0) {
                                    if (tRM[0] == '1') roamMode = 1;
                                    else if (tRM[0] == '2') roamMode = 2;
                                }
                            }
                            // For database 3 the key is passed as the name with a null number,
                            // along with the "ccat" field; for the others the key is the number
                            // and "cn" supplies the name.
                            if (emptyNum) {
                                writer.addRecord(null, new String(curKey, "UTF-8"), appCat, roamMode,
                                        rec.fields.getString(ccat_key));
                            }
                            else {
                                writer.addRecord(new String(curKey, "UTF-8"), rec.fields.getString(cn_key),
                                        appCat, roamMode, null);
                            }
                        }
                    }
                    else {
                        log.info("Record = null");
                    }
                }
            }
            catch (NoSuchElementException e) {
                // Ends the walk early; records already handed to the writer stay there.
                log.info("No such element in processExportUserDb", e);
            }
        }
        finally {
            // The cursor is closed before the handle it came from; a close failure is only logged,
            // so the handle still gets closed.
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (IOException e) {
                    log.warn("Cursor close error in processExportUserDb", e);
                }
            }
            if (dbHdl != null) {
                dbHdl.close();
            }
        }
    }

    /**
     * Collects the records of every database whose bit is set in dbNums into one VcardWriter and
     * writes once at the end; each database's number also serves as its appCat. A nonzero result
     * from writeVcf becomes an IOException, which doWakefulWork reports as an I/O failure. The
     * caller owns and closes the stream.
     */
    private static void exportToStream(int dbNums, FileOutputStream out) throws IOException {
        long timeStart = System.currentTimeMillis();

        // Write the database of every selected list
        VcardWriter writer = new VcardWriter(out);

        // Bit n selects database n: dbNums 0x5 exports databases 0 and 2 in that order, and bits
        // above 0x8 are ignored.
        if ((dbNums & 0x1) != 0) {
            exportDbRecords(0, 0, writer); //black list
        }
        if ((dbNums & 0x2) != 0) {
            exportDbRecords(1, 1, writer); //white list
        }
        if ((dbNums & 0x4) != 0) {
            exportDbRecords(2, 2, writer); //allow list
        }
        if ((dbNums & 0x8) != 0) {
            exportDbRecords(3, 3, writer);
        }

        // Only this final result is checked; a NoSuchElementException while reading a database is
        // logged inside exportDbRecords and does not fail the export.
        int ret = writer.writeVcf();
        if (ret != 0) {
            log.warn("writeVcf returned {}", ret);
            throw new IOException("Error exporting to VCard file");
        }
        long timeEnd = System.currentTimeMillis();
        log.debug("processExportUserDbs - time consumed = {} ms", timeEnd - timeStart);
    }

    /**
     * Sends a local-only broadcast carrying the text in extra "message"; used for export success
     * and for the failure of any job.
     */
    private static void broadcastExportResult(String msg) {
        LocalBroadcastManager b = LocalBroadcastManager.getInstance(
                ObdaLioApplication.getAppContext());
        final Intent intent = new Intent("com.obdalio.headuckblocker.ACTION_EXPORT_RESULT");
        intent.putExtra("message", msg);
        b.sendBroadcast(intent);
    }

    // Only black list and white list supports roaming
    private static boolean isRoamingDb(int dbNum) {
        return (dbNum == 0 || dbNum == 1);
    }

    // Check whether the part of key from 'pos' to its end equals the bytes held in buf.
    static boolean matchesAt(byte[] key, int pos, TrieReader.SmallByteBuf buf) {
        // Lengths must agree
        if (key.length - pos != buf.length - 0) return false;

        // Example: key "+4912" with pos 1 and a buffer holding "4912" passes the length check (4
        // == 4) and then matches byte by byte; a buffer holding "491" fails the length check at
        // once.
        int i = 0;
        while (pos < key.length) {
            byte c = key[pos++];
            if (i >= buf.length || i < 0) {
                // code shall not reach here
                throw new ArrayIndexOutOfBoundsException("Invalid position for getByteAt SmallByteBuf");
            }
            if (c != buf.bytes[i++]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses the trie category for one record. If the record's "cn" name is found in checkDb the
     * category is 15; otherwise it comes from the record's own "ccat" field. The two sets carry
     * lookups across calls, so each distinct name reaches checkDb at most once per rebuild or
     * update.
     */
    private static int classifyRecord(DatabaseRecord rec, DatabaseHandle checkDb,
            HashSet<ByteArrayKey> inSafeListProcessed, HashSet<ByteArrayKey> inSafeList) {
        int appCat = 15; // category for names found in the check database
        byte[] name = ByteEncoder.toBytes("cn");
        byte[] val = rec.fields.get(name);
        if (val != null) {
            ByteArrayKey wkey = new ByteArrayKey(val);
            // add returns true only the first time a name is seen; later records with the same
            // name reuse the answer cached in inSafeList.
            if (inSafeListProcessed.add(wkey)) {
                // first time this name is seen: look it up
                if (checkDb.find(val, false) != null) {
                    inSafeList.add(wkey);
                }
                else {
                    appCat = 0;
                }
            }
            else if (!inSafeList.contains(wkey)) {
                // already looked up and not found
                appCat = 0;
            }
        }
        else {
            appCat = 0;
        }
        // Reached when the record has no name, or its name is not in checkDb.
        if (appCat == 0) {
            // Not found: use the category stored with the record
            try {
                // An unparsable value falls back to 0.
                appCat = ByteEncoder.parseInt(rec.fields.get("ccat"));
            } catch (NumberFormatException e) {
                log.warn("Invalid ccat in exportTrie");
                appCat = 0;
            }
            // Parsed values equal to the codes of '\\', 'h' or 'j' are folded to 9, 10 and 11, and
            // any other result of 16 or more becomes 0; a parsed 5 stays 5 and a parsed 20 becomes
            // 0, so no result reaches 16.
            if (appCat == '\\') appCat = 9;
            if (appCat == 'h') appCat = 10;
            if (appCat == 'j') appCat = 11;
            if (appCat >= 16) appCat = 0; // invalid ccat
        }
        return appCat;
    }

    /**
     * Compiles the keys of user database dbNum into one regex string, or returns null when the
     * database does not exist or its walk ended with a NoSuchElementException. Keys starting with
     * '+' and the rest go into separate tries, and roaming databases get a second pair of tries
     * for keys that apply while roaming. RegexBuilder turns each pair into a regex and the two are
     * merged, with roaming alternatives marked by a leading R.
     */
    private static String buildUserRegex(int dbNum) {
        boolean hasRM = isRoamingDb(dbNum);
        TrieNodes nodes = new TrieNodes((byte) 0);
        TrieNodes pnodes = new TrieNodes((byte) 0);
        // Only roaming databases get roaming tries; the others leave them null.
        TrieNodes rnodes = null, rpnodes = null;
        if (hasRM) {
            rnodes = new TrieNodes((byte) 0);
            rpnodes = new TrieNodes((byte) 0);
        }

        long timeStart = System.currentTimeMillis();

        boolean f = false;
        DatabaseHandle dbHdl = null;
        DatabaseHandle.RecordCursor cursor = null;
        DatabaseRecord rec;
        byte[] curKey;
        byte[] rm_key = ByteEncoder.toBytes("rm");

        try {
            DatabaseTable db = DatabaseManager.getUserDb(dbNum);
            if (db != null) {
                dbHdl = db.open("ToRegex", true, false);
                cursor = dbHdl.query(false).cursor();

                log.info("Build user regex start, time: " +
                        (System.currentTimeMillis() - timeStart));
                try {
                    while (cursor.hasNext()) {
                        rec = cursor.getRecord();
                        if (rec != null) {
                            curKey = cursor.getKey();
                            if (curKey != null && curKey.length > 0) {
                                // Mode 0 puts a key in both normal and roaming tries, 1 only in
                                // the normal ones, 2 only in the roaming ones.
                                int roamMode = 0;
                                if (hasRM) { // read current record
                                    byte[] tRM = rec.fields.get(rm_key);
                                    if (tRM != null && tRM.length > 0) {
                                        if (tRM[0] == '1') roamMode = 1;
                                        else if (tRM[0] == '2') roamMode = 2;
                                    }
                                }
                                else {
                                    // Non-roaming databases treat every key as normal-only, so the
                                    // null rnodes and rpnodes are never reached.
                                    roamMode = 1;
                                }

                                // Keys beginning with '+' go to the plus tries through addPlus,
                                // all others to the plain tries.
                                if (curKey[0] == '+') {
                                    if (roamMode != 2) pnodes.addPlus(curKey, (byte)0);
                                    if (roamMode != 1)  rpnodes.addPlus(curKey, (byte)0);
                                }
                                else {
                                    if (roamMode != 2) nodes.add(curKey, (byte)0);
                                    if (roamMode != 1) rnodes.add(curKey, (byte)0);
                                }
                            }
                        }
                        else {
                            log.info("Record = null");
                        }
                    }
                    // Set only when the walk reached its end; an early NoSuchElementException
                    // leaves it false, the method returns null, and doWakefulWork keeps the
                    // previously stored regex.
                    f = true;
                }
                catch (NoSuchElementException e) {
                    log.info("No such element in exportTrie", e);
                }
            }
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (IOException e) {
                    log.warn("Cursor close error in exportTrie", e);
                }
            }
            if (dbHdl != null) {
                dbHdl.close();
            }
        }
        log.debug("Encode trie done, time: {}", System.currentTimeMillis() - timeStart);
        String reg = null, rreg = null;

        if (f) {
            log.info("node size: no +: {}, +: {}", nodes.nodeSize(), pnodes.nodeSize());
            log.info("trie size: no +: {}, +: {}", nodes.trieSize(), pnodes.trieSize());

            reg = RegexBuilder.build(nodes, pnodes);
            log.info("Regex: " + reg);

            if (hasRM) {
                log.info("roam node size: no +: {}, +: {}", rnodes.nodeSize(), rpnodes.nodeSize());
                log.info("roam trie size: no +: {}, +: {}", rnodes.trieSize(), rpnodes.trieSize());
                rreg = RegexBuilder.build(rnodes, rpnodes);
                log.debug("Regex roam: ", rreg);
            }

            log.debug("Encode end, time: {}", System.currentTimeMillis() - timeStart);

            // Put roaming regex behind normal ones, but do the minimum
            StringBuilder ret = new StringBuilder();
            // Merging examples: reg "1" with empty rreg gives "1"; empty reg with rreg "2" gives
            // "(?:R2)"; both "3" gives "(?:R?3)"; reg "1" with rreg "2" gives "(?:1|R2)"; both
            // empty gives the empty string, not null.
            if (reg == null || reg.length() == 0) {
                // Normal regex is empty
                if (rreg == null || rreg.length() == 0) {
                    ret.append("");
                }
                else ret.append("(?:R").append(rreg).append(")");
            }
            else {
                // Normal regex not empty
                if (rreg == null || rreg.length() == 0) {
                    ret.append(reg);
                }
                else {
                    // Roam not empty, both not empty
                    if (reg.equals(rreg)) {
                        ret.append("(?:R?").append(rreg).append(")");
                    }
                    else {
                        ret.append("(?:").append(reg)
                            .append("|R").append(rreg).append(")");
                    }
                }
            }
            return ret.toString();
        }
        else {
            return null;
        }
    }

    /**
     * Builds the category trie file from scratch. Each main-storage record with a "pn" field is
     * classified against user database 3, checked to be all digits after an optional leading '+',
     * and added to the plus trie, the plain trie, or the plain trie through TreeEncoder for
     * 8-digit numbers. Both tries are then encoded and written together to
     * ObdaLioApplication.trieFile, plain first; a write failure is only logged.
     */
    private void rebuildTrie() {
        log.info("Rebuild trie started");
        final TrieNodes nodes = new TrieNodes();
        TrieNodes pnodes = new TrieNodes();
        long timeStart = System.currentTimeMillis();

        // Name lookup caches shared by every classifyRecord call of this rebuild.
        HashSet<ByteArrayKey> inSafeListProcessed = new HashSet<ByteArrayKey>();
        HashSet<ByteArrayKey> inSafeList = new HashSet<ByteArrayKey>();

        DatabaseHandle userDbHdl = null;
        DatabaseHandle handle = null;
        DatabaseHandle.RecordCursor cursor = null;

        try {
            userDbHdl = (DatabaseHandle) DatabaseStorage.getInstance().storage.openStorage("ToTrie",
                        true, false);
            // User database 3 is the name list that classifyRecord checks against.
            handle = DatabaseManager.getUserDb(3).open("ToTrie", true, false);

            cursor = userDbHdl.query(true).cursor();

            log.debug("Build nodes start, time: {}", System.currentTimeMillis() - timeStart);
            try {
                byte[] name = ByteEncoder.toBytes("pn");
                DatabaseRecord rec;
                boolean f;
                int appCat;

                // Eight-digit plain numbers go through this encoder, which reports single numbers
                // through onEntry and grouped ones through onGroup; both land in the plain trie.
                TreeEncoder enc = new TreeEncoder(
                        new int[][] { {50, 32, 8}, {12, 3, 3} },
                        new TreeEncoder.EncoderCallback() {
                    @Override
                    public final void onEntry(byte[] key, int cat) {
                        nodes.add(key, (byte)cat);
                    }

                    @Override
                    public final void onGroup(byte[] key, int cat) {
                        // Groups get category 14 when the encoder reports a category above 1, else
                        // 13; updateTrie leaves entries with these two categories unchanged.
                        if (cat > 1) {
                            nodes.add(key, (byte)14);
                        }
                        else {
                            nodes.add(key, (byte)13);
                        }
                    }
                });

                byte[] pnbuf;
                while (cursor.hasNext()) {
                    rec = cursor.getRecord();
                    if (rec != null) {
                        pnbuf = rec.fields.get(name);
                        if (pnbuf != null) {
                            appCat = classifyRecord(rec, handle, inSafeListProcessed, inSafeList);
                            f = true;
                            // A plain number must consist only of '0'..'9'; a single non-digit
                            // such as in "12a4" rejects the record.
                            if (pnbuf[0] != '+') {
                                // not plus. Just check if all numeric
                                for (int x = pnbuf.length - 1; x >= 0; --x) {
                                    if (pnbuf[x] > '9' || pnbuf[x] < '0') {
                                        f = false;
                                        break;
                                    }
                                }
                                if (f) {
                                    // Only numbers of exactly eight digits go to the encoder;
                                    // other lengths such as "12345" go straight into the plain
                                    // trie with their category.
                                    if (pnbuf.length == 8) {
                                        enc.add(pnbuf, appCat);
                                    }
                                    else {
                                        nodes.add(pnbuf, (byte)appCat);
                                    }
                                }
                            }
                            else { // Start with plus sign
                                // The loop stops before index 0 so the leading '+' is not tested;
                                // "+12" is accepted, "+1-2" is not.
                                for (int x = pnbuf.length - 1; x > 0; --x) {
                                    if (pnbuf[x] > '9' || pnbuf[x] < '0') {
                                        f = false;
                                        break;
                                    }
                                }
                                if (f) {
                                    pnodes.addPlus(pnbuf, (byte)appCat);
                                }
                            }
                            if (!f) {
                                // Invalid numbers are logged and left out of both tries.
                                log.info("Invalid phone number {} skipped", new String(pnbuf));
                            }
                        }
                    }
                }
                // Called once, after every record has been added and before the plain trie is
                // encoded.
                enc.flush();
                TreeEncoder.log.info("count0 = {}, count1 = {}", enc.count0, enc.count1);
                log.debug("{} names total in set", inSafeListProcessed.size());
            }
            catch (NoSuchElementException e) {
                log.info("No such element in exportTrie", e);
            }
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (IOException e) {
                    log.warn("Cursor close error in exportTrie", e);
                }
            }
            if (userDbHdl != null) {
                userDbHdl.close();
            }
            if (handle != null) {
                handle.close();
            }
        }

        log.debug("Encode start, time: {}", System.currentTimeMillis() - timeStart);

        TrieWriter writer = new TrieWriter(nodes);
        writer.encode();
        TrieWriter pwriter = new TrieWriter(pnodes);
        pwriter.encode();

        log.debug("Encode end, time: {}", System.currentTimeMillis() - timeStart);

        try {
            // Tries are stored plain first, plus second; updateTrie relies on this order when it
            // uses readers[0] and readers[1].
            TrieWriter.writeMultiTrie(ObdaLioApplication.trieFile, writer, pwriter);
        }
        catch (IOException e) {
            log.warn("Error in writing trie file " + ObdaLioApplication.trieFile, e);
        }

        log.info("node size: no +: {}, +: {}", nodes.nodeSize(), pnodes.nodeSize());
        log.info("trie size: no +: {}, +: {}", nodes.trieSize(), pnodes.trieSize());
    }

    // Return true if successful, false if the trie cannot be updated in place
    private boolean updateTrie() {
        // Rewrites the categories in the existing trie file without rebuilding its shape. One
        // cursor over the main storage is shared by two passes, first over every plus-trie entry
        // and then over every plain-trie entry, each callback advancing the cursor to the record
        // that matches its entry; records passed over in the first pass are not revisited in the
        // second. A file read error, a wrong trie count or a mismatch returns false, and
        // doWakefulWork then rebuilds instead.
        long timeStart = System.currentTimeMillis();

        // Name lookup caches shared by both passes; final so the callbacks can use them.
        final HashSet<ByteArrayKey> inSafeListProcessed = new HashSet<ByteArrayKey>();
        final HashSet<ByteArrayKey> inSafeList = new HashSet<ByteArrayKey>();

        DatabaseHandle db2 = null;
        DatabaseHandle handle = null;
        DatabaseHandle.RecordCursor cursor = null;
        final byte[] pn_key = ByteEncoder.toBytes("pn");
        TrieReader[] readers;

        try {
            db2 = (DatabaseHandle) DatabaseStorage.getInstance().storage.
                        openStorage("UpdateTrie", true, false);
            handle = DatabaseManager.getUserDb(3).open("UpdateTrie", true, false);

            cursor = db2.query(true).cursor();

            // Final aliases so the anonymous callbacks can reach the handle and cursor.
            final DatabaseHandle checkDb = handle;
            final DatabaseHandle.RecordCursor cursorCopy = cursor;

            try {
                readers = TrieReader.readMultiTrie(ObdaLioApplication.trieFile);
            }
            catch (IOException e) {
                log.info("IO exception in reading multitrie", e);
                return false;
            }

            // The file must hold exactly the plain and plus tries that rebuildTrie writes.
            if (readers.length != 2) {
                log.info("Illegal number of tries in rtreader: {}", readers.length);
                return false;
            }

            try {
                // First read full plus numbers
                readers[1].rewrite(new TrieReader.TrieCallback() {
                    // Plus pass: for each plus-trie entry, advances the shared cursor until a
                    // record with a '+' number, all digits after the sign, matches the entry, and
                    // returns that record's category. Plus records that do not match and non-plus
                    // records are passed over without error.
                    @Override
                    public final int updateCategory(TrieReader.SmallByteBuf val, int oldCat) {
                        DatabaseRecord rec;
                        byte[] pnbuf;
                        int retCat;
                        while (cursorCopy.hasNext()) {
                            rec = cursorCopy.getRecord();
                            // A null record ends the scan and falls through to the exception,
                            // which forces a rebuild.
                            if (rec == null) break;
                            pnbuf = rec.fields.get(pn_key);
                            // A record without a number is skipped, as rebuildTrie skips it.
                            if (pnbuf != null && pnbuf[0] == '+') {
                                // Check if all numeric
                                boolean f = true;
                                for (int x = pnbuf.length - 1; x > 0; --x) {
                                    if (pnbuf[x] > '9' || pnbuf[x] < '0') {
                                        f = false;
                                        break;
                                    }
                                }
                                // The plus sign takes up the first place
                                if (f && matchesAt(pnbuf, 1, val)) {
                                    retCat = classifyRecord(rec, checkDb,
                                            inSafeListProcessed, inSafeList);
                                    // The byte cast matches the (byte) casts rebuildTrie applies
                                    // to categories.
                                    return (byte)retCat;
                                }
                            }
                        }
                        // Cursor exhausted without a match; updateTrie catches this and returns
                        // false.
                        throw new IllegalStateException("Rtrie and database matching error");
                    }
                });

                // Then read normal numbers (without plus)
                readers[0].rewrite(new TrieReader.TrieCallback() {
                    // Plain pass: continues from where the plus pass left the cursor. The first
                    // all-digit non-plus record reached must match the entry, otherwise the trie
                    // and database disagree and the pass fails; plus records and records with
                    // non-digits are passed over.
                    @Override
                    public final int updateCategory(TrieReader.SmallByteBuf val, int oldCat) {
                        // Entries written as groups keep their category and consume no record from
                        // the cursor.
                        if (oldCat == 13 || oldCat == 14) return oldCat;

                        DatabaseRecord rec;
                        byte[] pnbuf;
                        int retCat;
                        while (cursorCopy.hasNext()) {
                            rec = cursorCopy.getRecord();
                            if (rec == null) break;
                            pnbuf = rec.fields.get(pn_key);
                            // Records without a number, and non-plus records containing a
                            // non-digit, are skipped here, as rebuildTrie skips them, so no trie
                            // entry can belong to them.
                            if (pnbuf != null && pnbuf[0] != '+') {
                                boolean f = true;
                                for (int x = pnbuf.length - 1; x >= 0; --x) {
                                    if (pnbuf[x] > '9' || pnbuf[x] < '0') {
                                        f = false;
                                        break;
                                    }
                                }
                                if (f) {
                                    if (matchesAt(pnbuf, 0, val)) {
                                        retCat = classifyRecord(rec, checkDb,
                                                inSafeListProcessed, inSafeList);
                                        return (byte) retCat;
                                    }
                                    // Next numeric record does not match the trie entry
                                    throw new IllegalStateException(
                                            "Rtrie and database Mismatch at key " +
                                            new String(pnbuf));
                                }
                            }
                        }
                        throw new IllegalStateException("Rtrie and database matching error");
                    }
                });
                // Leftover records mean the database holds numbers with no trie entry; this is
                // only logged and the rewrite is kept.
                if (cursor.hasNext()) {
                    log.warn("Remaining records not processed in updateTrie!");
                }
                else {
                    log.warn("All records processed in updateTrie");
                }
            }
            catch (IllegalStateException e) { // Callback unsuccessful
                // A mismatch from either callback abandons the rewrite here, before the file is
                // written.
                log.info("Failed to update rtrie", e);
                return false;
            }
            catch (NoSuchElementException e) {
                // A NoSuchElementException from the cursor is only logged; the method still writes
                // the tries and returns true.
                log.info("No such element in updateTrie", e);
            }

            log.info("Finish rewrite: Time: " + (System.currentTimeMillis() - timeStart));
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (db2 != null) {
                db2.close();
            }
            if (handle != null) {
                handle.close();
            }
        }

        try {
            // The rewritten tries are saved in the same plain-then-plus order; a write failure is
            // logged and the method still returns true.
            TrieWriter.writeMultiTrie(ObdaLioApplication.trieFile, readers[0], readers[1]);
        }
        catch (IOException e) {
            log.warn("Error in writing trie file " + ObdaLioApplication.trieFile, e);
        }
        return true;
    }

    /**
     * Runs a queued action on the worker thread.
     */
    @Override
    protected final void doWakefulWork(Intent intent) {
        // Invalid start commands reach here as a null intent; this return comes before the try, so
        // no count is released, matching onStartCommand, which counted none.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // -1 when the intent has no serial; serials start at 1, so such an intent matches no
        // request and is ignored.
        final int serial = intent.getIntExtra("serial", -1);
        if (!busy) busy = true;

        log.debug("doWakefulWork - Serial {}", serial);

        String failMsg = null, exportName = null;

        try {
            ActionRequest request = null;
            boolean exists = false;
            // Looks the request up by serial under the set's lock; it stays in the set while this
            // worker waits, so a newer equal request can still find and cancel it.
            synchronized (pendingRequests) {
                Iterator<ActionRequest> it = pendingRequests.iterator();

                while (it.hasNext()) {
                    request = it.next();
                    if (request.serial == serial) {
                        exists = true;
                        break;
                    }
                }
            }
            if (!exists) {
                log.info("Serial {} not found - action already removed, ignored", serial);
                return;
            }

            // Wait until the start delay has passed or the request is replaced
            synchronized (request.lock) {
                // done stays true until the delayed runnable from onStartCommand or a replacing
                // request clears it. The worker waits once for up to 5 seconds and then goes on
                // whether or not it was woken.
                if (request.done) {
                    try {
                        request.lock.wait(5000);
                    } catch (InterruptedException e) {
                        // Interrupt status is restored so the check after the claim below can
                        // report it.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // onStartCommand sets cancelled while holding this same lock, so checking the flag and
            // removing the request happen as one step: either this worker claims the request or a
            // newer one has cancelled it.
            synchronized (pendingRequests) {
                if (request.cancelled) {
                    log.info("Action cancelled");
                    return;
                }
                pendingRequests.remove(request);
            }

            // An interrupt during the wait fails the job with a message broadcast in the finally
            // block.
            if (Thread.currentThread().isInterrupted()) {
                failMsg = ObdaLioApplication.appContext.getString(
                        R.string.text_process_error_interrupted);
                log.error(failMsg);
                return;
            }

            try {
                if (ACTION_PROCESS_USERDB.equals(action)) {
                    int dbNum = intent.getIntExtra("dbNum", -1);
                    if (dbNum != -1) {
                        log.debug("Compile dbNum {} to regex", dbNum);
                        String regex = buildUserRegex(dbNum);
                        if (regex != null) {
                            String prefKey;
                            // Databases 0, 1, 2 and 4 each map to a preference key; any other
                            // number, including 3, logs a warning and stores nothing.
                            switch (dbNum) {
                                case 0:
                                    prefKey = "app_pattern_user_black_list";
                                    break;
                                case 1:
                                    prefKey = "app_pattern_user_white_list";
                                    break;
                                case 2:
                                    prefKey = "app_pattern_user_allow_phone_list";
                                    break;
                                case 4:
                                    prefKey = "app_pattern_user_junk_list";
                                    break;
                                default:
                                    log.warn("Error: invalid dbNum {}", dbNum);
                                    prefKey = null;
                                    break;
                            }
                            if (prefKey != null) {
                                // Stores the regex, then notifies listeners of that key.
                                AppPreferences.putString(prefKey, regex);
                                AppPreferences.notifyChanged(prefKey);
                            }
                        }
                    }
                }
                else if (ACTION_EXPORT_TRIE.equals(action)) {
                    // Reads request.extras rather than the intent, because onStartCommand may have
                    // merged a "rebuild" flag from a replaced request into it.
                    if (request.extras != null && request.extras.getBoolean("rebuild")) {
                        rebuildTrie();
                    }
                    else if (!updateTrie()) {
                        rebuildTrie();
                    }
                }
                else if (ACTION_EXPORT_USERDB.equals(action)) {
                    // The mask was checked to be nonzero in onStartCommand.
                    int dbNums = intent.getIntExtra("dbNums", 0);
                    exportName = intent.getStringExtra("file");
                    if (exportName != null) {
                        // Only the "mounted" state allows writing; any other state fails the job
                        // as an I/O error.
                        if (!"mounted".equals(Environment.getExternalStorageState())) {
                            throw new IOException("External storage not writable");
                        }
                        File file = new File(Environment.getExternalStorageDirectory().toString(),
                                exportName);
                        // Missing parent folders are created; if that fails, opening the stream
                        // fails instead.
                        if (!file.exists()) {
                            File parentFile = file.getParentFile();
                            if (parentFile != null) {
                                parentFile.mkdirs();
                            }
                        }
                        // The stream is closed before this branch ends; a close failure is
                        // ignored.
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(file);
                            exportToStream(dbNums, out);
                        }
                        finally {
                            if (out != null) {
                                try {
                                    out.close();
                                }
                                catch (IOException e) {
                                    // ignored
                                }
                            }
                        }
                    }
                    else {
                        // Without a file name the destination is the intent's data URI, opened in
                        // write mode through the content resolver; onStartCommand ensured one of
                        // the two is present.
                        Uri data = intent.getData();
                        ParcelFileDescriptor descriptor = null;
                        try {
                            descriptor = getContentResolver().openFileDescriptor(data, "w");
                            if (descriptor != null) {
                                FileOutputStream out = null;
                                try {
                                    out = new FileOutputStream(descriptor.getFileDescriptor());
                                    exportToStream(dbNums, out);
                                }
                                finally {
                                    if (out != null) {
                                        try {
                                            out.close();
                                        }
                                        catch (IOException e) {
                                            // ignored
                                        }
                                    }
                                }
                            }
                        }
                        finally {
                            // The descriptor is closed after the stream built on it.
                            if (descriptor != null) {
                                try {
                                    descriptor.close();
                                }
                                catch (IOException e) {
                                    // ignored
                                }
                            }
                        }
                        // Find a name for the result message
                        if (data.getScheme().equals("content")) {
                            // For content URIs the display name column, when present, names the
                            // file in the success message.
                            Cursor cursor = getContentResolver().query(data, null, null, null, null);
                            if (cursor != null) {
                                try {
                                    int columnIndex = cursor.getColumnIndex("_display_name");
                                    if (columnIndex != -1 && cursor.moveToFirst()) {
                                        exportName = cursor.getString(columnIndex);
                                    }
                                }
                                finally {
                                    cursor.close();
                                }
                            }
                        }
                        // Fallback name: the last path segment of the URI.
                        if (exportName == null) {
                            exportName = data.getLastPathSegment();
                        }
                    }
                }
                else {
                    log.info("Unknown action {} ignored", action);
                }
            }
            catch (IOException e) {
                // The failure text comes from resources and is broadcast in the finally block.
                failMsg = ObdaLioApplication.appContext.getString(R.string.text_process_error_io);
                log.warn(failMsg, e);
            }
            catch (Exception e) {
                // Any other exception, such as an IllegalStateException, is reported with the
                // generic failure text.
                failMsg = ObdaLioApplication.appContext.getString(R.string.text_process_error_other);
                log.warn(failMsg, e);
            }

        } finally {
            // Runs on every path inside the try, including the not-found and cancelled returns, so
            // each counted start command releases its count once.
            releaseActive();
            // Success is broadcast only for exports that set a name and had no failure; a missing
            // string resource is logged instead.
            if (ACTION_EXPORT_USERDB.equals(action) && failMsg == null && exportName != null) {
                try {
                    broadcastExportResult(ObdaLioApplication.appContext.getString(
                            R.string.text_process_export_success, exportName));
                }
                catch (Resources.NotFoundException e) {
                    log.warn("Export result error", e);
                }
            }
            // Failures of any action are broadcast, not only export failures.
            if (failMsg != null) {
                broadcastExportResult(failMsg);
            }
            busy = false;
        }
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed while a job is running, records that and releases one
        // pending count so the notification can be cancelled.
        boolean stopped = false;

        log.info("Service destroyed");

        synchronized (this) {
            if (busy) {
                stopped = true;
                stoppedBySystem = true;
            }
        }

        if (stopped) {
            log.warn("UserDbService stopped by system");
            releaseActive(); // Cancel notification
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Binder returned by onBind; it declares no members of its own.
     */
    public final class LocalBinder extends Binder {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.info("Service created");
        notifier = new NotificationHelper(this);
    }

    /**
     * One accepted start command waiting for its worker. lock and done carry the start delay: the
     * worker waits on lock while done is true, and the delayed runnable or a replacing request
     * clears done and notifies.
     */
    private static final class ActionRequest {
        String action;
        Bundle extras;
        public final Object lock = new Object();
        /**
         * true means the delay is still running.
         */
        public volatile boolean done = true; // cleared when the start delay has passed
        /**
         * Set under the pendingRequests lock when an equal newer request replaces this one; the
         * worker then returns without running the job.
         */
        public volatile boolean cancelled = false;
        /**
         * Assigned from nextSerial before the request is added to pendingRequests.
         */
        public volatile int serial = 0;

        public ActionRequest(String action, Bundle extras) {
            this.action = action;
            this.extras = extras;
        }

        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof ActionRequest)) return false;
            ActionRequest r = (ActionRequest)obj;
            // The identity test comes before the action checks, so an export request still equals
            // itself and HashSet.remove can find it.
            if (this == obj) return true;
            if (action == null || !action.equals(r.action)) return false;
            // Two PROCESS_USERDB requests are equal only for the same dbNum; requests for dbNum 0
            // and 1 both stay pending.
            if (ACTION_PROCESS_USERDB.equals(action)) {
                // dbNum condition must be met
                return (extras != null &&
                        extras.getInt("dbNum", -1) == r.extras.getInt("dbNum", -1));
            }
            // Export requests equal no other request, so each export runs; for any other action,
            // such as ACTION_EXPORT_TRIE, requests with the same action are equal.
            return !ACTION_EXPORT_USERDB.equals(action);
        }

        /**
         * With action and extras present, the hash is the action's hash, plus dbNum for
         * PROCESS_USERDB, so dbNum 2 adds 2; with no extras it is 0.
         */
        @Override
        public final int hashCode() {
            if (action != null && extras != null) {
                int ret = action.hashCode();
                if (ACTION_PROCESS_USERDB.equals(action)) {
                    ret += extras.getInt("dbNum", -1);
                }
                return ret;
            }
            else if (extras != null) {
                return extras.getInt("dbNum", -1);
            }
            else {
                return 0;
            }
        }
    }


    /**
     * Validates the command, counts it for the notification, replaces any equal pending request,
     * and tags the intent with a fresh serial before handing it to the base class, where
     * doWakefulWork later matches that serial.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and invalid commands are passed on as null, which doWakefulWork ignores,
        // and are not counted in pendingCount.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        final String action = intent.getAction();
        log.info("StartCommand on service");

        // Starts as invalid; only a recognised action with its required extras clears it, so a
        // null or unknown action is ignored.
        boolean invalidCommand = true;

        if (action != null) {
            if (ACTION_PROCESS_USERDB.equals(action)) {
                if (intent.getIntExtra("dbNum", -1) == -1) {
                    invalidCommand = true;
                    log.warn("StartCommand ignored - no db specified");
                }
                else invalidCommand = false;
            }
            else if (ACTION_EXPORT_TRIE.equals(action)) {
                invalidCommand = false;
            }
            else if (ACTION_EXPORT_USERDB.equals(action)) {
                if (intent.getIntExtra("dbNums", 0) == 0) {
                    invalidCommand = true;
                    log.warn("StartCommand ignored - no dbnum specified for export");
                }
                else if (intent.getStringExtra("file") == null &&
                        intent.getData() == null) {
                    invalidCommand = true;
                    log.warn("StartCommand ignored - no output file / url specified for export");
                }
                else invalidCommand = false;
            }
        }

        if (invalidCommand) {
            return super.onStartCommand(null, flags, startId);
        }

        boolean exportMode = ACTION_EXPORT_USERDB.equals(action);
        int requestId = exportMode ? 17 : 16; // notification type

        // Counted before the request is queued, so the release in doWakefulWork has a matching
        // increment.
        synchronized (queueLock) {
            if (pendingCount == 0) { // show only for the first pending request
                notifier.show(requestId, null, null);
            }
            ++pendingCount;
        }

        // request to be started, equals if command is the same
        final ActionRequest request = new ActionRequest(action, intent.getExtras());

        boolean contentChanged;
        ActionRequest tmp;
        int serial;
        boolean testSoleExport;

        //-----------------------------------------------------
        // Begin of synchronized block
        //-----------------------------------------------------
        synchronized (pendingRequests) {
            // Finds a pending request equal to the new one; equal requests are merged so only the
            // newest runs.
            Iterator<ActionRequest> it = pendingRequests.iterator();
            ActionRequest removeOld = null;

            contentChanged = false;
            while (it.hasNext()) {
                tmp = it.next();
                if (tmp.equals(request)) {
                    removeOld = tmp;
                    contentChanged = true;
                    break;
                }
            }

            if (removeOld != null) {
                log.debug("Prior duplicate action {} removed", action);
                synchronized (removeOld.lock) {
                    removeOld.cancelled = true;
                    // Clearing done and notifying wakes a worker already waiting on this request
                    // at once, and it then sees cancelled.
                    removeOld.done = false; // wake up the waiting worker
                    removeOld.lock.notifyAll();
                }
                pendingRequests.remove(removeOld);
            }
            request.serial = nextSerial;

            // If the replaced request asked for a rebuild, keep that request
            if (contentChanged && ACTION_EXPORT_TRIE.equals(removeOld.action)) {
                // When a replaced trie request had asked for a rebuild, the new request inherits
                // the flag, with a Bundle created if it had no extras, so the pending rebuild is
                // not lost.
                if (removeOld.extras != null &&
                        removeOld.extras.getBoolean("rebuild")) {
                    if (request.extras == null) {
                        request.extras = new Bundle();
                    }
                    request.extras.putBoolean("rebuild", true);
                }
            }
            ++nextSerial;

            // An export with no other pending request starts sooner
            testSoleExport = (ACTION_EXPORT_USERDB.equals(action) &&
                    pendingRequests.isEmpty());

            // Added only after its serial and extras are final, under the same lock the worker
            // uses to find it.
            pendingRequests.add(request);
        }
        //-----------------------------------------------------
        // End of synchronized block
        //-----------------------------------------------------

        // Release the waiting worker after the delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            // Runs on the main thread after the delay and releases the worker waiting on this
            // request: 500 ms for an export with no other request pending, 5000 ms otherwise,
            // during which a later equal command can still replace it.
            @Override
            public void run() {
                synchronized (request.lock) {
                    request.done = false;
                    request.lock.notifyAll();
                }
            }
        }, testSoleExport ? 500 : 5000);
        serial = request.serial;

        // doWakefulWork reads this serial back to find the request.
        intent.putExtra("serial", serial);

        return super.onStartCommand(intent, flags, startId);
    }

}
