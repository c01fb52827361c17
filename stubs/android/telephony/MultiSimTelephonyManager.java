package android.telephony;

/**
 * Stand-in for a vendor multi-SIM telephony manager that the SDK 35 framework lacks. This device
 * has none, so there is no manager for any slot and DeviceInterface's probe passes on.
 */
public class MultiSimTelephonyManager {

    public static MultiSimTelephonyManager getDefault(int slot) {
        return null;
    }
}
