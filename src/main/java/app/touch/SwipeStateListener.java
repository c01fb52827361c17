/*
 * Copies the animator's current fraction into the recover animation on every update, so the
 * fraction field follows the animation's progress.
 */
package app.touch;

import android.support.v7.widget.helper.ItemTouchHelper;
import app.animation.AnimatorUpdateListener;
import app.animation.ValueAnimatorCompat;

public final class SwipeStateListener implements AnimatorUpdateListener{
    public final ItemTouchHelper.RecoverAnimation holder;

    public SwipeStateListener( ItemTouchHelper.RecoverAnimation holder ){
        this.holder = holder;
    }

    @Override
    public final void onAnimationUpdate( ValueAnimatorCompat animator ){
        this.holder.fraction = animator.getAnimatedFraction();
    }
}
