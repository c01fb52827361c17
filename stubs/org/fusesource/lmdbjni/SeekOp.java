// Stand-in for org.fusesource.lmdbjni (not served in a usable form): cursor positioning by key, as lmdbjava's GetOp.
package org.fusesource.lmdbjni;

import org.lmdbjava.GetOp;

public enum SeekOp {
    RANGE(GetOp.MDB_SET_RANGE), KEY(GetOp.MDB_SET_KEY);

    final GetOp op;

    SeekOp(GetOp op) {
        this.op = op;
    }
}
