/*
 * Callable that adds a list of shell commands to a root shell and reports true on success;
 * subclasses change only the command list.
 */
package block;

import java.util.concurrent.Callable;

/**
 * Hangs the call up through a root shell (the end-call key). A denied root shell marks root as
 * failed and asks the app to turn root blocking off (RESETROOT); the flow then falls back.
 */
public class HangupRootTask implements Callable<Boolean> {

    protected final BlockProcessor processor;
    protected final CallRequest call;
    /**
     * Each entry is added to the shell in order; PickRootTask replaces the array in its
     * constructor.
     */
    protected String[] commands = {"input keyevent 6"};

    public HangupRootTask(BlockProcessor processor, CallRequest call) {
        this.processor = processor;
        this.call = call;
    }

    @Override
    public Boolean call() {
        try {
            rootshell.Shell shell = rootshell.RootShell.getShell(true, 2500, 0);
            for (String command : commands) {
                shell.add(command);
            }
            return true;
        } catch (rootshell.RootDeniedException e) {
            RootAccess.LOG.warn("Root denied for call at {}", call.time);
            // The flag lives in the processor's counters, so later calls can see that root has
            // failed.
            processor.counters.rootFailed = true;
            BlockProcessor.sendStatusBroadcast(processor.service, 0);
        } catch (Exception e) {
            RootAccess.LOG.ex(e);
        }
        // Any failure, a denial included, returns false, so the caller can fall back.
        return false;
    }
}
