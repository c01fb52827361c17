/*
 * Runnable that undoes both registrations of a SerialMediaReceiver: the broadcast registration and
 * the media-button registration with AudioManager.
 */
package block;

import android.content.ComponentName;
import android.content.Context;

import com.obdalio.headuckblocker.ObdaLioApplication;

/**
 * Takes back a media button receiver that was armed for one key press.
 */
public final class ReceiverTimeoutTask implements Runnable {

    private final DeviceInterface.SerialMediaReceiver receiver;

    public ReceiverTimeoutTask(DeviceInterface.SerialMediaReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        Context context = ObdaLioApplication.getAppContext();
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            DeviceInterface.LOG.ex(e);
        }
        DeviceInterface.s_audioManager.unregisterMediaButtonEventReceiver(new ComponentName(
                context.getPackageName(), DeviceInterface.SerialMediaReceiver.class.getName()));
    }
}
