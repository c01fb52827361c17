// Stand-in for org.fusesource.lmdbjni (not served in a usable form): a named database, over lmdbjava's Dbi.
package org.fusesource.lmdbjni;

import org.lmdbjava.Dbi;
import org.lmdbjava.LmdbException;
import org.lmdbjava.PutFlags;

public final class Database {
    final Dbi<byte[]> dbi;

    Database(Dbi<byte[]> dbi) {
        this.dbi = dbi;
    }

    /** @return the value, or null when the key is absent */
    public byte[] get(Transaction tx, byte[] key) {
        try {
            return dbi.get(tx.txn, key);
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }

    /** @return false when the key is absent */
    public boolean delete(Transaction tx, byte[] key) {
        try {
            return dbi.delete(tx.txn, key);
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }

    /** Removes one duplicate of a DUPSORT database. */
    public boolean delete(Transaction tx, byte[] key, byte[] value) {
        try {
            return dbi.delete(tx.txn, key, value);
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }

    /**
     * With NOOVERWRITE an existing key keeps its value, which is returned; otherwise null is
     * returned.
     */
    public byte[] put(Transaction tx, NativeBuffer key, int keyLen, NativeBuffer value, int valueLen, int flags) {
        byte[] k = key.bytes(keyLen);
        try {
            // Only NOOVERWRITE is honoured and other flag bits are dropped in this stub, whereas
            // lmdbjni passes every bit to LMDB.
            if ((flags & Constants.NOOVERWRITE) != 0) {
                if (dbi.put(tx.txn, k, value.bytes(valueLen), PutFlags.MDB_NOOVERWRITE))
                    return null;
                return dbi.get(tx.txn, k);
            }
            dbi.put(tx.txn, k, value.bytes(valueLen));
            return null;
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }

    public byte[] put(Transaction tx, NativeBuffer key, int keyLen, NativeBuffer value, int valueLen) {
        return put(tx, key, keyLen, value, valueLen, 0);
    }

    public byte[] put(Transaction tx, byte[] key, byte[] value) {
        try {
            dbi.put(tx.txn, key, value);
            return null;
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }

    /** @param delete false only empties the database */
    public void drop(Transaction tx, boolean delete) {
        try {
            dbi.drop(tx.txn, delete);
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }

    public Cursor openCursor(Transaction tx) {
        try {
            return new Cursor(dbi.openCursor(tx.txn));
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }
}
