/*
 * Wraps a Writer in an Output that appends text and writes a char range either as is or
 * quoted-printable encoded; flush and close go straight to that Writer.
 */
package util;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Writes vCard lines to a character stream.
 */
public final class LineWriter implements Flushable, Closeable {

    /** vCard version written: 0 = 2.1, 1 = 3.0. */
    public int version;

    /** Where the line text goes. */
    public final Output writer;

    public LineWriter(Writer out) {
        this.writer = new Output(out);
    }

    public static final class Output {

        /** Ends each vCard line. */
        public final String newline = "\r\n";

        public final Writer out;

        Output(Writer out) {
            this.out = out;
        }

        public Output append(CharSequence s) throws IOException {
            out.append(s);
            return this;
        }

        public Output append(char c) throws IOException {
            out.append(c);
            return this;
        }

        /**
         * Writes len chars of text from off, as they are or, if quotedPrintable is set, as the
         * QUOTED-PRINTABLE form of their bytes in charset.
         */
        public void writeEncoded(char[] text, int off, int len, boolean quotedPrintable, Charset charset) throws IOException {
            if (!quotedPrintable) {
                // Raw mode writes the chars unchanged and ignores charset.
                out.write(text, off, len);
                return;
            }
            // The range is encoded to bytes first, so multi-byte characters are escaped byte by
            // byte.
            ByteBuffer bytes = charset.encode(CharBuffer.wrap(text, off, len));
            while (bytes.hasRemaining()) {
                // Masked to 0..255 because Java bytes are signed.
                int b = bytes.get() & 0xFF;
                // Printable ASCII except '=', plus the space, passes through; all else, tab and
                // line breaks included, becomes =XX. Example: é in UTF-8 is bytes C3 A9, written
                // =C3=A9, and '=' becomes =3D.
                if ((b >= 33 && b <= 126 && b != '=') || b == ' ') {
                    out.write(b);
                } else {
                    out.write('=');
                    // forDigit gives lowercase hex, so it is upper-cased; the high nibble is
                    // written first.
                    out.write(Character.toUpperCase(Character.forDigit(b >> 4, 16)));
                    out.write(Character.toUpperCase(Character.forDigit(b & 15, 16)));
                }
            }
        }
    }

    @Override
    public void flush() throws IOException {
        writer.out.flush();
    }

    @Override
    public void close() throws IOException {
        writer.out.close();
    }
}
