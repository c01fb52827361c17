/*
 * Base of the telephony access strategies: a subclass fixes the API level it targets and may
 * override isAvailable and vetoesEndCall, while this base reports itself unavailable and never
 * ends a call.
 */
package block;

import android.content.Context;

/**
 * How DeviceInterface may end a call besides the hidden ITelephony: this base, used up to API 25,
 * has no other way. A subclass that ends the call itself vetoes the ITelephony path.
 */
public class BaseTelephonyAccess {

    protected final Context context;
    /** The API level of the telecom calls this access uses; 0 for none. */
    protected final int level;

    public BaseTelephonyAccess(Context context, int level) {
        this.context = context;
        this.level = level;
    }

    /**
     * Always false here; ModernTelephonyAccess overrides it to check its service and permission.
     */
    public boolean isAvailable() {
        return false;
    }

    /** Ends the call if it can, and then returns true so the ITelephony path is skipped. */
    public boolean vetoesEndCall() {
        return false;
    }
}
