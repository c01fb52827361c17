package com.obdalio.headuckblocker.view;

import android.view.View;

/**
 * Resets the pressed state of a view.
 */
public final class PressResetRunnable implements Runnable {

    public final View view;
    public PressResetRunnable(View v) {
        view = v;
    }

    /**
     * Posted to the view's queue, so it runs after the current touch event.
     */
    @Override
    public final void run() {
        view.setPressed(false);
    }
}
