/*
 * Plain holder for two ints, posted on EventHub as change notices.
 */
package app.block;

public final class IntPair {
    public int first;
    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

}
