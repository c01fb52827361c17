package compat;

/**
 * Static checks of the API level of the running platform.
 */
public final class VersionHelper {
    // Utility methods for version

    /**
     * return true if OS API level >= 24
     */
    public static boolean isAtLeastApi24() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
    }
}
