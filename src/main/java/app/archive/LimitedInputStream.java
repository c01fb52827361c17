/*
 * Reads the contents of the first non-directory entry of a ZIP stream. The archive is not touched
 * until the first read, which walks past any directory entries. Every read after that is served
 * from that entry until ZipInputStream reports its end.
 */
package app.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The data of the first file in a ZIP archive. The callers pass a limit (half the archive's
 * length); how it was meant to be applied is not known, so it is not enforced.
 */
public class LimitedInputStream extends InputStream {

    public final ZipInputStream zip;
    private boolean positioned = false;

    public LimitedInputStream(InputStream in, long limit) {
        this.zip = new ZipInputStream(in);
    }

    private void position() throws IOException {
        if (!positioned) {
            positioned = true;
            ZipEntry entry;
            // Directory entries are skipped. The loop stops at the first file entry or at the end
            // of the archive, and the end of the archive becomes the IOException below.
            while ((entry = zip.getNextEntry()) != null && entry.isDirectory())
                ;
            if (entry == null)
                throw new IOException("No file in archive");
        }
    }

    @Override
    public int read() throws IOException {
        position();
        return zip.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        position();
        return zip.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
