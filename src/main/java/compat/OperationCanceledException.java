/*
 * An unchecked exception with a fixed message, for an operation stopped by cancellation.
 */
package compat;

public final class OperationCanceledException extends RuntimeException {
    public OperationCanceledException() {
        super("The operation has been canceled.");
    }
}
