/*
 * Immutable event carrying the block service reference and whether blocking is on.
 */
package blocking;

import com.obdalio.headuckblocker.services.BlockService;

/**
 * Posted sticky on the event bus by the block service: itself when it starts, null when it stops,
 * so the call screening service in the same process can reach it.
 */
public final class IpcEvent {

    /**
     * Null when the service has stopped, so a receiver must check it before calling in.
     */
    public final BlockService blockService;
    public final boolean blockingEnabled;

    public IpcEvent(BlockService blockService, boolean blockingEnabled) {
        this.blockService = blockService;
        this.blockingEnabled = blockingEnabled;
    }
}
