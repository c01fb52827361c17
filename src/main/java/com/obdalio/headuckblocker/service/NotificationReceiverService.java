/*
 * A notification listener that switches the system interruption filter when asked by an
 * ACTION_REQUEST_INTERRUPTION_FILTER start intent. It puts the previous filter back on
 * ACTION_RESTORE_INTERRUPTION_FILTER. interruptionFilter tracks the current filter, taken on bind
 * and updated on each change, and savedInterruptionFilter holds the value to restore. A restore
 * works only after a successful request. Creation and destruction are reported to
 * BlockServiceBroadcastReceiver as codes 1 and 2.
 */
package com.obdalio.headuckblocker.service;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.receiver.BlockServiceBroadcastReceiver;

import logging.Logger;
import logging.LoggerFactory;

@TargetApi(21)
public class NotificationReceiverService extends NotificationListenerService {
    public static final Logger logger = LoggerFactory.getLogger("NotificationService");

    /**
     * -1 means nothing is saved. Any other value is the filter a restore will request.
     */
    public int savedInterruptionFilter = -1;
    /**
     * 0 equals INTERRUPTION_FILTER_UNKNOWN, so until onBind or a change callback sets it, requests
     * are skipped.
     */
    public int interruptionFilter = 0;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.obdalio.headuckblocker.ACTION_REQUEST_INTERRUPTION_FILTER".equals(intent.getAction())) {
                if (intent.hasExtra("filtertype")) {
                    int filterType = intent.getIntExtra("filtertype", NotificationListenerService.INTERRUPTION_FILTER_NONE);
                    // Only ALL, PRIORITY, NONE and ALARMS (1 to 4) are honoured.
                    if (filterType == NotificationListenerService.INTERRUPTION_FILTER_ALL ||
                        filterType == NotificationListenerService.INTERRUPTION_FILTER_PRIORITY ||
                        filterType == NotificationListenerService.INTERRUPTION_FILTER_NONE ||
                        filterType == NotificationListenerService.INTERRUPTION_FILTER_ALARMS) { // exclude INTERRUPTION_FILTER_UNKNOWN
                        // While a saved value exists, further requests are ignored, so the first
                        // saved filter survives until a restore.
                        if (savedInterruptionFilter == -1) {
                            // Example: the current filter is ALL (1) and NONE (3) is requested.
                            // Then 1 is saved and 3 is applied, and a later restore requests 1 and
                            // clears the saved value.
                            if (interruptionFilter > 0) {
                                savedInterruptionFilter = interruptionFilter;
                                try {
                                    requestInterruptionFilter(filterType);
                                } catch (SecurityException e) {
                                    // If the request is refused, the saved value is cleared so
                                    // that a restore does not apply a filter that was never
                                    // changed.
                                    savedInterruptionFilter = -1;
                                }
                            }
                        }
                    }

                }
            } else if ("com.obdalio.headuckblocker.ACTION_RESTORE_INTERRUPTION_FILTER".equals(intent.getAction())) {
                if (savedInterruptionFilter != -1) {
                    try {
                        requestInterruptionFilter(savedInterruptionFilter);
                    } catch (SecurityException e) {
                    }
                    // The saved value is cleared even when the restore request throws, so a failed
                    // restore is not retried.
                    savedInterruptionFilter = -1;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        sendStatusBroadcast(1);
    }

    @Override
    public final void onDestroy() {
        sendStatusBroadcast(2);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        IBinder binder = super.onBind(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Captures the filter in force when the listener connects, which is the value a later
            // request will save.
            interruptionFilter = getCurrentInterruptionFilter();
        }
        return binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public final void onNotificationPosted(StatusBarNotification statusBarNotification) {
        // DO NOT do anything here!! *************
    }

    @Override
    public final void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        // DO NOT do anything here!! *************
    }

    @Override
    public final void onInterruptionFilterChanged(int interruptionFilter) {
        // Keeps the tracked value current, including changes made by the user or by this service's
        // own requests.
        this.interruptionFilter = interruptionFilter;
    }

    public final void sendStatusBroadcast(int code) {
        ComponentName componentName = new ComponentName(ObdaLioApplication.getAppContext(), BlockServiceBroadcastReceiver.class);
        Intent startBroadcastIntent = new Intent();
        startBroadcastIntent.setAction("com.obdalio.headuckblocker.notificationService.action.STATUS");
        startBroadcastIntent.setComponent(componentName);
        startBroadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startBroadcastIntent.putExtra("Code", code);
        startBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        String requiredPermission = "com.obdalio.headuckblocker.permission.READ_PHONE_STATE";
        // Explicit component plus a receiver permission: only BlockServiceBroadcastReceiver gets
        // the broadcast, and only if it holds this permission.
        sendBroadcast(startBroadcastIntent, requiredPermission);
    }
}
