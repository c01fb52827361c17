package s1;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import t1.a_2;
import u1.b_2;

/**
 * Stand-in for the root shell library's entry point (the library is not served by a registry).
 * It stands for a device without root: asking for a root shell is denied.
 */
public class c_2 {

    /** Opens a shell, as root when root is set, within timeout ms and retry attempts. */
    public static b_2 c(boolean root, int timeout, int retry) throws IOException, TimeoutException, a_2 {
        if (root) {
            throw new a_2("Root Access Denied");
        }
        throw new IOException("no shell on this device");
    }

    /** Logs a message of the library. */
    public static void e(String message) {
        logging.LoggerFactory.getLogger("RootShell").d(message);
    }
}
