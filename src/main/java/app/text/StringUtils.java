/*
 * Builds a StringBuilder from a string and names libphonenumber parse error types.
 */
package app.text;

import com.google.i18n.phonenumbers.NumberParseException;

/** String building helpers. */
public class StringUtils {

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    /** Name of a phone number parse error type. */
    public static String typeName(int errorType) {
        // Looked up by enum ordinal.
        return NumberParseException.ErrorType.values()[errorType].name();
    }
}
