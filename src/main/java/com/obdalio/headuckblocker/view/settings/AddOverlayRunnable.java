/*
 * Adds the toast view to the window manager as a floating window, but only once the owning
 * activity's window is visible and the activity is not finishing. Until then it reposts the
 * activity's pending runnable (this same object, as set in onStart) every 250 ms. The activity's
 * onStop cancels that runnable and clears the field, which ends the retries. The window type
 * depends on the API level and on whether overlay permission is granted. After a successful add it
 * clears pendingRunnable, which marks the view as added.
 */
package com.obdalio.headuckblocker.view.settings;

import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.obdalio.headuckblocker.ObdaLioApplication;

public final class AddOverlayRunnable implements Runnable {
    public final View target;
    public final WindowManager manager;
    public final DragToastActivity owner;

    public AddOverlayRunnable(View view, WindowManager windowManager, DragToastActivity activity) {
        this.owner = activity;
        this.manager = windowManager;
        this.target = view;
    }

    @Override
    public void run() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (owner.getWindow().getDecorView().getWindowVisibility()!= View.VISIBLE || owner.isFinishing()) {
            // Activity window not ready yet: retry later
            DragToastActivity.logger.warn("Not added with params, gravity=");
            if (owner.pendingRunnable != null) {
                // The repost only happens while pendingRunnable is non-null, so the retry loop
                // ends once onStop has cancelled and cleared it.
                owner.handler.postDelayed(owner.pendingRunnable, 250);
            }
        } else {
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // The width is the full display width measured in onCreate; x is always 0, so the
            // toast spans the screen and only y varies.
            params.width = owner.screenWidth;

            // Not focusable, so key input still goes to the activity; watching outside touches
            // lets the touch listener receive ACTION_OUTSIDE and dismiss.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            params.format = PixelFormat.TRANSLUCENT;
            // With permission, API 26 and above use the overlay type and 23–25 the phone type.
            // Without it, 26 and above use a panel tied to the activity, 23–25 the toast type, and
            // below 23 the phone type.
            if (Build.VERSION.SDK_INT >= 23) {
                if ((Settings.canDrawOverlays(ObdaLioApplication.getContext()))) {
                    if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        params.type = WindowManager.LayoutParams.TYPE_PHONE;
                    }
                } else {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                        // A panel window needs its parent's token; the visibility check above
                        // ensures the decor view has one.
                        params.token = owner.getWindow().getDecorView().getWindowToken();
                    } else {
                        params.type = WindowManager.LayoutParams.TYPE_TOAST;
                    }
                }
            } else {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            params.windowAnimations = owner.toast.getAnimationStyle();
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // At first add these are 0 and 200 from onCreate; the layout listener then moves y to
            // the saved percentage.
            params.x = owner.posX;
            params.y = owner.posY;
            if (manager != null) {
                manager.addView(target, params);
            }
            owner.pendingRunnable = null;
        }
    }
}
