/*
 * As an IOException, it is caught wherever IOException is.
 */
package lines;

import java.io.IOException;

/**
 * Thrown for a vCard line that cannot be parsed.
 */
public class LineParseException extends IOException {

    public LineParseException(String message) {
        super(message);
    }
}
