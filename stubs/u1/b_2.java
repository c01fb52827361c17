package u1;

import java.io.IOException;

/**
 * Stand-in for the root shell library's shell (the library is not served by a registry). This
 * host has no root, so no shell is ever opened and both shared shells stay null.
 */
public class b_2 {

    /** The open root shell, or null. */
    public static b_2 u = null;
    /** The open normal shell, or null. */
    public static b_2 v = null;

    /** Queues a command on the shell. */
    public void b(String command) throws IOException {
        throw new IOException("shell closed");
    }

    /** Closes the shell. */
    public void c() throws IOException {
        if (u == this) {
            u = null;
        }
        if (v == this) {
            v = null;
        }
    }
}
