/*
 * Asks for runtime permissions, with an optional explanation dialog, and checks grant results.
 * requestPermissions returns true at once when everything is already held. Otherwise it requests
 * the permissions, first showing a rationale dialog when the platform says one is due, and returns
 * false so the caller waits for onRequestPermissionsResult. Cancelling that dialog ends in a
 * PermissionDialogListener, which reports the current grant state back through the same callback.
 */
package app.block;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;

public final class PermissionUtil {
    /**
     * resId is the rationale message. Example: on API 22 or below, hasPermissions always reports
     * true, so this returns true without asking.
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode, int resId) {
        Context application = ObdaLioApplication.getInstance();
        String[] perms = permissions;
        Activity activity1 = activity;
        int requestCode1 = requestCode;
        // The check uses the application context, not the activity.
        if (!hasPermissions(application, permissions)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                boolean denied = false;
                String[] requested = perms;
                int len = requested.length;

                for(int i = 0; i < len; ++i) {
                    String permission = requested[i];
                    // The loop stops at the first permission that needs a rationale; one such
                    // permission is enough to show the dialog for the whole set.
                    if (Build.VERSION.SDK_INT >= 23) {
                        denied = activity.shouldShowRequestPermissionRationale(permission);
                    }

                    if (denied) {
                        denied = true;
                        break;
                    }
                }

                if (denied) {
                    showRationaleDialog(activity1, resId, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK repeats the same request with the same permissions and request
                            // code.
                            ActivityCompat.requestPermissions(activity1, perms, requestCode1);
                        }
                    }, new PermissionDialogListener(requestCode, activity, permissions));
                    return false;
                }
            }

            ActivityCompat.requestPermissions(activity1, perms, requestCode1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows the dialog at once and returns it; cancelListener is final because the cancel callback
     * below captures it.
     */
    public static AlertDialog showRationaleDialog(Context context, int msgId, DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogAppCompatStyle);
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.ok, okListener);
        builder.setNegativeButton(R.string.cancel, cancelListener);
        // cancelling the dialog acts like the cancel button
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Passes 0 rather than a button constant, since no button was pressed.
                cancelListener.onClick(dialog, 0);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * An empty array counts as all granted.
     */
    public static boolean allGranted(int[] grantResults) {
        for(int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stops at the first permission not granted; with no permissions it returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        } else {
            boolean allHeld = true;
            String[] toCheck = permissions;
            int count = permissions.length;

            for(int i = 0; i < count; ++i) {
                String permission = toCheck[i];
                int result = ContextCompat.checkSelfPermission(context, permission);
                boolean granted;
                if (result == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    granted = false;
                }

                if (!granted) {
                    allHeld = false;
                    break;
                }
            }

            return allHeld;
        }
    }
}
