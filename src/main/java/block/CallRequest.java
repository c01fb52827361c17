/*
 * Mutable record of one tracked call, filled in step by step: the number and type from phone-state
 * reports, the SIM slot and subscription it rang on, the scheduling, wake-lock and root-task
 * handles of its block flow, the classification result and its timing.
 */
package block;

import android.os.PowerManager;

import java.util.concurrent.Future;

/**
 * One call as the block service follows it, from the first phone-state report to its end.
 */
public final class CallRequest {

    /** Null until a report carries the number; "" for a hidden number. */
    public String number = null;
    /**
     * Set once when the request is created, so it marks when the call was first seen;
     * HangupRootTask logs it to name the call.
     */
    public final long time = System.currentTimeMillis();
    /** 1 incoming, 2 outgoing. */
    public int type = 0;
    /** Settling state of the number per report source: 0 broadcast, 1 vendor broadcast, 2 call screening. */
    public final int[] numberStates = new int[3];
    /**
     * Both slot fields start at -1, before any report has given a slot.
     */
    public int reportedSimSlot = -1;
    public int simSlot = -1;
    /** -1 none; Integer.MAX_VALUE stands for the default subscription. */
    public int subId = -1;

    /**
     * The scheduling fields start empty and are filled as the call's block flow is scheduled.
     */
    public boolean scheduled = false;
    public Runnable scheduledTask = null;
    /** 1 incoming call flow, 3 call waiting, 5 end of the call. */
    public int taskType = 1;
    public int task = -1;
    public Future<Boolean> rootFuture = null;
    public boolean rootCancelled = false;
    public PowerManager.WakeLock wakeLock = null;
    public boolean wakeLockHeld = false;
    public boolean muted = false;
    public boolean screenOn = false;

    /**
     * blockReason and junkCategory start at -1 and blocked at false, so an unblocked call keeps
     * these values.
     */
    public boolean blocked = false;
    public int blockReason = -1;
    public String blockAction = null;
    public int junkCategory = -1;
    public int approx = 0;
    public String matchingNumber = null;
    public boolean foreignNumber = false;
    public boolean roaming = false;
    public boolean wangiriRegion = false;
    public IddResolver.Result iddResult = null;
    public String name = null;
    public boolean contactChecked = false;
    /** Set by classify, so null means the call has not been classified yet. */
    public String networkOperator = null;
    public String simOperator = null;

    /** TelephonyManager call state: 1 ringing, 2 off-hook, 0 idle. */
    public int callState = 0;
    /**
     * pickTime and hangTime stay 0 until set, so 0 shows that the event has not happened for this
     * call.
     */
    public long pickTime = 0;
    public long hangTime = 0;
    public boolean selfHang = false;
}
