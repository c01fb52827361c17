package com.mediatek.telephony;

/**
 * Stand-in for MediaTek's telephony manager that the SDK 35 framework lacks. This device is no
 * MediaTek phone, so there is no default instance and DeviceInterface's probe passes on.
 */
public class TelephonyManagerEx {

    public static TelephonyManagerEx getDefault() {
        throw new UnsupportedOperationException("no MediaTek telephony on this device");
    }
}
