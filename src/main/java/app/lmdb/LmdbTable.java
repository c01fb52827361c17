/*
 * Stores records in an LMDB main database keyed by the primary field value, with an optional
 * secondary index database that maps an index field value to the primary key. Each read, write,
 * delete and cursor call opens the table's transaction on first use through openTransaction, which
 * loads the record count from the meta database or, for a syncing writer, empties both databases.
 * closeTable ends that transaction: commit stores the count first, while rollback and abort skip
 * it. TableCursor walks the main or index database using next, current and last entries plus two
 * flags that track where the native cursor sits. ReverseTableCursor limits that walk to the
 * duplicates of one index key.
 */
package app.lmdb;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.fusesource.lmdbjni.Constants;
import org.fusesource.lmdbjni.Cursor;
import org.fusesource.lmdbjni.Database;
import org.fusesource.lmdbjni.Entry;
import org.fusesource.lmdbjni.GetOp;
import org.fusesource.lmdbjni.LMDBException;
import org.fusesource.lmdbjni.NativeBuffer;
import org.fusesource.lmdbjni.SeekOp;
import org.fusesource.lmdbjni.Transaction;

import logging.Logger;
import logging.LoggerFactory;
import app.codec.ByteCodec;
import app.core.AbstractStorage;
import app.core.Record;
import app.core.StoreException;

/**
 * Table within an LMDB environment
 */
public final class LmdbTable extends AbstractStorage {

    public final Logger log = LoggerFactory.getLogger("LMDBTable");
    /**
     * Released and set back to null by closeTable; a null env marks the table as already closed.
     */
    public LmdbEnvironment env = null;
    public Database db = null;
    public Database indexDb = null;
    /**
     * Null until the first operation calls openTransaction; closeTable hands it to the environment
     * and clears it.
     */
    public Transaction txn = null;
    /**
     * -1 means the count has not been loaded yet; openTransaction sets it from the meta database
     * or to 0, and write and the delete paths keep it current.
     */
    public long recordCount = -1L;

    /**
     * Native staging buffers, created only when openTransaction opens a write transaction: 511
     * bytes for each key buffer and 1000 for the value buffer. write and putRecord treat an
     * IllegalArgumentException from filling them as a key or value that is too long, and skip the
     * record.
     */
    public NativeBuffer keyBuffer = null;
    public NativeBuffer indexKeyBuffer = null;
    public NativeBuffer valueBuffer = null;

    /**
     * @param contextName transaction context name
     * @param dir         where to find the database
     * @param dbName      database file name
     * @param primaryField field whose value is the record key
     * @param indexDbName index database name
     * @param indexField  indexed field
     * @param readOnly    true if read only
     * @param syncOnWrite true if writing as a sync table
     * @param dupSortIndex true if the index database allows duplicate keys (DUPSORT)
     */
    public LmdbTable(String contextName, String dir, String dbName, String primaryField, String indexDbName, String indexField,
                     boolean readOnly, boolean syncOnWrite, boolean dupSortIndex) {
        super(contextName, dbName, primaryField, indexDbName, indexField, readOnly, syncOnWrite, dupSortIndex);

        // The outer catch covers any failure, including the wrapped StoreException, so a partly
        // opened environment is released by a forced close before the exception is rethrown.
        try {
            try {
                env = new LmdbEnvironment(contextName, dir);
                // Passes !readOnly to openDatabase, so a read-only table opens the database with
                // that flag off.
                db = env.openDatabase(dbName, !readOnly, false);
                log.logStartOperation();
                if (indexDbName != null) {
                    // dupSortIndex is passed only for the index database; the main database is opened
                    // with false.
                    indexDb = env.openDatabase(indexDbName, !readOnly, dupSortIndex);
                }
            } catch (final LMDBException ex) {
                throw new StoreException("Database environment creation error", ex);
            }
        } catch (final Throwable ex) {
            closeTable(true);
            throw ex;
        }
    }

