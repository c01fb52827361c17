package app.animation;

import android.view.animation.Interpolator;

/**
 * Abstract helper class for interpolators, which interpolates values from lookup table.
 * Inputs outside of [0, 1] are clamped to 0 or 1.
 * Sub-class should only initialise constructor with interpolation points
 */
public abstract class LookupInterpolator implements Interpolator
{
    public final float values[];
    public final float step;

    /**
     * Create interpolator with data table. This implementation
     * does not do extra checks or copy data, table should be kept unmodified.
     *
     * @param values list of interpolation points
     */
    public  LookupInterpolator(float[] values)
    {
        this.values = values;
        // Spacing of table points over [0, 1]. Five values give step 0.25. The table needs at
        // least two values, because one value makes this 1/0.
        step = 1.0f / (values.length - 1);
    }

    @Override
    public final float getInterpolation(float input)
    {
        if (input >= 1.0f) {
            return 1.0f;
        }

        if (input <= 0f) {
            return 0f;
        }

        // Clamping to length - 2 keeps index + 1 in bounds. With five values, input 0.6 gives 0.6
        // * 4 = 2.4, so the index is 2.
        int index = Math.min((int)(input * (values.length - 1)), values.length - 2);
        float valueStep = step;
        float start = values[index];
        // Linear blend inside the segment. For input 0.6 with step 0.25, (0.6 - 0.5) / 0.25 = 0.4
        // of the way from values[2] to values[3].
        return (input - (index * valueStep)) / valueStep * (values[index + 1] - start) + start;
    }
}
