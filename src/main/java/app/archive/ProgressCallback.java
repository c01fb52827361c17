/*
 * Receives cumulative byte counts, and can throw InterruptedException to ask the reader to stop.
 */
package app.archive;

import java.io.IOException;

/**
 * Told the running byte count of a stream being read.
 */
public interface ProgressCallback {

    void onProgress(long bytes) throws IOException, InterruptedException;
}
