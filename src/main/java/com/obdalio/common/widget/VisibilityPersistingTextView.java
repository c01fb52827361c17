/*
 * Wraps the text view's own saved state in a Bundle under "super_state", alongside its visibility
 * under "visibility". On restore it applies the visibility, then unwraps the inner state for the
 * superclass.
 */
package com.obdalio.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import android.support.v7.widget.AppCompatTextView;

/*
 * Text view that saves and restores its visibility together with its
 * instance state.
 */

public class VisibilityPersistingTextView extends AppCompatTextView
{
	public VisibilityPersistingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public final void onRestoreInstanceState(Parcelable state)
	{
		// A state that is not a Bundle goes to the superclass unchanged.
		if (state instanceof Bundle)
		{
			Bundle bundle = (Bundle) state;
			// When no visibility was saved, the current one is kept.
			setVisibility(bundle.getInt("visibility", getVisibility()));
			state = bundle.getParcelable("super_state");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	public final Parcelable onSaveInstanceState()
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable("super_state", super.onSaveInstanceState());
		bundle.putInt("visibility", getVisibility());
		return bundle;
	}
}
