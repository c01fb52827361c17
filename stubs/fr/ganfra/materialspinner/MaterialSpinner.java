/*
 * Stand-in for fr.ganfra.materialspinner.MaterialSpinner (a spinner widget library that no
 * registry serves): a plain Spinner with only the members the app calls. It tells a listener when
 * a touch goes down on it, before the drop-down opens.
 */
package fr.ganfra.materialspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Spinner;

public class MaterialSpinner extends Spinner {

    /** Told when a touch goes down on the spinner. */
    public interface OnTouchDownListener {
        void onTouchDown();
    }

    private OnTouchDownListener touchDownListener;

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchDownListener(OnTouchDownListener listener) {
        touchDownListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchDownListener != null) {
            touchDownListener.onTouchDown();
        }
        return super.onTouchEvent(event);
    }
}
