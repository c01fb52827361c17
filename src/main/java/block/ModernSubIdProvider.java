/*
 * Implements both SubIdProvider and RoamingChecker on a SubscriptionManager obtained from the
 * application context.
 */
package block;

import android.annotation.TargetApi;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.SparseIntArray;

import com.obdalio.headuckblocker.ObdaLioApplication;

import java.util.List;

/**
 * API 22 and later: the active subscriptions from SubscriptionManager, which also tells roaming per
 * subscription.
 */
@TargetApi(22)
public final class ModernSubIdProvider implements SubIdProvider, RoamingChecker {

    /**
     * Fetched anew on every use rather than cached in a field.
     */
    private SubscriptionManager manager() {
        return SubscriptionManager.from(ObdaLioApplication.getAppContext());
    }

    @Override
    public SparseIntArray getSubIds() {
        SparseIntArray subIds = new SparseIntArray(3);
        try {
            List<SubscriptionInfo> infos = manager().getActiveSubscriptionInfoList();
            // The list can be null when no subscription is active, which leaves the map empty.
            if (infos != null) {
                for (SubscriptionInfo info : infos) {
                    // The key is the subscription id and the value the slot index, as in
                    // LegacySubIdProvider.
                    subIds.put(info.getSubscriptionId(), info.getSimSlotIndex());
                }
            }
        } catch (SecurityException e) {
            DeviceInterface.LOG.ex(e);
        }
        return subIds;
    }

    @Override
    public boolean isNetworkRoaming(int subId) {
        return manager().isNetworkRoaming(subId);
    }
}
