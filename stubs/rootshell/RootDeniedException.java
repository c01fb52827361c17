package rootshell;

/**
 * Stand-in for the root shell library's "root denied" exception (the library is not served by a
 * registry): thrown when no root shell can be had.
 */
public class RootDeniedException extends Exception {

    public RootDeniedException(String message) {
        super(message);
    }
}
