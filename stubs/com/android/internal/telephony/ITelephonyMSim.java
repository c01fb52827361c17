package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * Stand-in for the older vendor MSIM telephony binder interface that the SDK 35 framework lacks;
 * no object of it exists on this device.
 */
public interface ITelephonyMSim {

    boolean endCall(int subscription) throws RemoteException;

    int getCallState(int subscription) throws RemoteException;
}
