/*
 * Reports the current network using the static context field. getActiveNetworkInfo asks the
 * connectivity service for the active network. Below API 23 it falls back to an available Wi-Fi
 * network, then a mobile one. getNetworkType turns that result into a small bit-coded integer.
 * Callers must set context first; while it is null, the two methods return null and 0.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import logging.Logger;
import logging.LoggerFactory;

public final class NetworkStatus {

    public static final Logger log = LoggerFactory.getLogger("NetStatusHelper");

    /**
     * Must be assigned by a caller before any query; otherwise every lookup reports no network.
     */
    public static Context context = null;

    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = null;
        if (context != null) {
            cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo;
            }

            // Before API 23, fall back to an available Wi-Fi or mobile network
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Wi-Fi is tried before mobile, so it wins when both are available. Availability
                // is tested here, not connection.
                networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if ((networkInfo != null) && networkInfo.isAvailable()) {
                    return networkInfo;
                }
                networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if ((networkInfo != null) && networkInfo.isAvailable()) {
                    return networkInfo;
                }
            }
        }

        return null;
    }

    // Returns 0 when not connected, 1 for a metered network and 3 for an unmetered one;
    // 4 is added when roaming
    public static int getNetworkType() {

        // Stays 0 when there is no network info, or when the network is neither connected nor
        // connecting.
        int type = 0;

        NetworkInfo networkInfo = getActiveNetworkInfo();
        if (networkInfo != null) {
            try {
                if (networkInfo.isConnectedOrConnecting()) {
                    int networkInfoType = networkInfo.getType();
                    if (networkInfoType == ConnectivityManager.TYPE_WIFI) {
                        // Wi-Fi counts as unmetered unless the system reports it as metered
                        boolean isActiveNetworkMetered = false;
                        ConnectivityManager cm = null;
                        if (context != null) {
                            cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        }

                        if (cm != null) {
                            // The metered flag comes from the system's view of the active network,
                            // not from the networkInfo object itself.
                            isActiveNetworkMetered = cm.isActiveNetworkMetered();
                        }

                        // For example, a Wi-Fi network the system reports as metered gives 1.
                        type = isActiveNetworkMetered ? 1 : 3;

                    } else if (networkInfoType == ConnectivityManager.TYPE_ETHERNET
                            || networkInfoType == ConnectivityManager.TYPE_BLUETOOTH) {
                        // Ethernet and Bluetooth count as unmetered without any metered check.
                        type = 3;
                    } else {
                        // Assume other types are always metered
                        type = 1;
                    }

                    if (networkInfo.isRoaming()) {
                        // The roaming bit is ORed in, so roaming on a metered network gives 1 | 4
                        // = 5 and roaming on an unmetered one gives 7.
                        type |= 4;
                    }
                }
            } catch (SecurityException se) {
                // Treat as a connected, metered network
                type = 1;
            }
        }

        return type;
    }

}
