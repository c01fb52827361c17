/*
 * Click listener that does nothing; the report snackbars use it for their undo action, and what
 * undo means is left to each snackbar's dismiss callback.
 */
package com.obdalio.headuckblocker.view;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        // NO OP
    }
}
