/*
 * Gives each caller a fresh Logger built around the tag it passes.
 */
package logging;

/** Hands out the app's loggers, one per tag. */
public class LoggerFactory {
    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }
}