    @Override
    public boolean delete(final byte[] key) {
        // The superclass check runs before any transaction is opened or data is touched.
        super.delete(key);
        try {
            if (txn == null) {
                openTransaction();
            }
            // Holds the index value of the stored record. It must be read before the record is
            // deleted, because afterwards the index entry can no longer be located.
            byte[] keyVal = null;
            if (indexDbName != null) {
                final byte[] recordValue = db.get(txn, key);
                if (recordValue != null) {
                    final Record rw = new Record(recordValue);
                    keyVal = rw.buffer.findBytes(indexFieldBytes);
                } else {
                    // A missing record is only logged; the delete below still runs and returns
                    // false.
                    log.logOperationError("delete", "Key not found  " + new String(key));
                }
            }
            final boolean deleted = db.delete(txn, key);
            if (deleted) {
                // The count drops only when LMDB actually removed a record, so deleting an absent
                // key leaves it unchanged.
                recordCount--;
            }
            if (keyVal != null) {
                final boolean ok;
                // The first branch deletes by index key alone; the compressed branch also passes
                // the primary key as data, so only that one key and value pair is removed from the
                // index.
                if (!compressed) {
                    ok = indexDb.delete(txn, keyVal);
                } else {
                    ok = indexDb.delete(txn, keyVal, key);
                }
                // A missing index entry is logged but does not fail the delete.
                if (!ok) {
                    log.logOperationError("delete", "Secondary key not found " + new String(keyVal));
                }
            }
            return deleted;
        } catch (final LMDBException ex) {
            throw new StoreException("Error in deleting record from " + name + ": Key = " + new String(key), ex);
        }
    }

    @Override
    public Record read(final byte[] keyVal, final boolean indexLookup) {
        try {
            if (txn == null) {
                openTransaction();
            }

            final byte[] fullKey;
            if (indexLookup) {
                fullKey = indexDb.get(txn, keyVal);
            } else {
                fullKey = keyVal;
            }

            // A key with no index entry, or a primary key with no record, returns null.
            if (fullKey != null) {
                final byte[] bytes = db.get(txn, fullKey);
                if (bytes != null) {
                    return new Record(bytes);
                } else if (indexLookup) {
                    throw new StoreException("Indexed entry in index " + indexDbName + " not found in database " + name + ": Key = " + new String(keyVal));
                }
            }
            return null;
        } catch (final LMDBException ex) {
            throw new StoreException("Error in reading record from " + name + ": Key = " + new String(keyVal), ex);
        }
    }

    @Override
    public void write(final Record valueArr, final byte[] keyVal) {
        // The superclass check runs before the write transaction is opened.
        super.write(valueArr, keyVal);
        try {
            if (txn == null) {
                openTransaction();
            }
            final int numValueBytes;
            final int keyLen;
            int indexKeyLen = 0;
            try {
                keyLen = keyVal.length;
                keyBuffer.write(0, keyVal, 0, keyLen);
                // The primary field is stripped from the stored value because its value is already
                // the LMDB key; CursorEntry.toRecord puts it back for index cursor reads.
                final byte[] valueBytes = valueArr.copyWithout(this.primaryFieldBytes);
                numValueBytes = valueBytes.length;
                valueBuffer.write(0, valueBytes, 0, numValueBytes);
            } catch (final IllegalArgumentException ex) {
                log.logOperationError("write", "key, or record value too big " + new String(keyVal));
                // An oversized key or value is logged and the whole write is skipped, so neither
                // database changes.
                return;
            }
            byte[] indexKeyVal = null;
            if (indexDbName != null) {
                // A record without the index field gets no index entry.
                indexKeyVal = valueArr.buffer.findBytes(indexFieldBytes);
                if (indexKeyVal != null) {
                    try {
                        indexKeyLen = indexKeyVal.length;
                        indexKeyBuffer.write(0, indexKeyVal, 0, indexKeyLen);
                    } catch (final IllegalArgumentException ex) {
                        log.logOperationError("write", "key " + new String(keyVal) + " with index value too long " + new String(indexKeyVal));
                        return;
                    }
                }
            }
            // NOOVERWRITE makes this put fail on an existing key and return the stored value
            // instead. That tells new records from overwrites and provides the old value needed
            // for the index update.
            final byte[] existingRecordValue = db.put(txn, keyBuffer, keyLen, valueBuffer, numValueBytes, Constants.NOOVERWRITE);
            if (existingRecordValue != null) {
                // The key exists, so the record is written again without the flag; the count is
                // left unchanged.
                db.put(txn, keyBuffer, keyLen, valueBuffer, numValueBytes);
            } else {
                recordCount++;
            }
            // for an overwritten record the index entry is only rewritten if its index key changed
            boolean updateIndex = indexKeyVal != null;
            if (updateIndex) {
                if (existingRecordValue != null) {
                    final Record rw = new Record(existingRecordValue);
                    final byte[] oldIndexKeyVal = rw.buffer.findBytes(indexFieldBytes);
                    // The record key is passed as both the old and the new key because it cannot
                    // change here, so only the index value decides whether the entry is rewritten.
                    updateIndex = updateIndex(keyVal, oldIndexKeyVal, keyVal, indexKeyVal);
                }
                if (updateIndex) {
                    // The index entry maps the index value to the primary key, both taken from the
                    // buffers filled above.
                    indexDb.put(txn, indexKeyBuffer, indexKeyLen, keyBuffer, keyLen);
                }
            }
        } catch (final LMDBException ex) {
            throw new StoreException("Error in writing record from " + name + ": Key = " + new String(keyVal), ex);
        }
    }

