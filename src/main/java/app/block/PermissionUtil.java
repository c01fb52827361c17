package app.block;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;

public final class PermissionUtil {
    /**
     * Returns true only when every permission is already held, including an empty array. Otherwise
     * the request is asynchronous and the call returns false.
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode, int resId) {
        Context application = ObdaLioApplication.getInstance();
        String[] perms = permissions;
        Activity activity1 = activity;
        int requestCode1 = requestCode;
        if (!hasPermissions(application, permissions)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                boolean denied = false;
                String[] requested = perms;
                int len = requested.length;

                // Stops at the first permission that needs a rationale. Rationale checks run only
                // on API 23 and above.
                for(int i = 0; i < len; ++i) {
                    String permission = requested[i];
                    if (Build.VERSION.SDK_INT >= 23) {
                        denied = activity.shouldShowRequestPermissionRationale(permission);
                    }

                    if (denied) {
                        denied = true;
                        break;
                    }
                }

                // If any permission needs a rationale, the request waits for the dialog. OK
                // requests the permissions, and cancel goes to PermissionDialogListener.
                if (denied) {
                    showRationaleDialog(activity1, resId, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            g.b_2.a(requestCode1, activity1, perms);
                        }
                    }, new PermissionDialogListener(requestCode, activity, permissions));
                    return false;
                }
            }

            g.b_2.a(requestCode1, activity1, perms);
            return false;
        } else {
            return true;
        }
    }

    public static u.i showRationaleDialog(Context context, int msgId, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        u.i.a_2 builder = new u.i.a_2(context, R.style.AlertDialogAppCompatStyle);
        builder.b(msgId);
        builder.d(R.string.ok, okListener);
        builder.c(R.string.cancel, cancelListener);
        // cancelling the dialog acts like the cancel button
        builder.a.k = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                cancelListener.onClick(dialog, 0);
            }
        };
        u.i dialog = builder.a();
        dialog.show();
        return dialog;
    }

    public static boolean allGranted(int[] grantResults) {
        // An empty array counts as all granted.
        for(int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // API 22 and below always reports every permission as held.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        } else {
            boolean allHeld = true;
            String[] toCheck = permissions;
            int count = permissions.length;

            // Returns at the first permission not granted.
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
