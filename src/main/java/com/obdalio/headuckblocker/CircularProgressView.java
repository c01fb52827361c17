/*
 * Shows a countdown ring by handing drawing and timing to a CircularProgressDrawable, built in
 * init from styled padding, stroke width and the theme's accent colour. start and pause drive the
 * drawable. Pausing records its progress in savedProgress and sets paused, and the next start
 * restores that progress before running again. When the drawable reports it has finished, the
 * listener is called only if progress reached zero. Saved instance state keeps progress and
 * duration and restores into the paused state, so the next start resumes from there.
 */
package com.obdalio.headuckblocker;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.obdalio.common.widget.CircularProgressDrawable;
import com.obdalio.headuckblocker.dev.R;

public class CircularProgressView extends View {

	public interface CountDownListener {
		void onCountDownFinished();
	}

	/**
	 * Carries progress and countdown duration across view state saves. The read order in the
	 * Parcel constructor must match the write order in writeToParcel.
	 */
	static final class ProgressSavedState extends BaseSavedState {
		int progress;
		long countdownDuration;

		ProgressSavedState(Parcel parcel) {
			super(parcel);
			progress = parcel.readInt();
			countdownDuration = parcel.readLong();
		}

		/**
		 * Used when saving; the fields keep their defaults until onSaveInstanceState fills them.
		 */
		ProgressSavedState(Parcelable parcel) {
			super(parcel);
		}

