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
            s1.c_2.c(true, 2500, 0).b(RootAccess.testCommand);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
