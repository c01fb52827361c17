/*
 * Looks up the package's launch intent and starts it in a cleared task.
 */
package com.obdalio.headuckblocker;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app afresh from its launcher screen, so every screen takes a new setting.
 */
public class AppRestarter {
    public static void restart(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            // NEW_TASK together with CLEAR_TASK removes the task's existing activities, so the
            // launcher screen starts alone.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        // Finishes the calling activity even when no launch intent exists.
        activity.finish();
    }
}
