/*
 * Keeps CheckBoxPreference's checked state and behaviour and only swaps the widget for
 * pref_widget_switch, set in the constructor that XML inflation calls.
 */
package com.obdalio.headuckblocker;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.obdalio.headuckblocker.dev.R;

/**
 * A check box preference shown with a switch.
 */
public class SwitchPreferenceCompat extends CheckBoxPreference {
    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.pref_widget_switch);
    }
}
