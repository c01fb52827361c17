/*
 * Keeps a persistent count of blocked items under the "app_num_msg" preference, with static
 * helpers to add one, read it and clear it. The receiver clears the count when a broadcast reports
 * that the notification was clicked or dismissed, and a click also opens the launcher activity.
 */
package com.obdalio.headuckblocker.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdalio.headuckblocker.AppPrefs;
import com.obdalio.headuckblocker.MainActivity;

public class BlockCounterReceiver extends BroadcastReceiver {

    static final logging.Logger logger = logging.LoggerFactory.getLogger("BlockCounterReceiver");

    public static void incrementBlockCount() {
        long num = AppPrefs.getLong("app_num_msg", 0);
        num++;
        AppPrefs.setLong("app_num_msg", num);

    }

    public static void resetBlockCount() {
        // Reads first so that a write only happens when there is a positive count; a zero or
        // negative stored value is left as it is.
        long num = AppPrefs.getLong("app_num_msg", 0);
        if (num > 0)
            AppPrefs.setLong("app_num_msg", 0);
    }

    public static int getBlockCount() {
        // The stored value is a long, so the cast keeps only its low 32 bits.
        return (int) AppPrefs.getLong("app_num_msg", 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            logger.c("Null action received");
            return;
        }

        if ("com.obdalio.headuckblocker.NOTIFICATION_CLICKED_ACTION".equals(action)) {
            resetBlockCount();
            Intent i = new Intent(context, MainActivity.class);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // A receiver's context is not an activity, so starting an activity from it requires
            // the new-task flag.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if ("com.obdalio.headuckblocker.NOTIFICATION_DELETED_ACTION".equals(action)) {
            resetBlockCount();
        } else {
            logger.b("Invalid action {} received.", action);
        }
    }
}
