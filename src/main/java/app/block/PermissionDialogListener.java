/*
 * Holds the activity, permissions and request code of a pending permission request, so a dismissed
 * rationale dialog can still answer it. A click queues a PermissionCheckRunnable on the main
 * looper rather than running it inside the dialog callback. It does nothing when the activity
 * cannot take the result.
 */
package app.block;

import android.support.v4.app.ActivityCompat;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Handles a rationale dialog that was cancelled. Only activities implementing ActivityCompat.OnRequestPermissionsResultCallback receive a
 * result.
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public final String[] permissions;

    public final int requestCode;

    public PermissionDialogListener(int requestCode, Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.activity instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
            Handler handler = new Handler(Looper.getMainLooper());
            PermissionCheckRunnable checkRunnable = new PermissionCheckRunnable(this);
            handler.post(checkRunnable);
        }

    }
}
