package app.archive;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the charset of an XML stream from its byte order mark or its encoding declaration within
 * the first sniffBytes bytes, else uses the fallback. A byte order mark is skipped.
 */
public class CharsetSniffingInputStream extends FilterInputStream {

    private static final Pattern DECLARATION = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']");

    public Charset charset = null;
    private final int sniffBytes;
    private final Charset fallback;

    public CharsetSniffingInputStream(InputStream in, int sniffBytes, Charset fallback) {
        super(in.markSupported() ? in : new BufferedInputStream(in));
        this.sniffBytes = sniffBytes;
        this.fallback = fallback;
    }

    /** Reads ahead on first use; the stream then continues after any byte order mark. */
    public Charset getCharset() throws IOException {
        if (charset != null)
            return charset;
        byte[] head = new byte[sniffBytes];
        in.mark(sniffBytes);
        int n = 0, r;
        while (n < sniffBytes && (r = in.read(head, n, sniffBytes - n)) > 0)
            n += r;
        in.reset();
        int bom = 0;
        if (n >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb && (head[2] & 0xff) == 0xbf) {
            charset = StandardCharsets.UTF_8;
            bom = 3;
        } else if (n >= 2 && (head[0] & 0xff) == 0xfe && (head[1] & 0xff) == 0xff) {
            charset = StandardCharsets.UTF_16BE;
            bom = 2;
        } else if (n >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xfe) {
            charset = StandardCharsets.UTF_16LE;
            bom = 2;
        } else {
            Matcher m = DECLARATION.matcher(new String(head, 0, n, StandardCharsets.ISO_8859_1));
            charset = fallback;
            if (m.find() && Charset.isSupported(m.group(1)))
                charset = Charset.forName(m.group(1));
        }
        in.skip(bom);
        return charset;
    }

    @Override
    public int read() throws IOException {
        getCharset();
        return super.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        getCharset();
        return super.read(b, off, len);
    }
}
