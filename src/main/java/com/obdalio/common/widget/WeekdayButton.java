/*
 * Measures as a normal toggle button first, then sets both sides to the shorter one. This happens
 * only when the longer side was not fixed exactly by the parent.
 */
package com.obdalio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * Toggle button that shrinks its longer side to the shorter one, so that it stays square.
 */

public class WeekdayButton extends ToggleButton
{
	public static void setSuggestedWidth(int width)
	{
	}

	public WeekdayButton(Context context, AttributeSet attr)
	{
		super(context, attr);
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();
		// A zero-sized side is left alone, and so is a longer side that the parent fixed with
		// EXACTLY. For example, 120x80 with width AT_MOST becomes 80x80, but stays 120x80 with
		// width EXACTLY.
		if(measuredHeight > 0 && measuredWidth > 0 &&
			((measuredWidth < measuredHeight && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) ||
			(measuredHeight < measuredWidth && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)))
		{
			measuredWidth = Math.min(measuredWidth, measuredHeight);
			measuredHeight = measuredWidth;
		}
		
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

}
