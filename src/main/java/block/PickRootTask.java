/*
 * Reuses HangupRootTask with three commands: the call key, a one-second pause, then the end-call
 * key.
 */
package block;

/**
 * Answers the call through a root shell (the call key), then hangs it up.
 */
public final class PickRootTask extends HangupRootTask {

    public PickRootTask(BlockProcessor processor, CallRequest call) {
        super(processor, call);
        commands = new String[]{"input keyevent 5", "sleep 1", "input keyevent 6"};
    }
}
