/*
 * Stand-in for com.rengwuxian.materialedittext.MaterialEditText (an edit-text widget library that
 * no registry serves): a plain EditText with only the members the app calls. The floating label
 * is kept as a mode; a plain EditText draws none.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaterialEditText extends EditText {
    public static final int FLOATING_LABEL_NONE = 0;

    private int floatingLabel = FLOATING_LABEL_NONE;

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatingLabel(int mode) {
        floatingLabel = mode;
    }
}
