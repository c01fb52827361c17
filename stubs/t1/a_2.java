package t1;

/**
 * Stand-in for the root shell library's "root denied" exception (the library is not served by a
 * registry): thrown when no root shell can be had.
 */
public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }
}
