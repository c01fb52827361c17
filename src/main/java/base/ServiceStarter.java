/*
 * startService takes a shared partial wake lock before sending the intent, and onDestroy lets it
 * go, so the device stays awake from the request until a service ends. The locks are created once
 * per process from the application context. They are not reference counted, so one release ends a
 * hold however many acquires came before it.
 */
package base;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

/**
 * Base of the app's background services: an IntentService whose work is started through
 * startService, which keeps the device awake (a partial wake lock) until the service is done.
 * From API 26 it is started in the foreground, marked by the extra FOREGROUND_EXTRA; the service
 * then posts its foreground notification.
 */
public abstract class ServiceStarter extends IntentService {
    public static final String FOREGROUND_EXTRA = "com.commonsware.cwac.wakeful.WakefulIntentService.ForegroundService";

    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;

    public ServiceStarter(String name) {
        super(name);
    }

    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obdalio:ServiceStarter");
            // Not reference counted, so several starts share one hold, and a single release ends
            // it.
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    /** The one Wi-Fi lock that a job holds while it needs the network. */
    public static synchronized WifiManager.WifiLock getWifiLock(Context context) {
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "obdalio:ServiceStarter");
            wifiLock.setReferenceCounted(false);
        }
        return wifiLock;
    }

    public static void startService(Context context, Intent intent) {
        // Taken before the intent is sent, so the hold already exists when the service starts.
        getWakeLock(context).acquire();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Set before the call so that the service finds it in its intent.
            intent.putExtra(FOREGROUND_EXTRA, true);
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PowerManager.WakeLock lock = getWakeLock(this);
        // There is nothing to release when no start took the lock.
        if (lock.isHeld()) {
            lock.release();
        }
    }
}
