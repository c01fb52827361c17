/*
 * Draws a stroked ring arc and animates it by driving its angle and arcLength fields through
 * AngleProperty and ArcProperty. start() builds a fresh pair of animators for the current mode,
 * then runs them. In mode 1 the arc spins forever and grows and shrinks in turns. In mode 0 it
 * counts down from the current progress to nothing and then calls endListener. draw() turns angle,
 * arcLength, startOffset and reversing into a start and sweep for a single drawArc call.
 */
package com.obdalio.common.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

public final class CircularProgressDrawable extends Drawable implements Animatable
{
	public final RectF bounds = new RectF();
	public Paint paint;
	/**
	 * Padding is applied only in onBoundsChange, so changing it has no effect until the bounds are
	 * set again.
	 */
	public int paddingLeft = 0, paddingRight = 0, paddingTop = 0, paddingBottom = 0;

	public int progress;
	/**
	 * createAnimators accepts only 0 and 1 and throws for any other value; draw treats every value
	 * but 1 like 0.
	 */
	public int mode = 1;
	public ProgressListener endListener;

	public final static LinearInterpolator linearInterpolator = new LinearInterpolator();
	public final static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

	public interface ProgressListener
	{
		void onFinish();
	}

	/**
	 * Full countdown time in milliseconds for 100 percent progress in mode 0.
	 */
	public long duration = 5000;

	public ObjectAnimator angleAnimator;
	public ObjectAnimator arcAnimator;
	public boolean running;
	public boolean reversing;

	public float angle;
	public float arcLength;
	/**
	 * Rotation in degrees added in mode 1 so that each grow-and-shrink cycle begins 60 degrees
	 * further round.
	 */
	public float startOffset;

	public float strokeWidth;

	public CircularProgressDrawable(float strokeWidth, int color)
	{
		progress = 100;
		endListener = null;

		this.strokeWidth = strokeWidth;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(color);
	}

	public final void onBoundsChange(Rect bounds)
	{
		super.onBoundsChange(bounds);

		// Half the stroke width is inset because the stroke is centred on the oval's edge; for
		// bounds 0..100, stroke 10 and no padding, left is 5.5 and right is 94.5.
		this.bounds.left = bounds.left + paddingLeft + strokeWidth / 2 + 0.5F;
		this.bounds.right = bounds.right - paddingRight - strokeWidth / 2 - 0.5F;
		this.bounds.top = bounds.top + paddingTop + strokeWidth / 2 + 0.5F;
		this.bounds.bottom = bounds.bottom - paddingBottom - strokeWidth / 2 - 0.5F;
	}

	public final void start()
	{
		// Animators are rebuilt on every start, so a change to mode, progress or duration takes
		// effect at the next start.
		if (running)
			return;
		createAnimators();
		running = true;
		angleAnimator.start();
		arcAnimator.start();
		invalidateSelf();
	}

	public final void stop()
	{
		if (!running)
			return;
		running = false;
		angleAnimator.cancel();
		arcAnimator.cancel();
		invalidateSelf();
	}

	public final int getProgress()
	{
		// Derived from the drawn arc, so in mode 0 it falls as the countdown runs; an arc of 180
		// degrees reads as 50.
		if (mode == 0)
			return (int) (arcLength / 360F * 100F);
		else
			return progress;
	}

	public final void setProgress(int value)
	{
		progress = value;
		if (mode == 0)
		{
			// Only mode 0 shows progress directly: 50 gives a 180 degree arc. In mode 1 the value
			// is stored for a later switch to mode 0.
			arcLength = ((float) progress * 360F) / 100F;
			invalidateSelf();
		}
	}

