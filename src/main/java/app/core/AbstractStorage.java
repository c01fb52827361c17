/*
 * Base for storages that add a context name, an index database name, index field bytes and fixed
 * read-only, sync-on-commit and compression flags to Storage. finish sends a failed run to
 * rollback and any other to commit, and abort always rolls back, so subclasses supply only
 * rollback and commit. RecordCursor keeps next, last and current nodes and a started flag; its
 * final readers use only current and next, while subclasses implement every movement.
 */
package app.core;

import app.codec.ByteCodec;
import java.io.IOException;
import java.util.NoSuchElementException;

public abstract class AbstractStorage extends Storage {

    public final String contextName;
    public final String indexDbName;
    public byte[] indexFieldBytes = null;

    public final boolean initialReadOnly, syncOnCommit, compressed;

    public AbstractStorage(
        String contextName, 
        String name, 
        String primaryField,
        String indexDbName,
        String indexField,
        boolean readOnly, 
        boolean syncOnCommit,
        boolean compressed
    ) {
        // The superclass turns primaryField into primaryFieldBytes, null when primaryField is null.
        super(name, primaryField, readOnly);

        this.contextName = contextName;
        this.indexDbName = indexDbName;
        // indexFieldBytes stays null when no indexField is given.
        if (indexField != null)
            indexFieldBytes = ByteCodec.toUtf8Bytes(indexField);

        // initialReadOnly is a final copy of the flag. Storage.readOnly is not final and can be changed
        // independently.
        this.initialReadOnly = readOnly;
        this.syncOnCommit = syncOnCommit;
        this.compressed = compressed;
    }

    /**
     * A failed operation goes through rollback, any other outcome through commit. abort is the
     * same as finish(true).
     */
    @Override
    public void finish(boolean failed) {
        if (failed) {
            rollback();
        }
        else {
            commit();
        }
    }

    public abstract void rollback();
    
    public abstract void commit();

    public void abort() {
        rollback();
    }


    /**
     * hasNext, peekNext and peekNextKey read next directly, so the movement methods are what keep
     * it pointing at the upcoming node, or null at the end.
     */
    public abstract class RecordCursor {

        public boolean started = false;
        public Node<?> next = null;
        public Node<?> last = null;
        public Node<?> current = null;

        /**
         * Returns the node's own key array, so a caller that changes it changes the node.
         */
        public final byte[] getKey() {
            if (current == null)
                throw new NoSuchElementException(
                        "getKey called without current element");
            return current.key;
        }

        public final boolean hasNext() {
            return next != null;
        }

        public final Record peekNext() {
            if (next == null)
                throw new NoSuchElementException(
                        "peekNext called without next element");
            return next.toRecord();
        }

        public final byte[] peekNextKey() {
            if (next == null)
                throw new NoSuchElementException(
                        "peekNextKey called without next element");
            return next.key;
        }

        public abstract boolean hasPrevious();

        public abstract Record nextRecord();

        public abstract Record peekPrevious();

        public abstract Record previousRecord();

        public abstract RecordCursor seek(byte[] key);

        public abstract RecordCursor stepForward();

        public abstract RecordCursor stepBack();

        public abstract void close() throws IOException;

        public abstract class Node<V> {

            public final byte[] key;
            public final V value;

            public Node(byte[] key, Object value) {
                this.key = key;
                // The cast to V is unchecked, so a value of another type fails only where it is
                // used as V.
                this.value = (V) value;
            }

            public abstract Record toRecord();

        }
    }

}
