/*
 * A single process-wide flag: finishImport only clears it, and whoever starts an import sets it
 * directly.
 */
package com.obdalio.headuckblocker;

/**
 * Whether an import into the lists is running: set while one runs, cleared when the main screen
 * gets its result.
 */
public final class ImportHelper {
    public static volatile boolean importRunning = false;

    public static void finishImport() {
        importRunning = false;
    }
}
