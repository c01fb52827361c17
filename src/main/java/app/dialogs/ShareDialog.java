/*
 * Builds a share dialog where the user either picks a preset message from a spinner or types one,
 * then sends that text with a store link through the system share chooser. Two radio buttons
 * record which source is active. Touching the text field checks the input radio, and touching the
 * spinner checks the select radio and hides the keyboard. Each handler sets both radios, one on
 * and one off. The share button builds the text from the active source and opens an ACTION_SEND
 * chooser, and both buttons dismiss the fragment.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import fr.ganfra.materialspinner.MaterialSpinner;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import logging.Logger;
import logging.LoggerFactory;

public final class ShareDialog extends AppCompatDialogFragment implements AdapterView.OnItemSelectedListener, MaterialSpinner.OnTouchDownListener {

    public static final Logger log = LoggerFactory.getLogger("DialogShare");

    /**
     * Set in onCreateDialog, like the view fields below, so hideKeyboard and the listeners only
     * work after the dialog has been created.
     */
    public InputMethodManager inputMethodManager;
    public MaterialSpinner spinner;
    public RadioButton selectRadio;
    public RadioButton inputRadio;
    public MaterialEditText messageInput;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder;
        LayoutInflater factory;
        Activity activity = getActivity();
        // Fetched before any view exists, so it is ready when the spinner listeners call
        // hideKeyboard.
        inputMethodManager  = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);


        // With no activity attached, the fragment context's inflater is used and the builder falls
        // back to the application context.
        if (activity != null) {
            factory = activity.getLayoutInflater();
            builder = new AlertDialog.Builder(activity, R.style.AlertDialogAppCompatStyle);
        } else {
            factory = LayoutInflater.from(getContext());
            builder = new AlertDialog.Builder(ObdaLioApplication.getAppContext(), R.style.AlertDialogAppCompatStyle);
        }

        View contents = factory.inflate(R.layout.dialog_share, null);

        spinner = (MaterialSpinner) contents.findViewById(R.id.share_msg_spinner);
        spinner.setOnItemSelectedListener(this);
        spinner.setOnTouchDownListener(this);
        // Entries come from array_about_msg; the share handler treats position 0 as no message.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_about_msg, getResources().getStringArray(R.array.array_about_msg));
        spinner.setAdapter(adapter);

        messageInput = (MaterialEditText) contents.findViewById(R.id.share_msg_input);
        messageInput.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NONE);

        // Touching the text input switches the selection to the input option
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN switches the radios, and returning false lets the field still
                // handle the touch, so it takes focus as usual.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The radio fields are assigned a few lines below, but this runs only on a
                    // later touch, when they are already set.
                    selectRadio.setChecked(false);
                    inputRadio.setChecked(true);
                }
                return false;
            }
        });

        selectRadio = (RadioButton)contents.findViewById(R.id.share_radio_select);
        inputRadio = (RadioButton)contents.findViewById(R.id.share_radio_input);

        builder.setView(contents);
        builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));

                    String msgString = null;
                    if (selectRadio.isChecked()) {
                        Object msg = spinner.getSelectedItem();
                        int position = spinner.getSelectedItemPosition();
                        // Position 0 is skipped, so choosing the first entry shares the link
                        // alone; the instanceof test also rules out null.
                        if ((position > 0) && (msg != null) && (msg instanceof String)) {
                            msgString = (String) msg;
                        }
                    } else {
                        // May be an empty string, which the check below then drops.
                        msgString = messageInput.getText().toString();
                    }

                    StringBuilder sb = new StringBuilder();
                    // For example, "Try this" gives "Try this " followed by the store URL and
                    // package_name; null or empty text gives the URL alone.
                    if ((msgString != null) && (msgString.length() > 0)) {
                        sb.append(msgString);
                        sb.append(" ");
                    }
                    sb.append("https://play.google.com/store/apps/details?id=");
                    sb.append(getResources().getString(R.string.package_name));

                    emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                    startActivity((Intent.createChooser(emailIntent, ShareDialog.this.getResources().getText(R.string.title_share_chooser))));
                } catch (Exception e) {
                    // Ignore failure to start the chooser
                }
                // Runs whether or not the chooser started, because the catch above swallows any
                // exception.
                ShareDialog.this.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ShareDialog.this.dismiss();
            }
        });


        builder.setTitle(R.string.text_share_title );

        return builder.create();
    }

    @Override
    public void onTouchDown() {
        hideKeyboard();
        selectRadio.setChecked(true);
        inputRadio.setChecked(false);
    }

    /**
     * The keyboard is hidden only if the text field had focus. Focus is cleared first, then the
     * field's window token is used to close the soft input. If the field was not focused, nothing
     * happens.
     */
    public void hideKeyboard() {
        IBinder imeToken = null;
        if (messageInput.hasFocus()) {
            messageInput.clearFocus();
            imeToken = messageInput.getWindowToken();
        }
        if (imeToken != null) {
            inputMethodManager.hideSoftInputFromWindow(imeToken, 0);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        hideKeyboard();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        hideKeyboard();
    }

}