    /**
     * @param force true to close without storing the record count
     */
    public void closeTable(final boolean force) {
        // unless forced, a writable table stores its record count in the meta database before closing
        if (!force && !readOnly) {
            if (env != null) {
                if (txn == null) {
                    openTransaction();
                }
                // The count is stored under the key "<table name>.count". For example, table
                // "users" holding 42 records writes "users.count" = "42", which openTransaction
                // reads back on the next open.
                final String countKey = name + "." + "count";
                final String countValue = Long.toString(recordCount);
                final LmdbEnvironment.EnvironmentState shared = env.envState;
                if (shared == null || shared.env == null) {
                    throw new StoreException("putMeta: environment error");
                }
                if (contextName == null) {
                    throw new StoreException("Null context in putMeta");
                }
                // The meta write goes through the transaction registered for contextName in the
                // shared environment, and that transaction must be writable.
                final LmdbEnvironment.TransactionHandle threadTxn;
                // The transaction map of the shared environment state is read under a lock on that
                // state.
                synchronized (shared) {
                    threadTxn = shared.transactions.get(contextName);
                }
                if (threadTxn == null || shared.metaDb == null) {
                    if (threadTxn == null) {
                        throw new StoreException("No transaction in attempt to write meta info");
                    }
                    throw new StoreException("metaDb not initialised in putMeta");
                }
                if (!threadTxn.writable) {
                    throw new StoreException("Attempt to write to meta in a read only transaction");
                }
                shared.metaDb.put(threadTxn.txn, ByteCodec.toUtf8Bytes(countKey), ByteCodec.toUtf8Bytes(countValue));
            }
            log.logOperation("close" + (readOnly ? " [ro] " : " [rw] ") + name);
        }
        // Native buffers are freed on every close, forced or not; they exist only if a write
        // transaction was opened.
        if (valueBuffer != null) {
            valueBuffer.delete();
        }
        if (indexKeyBuffer != null) {
            indexKeyBuffer.delete();
        }
        if (keyBuffer != null) {
            keyBuffer.delete();
        }
        if (env != null) {
            try {
                if (txn != null) {
                    log.logOperation("commitTxn" + (readOnly ? " [ro] " : " [rw] ") + name);
                    // The force flag is passed on to the environment, which decides how the
                    // transaction ends.
                    env.closeTransaction(txn, force);
                    txn = null;
                }
                if (indexDb != null) {
                    if (!force) {
                        log.logOperation("close" + (readOnly ? " [ro] " : " [rw] ") + name + "." + indexDbName);
                        if (indexDb == null) {
                            throw new StoreException("Attempt to close a null database");
                        }
                    }
                    // The database handles are dropped without a native close call; only the
                    // environment is closed below.
                    indexDb = null;
                }
                if (db != null) {
                    if (!force) {
                        log.logOperation("close" + (readOnly ? " [ro] " : " [rw] ") + name);
                        if (db == null) {
                            throw new StoreException("Attempt to close a null database");
                        }
                    }
                    db = null;
                }
            } catch (final LMDBException ex) {
                log.logOperation("close" + (readOnly ? " [ro] " : " [rw] ") + name);
                throw new StoreException("Exception in closing database", ex);
            } finally {
                // Runs even when closing the transaction throws, so the environment is always
                // released and env cleared, and a second closeTable call takes the nullClose
                // branch.
                env.close();
                env = null;
            }
        } else {
            log.logOperation("nullClose " + (readOnly ? "[ro]" : "[rw]") + " " + name);
        }
    }

