/*
 * Offers a choice among labelled string values through a hidden, zero-width spinner placed inside
 * the preference row; clicking the row opens the spinner's popup. Labels and values come from the
 * entries and entryValues attributes, paired by index. The choice is held as selectedIndex plus
 * valueSet, persisted as a string and shown as the summary. Spinner picks pass the change listener
 * and an optional guard before selectIndex commits them, and setValue, onSetInitialValue and
 * onRestoreInstanceState all go through the same method. Instance state carries the value only
 * when the preference is not persistent.
 */
package com.obdalio.headuckblocker;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.obdalio.headuckblocker.dev.R;

import java.util.ArrayList;

import logging.Logger;
import logging.LoggerFactory;

public class DropDownPreference extends Preference {
    static final Logger log = LoggerFactory.getLogger("DropDownPreference");

    /**
     * Carries the selected value across recreation; the string is written after the superclass
     * data and read back in the same order.
     */
    private static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        // Member that holds the selected value
        String value;
        SavedState(Parcel source) {
            super(source);
            value = source.readString();
        }
        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }
    }

    /**
     * Holds the values in the same order as the adapter's labels, so an index selects both.
     */
    private final ArrayList<String> entryValues = new ArrayList<String>();

    /**
     * Stays at -1, with valueSet false, until selectIndex first commits a choice.
     */
    private int selectedIndex = -1;
    boolean valueSet = false;

    private Context context;
    /**
     * When set, the guard can veto any commit in selectIndex; null allows every change.
     */
    private SelectionGuard guard;
    private DropDownAdapter adapter;
    private Spinner spinner;

    public DropDownPreference(Context context) {
        this(context, null);
    }

    public DropDownPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public DropDownPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DropDownPreference(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.context = context;

        adapter = new DropDownAdapter(this.context);
        spinner = new AppCompatSpinner(this.context, attrs);
        spinner.setVisibility(View.INVISIBLE);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The click sound is played by hand because the spinner's own sound effects are
                // switched off below.
                spinner.playSoundEffect(SoundEffectConstants.CLICK);
                String value = entryValues.get(pos);
                // The first selection is taken without asking the change listener
                if (!valueSet || pos != selectedIndex && callChangeListener(value)) {
                    selectIndex(pos);
                }
                // A pick that the listener or the guard turned down puts the spinner back.
                if (valueSet) spinner.setSelection(selectedIndex);
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setSoundEffectsEnabled(false);

        setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                // Opens the spinner popup, because the spinner itself is invisible.
                spinner.performClick();
                return true;
            }
        });

        // Retrieve custom attribute values. The default value is NOT set here, which is managed
        // by Preference only.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DropDownPreference,
                                                      defStyleAttr, defStyleRes);
        // Labels and values pair up by index; labels beyond the last value are dropped, and extra
        // values are ignored.
        CharSequence[] entryList = a.getTextArray(R.styleable.DropDownPreference_android_entries);
        CharSequence[] valueList = a.getTextArray(R.styleable.DropDownPreference_android_entryValues);
        a.recycle();

        // Prepare and populate the dropdown list items
        if (entryList != null && valueList != null) {
            for (int i = 0; i < entryList.length; i++) {
                if (i >= valueList.length) break;
                String entry = entryList[i].toString();
                String value = valueList[i].toString();

                adapter.add(entry);
                entryValues.add(value);
            }
        } else {
            // If either attribute is missing, the list stays empty.
            log.error("Null entries / entryValues attribute under DropDownPreference");
        }
    }

    public final String getValue() {
        // Returns null until some value has been committed.
        return valueSet ? entryValues.get(selectedIndex) : null;
    }

    /**
     * pos must be a valid index, or entryValues.get throws. If the guard refuses, nothing changes,
     * not even the spinner.
     */
    public final void selectIndex(int pos) {
        String value = entryValues.get(pos);
        if (guard == null || guard.canChange()) {
            spinner.setSelection(pos);
            setSummary(adapter.getItem(pos));

            // Dependents are told to disable only when the chosen value is null.
            boolean disableDependents = (value == null);
            // Listeners are notified only when the index actually changes, but the value is
            // persisted on every commit.
            if (pos != selectedIndex) {
                notifyDependencyChange(disableDependents);
                notifyChanged();
            }

            selectedIndex = pos;
            valueSet = true;
            persistString(value);
        }
    }

    public interface SelectionGuard {
        boolean canChange();
    }

    public final void setValue(String value) {
        // A value that is not in the list leaves the selection as it is.
        int pos = entryValues.indexOf(value);
        if (pos < 0) return;
        if (!valueSet || pos != selectedIndex) selectIndex(pos);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The spinner originally has no parent Viewgroup. This condition check is to make sure
        // the parent Viewgroup here is not set twice.
        if (!view.equals(spinner.getParent())) {
            // Detach the spinner from any previous parent first
            if (spinner.getParent() != null) {
                ((ViewGroup)(spinner.getParent())).removeView(spinner);
            }
            // Add the hidden spinner with zero width in front of the preference content
            ((ViewGroup)view).addView(spinner, 0);
            // Zero width keeps the spinner from taking room in the row while it still anchors its
            // popup there.
            ViewGroup.LayoutParams spinnerLayoutParams = spinner.getLayoutParams();
            spinnerLayoutParams.width = 0;
            spinner.setLayoutParams(spinnerLayoutParams);

            // Set the popup background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                spinner.setPopupBackgroundDrawable(
                        new ColorDrawable(ContextCompat.getColor(view.getContext(), R.color.menu_background)));
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default value is read as a plain string.
        return a.getString(index);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a SavedState created by this class is unpacked; anything else goes to the
        // superclass unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Reapplies the saved value; a value no longer in the list is ignored.
        setValue(myState.value);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference gets its value back from storage through onSetInitialValue, so
        // nothing extra is saved.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }
        final SavedState myState = new SavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Clearing valueSet makes setValue commit even when the index matches. It also makes
        // getValue return null, so null is the fallback when nothing is persisted, and
        // setValue(null) then leaves nothing selected.
        valueSet = false;
        String value;
        if (restoreValue) {
            value = getPersistedString(getValue());
        } else {
            // This is the string produced by onGetDefaultValue.
            value = (String) defaultValue;
        }
        setValue(value);
    }
}
