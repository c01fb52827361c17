/*
 * Runnable that locks the screen once the block service's UI work has wound down, using the device
 * policy manager only when the app is an active device admin.
 */
package block;

import android.content.ComponentName;
import android.content.Context;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.receiver.ScreenOffAdminReceiver;

/**
 * Ends the UI sequence of blocked calls: a screen that was off when the first of them rang is
 * locked again, where the user made the app a device admin.
 */
public final class ClearTask implements Runnable {

    private final BlockProcessor processor;

    public ClearTask(BlockProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void run() {
        DeviceInterface device = processor.deviceInterface;
        // Does nothing while uiDepth is above 0 or the pending flag is set, and also when the
        // processor has no device or counters yet.
        if (device == null || processor.counters == null || processor.counters.uiDepth > 0 || device.m_pendingFlag) {
            return;
        }
        // Set before locking so that a second run of this task does not lock again until the flag
        // is cleared.
        device.m_pendingFlag = true;
        Context context = ObdaLioApplication.getAppContext();
        if (DeviceInterface.s_devicePolicyManager != null && DeviceInterface.s_devicePolicyManager
                .isAdminActive(new ComponentName(context, ScreenOffAdminReceiver.class))) {
            DeviceInterface.s_devicePolicyManager.lockNow();
        }
    }
}
