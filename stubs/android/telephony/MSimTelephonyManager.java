package android.telephony;

/**
 * Stand-in for a vendor (Qualcomm MSIM) telephony manager that the SDK 35 framework lacks. This
 * device has none: getSystemService("phone_msim") gives null, so DeviceInterface's probe passes on.
 */
public class MSimTelephonyManager {
}
