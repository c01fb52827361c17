/*
 * Clears the processor's pending task and redraws the foreground notification with the type it
 * showed last.
 */
package block;

/**
 * Runs when the last blocked call is over and its same-call window has passed: the call
 * notification gives way to the idle foreground notification, or goes when the service is not in
 * the foreground.
 */
public final class RestoreTask implements Runnable {

    private final BlockProcessor processor;

    public RestoreTask(BlockProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void run() {
        // Cleared first, so the processor stops holding this task once it has run.
        processor.pendingTask = null;
        if (processor.foregroundController != null) {
            processor.foregroundController.refreshNotification(processor.foregroundController.lastType);
        }
    }
}
