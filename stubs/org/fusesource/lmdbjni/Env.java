// Stand-in for org.fusesource.lmdbjni (not served in a usable form): an LMDB environment, over lmdbjava's Env.
package org.fusesource.lmdbjni;

import java.io.File;

import org.lmdbjava.ByteArrayProxy;
import org.lmdbjava.DbiFlags;
import org.lmdbjava.EnvFlags;
import org.lmdbjava.LmdbException;

public final class Env {
    private long maxDbs = 1;
    private long mapSize = 1048576;
    private org.lmdbjava.Env<byte[]> env;

    public void setMaxDbs(long maxDbs) {
        this.maxDbs = maxDbs;
    }

    public void setMapSize(long mapSize) {
        this.mapSize = mapSize;
    }

    public void open(String dir, int flags) {
        try {
            // Only NOTLS reaches LMDB here; lmdbjni passes every flag bit.
            env = org.lmdbjava.Env.create(ByteArrayProxy.PROXY_BA).setMaxDbs((int) maxDbs).setMapSize(mapSize)
                    .open(new File(dir), (flags & Constants.NOTLS) != 0 ? new EnvFlags[]{EnvFlags.MDB_NOTLS} : new EnvFlags[0]);
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }

    /** Also takes an Env that was never opened, as lmdbjni's close does. */
    public void close() {
        if (env != null)
            env.close();
    }

    public Transaction createReadTransaction() {
        try {
            return new Transaction(env.txnRead());
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }

    public Transaction createWriteTransaction() {
        try {
            return new Transaction(env.txnWrite());
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }

    public Database openDatabase(Transaction tx, String name, int flags) {
        // Flags other than CREATE and DUPSORT are dropped in this stub; lmdbjni passes all of
        // them.
        DbiFlags[] f = new DbiFlags[Integer.bitCount(flags & (Constants.CREATE | Constants.DUPSORT))];
        int n = 0;
        if ((flags & Constants.CREATE) != 0)
            f[n++] = DbiFlags.MDB_CREATE;
        if ((flags & Constants.DUPSORT) != 0)
            f[n++] = DbiFlags.MDB_DUPSORT;
        try {
            return new Database(env.openDbi(tx.txn, name.getBytes(java.nio.charset.StandardCharsets.UTF_8), null, false, f));
        } catch (LmdbException e) {
            throw LMDBException.wrap(e);
        }
    }
}
