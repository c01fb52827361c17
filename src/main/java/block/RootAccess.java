/*
 * Holds the logger shared by the root tasks, the shell test command and a check for an su binary
 * on well-known paths.
 */
package block;

import java.io.File;

import logging.Logger;
import logging.LoggerFactory;

/**
 * Whether this device can give a root shell at all, and the command that tries it.
 */
public final class RootAccess {

    public static final Logger LOG = LoggerFactory.getLogger("RootAccess");

    /** Run in a root shell to see that root is granted. */
    public static final String testCommand = "id";

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/su/bin/su", "/system/sbin/su", "/vendor/bin/su"};

    /** True when an su binary is there. */
    public static boolean isAvailable() {
        // Only file existence is checked, so true does not mean a root shell will be granted; a
        // denial shows up later in HangupRootTask.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