    /**
     * @param isIdx true to open the cursor on the index database
     * @return a cursor over the table or its index
     */
    public TableCursor openCursor(final boolean isIdx) {
        // An index cursor needs an index database, so this request fails before any transaction is
        // opened.
        if (isIdx && indexDbName == null) {
            throw new StoreException("getCursor: isIdx must be false for table without index for " + name);
        }
        try {
            if (txn == null) {
                openTransaction();
            }
            if (!isIdx) {
                // Both cursors are opened in the table's own transaction and are valid only while
                // it is open.
                return new TableCursor(db.openCursor(txn), false);
            } else {
                return new TableCursor(indexDb.openCursor(txn), true);
            }
        } catch (final LMDBException ex) {
            throw new StoreException(ex.getMessage(), ex);
        }
    }

    /**
     * @return a cursor over the duplicate entries of the index database
     */
    public ReverseTableCursor openIndexCursor() {
        // Only tables with an index database can have a duplicate-walking cursor.
        if (indexDbName == null) {
            throw new StoreException("getCursor: isIdx must be false for table without index for " + name);
        }
        try {
            if (txn == null) {
                openTransaction();
            }
            return new ReverseTableCursor(indexDb.openCursor(txn));
        } catch (final LMDBException ex) {
            throw new StoreException(ex.getMessage(), ex);
        }
    }

    /**
     * Opens the read or write transaction and loads the record count
     */
    public void openTransaction() {
        try {
            try {
                // These sizes bound the native buffers and therefore the longest key, index value
                // and record value that write and putRecord accept.
                final int keyLength = 511;
                final long valueSize = 1000;
                if (readOnly) {
                    // A read-only table creates no native buffers, so only writable tables can
                    // stage writes.
                    txn = env.acquireReadTransaction();

                } else {
                    txn = env.acquireWriteTransaction();
                    keyBuffer = NativeBuffer.create(keyLength);
                    indexKeyBuffer = NativeBuffer.create(keyLength);
                    valueBuffer = NativeBuffer.create(valueSize);
                }
                // A syncing writer rebuilds the table from scratch, so the stored count is not
                // read.
                if (!readOnly && syncOnCommit) {
                    // a syncing writing thread drops the existing table contents
                    db.drop(txn, false);
                    log.logOperation("drop database " + name);
                    // also resets record count
                    recordCount = 0L;
                } else {
                    // Otherwise the count comes from the meta entry that a non-forced closeTable
                    // wrote; for example "17" gives 17, and a missing entry starts the count at 0.
                    final String recordCountS = env.getMeta(contextName, name + "." + "count");
                    if (recordCountS != null) {
                        recordCount = Long.parseLong(recordCountS);
                        log.logOperation("record count =  " + recordCount);
                    } else {
                        log.logOperation("record count preset to  0");
                        recordCount = 0L;
                    }
                }
                // drop the index database in a syncing write transaction
                if (indexDbName != null && !readOnly && syncOnCommit) {
                    // The index is emptied in the same transaction as the main database, so the
                    // two stay consistent.
                    indexDb.drop(txn, false);
                    log.logOperation("drop index " + indexDbName);
                }
            } catch (final LMDBException ex) {
                throw new StoreException("Database " + name + " init transaction error", ex);
            }
        } catch (final Throwable ex) {
            // Any failure, including a failure to acquire the transaction, force-closes the whole
            // table before rethrowing, so the caller must reopen it.
            closeTable(true);
            throw ex;
        }
    }

    @Override
    public void finish(final boolean forceClose) {
        super.finish(forceClose);
    }

    @Override
    public void rollback() {
        // Closes with force set, which skips storing the record count and aborts.
        closeTable(true);
    }

    @Override
    public void commit() {
        // Non-forced close: a writable table first writes its record count to the meta database,
        // then passes force false to the environment.
        closeTable(false);
    }

    @Override
    public void abort() {
        // Same path as rollback; both skip storing the count.
        closeTable(true);
    }

    /**
     * @return the number of records, opening a transaction first if the count is not yet known
     */
    public long getRecordCount() {
        // Only the -1 sentinel with no open transaction triggers the load; an open transaction
        // already set the count.
        if (recordCount == -1 && txn == null) {
            openTransaction();
        }
        return recordCount;
    }

