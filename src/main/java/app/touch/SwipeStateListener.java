package app.touch;

import app.animation.AnimatorUpdateListener;
import app.animation.ValueAnimatorCompat;

public final class SwipeStateListener implements AnimatorUpdateListener{
    public final JobWindowCalculator.RecoverAnimation holder;

    public SwipeStateListener( JobWindowCalculator.RecoverAnimation holder ){
        this.holder = holder;
    }

    @Override
    public final void onAnimationUpdate( ValueAnimatorCompat animator ){
        // Copies the animator's current fraction into the holder on each update.
        this.holder.fraction = animator.getAnimatedFraction();
    }
}
