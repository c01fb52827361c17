/*
 * Every level method goes through log, which fills the placeholders with format, appends the stack
 * trace of a trailing Throwable and writes the text at that priority under the instance's tag. The
 * short forms d, e and the operation methods pass plain messages down the same path.
 */
package logging;

import android.util.Log;

/**
 * The app's logger: a tag over android.util.Log, with "{}" placeholders filled from the arguments
 * (a Throwable as the last argument is logged with its stack trace).
 */
public class Logger {
    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Fills each "{}" in turn: format("{} of {}", 3, 5) gives "3 of 5"; extra arguments are not
     * added and unmatched "{}" stay as they are.
     */
    static String format(String msg, Object... args) {
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        int at;
        while (argIndex < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }

    private static Throwable thrown(Object... args) {
        // Only the last argument is checked, and it may also have filled a placeholder.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private void log(int priority, String msg, Object... args) {
        String text = format(msg, args);
        Throwable t = thrown(args);
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        // String.valueOf turns a null message into "null".
        Log.println(priority, tag, String.valueOf(text));
    }

    public void verbose(String msg, Object... args) {
        log(Log.VERBOSE, msg, args);
    }

    public void debug(String msg, Object... args) {
        log(Log.DEBUG, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Log.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Log.WARN, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Log.ERROR, msg, args);
    }

    /**
     * With no arguments, braces in msg are printed as they are.
     */
    public void d(String msg) {
        debug(msg);
    }

    public void e(String msg) {
        error(msg);
    }

    public void ex(Throwable t) {
        error(String.valueOf(t), t);
    }

    public void logStartOperation() {
        debug("start");
    }

    public void logOperation(String op) {
        debug(op);
    }

    public void logOperationError(String op, String msg) {
        error("{}: {}", op, msg);
    }
}
