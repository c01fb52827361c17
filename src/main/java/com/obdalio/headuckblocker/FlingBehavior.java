package com.obdalio.headuckblocker;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * This handles the fling that is passed through the recyclerview or nested scrollview to the appbar
 */
public final class FlingBehavior extends AppBarLayout.Behavior {
    private boolean scrollingDown;
    private static int flingThreshold = 300;

    @SuppressWarnings("unused")
    public FlingBehavior() {

    }

    @SuppressWarnings("unused")
    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        flingThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, metrics);
    }

    @Override
    public final void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        scrollingDown = dy > 0;
    }

    // Flip the fling direction when it does not match the direction of the last scroll,
    // and decide whether the fling counts as consumed from the scroll position of the target
    @Override
    public final boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child,
                                       final View target, float velocityX, float velocityY, boolean consumed) {
        if (velocityY > 0 && !scrollingDown || velocityY < 0 && scrollingDown) {
            velocityY = -velocityY;
        }

        if (target instanceof RecyclerView && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;
            final View firstChild = recyclerView.getChildAt(0);
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
            consumed = childAdapterPosition > 3;
        } else if (target instanceof NestedScrollView) {
            NestedScrollView nestedScrollView = (NestedScrollView) target;
            consumed = nestedScrollView.getScrollY() > flingThreshold;
        }
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }
}
