/*
 * Holds a set of forbidden characters and tests strings for any of them.
 */
package util;

/**
 * Knows the characters that a vCard part may not hold.
 */
public final class CharEscaper {

    public final String forbiddenChars;

    public CharEscaper(String forbiddenChars) {
        this.forbiddenChars = forbiddenChars;
    }

    /**
     * @return true if s holds any of the forbidden characters
     */
    public boolean hasInvalid(String s) {
        // Scans s char by char; an empty s gives false and a null s throws NullPointerException.
        for (int i = 0; i < s.length(); i++) {
            if (forbiddenChars.indexOf(s.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }
}
