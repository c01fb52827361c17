package rootshell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the root shell library's entry point (the library is not served by a registry).
 * It stands for a device without root: asking for a root shell is denied.
 */
public class RootShell {

    /** Opens a shell, as root when root is set, within timeout ms and retry attempts. */
    public static Shell getShell(boolean root, int timeout, int retry) throws IOException, TimeoutException, RootDeniedException {
        // Fails even without root, where the library opens a normal shell.
        if (root) {
            throw new RootDeniedException("Root Access Denied");
        }
        throw new IOException("no shell on this device");
    }

    /** Logs a message of the library. */
    public static void log(String message) {
        logging.LoggerFactory.getLogger("RootShell").d(message);
    }
}
