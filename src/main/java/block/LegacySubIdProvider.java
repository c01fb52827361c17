/*
 * Builds the subscription-id-to-slot map by calling the hidden static getSubId reflectively for
 * slots 0 and 1.
 */
package block;

import android.telephony.SubscriptionManager;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

/**
 * API 21: the subscription ids of slots 0 and 1 through the hidden SubscriptionManager.getSubId(int).
 */
public final class LegacySubIdProvider implements SubIdProvider {

    @Override
    public SparseIntArray getSubIds() {
        SparseIntArray subIds = new SparseIntArray(3);
        try {
            Method getSubId = SubscriptionManager.class.getMethod("getSubId", int.class);
            for (int slot = 0; slot < 2; slot++) {
                Object ids = getSubId.invoke(null, slot);
                // Handles both long[] and int[] results; only the first id of a slot is kept, and
                // a missing or empty array skips the slot.
                if (ids instanceof long[] && ((long[]) ids).length > 0) {
                    long id = ((long[]) ids)[0];
                    // Negative ids and ids too large for an int are dropped before the cast.
                    if (id >= 0 && id < Integer.MAX_VALUE) {
                        subIds.put((int) id, slot);
                    }
                } else if (ids instanceof int[] && ((int[]) ids).length > 0 && ((int[]) ids)[0] >= 0) {
                    subIds.put(((int[]) ids)[0], slot);
                }
            }
        } catch (Exception e) {
            // A reflection failure returns whatever slots were read before it.
            DeviceInterface.LOG.ex(e);
        }
        return subIds;
    }
}
