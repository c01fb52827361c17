/*
 * Unchecked storage error that holds its cause in its own field and returns it from getCause, so
 * only an LMDBException can be attached.
 */
package app.core;

import org.fusesource.lmdbjni.LMDBException;

public final class StoreException extends RuntimeException {

    public Throwable cause;

    public StoreException(String message, LMDBException cause) {
        super(message);
        this.cause = cause;
    }

    public StoreException(String message) {
        super(message);
        cause = null;
    }

    @Override
    public final Throwable getCause() {
        return cause;
    }
}
