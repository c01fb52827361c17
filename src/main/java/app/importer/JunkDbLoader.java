/*
 * Runs JunkTask jobs for a support Loader on one single-thread executor shared by all instances,
 * and caches the last result. A forced load cancels any running task, builds a new JunkTask from
 * readerFactory and args, and executes it with contentListener. deliverTaskResult swaps the cached
 * result, delivers it while started, and clears the old one. onStartLoading redelivers a cached
 * result and reruns the task through resultListener when pendingReload is set. pendingCount goes
 * up per execute and down per result or cancel.
 */
package app.importer;

import android.os.Bundle;
import android.support.v4.content.Loader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class JunkDbLoader extends Loader<JunkTask.TaskResult>
{
    public static final logging.Logger log = logging.LoggerFactory.getLogger("JunkDbLoader");

    /**
     * Static and created lazily under the class lock in the constructor, so tasks from every
     * loader run one at a time.
     */
    public static ExecutorService executor = null;

    public final JunkTask.ReaderFactory<? extends JunkTask.Reader> readerFactory;
    public final Bundle args;  // arguments passed to data reader
    public JunkTask task;      // current task
    public JunkTask.TaskResult result; // previously delivered result
    public boolean hasResult;
    public int pendingCount; // number of tasks whose result is pending
    public boolean pendingReload;  // run the task again when loading is started
    public boolean pendingRestart; // running task was started by a pending reload

    public final ResultListener resultListener;
    public final ContentResultListener contentListener;
    public final CancelListener cancelListener;

    public JunkDbLoader(Context ctx, JunkTask.ReaderFactory readerFactory, Bundle args)
    {
        super(ctx);
        task = null;
        result = null;
        hasResult = false;
        pendingCount = 0;
        pendingReload = false;
        pendingRestart = false;

        resultListener = new ResultListener();
        contentListener = new ContentResultListener();
        cancelListener = new CancelListener();

        this.args = args;
        this.readerFactory = readerFactory;

        // Single thread executor shared by all loaders, created on first use
        synchronized (JunkDbLoader.class)
        {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
        }
    }

    @Override
    public final void onForceLoad()
    {
        super.onForceLoad();

        // Ensure no pending task before start the new one
        cancelLoad();

        // The old task is cancelled by cancelLoad only while its future is still running; a
        // finished one is simply replaced here.
        task = new JunkTask(readerFactory.create(args), executor, cancelListener);
        pendingCount++;

        task.execute(contentListener);
    }

    // Loader ---------------------------------------------------------------------------------------------------

    @Override
    public final void onStartLoading()
    {
        super.onStartLoading();
        // A result counts as cached only when result is set and hasResult is true. Otherwise the
        // stale result's reader and data are cleared and a new load starts.
        if (result != null && hasResult) {
            // Deliver cached result if there is one
            deliverResult(result);
            // The flag is copied and cleared before the rerun and OR-ed into pendingRestart, so
            // ResultListener.onCancel can set pendingReload again if this rerun is cancelled.
            boolean pendingReload = this.pendingReload;
            this.pendingReload = false;
            pendingRestart |= pendingReload;
            if (pendingReload) {
                runPendingTask();
            }
        } else {
            if (result != null) {
                result.reader = null;
                result.data = null;
            }

            // takeContentChanged clears the content-changed flag; ContentResultListener later
            // commits it or rolls it back.
            takeContentChanged();

            forceLoad();
        }
    }

    @Override
    public final void onStopLoading()
    {
        super.onStopLoading();
    }

    @Override
    public final void onAbandon()
    {
        super.onAbandon();

        // Cancel and release the task
        if (task != null) {
            // Abandoning cancels the task but keeps the cached result.
            task.cancel();
            task = null;
        }
    }

    @Override
    public final void onReset()
    {
        super.onReset();
        // cancelLoad cancels only an unfinished future; the explicit cancel below also covers a
        // task whose future is null or done.
        cancelLoad();
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (result != null) {
            result.reader = null;
            result.data = null;
        }

        result = null;
        hasResult = false;
        pendingRestart = false;
        pendingReload = false;
    }

    @Override
    public final boolean cancelLoad()
    {
        if (task == null) {
            return false;
        }

        synchronized (task.lock)
        {
            // Returns true only when a started, unfinished future is cancelled; no task, a null
            // future or a finished future give false.
            if (task.future == null || task.future.isDone()) {
                return false;
            }
            else {
                task.cancel();
                return true;
            }
        }
    }

    // JunkTask -------------------------------------------------------------------------------------------------------

    public final boolean runPendingTask()
    {
        // A rerun needs a cached result that was not cancelled; it returns true even when there is
        // no task to execute.
        if (result == null || result.cancelled)
        {
            return false;
        }

        if (task != null)
        {
            pendingCount++;
            task.execute(resultListener);
        }

        return true;
    }

    public final void deliverTaskResult(boolean hasResult, JunkTask.TaskResult result)
    {
        // Balances the increment made in onForceLoad or runPendingTask for the execute that
        // produced this result.
        pendingCount--;

        JunkTask.TaskResult prev = this.result;
        this.result = result;
        this.hasResult = hasResult;
        // While stopped or abandoned the result is only cached, and onStartLoading delivers it
        // later.
        if (isStarted() && !isAbandoned())
        {
            deliverResult(result);
        }

        // release the previous result once it has been replaced
        if (prev != null && prev != this.result) {
            prev.reader = null;
            prev.data = null;
        }
    }

    public final class ContentResultListener implements JunkTask.TaskListener
    {
        @Override
        public final void onTaskResult(boolean hasResult, JunkTask.TaskResult result)
        {
            deliverTaskResult(hasResult, result);
            // Commits the content change taken in onStartLoading now that a result has arrived.
            commitContentChanged();
        }

        @Override
        public final void onCancel()
        {
            pendingCount--;
            // Rolling back restores the content-changed flag, so the cancelled load's change is
            // not lost.
            rollbackContentChanged();
        }
    }

    public final class ResultListener implements JunkTask.TaskListener
    {
        @Override
        public final void onTaskResult(boolean hasResult, JunkTask.TaskResult result)
        {
            deliverTaskResult(hasResult, result);
            // The rerun has finished, so a later cancel no longer schedules another reload.
            pendingRestart = false;
        }

        @Override
        public final void onCancel()
        {
            pendingCount--;
            // run the reload again on the next start if it was cancelled
            if (pendingRestart) {
                pendingReload = true;
            }
        }
    }

    public final class CancelListener implements JunkTask.Cancellable
    {
    }
}