    /**
     * Removes the old index entry unless it is unchanged.
     *
     * @return true if the new index entry has to be written
     */
    public boolean updateIndex(final byte[] recordKey, final byte[] oldIndexKeyVal, final byte[] newRecordKey, final byte[] newIndexKeyVal) {
        // With no old index value, the result is just whether there is a new value to write.
        if (oldIndexKeyVal != null) {
            if (!compressed) {
                // Without compression an entry is identified by its index value alone, so an
                // unchanged value means nothing needs rewriting. For example, old "red" and new
                // "red" returns false, while old "red" and new "blue" deletes "red" and returns
                // true.
                if (newIndexKeyVal != null && ByteCodec.compareBytes(oldIndexKeyVal, newIndexKeyVal) == 0) {
                    return false;
                }
                if (!indexDb.delete(txn, oldIndexKeyVal)) {
                    log.logOperationError("writeChk", "Secondary key not found " + new String(oldIndexKeyVal));
                }
            } else {
                // With compression an entry is the pair of index value and record key, so it is
                // kept only when both are unchanged; null new arguments, as passed by
                // deletePrevious, always lead to the delete.
                if (newRecordKey != null && newIndexKeyVal != null && ByteCodec.compareBytes(oldIndexKeyVal, newIndexKeyVal) == 0
                    && ByteCodec.compareBytes(recordKey, newRecordKey) == 0) {
                    return false;
                }
                if (!indexDb.delete(txn, oldIndexKeyVal, recordKey)) {
                    log.logOperationError("writeChk", "Secondary key not found " + new String(oldIndexKeyVal));
                }
            }
            // The old entry was removed, so the caller must write the new one if there is a new
            // value.
            return true;
        }
        return newIndexKeyVal != null;
    }

    /**
     * The native cursor is on next while advancePending is true and on last while it is false;
     * stepForward, stepBack and the delete and put methods issue an extra read to restore this
     * before moving.
     */
    public class TableCursor extends RecordCursor {

        public final Cursor cursor;
        /**
         * True right after a seek: next is loaded but last is not, and the first backward access
         * reads it with loadPrevious.
         */
        public boolean seekPending = false;
        public boolean advancePending = true;
        /**
         * True when the cursor walks the index database; entries then carry the index value as key
         * and the looked-up record, with its primary key kept separately.
         */
        public final boolean useIdx;

        public TableCursor(final Cursor cursor, final boolean useIdx) {
            super();
            this.cursor = cursor;
            this.useIdx = useIdx;
        }

        @Override
        public void close() throws IOException {
            cursor.close();
        }

        @Override
        public boolean hasPrevious() {
            if (seekPending) {
                // After a seek, last is loaded only on demand, which moves the native cursor back
                // by one.
                loadPrevious();
            }
            return last != null;
        }

        @Override
        public Record nextRecord() {
            stepForward();
            return current.toRecord();
        }

        @Override
        public Record previousRecord() {
            stepBack();
            return current.toRecord();
        }

        @Override
        public Record peekPrevious() {
            if (seekPending) {
                loadPrevious();
            }
            if (last == null) {
                throw new NoSuchElementException("peekPrev called without previous element");
            }
            return last.toRecord();
        }

        /**
         * Positions the cursor at the first entry at or after the given key
         */
        @Override
        public RecordCursor seek(final byte[] keyVal) {
            try {
                // Clearing current and setting both flags leaves the native cursor on next with
                // last not yet read; a seek past the final key leaves next null.
                next = useIdx ? seekEntry(SeekOp.RANGE, keyVal) : seekEntry(SeekOp.RANGE, keyVal);
                seekPending = true;
                current = null;
                advancePending = true;
                return this;
            } catch (final LMDBException ex) {
                throw new StoreException(ex.getMessage(), ex);
            }
        }

        @Override
        public RecordCursor stepForward() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            try {
                // Example with entries A B C after moveToFirst: next is A and the cursor is on A.
                // stepForward() makes A current and last, reads B into next, and leaves the cursor on B.
                last = current = next;
                next = readEntry(GetOp.NEXT);
                if (!advancePending) {
                    next = readEntry(GetOp.NEXT);
                    advancePending = true;
                }
                seekPending = false;
                return this;
            } catch (final LMDBException ex) {
                throw new StoreException(ex.getMessage(), ex);
            }
        }

