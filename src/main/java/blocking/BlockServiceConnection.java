/*
 * ServiceConnection whose only effect is to flip the screening service's rebindRequested flag.
 */
package blocking;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obdalio.headuckblocker.service.block.ScreeningService;

/**
 * Keeps the block service bound, and so running, while the call screening service lives. The
 * service itself arrives through IpcEvent; a lost connection asks for the next one.
 */
public final class BlockServiceConnection implements ServiceConnection {

    private final ScreeningService screeningService;

    public BlockServiceConnection(ScreeningService screeningService) {
        this.screeningService = screeningService;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Cleared on connect; the binder itself is not used.
        screeningService.rebindRequested = false;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Set when the connection to the block service is lost, so the screening service knows to
        // bind again.
        screeningService.rebindRequested = true;
    }
}
