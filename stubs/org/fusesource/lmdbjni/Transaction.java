// Stand-in for org.fusesource.lmdbjni (not served in a usable form): a transaction, over lmdbjava's Txn.
package org.fusesource.lmdbjni;

import org.lmdbjava.LmdbException;
import org.lmdbjava.Txn;

public final class Transaction {
    final Txn<byte[]> txn;

    Transaction(Txn<byte[]> txn) {
        this.txn = txn;
    }

    /** Also ends a read transaction, keeping the databases it opened. */
    public void commit() {
        try {
            txn.commit();
            txn.close();
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }

    public void abort() {
        try {
            txn.abort();
            txn.close();
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }
}
