/*
 * The constructor peeks at up to three bytes and picks UTF-8, UTF-16BE or UTF-16LE by the byte
 * order mark. It then rewinds and skips just the mark, so reads begin at the content.
 */
package charsets;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Finds the charset of a stream from its byte order mark, which it then skips.
 */
public class CharsetSniffingInputStream extends FilterInputStream {

    /** The charset found, else the fallback (the default charset if that is null). */
    public final Charset charset;

    public CharsetSniffingInputStream(InputStream in, int bufferSize, Charset fallback) {
        // mark and reset are needed to rewind, so a stream without them is wrapped in a
        // BufferedInputStream of the given size.
        super(in.markSupported() ? in : new BufferedInputStream(in, bufferSize));
        Charset found = fallback != null ? fallback : Charset.defaultCharset();
        try {
            byte[] b = new byte[3];
            this.in.mark(bufferSize);
            int n = this.in.read(b);
            // A read may return fewer bytes than asked for; the loop tops up until it has three
            // bytes or reaches the end of the stream.
            while (n >= 0 && n < 3) {
                int more = this.in.read(b, n, 3 - n);
                if (more < 0) {
                    break;
                }
                n += more;
            }
            int bom = 0;
            // UTF-8 is checked first because it needs three bytes; a stream of only two bytes can
            // still match a UTF-16 mark.
            if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
                found = Charset.forName("UTF-8");
                bom = 3;
            } else if (n >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
                found = Charset.forName("UTF-16BE");
                bom = 2;
            } else if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
                found = Charset.forName("UTF-16LE");
                bom = 2;
            }
            this.in.reset();
            // With no mark bom stays 0, so the stream is left where it started and the fallback
            // charset is kept.
            this.in.skip(bom);
        } catch (IOException e) {
            // the first read of the stream reports it
        }
        this.charset = found;
    }
}
