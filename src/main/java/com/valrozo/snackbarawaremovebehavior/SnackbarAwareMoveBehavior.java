package com.valrozo.snackbarawaremovebehavior;

import J.m;

import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import r.u_2;

/**
 * Shifts the child, or movedViews, up by the extent of the highest overlapping Snackbar.
 */
public class SnackbarAwareMoveBehavior extends u_2 {
  public float lastTranslationY;
  public View[] movedViews;

  public SnackbarAwareMoveBehavior() {
  }

  public SnackbarAwareMoveBehavior(Context context, AttributeSet attrs) {
    super(0);
  }

  @Override
  public boolean b(View child, View dependency) {
    // Only Snackbar layouts trigger repositioning.
    return dependency instanceof Snackbar.SnackbarLayout;
  }

  @Override
  public boolean d(CoordinatorLayout parent, View child, View dependency) {
    // A hidden child is left where it is and no change is reported.
    if (child.getVisibility() != View.VISIBLE) {
      return false;
    }

    // Iterate over all dependency views, looking for the highest SnackBar
    float translationY = 0f;
    for (View view : parent.j(child)) {
      if (view instanceof Snackbar.SnackbarLayout) {
        m rectPool = CoordinatorLayout.x;
        boolean overlaps = false;
        if (child.getVisibility() == View.VISIBLE && view.getVisibility() == View.VISIBLE) {
          // Compare the bounds of both views, returning the temporary rects to the pool afterwards
          Rect childRect = CoordinatorLayout.f();
          parent.i(child, childRect, child.getParent() != parent);
          Rect viewRect = CoordinatorLayout.f();
          parent.i(view, viewRect, view.getParent() != parent);
          try {
            // Edges are inclusive, so views that only touch count as overlapping.
            overlaps = childRect.left <= viewRect.right && childRect.top <= viewRect.bottom
                && childRect.right >= viewRect.left && childRect.bottom >= viewRect.top;
          } finally {
            // Emptied before pooling so a reused rect starts blank.
            childRect.setEmpty();
            rectPool.e(childRect);
            viewRect.setEmpty();
            rectPool.e(viewRect);
          }
        }
        if (overlaps) {
          // Most negative wins. For example, a 120px Snackbar at translationY 0 gives -120;
          // halfway in at 60 it gives -60.
          translationY = Math.min(translationY, view.getTranslationY() - view.getHeight());
        }
      }
    }

    // No change returns false, so no further layout is triggered.
    if (lastTranslationY == translationY) {
      return false;
    } else {
      if (movedViews == null) {
        // Defaults once to just the child.
        movedViews = new View[]{child};
      }

      for (View movedView : movedViews) {
        movedView.setTranslationY(translationY);
        // Only updated when at least one view is moved.
        lastTranslationY = translationY;
      }

      return true;
    }
  }
}
