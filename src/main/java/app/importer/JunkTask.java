/*
 * Runs one Reader on an executor and delivers its records on the main looper. execute stores the
 * listener and submits read. read marks the task started under the lock, opens the reader,
 * collects records until the end or a cancel, always closes it, and posts the result. cancel and
 * read share the lock so that exactly one of them tells the listener: cancel does for a task that
 * had not started, read does for one that had.
 */
package app.importer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.core.Record;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Reads one list from a database on an executor: the reader is opened, its records are collected
 * and it is closed; the result is handed to the listener on the main thread, or onCancel when the
 * task was cancelled.
 */
public final class JunkTask {

    /** A live list behind a result (RecordStore.Handle). */
    public interface Source {
    }

    public interface Cancellable {
    }

    public interface Reader extends Iterable<Record> {
        void open();
        void close();
        Bundle getArgs();
    }

    public interface ReaderFactory<R extends Reader> {
        R create(Bundle args);
    }

    public interface TaskListener {
        void onTaskResult(boolean hasResult, TaskResult result);
        void onCancel();
    }

    public static final class TaskResult {
        public Reader reader;
        public ArrayList<Record> data;
        public boolean cancelled;
        public Exception error;
        public Source source;
        public Bundle args;

        public int size() {
            return data == null ? 0 : data.size();
        }

        public Record get(int index) {
            return data.get(index);
        }
    }

    public final Object lock = new Object();
    public Future<?> future = null;
    public final Reader reader;
    public final ExecutorService executor;
    public final Cancellable cancellable;
    public TaskListener listener;
    public boolean started;
    /**
     * Volatile so that the reading loop sees a cancel made on another thread without taking the
     * lock.
     */
    public volatile boolean cancelled;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public JunkTask(Reader reader, ExecutorService executor, Cancellable cancellable) {
        this.reader = reader;
        this.executor = executor;
        this.cancellable = cancellable;
    }

    public final void execute(TaskListener listener) {
        synchronized (lock) {
            this.listener = listener;
            // Both flags are reset, so a task that was cancelled before can be executed again.
            started = false;
            cancelled = false;
            future = executor.submit(new Runnable() {
                @Override
                public void run() {
                    read();
                }
            });
        }
    }

    public final void cancel() {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            // A task that has not started yet never runs, so it is told here; a running one
            // tells it when it ends.
            if (future != null && !started) {
                future.cancel(false);
                post(null);
            }
        }
    }

    private void read() {
        synchronized (lock) {
            // The task was cancelled before the executor reached it. cancel has already posted
            // onCancel, so nothing more is sent.
            if (cancelled) {
                return;
            }
            started = true;
        }
        final TaskResult result = new TaskResult();
        result.reader = reader;
        result.args = reader.getArgs();
        result.data = new ArrayList<>();
        try {
            reader.open();
            try {
                for (Record record : reader) {
                    // Checked once per record, so a cancel stops at the next item. The records
                    // gathered so far are kept, but the result is flagged as cancelled.
                    if (cancelled) {
                        break;
                    }
                    result.data.add(record);
                }
            } finally {
                reader.close();
            }
        } catch (RuntimeException e) {
            result.error = e;
        }
        result.cancelled = cancelled;
        post(result);
    }

    private void post(final TaskResult result) {
        // The listener is read now, on the posting thread, so a later execute with a new listener
        // does not redirect this result.
        final TaskListener target = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result == null || result.cancelled) {
                    target.onCancel();
                } else {
                    target.onTaskResult(true, result);
                }
            }
        });
    }
}
