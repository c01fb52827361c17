/*
 * Formats with String.valueOf, so a null element becomes "null"; subclasses may override format.
 */
package util;

/**
 * Turns one list element into text for StringUtil.join.
 */
public class ElementFormatter {

    public String format(Object element) {
        return String.valueOf(element);
    }
}
