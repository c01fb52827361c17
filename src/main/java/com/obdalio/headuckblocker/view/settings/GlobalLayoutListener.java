/*
 * Runs once after the toast's first layout. It records the measured height, converts the
 * activity's percentY into a pixel y offset, and moves the window there. It then unregisters
 * itself, so later layouts don't reset a dragged position.
 */
package com.obdalio.headuckblocker.view.settings;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import window.ViewLayoutUpdater;

public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View target;
    public final WindowManager manager;
    public final DragToastActivity owner;

    public GlobalLayoutListener(View targetView, WindowManager manager, DragToastActivity owner) {
        this.owner = owner;
        this.target = targetView;
        this.manager = manager;
    }
    @Override
    public void onGlobalLayout() {
        owner. viewHeight = target.getHeight();
        // With screenHeight 1848, viewHeight 248 and percentY 80, y = 1600 * 0.8 = 1280.
        int posY = owner.posY = (int)((owner.screenHeight - owner.viewHeight) * (owner.percentY /100f));
        WindowManager.LayoutParams lParams = (WindowManager.LayoutParams) target.getLayoutParams();
        lParams.x = 0;
        lParams.y = posY;
        target.setLayoutParams(lParams);
        if (manager != null) {
            owner.runOnUiThread(new ViewLayoutUpdater(manager, target, lParams));
        }
        target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

}
