/*
 * Robolectric checks of small custom views: a text view that saves and restores its visibility,
 * and a weekday button that sizes itself square. They also cover a circular progress drawable that
 * restarts after running out, and a touch listener that clears the pressed state. JUnit makes a
 * fresh instance per test, so the activity field is built and set up anew each time. Timing is
 * driven by advancing the main looper, not by real waiting.
 */
package com.obdalio.common.widget;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obdalio.headuckblocker.view.PressResetTouchListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void textViewKeepsItsVisibilityAcrossASavedState() {
        VisibilityPersistingTextView saved = new VisibilityPersistingTextView(activity, null);
        saved.setVisibility(View.GONE);
        // Only the saved state carries the visibility across; the second view is set solely by
        // restoring it.
        Parcelable state = saved.onSaveInstanceState();
        VisibilityPersistingTextView restored = new VisibilityPersistingTextView(activity, null);
        restored.onRestoreInstanceState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void weekdayButtonIsSquareUnlessItsSizeIsExact() {
        WeekdayButton button = new WeekdayButton(activity, null);
        // With width at most 120 and height exactly 80, the button comes out square, its width
        // equal to its height instead of taking up to 120.
        button.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        assertEquals(button.getMeasuredHeight(), button.getMeasuredWidth());
        // With both sizes exact, the exact width is kept, so the result is 120 wide and not
        // square.
        button.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        assertEquals(120, button.getMeasuredWidth());
    }

    @Test
    public void countdownThatRanOutStartsAgain() {
        CircularProgressDrawable drawable = new CircularProgressDrawable(4, Color.BLUE);
        // The fields are set directly before start(). 1500 ms covers the 1000 ms duration, after
        // which the progress is back at 0 and the drawable has stopped.
        drawable.mode = 0;
        drawable.duration = 1000;
        drawable.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, drawable.getProgress());
        assertFalse(drawable.isRunning());

        // Starting again after it ran out begins a new run, so 500 ms in the progress is above
        // zero.
        drawable.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(drawable.getProgress() > 0);
    }

    @Test
    public void pressedStateIsClearedAfterTheTouchEnds() {
        View view = new View(activity);
        activity.setContentView(view);
        view.setPressed(true);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at the current time, at position 0,0. The pressed state is checked only
        // after the main looper has run its queued work.
        new PressResetTouchListener().onTouch(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.isPressed());
    }
}
