/*
 * Wraps the service's Context so it can be passed as DeviceInterface's CallHost, adding no
 * behaviour of its own.
 */
package block;

import android.content.Context;

/**
 * The block service as DeviceInterface and BlockProcessor see it: the context their status
 * broadcasts are sent from.
 */
public final class ServiceContext implements DeviceInterface.CallHost {

    public final Context context;

    public ServiceContext(Context context) {
        this.context = context;
    }
}
