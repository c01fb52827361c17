/*
 * A one-shot cancellation flag that forwards to an attached CancellationSignal and wakes every
 * thread waiting on this object's monitor. The flag and the signal are read under the lock, and
 * only the first call acts.
 */
package compat;

import android.os.CancellationSignal;

public final class Cancellable {
    public CancellationSignal signal;
    public boolean canceled;

    public void cancel() {
        CancellationSignal currentSignal;
        synchronized (this) {
            if (canceled) {
                return;
            }
            canceled = true;
            currentSignal = signal;
        }

        // The signal is cancelled outside the lock, so its callbacks do not run while holding this
        // monitor. The finally block makes sure waiters are notified even if cancel throws.
        if (currentSignal != null) {
            try {
                currentSignal.cancel();
            } finally {
                synchronized (this) {
                    notifyAll();
                }
            }
        } else {
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
