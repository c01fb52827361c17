/*
 * Builds an AlertDialog with the app name as title, the about text as message and a single OK
 * button.
 */
package com.obdalio.headuckblocker;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.obdalio.headuckblocker.dev.R;

/**
 * The about dialog. Without the "about_noinit" argument it is the first-run greeting, which
 * starts with a welcome line.
 */
public class AboutFragment extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments count as false, so a fragment shown without a bundle gets the welcome
        // version.
        boolean noInit = args != null && args.getBoolean("about_noinit", false);
        String text = getString(R.string.about_text);
        if (!noInit) {
            // The welcome line comes first, separated from the about text by a blank line.
            text = getString(R.string.about_text_welcome) + "\n\n" + text;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
