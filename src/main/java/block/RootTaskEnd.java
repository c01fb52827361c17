/*
 * Same single end-call command as HangupRootTask; only the type differs.
 */
package block;

/**
 * Hangs up a waiting call through a root shell.
 */
public final class RootTaskEnd extends HangupRootTask {

    public RootTaskEnd(BlockProcessor processor, CallRequest call) {
        super(processor, call);
    }
}