		public static final Parcelable.Creator<ProgressSavedState> CREATOR = new Parcelable.Creator<ProgressSavedState>() {

			@Override
			public ProgressSavedState createFromParcel(Parcel in) {
				return new ProgressSavedState(in);
			}

			@Override
			public ProgressSavedState[] newArray(int size) {
				return new ProgressSavedState[size];
			}
		};

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(progress);
			out.writeLong(countdownDuration);
		}
	}

	/**
	 * True from a pause or a state restore until the next start, which then resumes from
	 * savedProgress.
	 */
	public boolean paused;

	/**
	 * Progress captured by pause or state restore. start reads it when resuming, and
	 * onSaveInstanceState reads it when the drawable is not running.
	 */
	public int savedProgress;

	public CircularProgressDrawable countdownDrawable;

	private CountDownListener countDownCallback = null;

	public CircularProgressView(Context context) {
		this(context, null);
	}

	public CircularProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircularProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle, 0);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}

	private void init(Context c, AttributeSet attrs, int defStyle, int defStyleRes) {
		final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.CircularProgressView,
				defStyle, defStyleRes);

		int leftPadding;
		int topPadding;
		int rightPadding;
		int bottomPadding;
		int progressWidth;
		try {

			int defaultPadding = (int) a.getDimension(R.styleable.CircularProgressView_cpv0Padding, 0);
			// Left falls back to start, then to the all-sides padding. For example, with only the
			// all-sides padding set to 8dp, the left inset is 8dp in pixels; paddingLeft wins when
			// both it and paddingStart are given.
			leftPadding = (int) a.getDimension(R.styleable.CircularProgressView_cpv1PaddingLeft,
					(int) a.getDimension(R.styleable.CircularProgressView_cpv2PaddingStart,
							defaultPadding));
			topPadding = (int) a.getDimension(R.styleable.CircularProgressView_cpv3PaddingTop, defaultPadding);
			rightPadding = (int) a.getDimension(R.styleable.CircularProgressView_cpv4PaddingRight,
					(int) a.getDimension(R.styleable.CircularProgressView_cpv5PaddingEnd,
							defaultPadding));
			bottomPadding = (int) a.getDimension(R.styleable.CircularProgressView_cpv6PaddingBottom, defaultPadding);
			// The default of 4.0 is raw pixels, because getDimension returns a default value
			// unconverted.
			progressWidth = (int) a.getDimension(R.styleable.CircularProgressView_cpv7StrokeWidth, 4.0f);

		} finally {
			a.recycle();
		}

		final TypedValue typedValue = new TypedValue();
		// With resolveRefs true, resolveAttribute follows references down to the final value, and
		// typedValue.data is taken as the colour. A theme without colorAccent gets the fixed
		// fallback colour.
		int progressColour = c.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true) ? typedValue.data
				: Color.parseColor("#1E88E5");

		countdownDrawable = new CircularProgressDrawable(progressWidth, progressColour);
		countdownDrawable.paddingLeft = leftPadding;
		countdownDrawable.paddingTop = topPadding;
		countdownDrawable.paddingRight = rightPadding;
		countdownDrawable.paddingBottom = bottomPadding;
		// As the drawable's callback, this view receives its invalidations; verifyDrawable below
		// must accept the drawable for those to cause a redraw.
		countdownDrawable.setCallback(this);
		// A countdown: a full ring that runs down
		countdownDrawable.mode = 0;
		countdownDrawable.setProgress(100);
		paused = false;
	}

	public final void start() {
		// A call while the drawable runs does nothing, so repeated starts neither restart the
		// countdown nor replace the listener.
		if (!countdownDrawable.isRunning()) {
			if (!paused) {
				countdownDrawable.start();
			} else {
				paused = false;
				countdownDrawable.setProgress(savedProgress);
				countdownDrawable.start();
			}
			// Each real start installs a fresh end listener, replacing any earlier one.
			countdownDrawable.endListener = new CircularProgressDrawable.ProgressListener() {
				@Override
				public final void onFinish() {
					paused = false;
					// If the drawable finishes with progress above zero the callback is skipped,
					// so only a run that reaches 0 reports completion.
					if (countDownCallback != null && getProgress() == 0) {
						countDownCallback.onCountDownFinished();
					}
				}
			};
		}
	}

	public final void pause() {
		if (countdownDrawable.isRunning()) {
			countdownDrawable.stop();
			paused = true;
			// Progress is read after stop, so the value kept is where the ring halted.
			savedProgress = countdownDrawable.getProgress();
		}
	}

	@Override
	public void draw(Canvas c) {
		// The drawable is painted after the view's background and content, so it sits on top of
		// them.
		super.draw(c);
		countdownDrawable.draw(c);
	}

	public long getCountdownDuration() {
		return countdownDrawable.duration;
	}

	public int getProgress() {
		return countdownDrawable.getProgress();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof ProgressSavedState)) {
			super.onRestoreInstanceState(state);
		} else {
			ProgressSavedState ss = (ProgressSavedState) state;
			super.onRestoreInstanceState(ss.getSuperState());

			savedProgress = ss.progress;
			countdownDrawable.setProgress(savedProgress);

			setCountdownDuration(ss.countdownDuration);

			// Restored state counts as paused, so the next start resumes from the restored
			// progress.
			paused = true;
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		ProgressSavedState ss = new ProgressSavedState(superState);

		// A running countdown reports its live progress; otherwise the value last stored by pause
		// or restore is saved.
		if (countdownDrawable.isRunning()) {
			ss.progress = countdownDrawable.getProgress();
		} else {
			ss.progress = savedProgress;
		}

		ss.countdownDuration = getCountdownDuration();
		return ss;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The drawable's bounds follow the view's full size on every resize.
		countdownDrawable.setBounds(0, 0, w, h);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	public void setCountDownCallback(CountDownListener listener) {
		countDownCallback = listener;
	}

	public void setCountdownDuration(long duration) {
		// The duration lives only in the drawable, which is why state saving goes through
		// getCountdownDuration and this setter.
		countdownDrawable.duration = duration;
	}

	public void setProgress(int progress) {
		countdownDrawable.setProgress(progress);
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Without accepting the drawable here, its invalidations would be ignored and the
		// animation would not redraw.
		return who == countdownDrawable || super.verifyDrawable(who);
	}

}
