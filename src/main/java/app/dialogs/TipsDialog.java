/*
 * Shows a static tips dialog: the dialog_tips layout inside an AlertDialog with a title and a
 * single OK button that dismisses the fragment. It uses the activity's inflater when an activity
 * is attached, and otherwise the fragment context's inflater with the application context for the
 * builder.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

public final class TipsDialog extends AppCompatDialogFragment  {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder;
        LayoutInflater factory;
        Activity activity = getActivity();

        // Falls back to the fragment context and the application context when no activity is
        // attached.
        if (activity != null) {
            factory = activity.getLayoutInflater();
            builder = new AlertDialog.Builder(activity, R.style.AlertDialogAppCompatStyle);
        } else {
            factory = LayoutInflater.from(getContext());
            builder = new AlertDialog.Builder(ObdaLioApplication.getAppContext(), R.style.AlertDialogAppCompatStyle);
        }

        View contents = factory.inflate(R.layout.dialog_tips, null);

        builder.setView(contents);
        // The only button; there is no cancel option, and OK simply dismisses.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TipsDialog.this.dismiss();
            }
        });

        builder.setTitle(R.string.dialog_tips_title );

        return builder.create();

    }
}
