/*
 * Wraps a LinearLayout around a SwipeDismissListener controller that does the sheet's dragging and
 * animating. Each constructor builds the controller through init, and the intercept and touch
 * handlers feed it motion events. Once the controller reports a drag, the layout takes the gesture
 * away from its children. The controller also listens for global layouts of this view, and the
 * setters write straight into its fields (rest offset, dim amount, starting mode), so they act on
 * whatever the controller reads next.
 */
package com.obdalio.headuckblocker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.obdalio.common.widget.BottomSheetLayoutListener;
import com.obdalio.common.widget.SwipeDismissListener;

/**
 *  A layout containing a bottom sheet.
 */
public class BottomSheetLayout extends LinearLayout {
	
	/**
	 * Events from the controller (SwipeDismissListener) are forwarded here. With no callback set
	 * they are dropped.
	 */
	public interface Callback {
		void onShown();
		void onHidden();
		void onDragged();
	}
	
	// Constructors
	public BottomSheetLayout(Context context) {
		super(context);
		init(context);
	}
	
	public BottomSheetLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BottomSheetLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public BottomSheetLayout(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}
	
	/**
	 * Created in init, so it is non-null once any constructor returns; hide and both touch
	 * handlers depend on that.
	 */
	public SwipeDismissListener controller;
	public Callback callback = null;
	
	private WindowManager windowManager;
	
	private void init(Context c) {
		// An Activity context gives that activity's own window manager, and any other context
		// falls back to the system service.
		if( c instanceof Activity) {
			windowManager = ((Activity)c).getWindowManager();
		} else {
			windowManager = (WindowManager)(c.getSystemService(Context.WINDOW_SERVICE));
		}
		
		controller = new SwipeDismissListener(windowManager, this, new BottomSheetLayoutListener(this));
		this.getViewTreeObserver().addOnGlobalLayoutListener(controller);
	};
	
	public final void hide() {
		controller.animateTo(4, true, true);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret;
		// ACTION_MASK strips the pointer-index bits, so multi-touch variants compare equal to the
		// base actions.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		// An ended or cancelled gesture clears the controller's touch tracking and is not
		// intercepted by this branch, which leaves the decision to the superclass.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			controller.resetTouch();
			ret = false;
		} else if (action != MotionEvent.ACTION_DOWN && controller.dragging) {
			ret = true;
		} else {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					controller.onDown(ev);
					break;
				case MotionEvent.ACTION_MOVE:
					// Moves are only tracked in modes 1 and 2
					if (controller.state != 1 && controller.state != 2) {
						break;
					}
					// Moves are measured only while mTouchDownY is non-negative. With a negative
					// value the drag step is skipped, but the velocity tracker below is still fed.
					if (controller.mTouchDownY >= 0.0f) {
						float y = controller.handleMove(ev);
						if (controller.dragging) {
							controller.onDrag(y, controller.dragAxis);
						}
					}
					if (controller.mTouchVel != null) {
						controller.mTouchVel.addMovement(ev);
					}
					break;
				default:
					break;
			}
			// Down and move events are intercepted only when the controller is dragging
			// afterwards. Returning true hands the rest of the gesture to onTouchEvent.
			ret = controller.dragging;
		}
		if (!ret) {
			return super.onInterceptTouchEvent(ev);
		}
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The controller gets first say on every touch that reaches this view, and only events it
		// leaves unhandled go to the LinearLayout default.
		boolean ret = controller.onTouch(this, ev);
		if (!ret) {
			return super.onTouchEvent(ev);
		}
		return true;
	}

	public void setBottomOffset(int offset) {
		// Only the first non-zero offset is taken
		if (controller.mRestOffset == 0) {
			controller.mRestOffset = offset;
			SwipeDismissListener.LOG.debug("Bottom offset set = {}", offset);
		}
	}
	
	public void setCallBack(Callback c) {
		callback = c;
	}
	
	public void setDimAmount(float amount) {
		controller.mDimAmount = amount;
	}
	
	public void setInitMode(int mode) {
		// Writes controller.state directly, the same field onInterceptTouchEvent checks before
		// tracking moves.
		controller.state = mode;
	}
	
}
