/*
 * A Runnable that holds a window manager, a view and layout params, and applies updateViewLayout
 * when run. The layout call can then be scheduled through anything that runs a Runnable.
 */
package window;

import android.view.View;
import android.view.WindowManager;

/**
 * Runnable that updates the layout of a view through the window manager.
 */
public final class ViewLayoutUpdater implements Runnable {

    public final WindowManager windowManager;
    public final View view;
    public final WindowManager.LayoutParams layoutParams;

    public ViewLayoutUpdater(WindowManager windowManager, View view, WindowManager.LayoutParams layoutParams) {
        this.windowManager = windowManager;
        this.view = view;
        this.layoutParams = layoutParams;
    }

    @Override
    public void run() {
        // The view must already be added to this window manager. The params object is held by
        // reference, so changes made to it before run are applied.
        windowManager.updateViewLayout(view, layoutParams);
    }
}
