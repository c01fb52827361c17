/*
 * Wraps an input stream to keep a running count of the bytes consumed by reads and skips. After
 * each step that moved forward, it reports the new total to a ProgressCallback. The callback can
 * stop the read by throwing InterruptedException.
 */
package app.archive;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Counts the bytes read through it and reports the total after every read. An interrupted
 * callback ends the read with InterruptedIOException.
 */
public class ArchiveReader extends FilterInputStream {

    public final ProgressCallback callback;
    /**
     * Bytes read or skipped so far. It starts at 0 and only grows, because count is called only
     * with a positive amount.
     */
    public long total = 0;

    public ArchiveReader(InputStream in, ProgressCallback callback) {
        super(in);
        this.callback = callback;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // A return of -1 marks the end of the stream and is not counted.
        if (b >= 0)
            count(1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0)
            count(n);
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        if (skipped > 0)
            count(skipped);
        return skipped;
    }

    private void count(long n) throws IOException {
        total += n;
        try {
            callback.onProgress(total);
        } catch (InterruptedException e) {
            throw new InterruptedIOException("Reading interrupted");
        }
    }
}
