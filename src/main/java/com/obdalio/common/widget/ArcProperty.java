/*
 * Android property named "arc" that lets a nineoldandroids animator read and write the arc length
 * of a CircularProgressDrawable.
 */
package com.obdalio.common.widget;

import com.nineoldandroids.util.Property;

public final class ArcProperty extends Property
{
	public ArcProperty()
	{
		super(java.lang.Float.class, "arc");
	}

	@Override
	public final void set(Object obj, Object value)
	{
		// The target must be a CircularProgressDrawable and the value a Float; invalidating
		// redraws the arc at its new length.
		CircularProgressDrawable circularprogressdrawable = (CircularProgressDrawable) obj;
		circularprogressdrawable.arcLength = ((Float) value).floatValue();
		circularprogressdrawable.invalidateSelf();
	}

	@Override
	public final Object get(Object obj)
	{
		CircularProgressDrawable circularprogressdrawable = (CircularProgressDrawable) obj;
		return Float.valueOf(circularprogressdrawable.arcLength);
	}
}
