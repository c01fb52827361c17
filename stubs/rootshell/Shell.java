package rootshell;

import java.io.IOException;

/**
 * Stand-in for the root shell library's shell (the library is not served by a registry). This
 * host has no root, so no shell is ever opened and both shared shells stay null.
 */
public class Shell {

    /** The open root shell, or null. */
    public static Shell rootShell = null;
    /** The open normal shell, or null. */
    public static Shell normalShell = null;

    /** Queues a command on the shell. */
    public void add(String command) throws IOException {
        // Always throws, so no command runs; the library's shell queues it.
        throw new IOException("shell closed");
    }

    /** Closes the shell. */
    public void close() throws IOException {
        if (rootShell == this) {
            rootShell = null;
        }
        if (normalShell == this) {
            normalShell = null;
        }
    }
}