	public final void createAnimators()
	{
		if (mode == 1)
		{
			// indeterminate mode
			angleAnimator = ObjectAnimator.ofFloat(this, angleProperty, new float[]
			{
				360F
			});
			angleAnimator.setInterpolator(linearInterpolator);
			angleAnimator.setDuration(2000);
			angleAnimator.setRepeatMode(ValueAnimator.RESTART);
			angleAnimator.setRepeatCount(ValueAnimator.INFINITE);
			arcAnimator = ObjectAnimator.ofFloat(this, arcProperty, new float[]
			{
				300F
			});
			arcAnimator.setInterpolator(decelerateInterpolator);
			arcAnimator.setDuration(600);
			arcAnimator.setRepeatMode(ValueAnimator.RESTART);
			arcAnimator.setRepeatCount(ValueAnimator.INFINITE);
			arcAnimator.addListener(new Animator.AnimatorListener()
			{

				public void onAnimationRepeat(Animator animator)
				{
					// Flips on each 600 ms repeat, so the offset moves 60 degrees once per pair of
					// repeats, when the arc begins to grow.
					reversing = !reversing;
					if (reversing)
					{
						startOffset = (startOffset + 60F) % 360F;
					}
				}

				public void onAnimationCancel(Animator animator)
				{
				}

				public void onAnimationEnd(Animator animator)
				{
				}

				public void onAnimationStart(Animator animator)
				{
				}
			});
		}
		else if (mode == 0)
		{
			// fixed time mode
			angleAnimator = ObjectAnimator.ofFloat(this, angleProperty, new float[]
			{
				270F, 270F
			});
			angleAnimator.setInterpolator(linearInterpolator);
			// The time scales with the starting progress, so the arc shrinks at the same rate in
			// every run: with duration 5000 and progress 50 it lasts 2500 ms.
			angleAnimator.setDuration(duration * progress / 100);
			// Shrinks the arc from progress times 3.6 degrees down to 0, for example from 180 to 0
			// at progress 50.
			arcAnimator = ObjectAnimator.ofFloat(this, arcProperty, new float[]
			{
				(float) progress * 360F / 100F, 0
			});
			arcAnimator.setInterpolator(linearInterpolator);
			arcAnimator.setDuration(duration * progress / 100);
			arcAnimator.addListener(new Animator.AnimatorListener()
			{

				public void onAnimationRepeat(Animator animator)
				{

				}

				public void onAnimationCancel(Animator animator)
				{
				}

				// Also reached after stop(); the listener tells an ended countdown from a stopped
				// one by the progress. A countdown that ran out is no longer running, so start()
				// can run the next one.
				public void onAnimationEnd(Animator animator)
				{
					running = false;
					if (endListener != null)
					{
						endListener.onFinish();
					}
				}

				public void onAnimationStart(Animator animator)
				{
				}
			});
		}
		else
			throw new IllegalArgumentException("Illegal mode in CircularProgressDrawable");
	}

	public final void draw(Canvas canvas)
	{
		float startAngle;
		float sweeapAngle;
		if (mode == 1)
		{
			// In mode 1, with angle 0, offset 0 and arc 100, the non-reversing branch starts at
			// 100 with sweep 230. The reversing branch starts at 0 with sweep 130. The visible arc
			// therefore shrinks from 330 to 30 degrees, then grows back.
			startAngle = angle - startOffset;
			float arcLength = this.arcLength;
			if (!reversing)
			{
				startAngle += arcLength;
				sweeapAngle = 360F - arcLength - 30F;
			}
			else
			{
				sweeapAngle = arcLength + 30F;
			}
		}
		else
		{
			startAngle = angle;
			sweeapAngle = arcLength;
		}
		canvas.drawArc(bounds, startAngle, sweeapAngle, false, paint);
	}

	public final int getOpacity()
	{
		// Reported as transparent because only the stroked arc is drawn and the rest stays
		// see-through.
		return PixelFormat.TRANSPARENT;
	}

	public final boolean isRunning()
	{
		return running;
	}

	public final void setAlpha(int alpha)
	{
		paint.setAlpha(alpha);
	}

	public final void setColorFilter(ColorFilter colorfilter)
	{
		paint.setColorFilter(colorfilter);
	}

	/**
	 * Field initializers run before the constructor body, so both properties already exist when
	 * createAnimators first uses them.
	 */
	public ArcProperty arcProperty = new ArcProperty();
	public AngleProperty angleProperty = new AngleProperty();
}