        @Override
        public RecordCursor stepBack() {
            if (!hasPrevious()) {
                throw new NoSuchElementException();
            }
            try {
                // After a seek the native cursor is on next, and this read moves it to last before
                // the step.
                if (seekPending) {
                    loadPrevious();
                }
                next = current = last;
                // Continuing the example, stepBack() makes A next and current. The first PREV moves
                // the cursor from B to A, and the second reads the entry before A into last, which
                // is null at the start.
                last = readEntry(GetOp.PREV);
                // The cursor was still on next, so one PREV only reaches current; the second moves
                // it to the entry before.
                if (advancePending) {
                    last = readEntry(GetOp.PREV);
                    advancePending = false;
                }
                return this;
            } catch (final LMDBException ex) {
                throw new StoreException(ex.getMessage(), ex);
            }
        }

        /**
         * Reads the entry before the seek position into last and leaves the native cursor there.
         */
        public void loadPrevious() {
            last = readEntry(GetOp.PREV);
            advancePending = false;
            seekPending = false;
        }

        public void deletePrevious() {
            if (seekPending) {
                loadPrevious();
            }
            if (last == null) {
                throw new NoSuchElementException("deletePrev called without prev element");
            }
            // The native cursor must be on last before cursor.delete, because the delete acts on
            // the cursor position.
            if (advancePending) {
                last = readEntry(GetOp.PREV);
                advancePending = false;
            }
            final CursorEntry p = (CursorEntry) last;
            // On an index cursor the main record is deleted through its primary key, and
            // cursor.delete below removes the index pair; the count drops only when the record
            // existed.
            if (useIdx) {
                final byte[] recordKeyVal = p.primaryKey;
                if (db.delete(txn, recordKeyVal)) {
                    recordCount--;
                } else {
                    log.logOperationError("cursor", "Record not found in cursor delete prev" + new String(recordKeyVal));
                }
            } else if (indexDbName != null) {
                // On a main cursor with an index, the index entry of the record being deleted is
                // removed first, using the index value found in the record.
                final byte[] oldIndexKeyVal = p.toRecord().buffer.findBytes(indexFieldBytes);
                final byte[] recordKeyVal = p.key;
                updateIndex(recordKeyVal, oldIndexKeyVal, null, null);
            }
            cursor.delete();
            // An index cursor already adjusted the count when it deleted the record, so it is not
            // counted twice.
            if (!useIdx) {
                recordCount--;
            }
            current = null;
            // After the delete, last is read again from the native cursor's new position.
            last = readEntry(GetOp.PREV);
        }

        public void putNext(final Record valueArr) {
            try {
                if (next == null) {
                    throw new NoSuchElementException("putNext called without next element");
                }
                // The native cursor must be on next, because putRecord checks and writes the entry
                // at the cursor position.
                if (!advancePending) {
                    next = readEntry(GetOp.NEXT);
                    advancePending = true;
                }
                // An index cursor writes to the record named by the primary key kept in the entry;
                // a main cursor uses the entry key.
                putRecord(valueArr, useIdx ? ((CursorEntry) next).primaryKey : next.key);
                // next is reloaded from the cursor so it holds the value just written.
                next = readEntry(GetOp.GET_CURRENT);
            } catch (final LMDBException ex) {
                throw new StoreException("Cannot execute put Next for cursor", ex);
            }
        }

