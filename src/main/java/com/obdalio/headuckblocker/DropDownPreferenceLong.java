/*
 * Offers a choice among labelled long values through a hidden, zero-width spinner placed inside
 * the preference row; clicking the row opens the spinner's popup. Values are parsed with
 * Long.parseLong from the entryValues attribute and paired by index with the entries labels. The
 * choice is held as selectedIndex plus valueSet, persisted with persistLong and shown as the
 * summary. Spinner picks pass the change listener and an optional guard before selectIndex commits
 * them. Unlike the string version, it sends no dependency notice, keeps getValue and setValue
 * private, and does not move the spinner back after a pick is turned down.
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

import com.obdalio.headuckblocker.dev.R;

import java.util.ArrayList;

import logging.Logger;
import logging.LoggerFactory;

public class DropDownPreferenceLong extends Preference {
    static final Logger log = LoggerFactory.getLogger("DropDownPreferenceLong");

    /**
     * Carries the selected long across recreation; it is written after the superclass data and
     * read back in the same order.
     */
    private static class SavedState extends BaseSavedState {
        public static final Creator<DropDownPreferenceLong.SavedState> CREATOR = new Creator<DropDownPreferenceLong.SavedState>() {
            @Override
            public DropDownPreferenceLong.SavedState createFromParcel(Parcel source) {
                return new DropDownPreferenceLong.SavedState(source);
            }

            @Override
            public DropDownPreferenceLong.SavedState[] newArray(int size) {
                return new DropDownPreferenceLong.SavedState[size];
            }
        };
        long value;
        SavedState(Parcel source) {
            super(source);
            value = source.readLong();
        }
        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeLong(value);
        }
    }

    /**
     * Holds the parsed values in the same order as the adapter's labels.
     */
    private final ArrayList<Long> entryValues = new ArrayList<Long>();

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
    private AppCompatSpinner spinner;

    public DropDownPreferenceLong(Context context) {
        this(context, null);
    }

    public DropDownPreferenceLong(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public DropDownPreferenceLong(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DropDownPreferenceLong(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.context = context;

        adapter = new DropDownAdapter(this.context);
        spinner = new AppCompatSpinner(context, attrs);
        spinner.setVisibility(View.INVISIBLE);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The click sound is played by hand because the spinner's own sound effects are
                // switched off below.
                spinner.playSoundEffect(SoundEffectConstants.CLICK);
                long value = entryValues.get(pos);
                // The first selection is taken without asking the change listener
                if (!valueSet || pos != selectedIndex && callChangeListener(value)) {
                    selectIndex(pos);
                }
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

        TypedArray a = context
                .obtainStyledAttributes(attrs, R.styleable.DropDownPreference, defStyleAttr, defStyleRes);
        CharSequence[] entryList = a.getTextArray(R.styleable.DropDownPreference_android_entries);
        CharSequence[] valueList = a.getTextArray(R.styleable.DropDownPreference_android_entryValues);
        a.recycle();

        // If either attribute is missing, the list stays empty and an error is logged.
        if (entryList != null && valueList != null) {
            for (int i = 0; i < entryList.length; i++) {
                if (i >= valueList.length) break;
                String entry = entryList[i].toString();
                // A value that is not numeric throws NumberFormatException during construction.
                long value = Long.parseLong(valueList[i].toString());
                adapter.add(entry);
                entryValues.add(value);
            }
        } else {
            log.error("Null entries / entryValues attribute under DropDownPreference");
        }
    }

    private long getValue() {
        // Returns 0 before any selection, the same as a selected value of 0.
        return valueSet ? entryValues.get(selectedIndex) : 0;
    }

    /**
     * pos must be a valid index, or entryValues.get throws. If the guard refuses, nothing is
     * changed or persisted.
     */
    public final void selectIndex(int pos) {
        long value = entryValues.get(pos);
        if (guard == null || guard.canChange()) {
            spinner.setSelection(pos);
            setSummary(adapter.getItem(pos));

            // Listeners are notified only when the index changes; the value is persisted on every
            // commit.
            if (pos != selectedIndex) notifyChanged();

            selectedIndex = pos;
            valueSet = true;
            persistLong(value);
        }
    }

    public interface SelectionGuard {
        boolean canChange();
    }

    private void setValue(Long value) {
        // indexOf compares boxed Longs by value, so 5L matches the parsed 5. A null value, or one
        // not in the list, leaves the selection as it is.
        int pos = entryValues.indexOf(value);
        if (pos < 0) return;
        if (!valueSet || pos != selectedIndex) selectIndex(pos);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        if (!view.equals(spinner.getParent())) {
            if (spinner.getParent() != null) {
                ((ViewGroup)(spinner.getParent())).removeView(spinner);
            }
            ((ViewGroup)view).addView(spinner, 0);
            // Zero width keeps the spinner from taking room in the row while it still anchors its
            // popup there.
            ViewGroup.LayoutParams spinnerLayoutParams = spinner.getLayoutParams();
            spinnerLayoutParams.width = 0;
            spinner.setLayoutParams(spinnerLayoutParams);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                spinner.setPopupBackgroundDrawable(
                        new ColorDrawable(ContextCompat.getColor(view.getContext(), R.color.menu_background)));
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default attribute must be a numeric string; a missing or non-numeric one makes
        // parseLong throw.
        return Long.parseLong(a.getString(index));
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a SavedState created by this class is unpacked; anything else goes to the
        // superclass unchanged.
        if (state == null || !state.getClass().equals(DropDownPreferenceLong.SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }
        DropDownPreferenceLong.SavedState myState = (DropDownPreferenceLong.SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // The saved long is boxed for setValue; a value no longer in the list is ignored.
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
        final DropDownPreferenceLong.SavedState myState = new DropDownPreferenceLong.SavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The current value, or 0 before any selection, is the fallback for a missing persisted
        // long. valueSet is not cleared here, so a value whose index is already selected is not
        // committed again.
        setValue(restoreValue ? getPersistedLong(getValue()) : (Long)defaultValue);
    }
}
