/*
 * Checks that the drag preview opened by the activity can be pushed down past its limit and then
 * confirmed with a tap, which finishes the activity with the new place. The start place goes in as
 * the long extra "position", the test reaches into the activity's toast view to drive raw touch
 * events, and the result comes back under the same extra key.
 */
package com.obdalio.headuckblocker.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DragToastActivityTest {

    /**
     * Builds a touch event at x 50 with zero times and no meta state and hands it straight to the
     * view, so the view's own touch handling sees it as it would a real finger.
     */
    private static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, y, 0));
    }

    /** The preview is shown, dragged past the bottom, and a tap returns its place in percent. */
    @Test
    public void draggedPositionComesBackOnTap() {
        Intent intent = new Intent().putExtra("position", 40L);
        DragToastActivity activity = Robolectric.buildActivity(DragToastActivity.class, intent).setup().get();
        // The system reports the window visible, which Robolectric's window session leaves out;
        // the overlay is added on the next try after that.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Advancing the main looper by a full second lets delayed posted tasks run, so the
        // overlay's later attempt to attach can happen before the attachment is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View toast = activity.toast.toastView;
        assertTrue(toast.isAttachedToWindow());

        touch(toast, MotionEvent.ACTION_DOWN, 100);
        // A move to y 10000 goes far beyond any screen height, so the preview is pushed as far
        // down as it can go.
        touch(toast, MotionEvent.ACTION_MOVE, 10000);
        touch(toast, MotionEvent.ACTION_UP, 10000);
        // Lifting the finger after a drag must not finish the activity; only a tap should.
        assertFalse(activity.isFinishing());
        // Down at 300 and up at 302 move just two pixels, so this pair counts as a tap rather than
        // another drag.
        touch(toast, MotionEvent.ACTION_DOWN, 300);
        touch(toast, MotionEvent.ACTION_UP, 302);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertFalse(toast.isAttachedToWindow());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Starting from 40 and dragged past the bottom, the place comes back as 100, the top of
        // the percent range.
        assertEquals(100L, shadowOf(activity).getResultIntent().getLongExtra("position", -1));
    }
}
