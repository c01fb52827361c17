/*
 * Converts between strings and the UTF-8 bytes kept in the stores, and orders byte keys as
 * unsigned values.
 */
package app.codec;

import java.nio.charset.StandardCharsets;

/** Conversions between the text the app handles and the bytes its stores keep. */
public class ByteCodec {

    public static byte[] toUtf8Bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Unsigned lexicographic order; 0 when equal. */
    public static int compareBytes(byte[] a, byte[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            // Masking with 0xff makes bytes compare as 0 to 255, so 0x80 sorts after 0x7f rather
            // than before it as a signed byte would.
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0) {
                return d;
            }
        }
        // When one array is a prefix of the other, the shorter one sorts first: {1} against {1,2}
        // gives -1.
        return a.length - b.length;
    }

    /** Decimal text stored as bytes; NumberFormatException when it is none. */
    public static int parseInt(byte[] bytes) {
        if (bytes == null) {
            throw new NumberFormatException("null");
        }
        return Integer.parseInt(new String(bytes, StandardCharsets.UTF_8));
    }

    public static int toInt(byte[] bytes) {
        return parseInt(bytes);
    }

    /**
     * The app keeps some of its own strings in a hidden form; they stay hidden here and are
     * returned as they are. The addresses they stand for come from settings instead.
     */
    public static String decodeToString(String hidden) {
        return hidden;
    }
}
