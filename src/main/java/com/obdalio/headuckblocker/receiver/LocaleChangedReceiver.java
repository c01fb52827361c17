/*
 * Rebuilds the app's notification channels when the system locale changes, and does nothing on API
 * 25 and below, where channels do not exist.
 */
package com.obdalio.headuckblocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.notification.ChannelNotificationSender;

public class LocaleChangedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT <= 25) {
            return;
        }
        // Re-create the notification channels on locale change
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            ChannelNotificationSender.createNotificationChannels(context, false);
        }
    }
}
