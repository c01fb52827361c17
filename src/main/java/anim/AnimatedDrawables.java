/*
 * Restarts an animated vector drawable: reset returns it to its first frame, and start then plays
 * it from there.
 */
package anim;

import android.annotation.TargetApi;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;

public final class AnimatedDrawables {

    /** Plays the animation again from its start. */
    @TargetApi(Build.VERSION_CODES.M)
    public static void restart(AnimatedVectorDrawable drawable) {
        drawable.reset();
        drawable.start();
    }
}
