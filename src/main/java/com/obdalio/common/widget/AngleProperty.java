/*
 * Android property named "angle" that lets a nineoldandroids animator read and write the start
 * angle of a CircularProgressDrawable.
 */
package com.obdalio.common.widget;

import com.nineoldandroids.util.Property;

public final class AngleProperty extends Property
{
	public AngleProperty()
	{
		super(java.lang.Float.class, "angle");
	}

	@Override
	public final void set(Object obj, Object value)
	{
		// The target must be a CircularProgressDrawable and the value a Float; invalidating makes
		// the next frame draw with the new angle.
		CircularProgressDrawable circularprogressdrawable = (CircularProgressDrawable) obj;
		circularprogressdrawable.angle = ((Float) value).floatValue();
		circularprogressdrawable.invalidateSelf();
	}

	@Override
	public final Object get(Object obj)
	{
		CircularProgressDrawable circularprogressdrawable = (CircularProgressDrawable) obj;
		return Float.valueOf(circularprogressdrawable.angle);
	}
}
