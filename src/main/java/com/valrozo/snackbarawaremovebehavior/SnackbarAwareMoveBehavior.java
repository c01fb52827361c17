/*
 * Moves a view up out of the way of any Snackbar that overlaps it. The behavior recomputes the
 * shift each time a Snackbar dependency changes.
 */
package com.valrozo.snackbarawaremovebehavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

public class SnackbarAwareMoveBehavior extends CoordinatorLayout.Behavior<View> {
  /**
   * Last offset applied, so unchanged positions cause no work.
   */
  public float lastTranslationY;
  public View[] movedViews;

  public SnackbarAwareMoveBehavior() {
  }

  public SnackbarAwareMoveBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
    return dependency instanceof Snackbar.SnackbarLayout;
  }

  @Override
  public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
    if (child.getVisibility() != View.VISIBLE) {
      return false;
    }

    // Iterate over all dependency views, looking for the highest SnackBar
    float translationY = 0f;
    for (View view : parent.getDependencies(child)) {
      if (view instanceof Snackbar.SnackbarLayout) {
        boolean overlaps = parent.doViewsOverlap(child, view);
        if (overlaps) {
          // The offset starts at 0 and only decreases, so the highest overlapping Snackbar wins. A
          // 48 px bar at translation 0 gives -48; the same bar at translation 20 while sliding in
          // gives -28.
          translationY = Math.min(translationY, view.getTranslationY() - view.getHeight());
        }
      }
    }

    if (lastTranslationY == translationY) {
      // Returning false tells CoordinatorLayout the child did not move.
      return false;
    } else {
      if (movedViews == null) {
        // Defaults to moving only the child on the first change.
        movedViews = new View[]{child};
      }

      for (View movedView : movedViews) {
        movedView.setTranslationY(translationY);
        lastTranslationY = translationY;
      }

      return true;
    }
  }
}
