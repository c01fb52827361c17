/*
 * Resets the stored blocked-item counters when the app's notification is tapped or swiped away,
 * and a tap also opens MainActivity. onReceive turns the broadcast action into a call to
 * clearNotificationCount, which picks the counter key from the notification type.
 */
package com.obdalio.headuckblocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obdalio.headuckblocker.MainActivity;

import app.block.Prefs;

import logging.Logger;
import logging.LoggerFactory;

public class BlockCounterReceiver extends BroadcastReceiver {
    public static final Logger logger = LoggerFactory.getLogger("BlockCounterReceiver");

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Extras are read only when an action is present; a broadcast missing either one is
        // ignored.
        Bundle extras = (action != null) ? intent.getExtras() : null;
        if ((action != null) && (extras != null)) {
            // Bundle.getInt returns 0 for an absent key, and clearNotificationCount maps 0 to the
            // shared app_num_msg counter.
            final int notificationType = extras.getInt("notificationType");
            if ("com.obdalio.headuckblocker.NOTIFICATION_CLICKED_ACTION".equals(action)) {
                clearNotificationCount(notificationType);
                Intent i = new Intent(context, MainActivity.class);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                // Starting an activity from a receiver's Context, which has no task of its own,
                // requires FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else if ("com.obdalio.headuckblocker.NOTIFICATION_DELETED_ACTION".equals(action)) {
                clearNotificationCount(notificationType);
            }
        }
    }

    /**
     * Resets the blocked-call counter (the shared key).
     */
    public static void resetBlockCount() {
        clearNotificationCount(0);
    }

    public static void clearNotificationCount(int type) {
        String prefName;
        // Type 45 resets app_num_msg_orglist and 40 resets app_num_msg_notify; any other value,
        // such as 0 from resetBlockCount, resets app_num_msg.
        switch (type) {
            case 45:
                prefName = "app_num_msg_orglist";
                break;
            case 40:
                prefName = "app_num_msg_notify";
                break;
            default:
                prefName = "app_num_msg";
        }
        long num = Prefs.getLong(prefName, 0L);
        // Writes only when the stored count is positive, e.g. 3 becomes 0; a count of 0 or a
        // negative value is left unchanged.
        if (num > 0) {
            Prefs.putLong(0L, prefName);
        }
    }
}
