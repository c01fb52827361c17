// Stand-in for org.fusesource.lmdbjni (not served in a usable form): a database cursor, over lmdbjava's Cursor.
package org.fusesource.lmdbjni;

import org.lmdbjava.LmdbException;

public final class Cursor {
    private final org.lmdbjava.Cursor<byte[]> cursor;

    Cursor(org.lmdbjava.Cursor<byte[]> cursor) {
        this.cursor = cursor;
    }

    /** @return the entry moved to, or null when there is none */
    public Entry get(GetOp op) {
        try {
            return cursor.seek(op.op) ? new Entry(cursor.key(), cursor.val()) : null;
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }

    /** @return the entry found, or null when there is none */
    public Entry seek(SeekOp op, byte[] key) {
        try {
            return cursor.get(key, op.op) ? new Entry(cursor.key(), cursor.val()) : null;
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }

    public void put(NativeBuffer key, int keyLen, NativeBuffer value, int valueLen, int flags) {
        try {
            // The flags argument is ignored in this stub, so every cursor put is a plain one;
            // lmdbjni passes the flags to LMDB.
            cursor.put(key.bytes(keyLen), value.bytes(valueLen));
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }

    public void delete() {
        try {
            cursor.delete();
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }

    public void close() {
        cursor.close();
    }
}
