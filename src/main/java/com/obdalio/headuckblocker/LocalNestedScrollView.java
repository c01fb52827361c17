/*
 * Extends NestedScrollView to keep its own velocity tracker, which records moves while a drag is
 * under way, including one that started during a fling. Private fields of the base class are read
 * and written by reflection. On the release of such a drag, the base class's drag flag is forced
 * on and the two velocity trackers are swapped, so the base class computes the fling from the
 * movement recorded here. While a drag is active it also keeps intercepting touches from child
 * views. Before Lollipop, it stops nested scrolling when a touch ends, when a touch start is not
 * handled and when the view is detached.
 */
package com.obdalio.headuckblocker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.lang.reflect.Field;

// NestedScrollView that keeps tracking a drag across touch events through reflection on its private fields
public class LocalNestedScrollView extends NestedScrollView {
    /**
     * Movement recorded here for the current drag, obtained lazily on the first touch event and
     * recycled on release, cancel or when a child disallows interception.
     */
    VelocityTracker velocityTracker;
    private Field activePointerIdField;
    private Field isBeingDraggedField;
    private Field velocityTrackerField;
    private Field nestedYOffsetField;

    private boolean intercepted = false;
    boolean isDragging = false;

    public LocalNestedScrollView(Context context) {
        super(context);
        initReflectedFields();
    }

    public LocalNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initReflectedFields();
    }

    public LocalNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initReflectedFields();
    }

    /**
     * Looks up four private fields once per instance, so every constructor calls it, and makes
     * them accessible for reading and writing.
     */
    private void initReflectedFields() {
        try {
            activePointerIdField = NestedScrollView.class.getDeclaredField("mActivePointerId");
            activePointerIdField.setAccessible(true);

            isBeingDraggedField = NestedScrollView.class.getDeclaredField("mIsBeingDragged");
            isBeingDraggedField.setAccessible(true);

            velocityTrackerField = NestedScrollView.class.getDeclaredField("mVelocityTracker");
            velocityTrackerField.setAccessible(true);

            nestedYOffsetField = NestedScrollView.class.getDeclaredField("mNestedYOffset");
            nestedYOffsetField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop, stop any nested scroll when a touch starts
            if (action == MotionEvent.ACTION_DOWN) {
                ViewCompat.stopNestedScroll(this);
            }
        }

        boolean result = super.dispatchTouchEvent(ev);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop, stop the nested scroll when the touch ends
            // or when a touch start was not handled
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || (action == MotionEvent.ACTION_DOWN && !result)) {
                ViewCompat.stopNestedScroll(this);
            }
        }
        return result;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.stopNestedScroll(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        intercepted = super.onInterceptTouchEvent(ev);
        // Keeps intercepting while this view is dragging, so child views cannot take a gesture
        // that is already scrolling.
        return intercepted || isDragging;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        MotionEvent vtev = MotionEvent.obtain(ev);
        try {
            // Adding the nested Y offset keeps recorded positions in one coordinate frame while
            // nested scrolling moves the view.
            vtev.offsetLocation(0, nestedYOffsetField.getInt(this));

            if (action == MotionEvent.ACTION_UP && isDragging) {
                // The flag is forced on so the base class handles this release as the end of a
                // drag.
                isBeingDraggedField.setBoolean(this, true);
                if (velocityTracker != null) {
                    velocityTracker.addMovement(vtev);
                }

                // The two trackers are swapped, so the base class computes the fling from this
                // view's tracker; the tracker the base class held before ends up here and is
                // recycled in the ACTION_UP case below.
                VelocityTracker temp = (VelocityTracker) velocityTrackerField.get(this);
                velocityTrackerField.set(this, velocityTracker);
                velocityTracker = temp;
            }

            super.onTouchEvent(ev);

            int activePointerId = activePointerIdField.getInt(this);

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    if (isBeingDraggedField.getBoolean(this) && !isDragging) {
                        // still dragging after a momentum scroll, also catch this event
                        isDragging = true;
                    }

                    if (isDragging) {
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(vtev);
                        }
                    }

                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    // A move counts as dragging only while the base class's active pointer is
                    // still in the event; a findPointerIndex result of -1 means that pointer is
                    // gone.
                    final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                    if (activePointerIndex != -1) {
                        isDragging = true;
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(vtev);
                        }
                    }

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isDragging = false;
                    recycleVelocityTracker();
                    break;

                default:
                    break;
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // Every event is reported as handled, even when reflective access fails.
            return true;
        } finally {
            vtev.recycle();
        }
        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // When a child takes over the gesture, the local movement is dropped, and a fresh tracker
        // is obtained on the next touch event.
        if (disallowIntercept) {
            recycleVelocityTracker();
        }

        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
