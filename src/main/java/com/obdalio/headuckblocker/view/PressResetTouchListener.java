/*
 * On touch release or cancel, posts a PressResetRunnable that clears the view's pressed state on a
 * later pass of its message queue. The listener never consumes the event, so the view's normal
 * press and click handling still runs.
 */
package com.obdalio.headuckblocker.view;

import android.view.MotionEvent;
import android.view.View;

public final class PressResetTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.post(new PressResetRunnable(view));
        }
        // Don't consume the event
        return false;
    }
}
