/*
 * An ArrayAdapter that starts empty and uses the platform's simple spinner layouts for the closed
 * item and the open list.
 */
package com.obdalio.headuckblocker;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The labels of a drop-down preference, shown by its hidden spinner.
 */
public class DropDownAdapter extends ArrayAdapter<String> {
    public DropDownAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
