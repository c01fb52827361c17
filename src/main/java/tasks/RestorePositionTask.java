/*
 * Runnable that, when run, resets the held listener's layout position to 0, 0 with the two flags
 * shown; it keeps no other state.
 */
package tasks;

import com.obdalio.common.widget.SwipeDismissListener;

/**
 * Posted once the sheet's window has moved to its final y: the content's translation is cleared
 * again, so the content sits where the window now is.
 */
public final class RestorePositionTask implements Runnable {
    public final SwipeDismissListener listener;

    public RestorePositionTask(SwipeDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.setLayoutPosition(0, 0, true, false);
    }
}
