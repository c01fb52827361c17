/*
 * Reports root only when RootAccess says su is available and a root shell accepts the test
 * command; any exception from getting the shell or adding the command means no root.
 */
package root;

import block.RootAccess;

/**
 * Checks for root: an su binary is there and a root shell runs the test command.
 */
public class RootChecker {

    public static boolean hasRoot() {
        if (!RootAccess.isAvailable()) {
            return false;
        }
        try {
            rootshell.RootShell.getShell(true, 2500, 0).add(RootAccess.testCommand);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
