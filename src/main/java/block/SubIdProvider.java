package block;

import android.util.SparseIntArray;

/**
 * Lists the active subscriptions: subscription id to SIM slot.
 */
public interface SubIdProvider {

    /** Never null; empty when no subscription is known. */
    SparseIntArray getSubIds();
}
