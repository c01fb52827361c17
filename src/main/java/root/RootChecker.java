package root;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Checks for root: an su binary in one of the usual places that runs a command as uid 0.
 */
public class RootChecker {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    public static boolean hasRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                try {
                    Process process = Runtime.getRuntime().exec(new String[]{path, "-c", "id"});
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line = reader.readLine();
                    process.waitFor();
                    return line != null && line.contains("uid=0");
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }
}
