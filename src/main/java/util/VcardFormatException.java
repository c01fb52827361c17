/*
 * Being an IOException, it travels through the same throws clauses as write errors.
 */
package util;

import java.io.IOException;

/**
 * Thrown when a vCard part cannot be written in the format asked for.
 */
public class VcardFormatException extends IOException {

    public VcardFormatException(String message) {
        super(message);
    }
}
