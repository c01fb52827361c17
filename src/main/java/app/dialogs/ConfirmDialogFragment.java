package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obdalio.headuckblocker.dev.R;

import app.transition.o_2;

import u.i;
import u.m_2;

/**
 * Confirmation dialog with title and message. Only reqType 2 gets OK and Cancel buttons.
 * newInstance() always uses 2, so type 1 or any other shows title and message only.
 */
public final class ConfirmDialogFragment extends m_2 {
    public interface ConfirmListener {
        void onConfirmed(int aReqType, int aReqCode);
        void onCancelled(int aReqType);
    }

    public ConfirmListener listener;

    public ConfirmDialogFragment() {
    }

    @Override
    public final Dialog Z(Bundle aSavedInstanceState) {
        final int reqType = h_2.getInt("reqtype");
        final int reqCode = h_2.getInt("reqcode");
        final String title = h_2.getString("title");
        final String message = h_2.getString("message");

        /* Use the Builder class for convenient dialog construction */
        final i.a_2 builder = new i.a_2(i(), R.style.AlertDialogAppCompatStyle);
        // Set title and message
        builder.a.d = title;
        builder.a.f = message;

        switch (reqType) {
            case 2:
                builder.d(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int id) {
                        // The listener is told before the dialog is dismissed.
                        listener.onConfirmed(reqType, reqCode);
                        di.dismiss();
                    }
                });
                builder.c(R.string.cancel, new DialogInterface.OnClickListener() {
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
        return builder.a();
    }

    @Override
    public final void z() {
        listener = null;
        super.z();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Back or outside cancellation reports the stored reqtype, as the Cancel button does.
        final int type = h_2.getInt("reqtype");
        final int reqCode = h_2.getInt("reqcode");

        listener.onCancelled(type);
    }

    @Override
    public final void s(Context context) {
        super.s(context);
        try {
            // Instantiate the ConfirmListener parent interface so we can send events to the host
            listener = (ConfirmListener) i;
            if (listener == null) {
                listener = (ConfirmListener) context;
            }
        } catch (ClassCastException e) {
            // The context/fragment doesn't implement the interface.  Throw exception.
            throw new ClassCastException("Fragment / activity must implement AlertDialogListenerInterface");
        }
    }

    public static ConfirmDialogFragment newInstance(int aReqCode, String aTitle, final String aMessage, final o_2 aTargetFragment) {
        final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        final Bundle args = new Bundle();
        // 2 is both the stored reqtype and the target's request code, so buttons are always shown.
        final int REQ_TYPE = 2;
        args.putInt("reqtype", REQ_TYPE);
        args.putInt("reqcode", aReqCode);
        args.putString("title", aTitle);
        args.putString("message", aMessage);

        dialog.S(args);
        if (aTargetFragment != null) {
            dialog.i = aTargetFragment;
            dialog.k = REQ_TYPE;
        }
        return dialog;
    }
}
