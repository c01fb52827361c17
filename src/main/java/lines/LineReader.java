/*
 * Turns a character stream into logical vCard lines, one per call. readLine joins folded lines,
 * splits the head at unquoted ';' and takes the value after the first unquoted ':', then decodes
 * the value when an ENCODING parameter says QUOTED-PRINTABLE. The line read past a fold is held in
 * pending, so calls must stay in order on one instance, and lineNumber counts physical lines.
 */
package lines;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import vcard.VcardParameter;

/**
 * Reads vCard lines: unfolds continued lines, splits [group.]name;parameters:value and decodes
 * QUOTED-PRINTABLE values.
 */
public final class LineReader implements Closeable {

    public final Reader reader;

    /** Charset of QUOTED-PRINTABLE bytes when the line names none. */
    public Charset charset;

    /** Number of physical lines read. */
    public int lineNumber;

    private final BufferedReader in;

    /**
     * A line read ahead that did not continue the one before; next returns it before reading
     * again.
     */
    private String pending;

    public LineReader(Reader reader) {
        this.reader = reader;
        this.in = new BufferedReader(reader);
    }

    private String next() throws IOException {
        String line = pending;
        pending = null;
        if (line == null) {
            line = in.readLine();
            if (line != null) {
                // Counts only lines read from input, so a pushed-back line is not counted twice.
                lineNumber++;
            }
        }
        return line;
    }

    /**
     * @return the next line, or null at the end of input
     */
    public VCardLine readLine() throws IOException, LineParseException {
        String first;
        // Blank or whitespace-only lines are skipped, and reaching the end while skipping gives
        // null.
        do {
            first = next();
            if (first == null) {
                return null;
            }
        } while (first.trim().length() == 0);
        StringBuilder text = new StringBuilder(first);
        // a line that starts with a space or tab continues the one before
        String more;
        // For example "NOTE:ab" then " cd" gives "NOTE:abcd": only the first space or tab is
        // dropped.
        while ((more = next()) != null && more.length() > 0 && (more.charAt(0) == ' ' || more.charAt(0) == '\t')) {
            text.append(more, 1, more.length());
        }
        // The line that ended the fold, or null at the end, is kept for the next call.
        pending = more;

        // A colon inside quotes or after a backslash does not count, so a quoted parameter value
        // may hold ':'.
        int colon = indexOutside(text, ':');
        if (colon < 0) {
            throw new LineParseException("No value in line " + lineNumber);
        }
        VCardLine line = new VCardLine();
        List<String> head = split(text.substring(0, colon), ';', false);
        String name = head.get(0).trim();
        // "item1.TEL" gives group item1 and name TEL; only the first dot splits.
        int dot = name.indexOf('.');
        if (dot >= 0) {
            line.group = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        if (name.length() == 0) {
            throw new LineParseException("No name in line " + lineNumber);
        }
        line.name = name;
        boolean quotedPrintable = false;
        String charsetName = null;
        for (int i = 1; i < head.size(); i++) {
            String param = head.get(i);
            int eq = indexOutside(param, '=');
            // A bare parameter such as HOME has no name, so paramName is null for it.
            String paramName = eq < 0 ? null : param.substring(0, eq).trim();
            // Values are split at unquoted commas with quotes and escapes dropped: TYPE=HOME,"A,B"
            // gives HOME and A,B.
            for (String value : split(eq < 0 ? param : param.substring(eq + 1), ',', true)) {
                VcardParameter p = new VcardParameter(value.trim(), paramName);
                line.parameters.add(p);
                if (p.kind == VcardParameter.ENCODING_KIND && "QUOTED-PRINTABLE".equalsIgnoreCase(p.value)) {
                    quotedPrintable = true;
                } else if (p.kind == VcardParameter.CHARSET_KIND) {
                    charsetName = p.value;
                }
            }
        }
        String value = text.substring(colon + 1);
        if (quotedPrintable) {
            // a '=' at the end is a soft line break
            while (value.endsWith("=") && (more = next()) != null) {
                value = value.substring(0, value.length() - 1) + more;
            }
            value = decodeQuotedPrintable(value, charsetName);
        }
        line.value = value;
        return line;
    }

    private String decodeQuotedPrintable(String value, String charsetName) {
        // The line's CHARSET wins over the charset field, which wins over the platform default.
        Charset cs = charset != null ? charset : Charset.defaultCharset();
        try {
            if (charsetName != null) {
                cs = Charset.forName(charsetName);
            }
        } catch (IllegalArgumentException e) {
            // unknown charset: the file's own
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int hi, lo;
            // "caf=C3=A9" with UTF-8 gives the bytes 63 61 66 C3 A9 and so "café"; a '=' not
            // followed by two hex digits is kept as text.
            if (c == '=' && i + 2 < value.length() && (hi = Character.digit(value.charAt(i + 1), 16)) >= 0
                    && (lo = Character.digit(value.charAt(i + 2), 16)) >= 0) {
                bytes.write(hi * 16 + lo);
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(cs);
                bytes.write(b, 0, b.length);
            }
        }
        return new String(bytes.toByteArray(), cs);
    }

    /** Index of the first c that is neither quoted nor escaped, or -1. */
    private static int indexOutside(CharSequence s, char c) {
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\') {
                i++;
            } else if (ch == '"') {
                quoted = !quoted;
            } else if (ch == c && !quoted) {
                return i;
            }
        }
        return -1;
    }

    /** Splits s at each sep that is neither quoted nor escaped; strip drops quotes and escapes. */
    private static List<String> split(String s, char sep, boolean strip) {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Without strip the escape is kept, so a\;b stays a\;b; with strip it becomes a;b.
            if (ch == '\\' && i + 1 < s.length()) {
                if (!strip) {
                    part.append(ch);
                }
                part.append(s.charAt(++i));
            } else if (ch == '"') {
                quoted = !quoted;
                if (!strip) {
                    part.append(ch);
                }
            } else if (ch == sep && !quoted) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(ch);
            }
        }
        // The last part is always added, so an empty string gives one empty part and head.get(0)
        // always exists.
        parts.add(part.toString());
        return parts;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
