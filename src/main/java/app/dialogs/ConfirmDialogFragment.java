/*
 * Shows a confirmation dialog and reports the user's choice back to whoever opened it. newInstance
 * puts the title, the message, the caller's request code and request type 2 into the arguments,
 * and can record a target fragment. onAttach picks the listener: the target fragment if one is
 * set, otherwise the host activity. onCreateDialog reads the arguments back to build the dialog.
 * OK reports onConfirmed with the type and code. Cancel and Back both report onCancelled with only
 * the type.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obdalio.headuckblocker.dev.R;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

public final class ConfirmDialogFragment extends AppCompatDialogFragment {
    public interface ConfirmListener {
        void onConfirmed(int aReqType, int aReqCode);
        void onCancelled(int aReqType);
    }

    /**
     * Set in onAttach and cleared in onDetach. The button handlers and onCancel call it, so they
     * rely on the fragment still being attached.
     */
    public ConfirmListener listener;

    public ConfirmDialogFragment() {
    }

    @Override
    public final Dialog onCreateDialog(Bundle aSavedInstanceState) {
        final int reqType = getArguments().getInt("reqtype");
        final int reqCode = getArguments().getInt("reqcode");
        final String title = getArguments().getString("title");
        final String message = getArguments().getString("message");

        /* Use the Builder class for convenient dialog construction */
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogAppCompatStyle);
        // Set title and message
        builder.setTitle(title);
        builder.setMessage(message);

        // Only type 2 gets OK and Cancel buttons. Type 1, or any other value, gives a dialog with
        // just a title and message, which the user can only close by cancelling it.
        switch (reqType) {
            case 2:
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int id) {
                        listener.onConfirmed(reqType, reqCode);
                        di.dismiss();
                    }
                });
                // dismiss() does not fire the cancel callback, so pressing this button reports
                // onCancelled once, and onCancel does not report it a second time.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int id) {
                        listener.onCancelled(reqType);
                        di.dismiss();
                    }
                });
                break;
            case 1:
            default:
                break;
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public final void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        final int type = getArguments().getInt("reqtype");
        final int reqCode = getArguments().getInt("reqcode");

        listener.onCancelled(type);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Instantiate the ConfirmListener parent interface so we can send events to the host
            listener = (ConfirmListener) getTargetFragment();
            // The target fragment wins when one is set. Otherwise the host activity, passed in as
            // context, must implement the interface; if it does not, the cast fails and is
            // rethrown with a fixed message.
            if (listener == null) {
                listener = (ConfirmListener) context;
            }
        } catch (ClassCastException e) {
            // The context/fragment doesn't implement the interface.  Throw exception.
            throw new ClassCastException("Fragment / activity must implement AlertDialogListenerInterface");
        }
    }

    public static ConfirmDialogFragment newInstance(int aReqCode, String aTitle, final String aMessage, final Fragment aTargetFragment) {
        final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        final Bundle args = new Bundle();
        // The type is fixed at 2, so every dialog made here gets both buttons. The same value is
        // also used as the target fragment's request code, while aReqCode travels only in the
        // arguments.
        final int REQ_TYPE = 2;
        args.putInt("reqtype", REQ_TYPE);
        args.putInt("reqcode", aReqCode);
        args.putString("title", aTitle);
        args.putString("message", aMessage);

        dialog.setArguments(args);
        if (aTargetFragment != null) {
            dialog.setTargetFragment(aTargetFragment, REQ_TYPE);
        }
        return dialog;
    }
}