        /**
         * Writes the record at the current cursor position.
         *
         * @param valueArr record to write
         * @param keyVal   key of the record
         */
        public void putRecord(final Record valueArr, final byte[] keyVal) {
            final int keyLen;
            final int numValueBytes;
            final int indexKeyLen;
            try {
                keyLen = keyVal.length;
                final byte[] valueBytes = valueArr.copyWithout(LmdbTable.this.primaryFieldBytes);
                numValueBytes = valueBytes.length;
                keyBuffer.write(0, keyVal, 0, keyLen);
                valueBuffer.write(0, valueBytes, 0, numValueBytes);
            } catch (final IllegalArgumentException ex) {
                log.logOperationError("write", "Key, or record value too long " + new String(keyVal));
                return;
            }
            byte[] indexKeyVal = null;
            if (indexDbName != null) {
                indexKeyVal = valueArr.buffer.findBytes(indexFieldBytes);
                // indexKeyLen is final, so every branch must assign it; a record without the index
                // field gets length 0.
                if (indexKeyVal == null) {
                    indexKeyLen = 0;
                } else {
                    try {
                        indexKeyLen = indexKeyVal.length;
                        indexKeyBuffer.write(0, indexKeyVal, 0, indexKeyLen);
                    } catch (final IllegalArgumentException ex) {
                        log.logOperationError("write", "key " + new String(keyVal) + " with index value too long " + new String(indexKeyVal));
                        return;
                    }
                }
            } else {
                indexKeyLen = 0;
            }
            // Under an index cursor the index pair at the cursor must already match the new
            // record's index value and key. Only the main record is written, so changing the
            // indexed value through this cursor is refused.
            if (useIdx) {
                if (indexKeyVal != null) {
                    final Entry c = cursor.get(GetOp.GET_CURRENT);
                    if (ByteCodec.compareBytes(c.getKey(), indexKeyVal) != 0) {
                        throw new LMDBException("Index mismatch in cursor put of index cursor");
                    }
                    if (ByteCodec.compareBytes(c.getValue(), keyVal) != 0) {
                        throw new LMDBException("Primary key field mismatch in cursor put of index cursor");
                    }
                    db.put(txn, keyBuffer, keyLen, valueBuffer, numValueBytes);
                } else {
                    // A record with no index field cannot sit under an index cursor, so it is
                    // logged and not written.
                    log.logOperationError("putNxt", "Missing primary key field or un-indexed record under index cursor");
                }
            } else {
                final Entry c = cursor.get(GetOp.GET_CURRENT);
                // The record key must equal the key at the cursor, because cursor.put overwrites
                // the entry in place.
                if (ByteCodec.compareBytes(c.getKey(), keyVal) != 0) {
                    throw new LMDBException("Key mismatch in cursor put");
                }
                cursor.put(keyBuffer, keyLen, valueBuffer, numValueBytes, 0);
                // The old value was read before cursor.put, so its index value can be compared
                // with the new one and the old entry removed if it changed.
                if (indexKeyVal != null) {
                    final byte[] recordKeyVal = c.getKey();
                    final byte[] oldRecordValue = c.getValue();
                    final Record rw2 = new Record(oldRecordValue);
                    final byte[] oldIndexKeyVal = rw2.buffer.findBytes(indexFieldBytes);
                    if (updateIndex(recordKeyVal, oldIndexKeyVal, keyVal, indexKeyVal)) {
                        indexDb.put(txn, indexKeyBuffer, indexKeyLen, keyBuffer, keyLen);
                    }
                }
            }
        }

        /**
         * Returns null when LMDB has no entry in that direction. On an index cursor the value is a
         * primary key, and the record is fetched so the entry carries full record bytes.
         */
        public CursorEntry readEntry(final GetOp dir) {
            Entry entry = cursor.get(dir);
            if (entry != null) {
                byte[] dirPart = entry.getKey();
                // When the returned entry has no key, the key and value are read again at the
                // cursor's current position.
                if (dirPart == null) {
                    entry = cursor.get(GetOp.GET_CURRENT);
                    dirPart = entry.getKey();
                }
                final byte[] valPart = entry.getValue();
                if (useIdx) {
                    final byte[] valRecord = db.get(txn, valPart);
                    // An index entry whose record is gone means the databases disagree, so this is
                    // an error rather than a skipped entry.
                    if (valRecord == null) {
                        throw new StoreException("Indexed entry in index " + indexDbName + " not found in database " + name + ": Key = "
                            + (dirPart == null ? "null" : new String(dirPart)));
                    }
                    return new CursorEntry(dirPart, valRecord, valPart);
                } else {
                    return new CursorEntry(dirPart, valPart);
                }
            }
            return null;
        }

        /**
         * Same mapping as readEntry, for a seek; a seek with no matching position returns null.
         */
        public CursorEntry seekEntry(final SeekOp dir, final byte[] keyArg) {
            final Entry entry = cursor.seek(dir, keyArg);
            if (entry != null) {
                final byte[] dirPart = entry.getKey();
                final byte[] valPart = entry.getValue();
                if (useIdx) {
                    final byte[] valRecord = db.get(txn, valPart);
                    if (valRecord == null) {
                        throw new StoreException("Indexed entry in index " + indexDbName + " not found in database " + name + ": Key = "
                            + (dirPart == null ? "null" : new String(dirPart)));
                    }
                    return new CursorEntry(dirPart, valRecord, valPart);
                } else {
                    return new CursorEntry(dirPart, valPart);
                }
            }
            return null;
        }

        /**
         * Cursor entry; under an index cursor it also holds the primary key of the record
         */
        public final class CursorEntry extends Node<byte[]> {

