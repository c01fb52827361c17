/*
 * Plain value holder: type and state are fixed when it is built, while message and count start as
 * null and 0 and are set afterwards when the job has them.
 */
package app.block;

/**
 * An event about the databases, posted through EventHub: type says which job (2 junk database
 * import, 3 tips, 5 user database conversion), state how it went, with an error message or a
 * count where the job gives one.
 */
public final class JunkEvent {

    public final int type;
    public final int state;
    public String message = null;
    public long count = 0;

    public JunkEvent(int type, int state) {
        this.type = type;
        this.state = state;
    }
}
