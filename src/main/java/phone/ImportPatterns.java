/*
 * Normalizes a written phone number by stripping separators, then accepts it only if what remains
 * is digits with at most one leading plus.
 */
package phone;

import java.util.regex.Pattern;

/**
 * Number forms accepted from imported contacts.
 */
public final class ImportPatterns {

    /** Spaces, dashes and brackets inside a written number. */
    public static final Pattern SEPARATORS = Pattern.compile("[\\s\\-()\\[\\]]");

    /** A number: an optional leading '+' and digits. */
    public static final Pattern NUMBER = Pattern.compile("\\+?[0-9]+");

    /**
     * @return the number without separators, or null if it is no number
     */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return null;
        }
        String n = SEPARATORS.matcher(number).replaceAll("");
        // Example: "+852 (1234)-5678" becomes "+85212345678" and matches, while "12a4" keeps its
        // letter and fails, giving null; a '+' anywhere but first also fails.
        return NUMBER.matcher(n).matches() ? n : null;
    }
}
