// Stand-in for org.fusesource.lmdbjni (not served in a usable form): the LMDB error, unchecked.
package org.fusesource.lmdbjni;

public class LMDBException extends RuntimeException {

    public LMDBException(String message) {
        super(message);
    }

    static LMDBException wrap(RuntimeException e) {
        LMDBException x = new LMDBException(e.getMessage());
        x.initCause(e);
        return x;
    }
}
