/*
 * Screens calls through Android's call screening API by asking a bound BlockService's block
 * processor what to do with each call. onCreate binds to BlockService and registers for sticky
 * EventBus events. Each IpcEvent, delivered on a background thread, publishes the current
 * BlockService and the blocking switch into shared fields. onScreenCall reads those fields, works
 * out the subscription in slot 1, asks getCallAction for an action string and turns it into a
 * CallResponse. Every path responds exactly once. onDestroy unregisters, unbinds and clears the
 * service references.
 */
package com.obdalio.headuckblocker.service.block;

import block.BlockProcessor;
import block.DeviceInterface;
import blocking.BlockServiceConnection;
import blocking.IpcEvent;

import de.greenrobot.event.EventBus;

import logging.Logger;
import logging.LoggerFactory;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.util.SparseIntArray;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.services.BlockService;

@TargetApi(Build.VERSION_CODES.Q)
public class ScreeningService extends CallScreeningService {
    public final static Logger logger = LoggerFactory.getLogger(ScreeningService.class.getSimpleName());

    public BlockService blockService = null;

    public BlockServiceConnection serviceConnection = null;

    /**
     * The held blockService is replaced by latestBlockService unless this is true, no rebind was
     * requested and a service is already held.
     */
    public boolean keepCurrentService = false;

    public boolean rebindRequested = false;

    public boolean blockingEnabled = false;

    /**
     * Volatile because the EventBus background thread writes it while onScreenCall reads it on
     * another thread.
     */
    public volatile BlockService latestBlockService = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Register for event delivery
        EventBus.getDefault().registerSticky(this, 1);
        // Skips binding again when a connection object already exists.
        if (serviceConnection == null) {
            rebindRequested = false;
            serviceConnection = new BlockServiceConnection(this);
            bindService(new Intent(this, BlockService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        try { // short pause after requesting the bind
            // Blocks the calling thread for 200 ms; an interruption is only printed and the
            // interrupt is not restored.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void onEventBackgroundThread(IpcEvent event) {
        latestBlockService = event.blockService;
        blockingEnabled = event.blockingEnabled;
    }

    @Override
    public final void onScreenCall(Call.Details details) {
        // Stays null when the call has no handle, and null is then passed on to getCallAction.
        String number = null;
        Uri handle = details.getHandle();
        if (handle != null) {
            number = details.getHandle().getSchemeSpecificPart();
        }
        CallScreeningService.CallResponse response;
        // Only incoming calls are screened; anything else is allowed
        if (((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ||
                details.getCallDirection() == Call.Details.DIRECTION_INCOMING) &&
                latestBlockService != null && blockingEnabled) {
            if (!keepCurrentService || rebindRequested ||
                    blockService == null) {
                blockService = latestBlockService;
            }
            if (blockService != null) {
                BlockProcessor processor = blockService.blockProcessor;
                DeviceInterface simManager = processor.deviceInterface;
                // Holds the subscription id whose slot in subIds is 1 and which has a telephony
                // manager; -1 means none or more than one. With {5→1, 7→0} it becomes 5, but with
                // {5→1, 8→1} it becomes -1.
                int sim1SubId = -1;
                if (simManager.subIds != null && simManager.subTelephonyManagers != null) {
                    for (int i = 0; i < simManager.subIds.size(); i++) {
                        int subId = simManager.subIds.keyAt(i);
                        if (simManager.subTelephonyManagers.get(subId) != null) {
                            int simSlot = simManager.subIds.get(subId, -1);
                            if (simSlot == 1) {
                                if (sim1SubId != -1) {
                                    // more than one subscription in this slot: none is used
                                    sim1SubId = -1;
                                    break;
                                }
                                sim1SubId = subId;
                            }
                        }
                    }
                }

                int sim1OnBlockSlot;
                SparseIntArray simIndices = processor.deviceInterface.subIds;
                if (simIndices == null) {
                    sim1OnBlockSlot = -1;
                } else {
                    // An unmapped sim1SubId (including -1) gives no slot (-1).
                    sim1OnBlockSlot = simIndices.get(sim1SubId, -1);
                }
                // Any negative slot is passed as -1. With sim1SubId 5 mapped to slot 1, the call
                // becomes getCallAction(1, 1, 5, 2, number).
                String action = processor.getCallAction(1, sim1OnBlockSlot >= 0 ? sim1OnBlockSlot : -1,
                        sim1SubId, 2, number);
                // Rejected calls are disallowed, rejected and not notified; silenced calls are only silenced
                boolean rejectCall = "CALL_SCREEN_REJECT".equals(action);
                boolean silenceCall = "CALL_SCREEN_SILENT".equals(action);
                CallResponse.Builder builder = new CallResponse.Builder()
                        .setDisallowCall(rejectCall)
                        .setRejectCall(rejectCall)
                        .setSkipNotification(rejectCall)
                        .setSkipCallLog(false);
                // setSilenceCall is applied only on Q and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setSilenceCall(silenceCall);
                }
                response = builder.build();

                respondToCall(details, response);
                // Returns so the allow response below is not sent for the same call.
                return;
            }
        }
        // Do not block the call
        CallResponse.Builder builder = new CallResponse.Builder()
                .setDisallowCall(false)
                .setRejectCall(false)
                .setSkipNotification(false)
                .setSkipCallLog(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setSilenceCall(false);
        }
        response = builder.build();
        respondToCall(details, response);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Notifies the application only when the last event had blocking enabled.
        if (blockingEnabled) {
            ObdaLioApplication.onScreeningServiceDestroyed();
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        latestBlockService = null;
        blockService = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
