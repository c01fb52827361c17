// Stand-in for org.fusesource.lmdbjni (not served in a usable form): cursor moves, as lmdbjava's SeekOp.
package org.fusesource.lmdbjni;

import org.lmdbjava.SeekOp;

public enum GetOp {
    FIRST(SeekOp.MDB_FIRST), LAST(SeekOp.MDB_LAST), NEXT(SeekOp.MDB_NEXT), PREV(SeekOp.MDB_PREV),
    GET_CURRENT(SeekOp.MDB_GET_CURRENT), NEXT_DUP(SeekOp.MDB_NEXT_DUP), PREV_DUP(SeekOp.MDB_PREV_DUP),
    FIRST_DUP(SeekOp.MDB_FIRST_DUP), LAST_DUP(SeekOp.MDB_LAST_DUP);

    final SeekOp op;

    GetOp(SeekOp op) {
        this.op = op;
    }
}
