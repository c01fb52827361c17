/*
 * Accepts broadcasts and ignores them all, since onReceive has an empty body.
 */
package com.obdalio.headuckblocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.Logger;
import logging.LoggerFactory;

public final class ReferrerReceiver extends BroadcastReceiver {
    public static final Logger logger = LoggerFactory.getLogger("ReferrerReceiver");

    @Override
    public final void onReceive(Context context, Intent intent) {
    }
}
