/*
 * Stores a time of day as an "HH:mm" string preference and edits it in a dialog that holds a dial
 * Picker. applyTime is the single parser: it validates the string, fills hour and minute and
 * writes a locale-formatted summary, and it clears hasValue on bad input. The initial value comes
 * from the persisted string or the declared default. A click marks the picker for seeding with the
 * current time when the dialog view is bound. A positive close reads the picker, asks the change
 * listener, then applies and persists the new string.
 */
package com.obdalio.headuckblocker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.obdalio.headuckblocker.dev.R;

import java.util.Calendar;

import picker.ugurtekbas.com.Picker.Picker;
import preference.BuilderDialogPreference;

@SuppressLint("DefaultLocale")
public class DialPickerPreference extends BuilderDialogPreference {
	
	/**
	 * The read order string, hour, minute must match writeToParcel. onSaveInstanceState fills only
	 * value, so hour and minute are written as the int default 0.
	 */
	private static class DialSavedState extends Preference.BaseSavedState {
        String value;

        public DialSavedState(Parcel source) {
            super(source);
            value = source.readString();
            hour = source.readInt();
            minute = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
            dest.writeInt(hour);
            dest.writeInt(minute);
        }

        public DialSavedState(Parcelable superState) {
            super(superState);
        }
        
        int hour, minute;
        
        public static final Parcelable.Creator<DialSavedState> CREATOR =
                new Parcelable.Creator<DialSavedState>() {
                    @Override
                    public DialSavedState createFromParcel(Parcel in) {
                        return new DialSavedState(in);
                    }

                    @Override
                    public DialSavedState[] newArray(int size) {
                        return new DialSavedState[size];
                    }
                };
    }
	
	/**
	 * Consulted by applyTime with no argument; returning false leaves hour, minute, summary and
	 * hasValue as they were.
	 */
	public interface TimeValidator {
		boolean isValid();
	}
	
    /**
     * False until applyTime accepts a string, and while false getValueString returns null.
     */
    boolean hasValue = false;
	private int hour;
	private int minute;
	
	private int summaryResId;
	
	private Context context;
	
	/**
	 * Set by onClick and cleared after the first bind, so the picker is seeded from the stored
	 * time once per opening.
	 */
	private boolean needsInit = false;
	/**
	 * Filled from restored state; -1 marks that no such state was restored.
	 */
	int savedHour = -1;
	int savedMinute = -1;
	
	private Picker picker = null;
	
	private DialPickerPreference.TimeValidator timeValidator;
	
	public DialPickerPreference(Context context) {
		this(context, null);
	}

	public DialPickerPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.preferenceStyle);
	}

	public DialPickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DialPickerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}
	
	private String getValueString() {
		if (! hasValue) return null;
		// %02d pads to two digits, so 7 and 5 give 07:05. This String.format call uses the default
		// locale, which the class-level SuppressLint covers.
		return String.format("%02d:%02d", hour, minute);
	}
	
	private void init(Context context) {
		this.context = context;
		setPositiveButtonText(R.string.ok);
		setNegativeButtonText(R.string.cancel);
	}
	
	private void applyTime(String value) {
		// The pattern allows one- or two-digit fields, so 7:5 passes, but it also admits hours up
		// to 29.
		if (value == null || ! value.matches("[0-2]?[0-9]:[0-5]?[0-9]")) {
			this.hasValue = false;
			return;
		}
		
		String[] splits = value.split(":");
		
		// Hours 24 to 29 pass the pattern and are rejected here; for example, 25:10 leaves
		// hasValue false.
		if (Integer.valueOf(splits[0]) > 23) {
			this.hasValue = false;
			return;
		}
		
		int hour = Integer.valueOf(splits[0]);
		int minute = Integer.valueOf(splits[1]);
		
		// Without a validator every well-formed time is accepted; a false result keeps the
		// previous time, summary and hasValue.
		if (timeValidator == null || timeValidator.isValid()) {
			
			this.hour = hour;
			this.minute = minute;
			
			// Only hour and minute are set on the current calendar, and DateFormat.getTimeFormat
			// renders them in the device's 12- or 24-hour style.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, this.hour );
			c.set(Calendar.MINUTE, this.minute );
			
			String summary = DateFormat.getTimeFormat(this.context).format( c.getTime() );
			
			if (summaryResId != 0) {
				setSummary(context.getResources().getString(summaryResId, summary));
			} else {
				setSummary(summary);
			}
			this.hasValue = true;
		}
	}

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);
		View valueView = view.findViewById(R.id.dialPicker);
		// The stored time is pushed into the picker only when a click flagged it, so rebinding the
		// same dialog keeps the user's in-progress choice.
		if (valueView != null && valueView instanceof Picker) {
			Picker dialPicker = (Picker)valueView;
			if (needsInit) {
				dialPicker.setTime(hour, minute, -1, -1);
				// only set once after the preference is clicked
				needsInit = false;
			}
		}
	}
	
	@Override
	public void onClick() {
		needsInit = true;
		super.onClick();
	}
	
	@Override
	public View onCreateDialogView() {
		// The context must be an Activity for this cast. The picker reference kept here is read
		// again in onDialogClosed.
		View rootView = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_dialpicker, null);
		this.picker =(Picker) rootView.findViewById(R.id.dialPicker);
		return rootView;
	}
	
    @Override
	public void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			int hour = picker.getHour(1);
			int minute = picker.getMinute(1);
			// The picker's values are reformatted as two-digit HH:mm, so 9 and 30 give 09:30, the
			// same shape applyTime parses and getValueString produces.
			String newValue = String.format("%02d:%02d", hour, minute);
			// A listener veto leaves both the in-memory time and the stored string unchanged.
			// applyTime runs before persisting, so the summary updates at once.
			if (callChangeListener(newValue)) {
				applyTime(newValue);
				this.persistString(newValue);
			}
		}
	}
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a string, and onSetInitialValue later hands it to applyTime.
        return a.getString(index);
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any other state type, including the plain superstate returned for persistent
        // preferences, resets savedHour and savedMinute to -1.
        if (state == null || !state.getClass().equals(DialSavedState.class)) {
            super.onRestoreInstanceState(state);
            savedHour = -1;
            savedMinute = -1;
            return;
        }

        DialSavedState myState = (DialSavedState) state;
        savedHour = myState.hour;
        savedMinute = myState.minute;
        super.onRestoreInstanceState(myState.getSuperState());
        // The value string goes through the same parser, so a null value from a preference without
        // a time sets hasValue false.
        applyTime(myState.value);
    }
    
    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference reloads its value from storage, so no extra state is saved.
        if (isPersistent()) {
            return superState;
        }

        final DialSavedState myState = new DialSavedState(superState);
        myState.value = getValueString();
        return myState;
    }
    
    @Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, getValueString supplies the fallback, which is null unless a time was
		// already applied; otherwise the declared default string is parsed.
		applyTime(restorePersistedValue ?  getPersistedString(getValueString()) : (String) defaultValue);
	}
    
    @Override
	public void showDialog(Bundle state) {
		super.showDialog(state);
	}
}
