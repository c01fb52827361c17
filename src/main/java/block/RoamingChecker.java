/*
 * Implemented by ModernSubIdProvider, which asks SubscriptionManager per subscription id.
 */
package block;

/**
 * Reads the roaming state of one subscription.
 */
public interface RoamingChecker {

    boolean isNetworkRoaming(int subId);
}
