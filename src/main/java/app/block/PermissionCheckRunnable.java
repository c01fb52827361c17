/*
 * Delivers the current grant state of a dialog listener's permissions to its activity as if a
 * request had finished. Each permission is checked with the package manager for the activity's own
 * package, in list order, and the results go to onRequestPermissionsResult with the original
 * request code, so the activity must implement that callback.
 */
package app.block;

import android.support.v4.app.ActivityCompat;
import android.content.pm.PackageManager;

public final class PermissionCheckRunnable implements Runnable {
    public final PermissionDialogListener dialogListener;

    public PermissionCheckRunnable(PermissionDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public final void run() {
        PermissionDialogListener listener = this.dialogListener;
        int[] results = new int[listener.permissions.length];
        PackageManager mgr = listener.activity.getPackageManager();
        String pkg = this.dialogListener.activity.getPackageName();

        int i = 0;
        int len = this.dialogListener.permissions.length;

        while (i < len) {
            results[i] = mgr.checkPermission(this.dialogListener.permissions[i], pkg);
            ++i;
        }

        ((ActivityCompat.OnRequestPermissionsResultCallback) listener.activity).onRequestPermissionsResult(listener.requestCode, listener.permissions, results);
    }
}
