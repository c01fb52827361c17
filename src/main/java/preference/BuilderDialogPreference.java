/*
 * Subclasses supply the title, buttons, layout and onDialogClosed, and showDialog builds an
 * AppCompat AlertDialog with this preference as its button and dismiss listener. Each button click
 * records the button in which. The dismissal then clears the dialog field and reports whether that
 * button was positive. On save, a showing dialog's bundle is wrapped in SavedState, and restore
 * passes it back to showDialog so the dialog reappears.
 */
package preference;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import android.support.v7.app.AlertDialog;

/**
 * Shows an AppCompat alert dialog in place of the platform dialog and keeps it across state save and
 * restore.
 */
public abstract class BuilderDialogPreference extends DialogPreference
{
	public AlertDialog.Builder builder;
	public AlertDialog dialog;
	
	/**
	 * Button id set by onClick and read in onDismiss to decide the result passed to
	 * onDialogClosed.
	 */
	public int which;
	
	public BuilderDialogPreference(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public BuilderDialogPreference(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
	}
	
	public BuilderDialogPreference(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public final Dialog getDialog()
	{
		// Returns the AppCompat dialog held in the field, so onSaveInstanceState and
		// onActivityDestroy act on it; it is null after onDismiss has run.
		return dialog;
	}
	
	@Override
	public final void onActivityDestroy()
	{
		final Dialog dialog = getDialog();
		// Dismissing here goes through onDismiss, so onDialogClosed still runs when the activity
		// is destroyed with the dialog open.
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
	}
	
	@Override
	public void onBindDialogView(final View view)
	{
		super.onBindDialogView(view);
	}
	
	@Override
	public void onClick()
	{
		// Opens a new dialog with no saved state.
		showDialog(null);
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// Only records the button; the result is reported later, when the dialog is dismissed and
		// onDismiss runs.
		this.which = which;
	}
	
	@Override
	public View onCreateDialogView()
	{
		// A layout resource of 0 means no custom view, and showDialog then shows the dialog
		// message instead.
		return getDialogLayoutResource() == 0?null:
			((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(getDialogLayoutResource(), null);
	}
	
	@Override
	public void onDialogClosed(final boolean positiveResult){}
	
	@Override
	public final void onDismiss(final DialogInterface dialog)
	{
		this.dialog = null;
		// Example: a click on the positive button sets which to BUTTON_POSITIVE, giving
		// onDialogClosed(true); closing without a click leaves BUTTON_NEGATIVE and gives false.
		onDialogClosed(which == DialogInterface.BUTTON_POSITIVE);
	}
	
	/**
	 * Restores the preference state and shows the dialog again if it was showing.
	 * @param state The saved state.
	 */
	@Override
	public void onRestoreInstanceState(final Parcelable state)
	{
		// The exact class comparison also sends subclasses of SavedState to the superclass.
		if (state == null || !state.getClass().equals(SavedState.class))
		{
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		if (myState.dialogShowing)
		{
			showDialog(myState.dialogState);
		}
	}
	
	/**
	 * Saves the preference state, including the dialog state while it is showing.
	 */
	@Override
	public Parcelable onSaveInstanceState()
	{
		final Parcelable superState = super.onSaveInstanceState();
		
		final Dialog dialog = getDialog();
		if (dialog != null && dialog.isShowing())
		{
			final SavedState myState = new SavedState(superState);
			myState.dialogShowing = true;
			// The dialog's own bundle is kept so showDialog can reapply it after the preference is
			// recreated.
			myState.dialogState = dialog.onSaveInstanceState();
			return myState;
		}
		else return superState;
	}
	
	@Override
	public void showDialog(final Bundle state)
	{
		final Context context = getContext();
		
		// a dismissal without a button click counts as negative
		which = DialogInterface.BUTTON_NEGATIVE;
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(getDialogTitle());
		dialogBuilder.setIcon(getDialogIcon());
		dialogBuilder.setPositiveButton(getPositiveButtonText(), this);
		dialogBuilder.setNegativeButton(getNegativeButtonText(), this);
		// Stored before the view hooks run, so overrides of onCreateDialogView or onBindDialogView
		// can reach the builder.
		builder = dialogBuilder;
		
		View view = onCreateDialogView();
		if (view != null)
		{
			onBindDialogView(view);
			builder.setView(view);
		}
		else builder.setMessage(getDialogMessage());
		
		final AlertDialog created = builder.create();
		// Set before show so getDialog returns it while the dialog is open.
		dialog = created;
		
		if (state != null)
		{
			// Saved state is applied after create and before show, so the dialog opens with its
			// earlier contents.
			created.onRestoreInstanceState(state);
		}
		// Without this listener onDismiss would never run, and neither the field reset nor
		// onDialogClosed would happen.
		created.setOnDismissListener(this);
		created.show();
	}
	
	public static final class SavedState extends Preference.BaseSavedState
	{
		public boolean dialogShowing;
		public Bundle dialogState;
		
		public SavedState(Parcelable superState)
		{
			super(superState);
		}
		
		public SavedState(Parcel source)
		{
			super(source);
			// Reads in the same order writeToParcel writes: the flag as 1 or 0, then the dialog
			// bundle.
			dialogShowing = source.readInt() == 1;
			dialogState = source.readBundle();
		}
		
		@Override
		public final void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeInt(dialogShowing ? 1 : 0);
			dest.writeBundle(dialogState);
		}
		
		/**
		 * Lets the platform rebuild SavedState from a parcel through the Parcel constructor.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
			new android.os.Parcelable.Creator<SavedState> ()
			{
				@Override
				public final SavedState createFromParcel(Parcel source)
				{
					return new SavedState(source);
				}
				@Override
				public final SavedState[] newArray(int size)
				{
					return new SavedState[size];
				}
			};
	}
}