            /**
             * Set only for entries read through an index cursor; main cursor entries leave it
             * null.
             */
            public byte[] primaryKey = null;

            public CursorEntry(final byte[] rawKey, final byte[] recordValue) {
                super(rawKey, recordValue);
            }

            public CursorEntry(final byte[] rawKey, final byte[] recordValue, final byte[] primaryKey) {
                super(rawKey, recordValue);
                this.primaryKey = primaryKey;
            }

            @Override
            public Record toRecord() {
                // For index cursor entries the primary field is added back under its key, since
                // stored values never contain it; main cursor records are returned as stored.
                final Record r = new Record(value);
                if (primaryKey != null) {
                    r.buffer.putBytes(primaryFieldBytes, primaryKey);
                }
                return r;
            }
        }

        public RecordCursor moveToFirst() {
            try {
                current = null;
                last = null;
                // FIRST leaves the native cursor on next, which matches advancePending being true.
                next = readEntry(GetOp.FIRST);
                seekPending = false;
                advancePending = true;
                return this;
            } catch (final LMDBException ex) {
                throw new StoreException(ex.getMessage(), ex);
            }
        }

        public RecordCursor moveToLast() {
            try {
                current = null;
                next = null;
                // Walking backward from the end: next is null and the native cursor is on last, so
                // advancePending is false.
                last = readEntry(GetOp.LAST);
                seekPending = false;
                advancePending = false;
                return this;
            } catch (final LMDBException ex) {
                throw new StoreException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Index cursor that moves over the duplicate entries of a single index key
     */
    public final class ReverseTableCursor extends TableCursor {

        public ReverseTableCursor(final Cursor cursor) {
            super(cursor, true);
        }

        /**
         * Positions the cursor at the given index key
         */
        @Override
        public RecordCursor seek(final byte[] keyVal) {
            try {
                // KEY requires an exact match, unlike the RANGE seek of the base cursor; an absent
                // index value leaves next null.
                next = seekEntry(SeekOp.KEY, keyVal);
                seekPending = true;
                current = null;
                advancePending = true;
                return this;
            } catch (final LMDBException ex) {
                throw new StoreException(ex.getMessage(), ex);
            }
        }

        @Override
        public RecordCursor stepForward() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            try {
                last = current = next;
                // NEXT_DUP returns null at the last duplicate of the key instead of moving on to
                // the next key.
                next = readEntry(GetOp.NEXT_DUP);
                if (!advancePending) {
                    next = readEntry(GetOp.NEXT_DUP);
                    advancePending = true;
                }
                seekPending = false;
                return this;
            } catch (final LMDBException ex) {
                throw new StoreException(ex.getMessage(), ex);
            }
        }

        @Override
        public RecordCursor stepBack() {
            if (!hasPrevious()) {
                throw new NoSuchElementException();
            }
            try {
                // The same lazy load as loadPrevious, but with PREV_DUP so it stays within the
                // key.
                if (seekPending) {
                    last = readEntry(GetOp.PREV_DUP);
                    advancePending = false;
                    seekPending = false;
                }
                next = current = last;
                last = readEntry(GetOp.PREV_DUP);
                if (advancePending) {
                    last = readEntry(GetOp.PREV_DUP);
                    advancePending = false;
                }
                return this;
            } catch (final LMDBException ex) {
                throw new StoreException(ex.getMessage(), ex);
            }
        }

        @Override
        public void deletePrevious() {
            throw new StoreException("Not yet implemented");
        }

        @Override
        public RecordCursor moveToFirst() {
            try {
                current = null;
                last = null;
                // FIRST_DUP moves within the key the cursor already sits on, so a seek must
                // position the cursor first.
                next = readEntry(GetOp.FIRST_DUP);
                seekPending = false;
                advancePending = true;
                return this;
            } catch (final LMDBException ex) {
                throw new StoreException(ex.getMessage(), ex);
            }
        }

        @Override
        public RecordCursor moveToLast() {
            try {
                current = null;
                next = null;
                // LAST_DUP likewise needs the cursor already on a key; the cursor ends on last,
                // hence advancePending false.
                last = readEntry(GetOp.LAST_DUP);
                seekPending = false;
                advancePending = false;
                return this;
            } catch (final LMDBException ex) {
                throw new StoreException(ex.getMessage(), ex);
            }
        }
    }
}
