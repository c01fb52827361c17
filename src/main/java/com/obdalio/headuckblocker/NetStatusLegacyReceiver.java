/*
 * Turns every broadcast it receives into one ACTION_UPDATE_NET_RECEIVER start of
 * JobScheduleService through ServiceStarter.
 */
package com.obdalio.headuckblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import base.ServiceStarter;

/**
 * Below API 24: while JobScheduleService has it enabled, a connectivity change makes the
 * scheduler check the jobs that wait for a network.
 */
public class NetStatusLegacyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent is not read, so every delivered broadcast causes the same call.
        Intent serviceIntent = new Intent(context, JobScheduleService.class);
        serviceIntent.setAction("com.obdalio.headuckblocker.ACTION_UPDATE_NET_RECEIVER");
        ServiceStarter.startService(context, serviceIntent);
    }
}
