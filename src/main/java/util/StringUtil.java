/*
 * Joins list elements through a formatter and provides the newline constants used for vCard text.
 */
package util;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Text helpers of the vCard code.
 */
public final class StringUtil {

    /** Line break put into a text where a vCard value holds an escaped one. */
    public static final String NEWLINE = "\n";

    /** Any line break. */
    public static final Pattern NEWLINE_PATTERN = Pattern.compile("\r\n|\r|\n");

    /**
     * Joins the formatted elements with separator between them.
     */
    public static String join(List<String> elements, String separator, ElementFormatter formatter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.size(); i++) {
            // The separator goes only between elements: an empty list gives "" and one element
            // gives just its text; [a, b, c] with ", " gives "a, b, c".
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(formatter.format(elements.get(i)));
        }
        return sb.toString();
    }
}
