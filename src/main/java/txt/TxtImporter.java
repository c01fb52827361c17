/*
 * Holds the line pattern for export lines and undoes the backslash escapes of the number field.
 */
package txt;

import java.util.regex.Pattern;

/**
 * The line format of a text list export (UTF-16LE): status, number and name, separated by tabs.
 * The number may hold backslash escapes; the name is the rest of the line.
 */
public final class TxtImporter {

    /** Group 1 is the status (an integer), group 2 the escaped number, group 3 the name. */
    public static final Pattern LINE_PATTERN = Pattern.compile("^([^\\t]*)\\t((?:[^\\t\\\\]|\\\\.)*)\\t?(.*)$");

    /** Undoes backslash escapes: "\t" and "\n" give a tab and a newline, "\x" gives x. */
    public static String unescape(String s) {
        // Strings without a backslash are returned as they are, skipping the copy.
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A trailing lone backslash has no char after it and is kept; for example a\tb gives
            // a, tab, b and x\ stays x\.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                // Only t and n are mapped; any other escaped char, such as a backslash, stands for
                // itself.
                out.append(c == 't' ? '\t' : c == 'n' ? '\n' : c);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
