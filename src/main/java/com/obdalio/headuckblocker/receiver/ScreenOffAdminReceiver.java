/*
 * Subclasses DeviceAdminReceiver with empty enable and disable callbacks, so turning it on or off
 * as a device administrator does no extra work here.
 */
package com.obdalio.headuckblocker.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import logging.Logger;
import logging.LoggerFactory;

public class ScreenOffAdminReceiver extends DeviceAdminReceiver {
    public static final Logger logger = LoggerFactory.getLogger("ScreenOffAdminReceiver");

    @Override
    public final void onEnabled(Context context, Intent intent) {
    }

    @Override
    public final void onDisabled(Context context, Intent intent) {
    }
}
