/*
 * Decides, for each phone call, whether to block it and how, and then carries that decision out.
 * Phone-state broadcasts enter through handleIntent and call-screening questions through
 * getCallAction; both match the report to a CallRequest in activeCalls with updateCall, or create
 * one, and then run classify once the number has settled. classify reads operator and roaming
 * data, checks the number against the junk tries and the user's patterns, and sets blocked,
 * blockReason and blockAction. A blocked call is muted through applyAction and driven by BlockTask
 * steps, which schedule posts on handler under a partial wake lock, until endCall releases the
 * mute and posts RestoreTask once the last blocked call is gone. The settings from loadSettings,
 * counters and callHistory are shared by every call, and handler, deviceInterface, numberPlan and
 * foregroundController must be set before a call is blocked.
 */
package block;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.receiver.BlockServiceBroadcastReceiver;
import com.obdalio.headuckblocker.service.NotificationReceiverService;
import com.obdalio.headuckblocker.services.BlockService;

import audio.AudioHelper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import app.notification.BaseNotificationSender;
import app.notification.NotificationHelper;
import com.obdalio.headuckblocker.multiprocess_preferences.MultiProcessPreferences;
import radix.TrieBuffer;
import app.text.MiscHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BlockProcessor {

    /**
     * Runs the root pick-up and hang-up tasks; their Futures are kept in call.rootFuture so that
     * BlockTask, completeCall and cancelCall can interrupt them.
     */
    public static ExecutorService executor;
    /**
     * Maps a libphonenumber number type to the integer sent as the IDDNumType extra; when the map
     * is null, or the type maps to 0, no IDDNumType extra is sent.
     */
    public static EnumMap<PhoneNumberUtil.PhoneNumberType, Integer> iddNumTypes;

    public static final logging.Logger LOG = logging.LoggerFactory.getLogger("BlockProcessor");

    // Preference keys used by the block processor
    public static final String[] PREF_KEYS = {"list_filter_action", "list_filter_action_roaming", "checkbox_filter_root",
            "dropdown_filter_action_callwait_root", "switch_profile_deny_all", "switch_profile_deny_nocallid",
            "switch_criteria_notcontact", "switch_profile_deny_junkcall", "multi_profile_junkcall_ccat",
            "switch_profile_deny_userblacklist", "switch_profile_allow_userwhitelist", "switch_criteria_allow_contact",
            "switch_filter_callwait_root", "dropdown_profile_allow_repeat_nocallid",
            "dropdown_profile_allow_repeat_notcontact", "dropdown_profile_deny_nocallid_afterblock",
            "app_pattern_user_white_list", "app_pattern_user_black_list", "app_pattern_user_junk_list",
            "app_pattern_user_allow_phone_list", "switch_profile_deny_invalididd", "switch_filter_notify_idd",
            "switch_filter_notify_approx", "switch_profile_deny_approx_highfreq", "checkbox_filter_toast",
            "switch_filter_localidd_invalid", "switch_filter_nowait_phone", "switch_filter_force_unmute",
            "switch_filter_no_mute", "dropdown_filter_standard_delay", "dropdown_filter_foreground_service",
            "switch_hkjunkcall_enable_org", "app_filter_disable_pick_notification_access",
            "app_filter_disable_hang_notification_access", "app_filter_wangiri_blacklist",
            "switch_profile_deny_wangiri_blacklist", "switch_dialout_warn_on", "dropdown_dialout_warn_idd",
            "dropdown_dialout_warn_wangiri_region", "switch_dialout_warn_except_userwhitelist",
            "switch_dialout_warn_except_contact", "app_pattern_approx_list_norm", "app_pattern_approx_list_low"};

    /**
     * Matches 852 with an optional +, 0 or 00 in front and captures everything after it as group
     * 1. For example "+85221234567" and "0085221234567" both give "21234567", "852" alone matches
     * with an empty group, and "+1852..." does not match because 852 must follow the optional
     * prefix directly.
     */
    public static final Pattern HK_PHONE_PATTERN = Pattern.compile("^(?:\\+|0|00)?852(\\d*)$");

    /**
     * Counts shared by all calls in progress, so that device-wide effects such as silencing the
     * ringer, sampling the screen or scheduling the restore happen only at the first or last call.
     * The constructor starts every count at zero and the subscription at -1.
     */
    public static final class BlockCounters {

        /**
         * Subscription id fixed by updateCall when a report naming the default subscription
         * (Integer.MAX_VALUE) first meets a concrete id; -1 while none is fixed.
         */
        public int lastSubId;
        /**
         * Number of calls whose muted flag is set. muteRinger changes the ringer only when this is
         * 0, and releaseMute restores the audio when it drops back to 0.
         */
        public int muteDepth;
        /**
         * Number of blocked calls that classify has counted and endCall has not yet ended. The
         * first one posts notification type 32, and the last one schedules RestoreTask.
         */
        public int activeCalls;
        /**
         * Raised by updateInteractive and lowered by endCall when doClear is false. The screen
         * state is sampled only while it is 0, and a ClearTask is posted when it returns to 0.
         */
        public int uiDepth;
        /**
         * Wall-clock time until which RestoreTask must be held back, gathered by endCall while
         * other blocked calls were still active; 0 means none.
         */
        public long pendingEnd;
        /**
         * Set once root is found missing or refused. BlockTask then skips every root step and
         * takes the non-root path, and nothing in this class clears the flag again.
         */
        public boolean rootFailed;

        public BlockCounters() {

            lastSubId = -1;
            muteDepth = 0;
            activeCalls = 0;
            uiDepth = 0;
            pendingEnd = 0;
            rootFailed = false;
        }
    }

    /**
     * Remembers when numbers last called, so that repeated calls can be let through and hidden
     * callers can be blocked after a blocked call. Calls with no number are stored under the empty
     * string.
     */
    public final class CallHistory {

        /**
         * Set by record only for a call with a number whose second argument is false. classify
         * passes its rejected flag, so this holds the time of the last numbered call that stayed
         * blocked; it is -1 until then.
         */
        public long lastNumberTime;
        /**
         * Maps a number to the time of its latest recorded call; a newer call from the same number
         * overwrites the older time.
         */
        public final HashMap<String, Long> recentNumbers;

        public CallHistory() {

            lastNumberTime = -1;
            recentNumbers = new HashMap<>();
        }

        /**
         * classify calls this only for calls it has marked blocked, including rejected ones, and
         * only after its repeat checks have run.
         */
        public final void record(CallRequest call, boolean isBlocked) {

            if (call.number != null && call.number.length() > 0 && !isBlocked) {
                lastNumberTime = call.time;
            }
            if (call.number != null) {
                recentNumbers.put(call.number, call.time);
            } else {
                recentNumbers.put("", call.time);
            }
            // Pruning starts only once the map holds more than 50 entries, and then drops entries
            // older than ten minutes by the wall clock. When every entry is recent the map keeps
            // all of them and can stay above 50.
            if (recentNumbers.size() > 50) {
                long expiryTime = System.currentTimeMillis() - 10 * 60 * 1000;
                Iterator<Map.Entry<String, Long>> entryIter = recentNumbers.entrySet().iterator();
                while (entryIter.hasNext()) {
                    if (entryIter.next().getValue() < expiryTime) {
                        entryIter.remove();
                    }
                }
            }
        }

        /**
         * True when the same number was recorded less than timeLimit minutes before this call's
         * time. For example, with timeLimit 3 and a gap of 120000 ms, 120000 < 180000, so the call
         * counts as a repeat. A null number finds nothing, because record stores null numbers
         * under "".
         */
        public final boolean isRepeat(CallRequest call, long timeLimit) {

            Long lastTime = recentNumbers.get(call.number);
            return lastTime != null && (call.time - lastTime) < timeLimit * 60 * 1000;
        }
    }

    /**
     * One step in handling a blocked call, posted on handler by schedule. taskType picks the flow:
     * 1 for a ringing call, 3 for a call that rang while another was off-hook, and 5 for clean-up
     * after the call went idle. call.task picks the step within that flow, and -1 means no further
     * step.
     */
    public class BlockTask implements Runnable {

        public final CallRequest call;

        public BlockTask(CallRequest request) {
            call = request;
        }

        @Override
        public void run() {

            // The scheduled flag is cleared before the step runs because schedule() ignores a call
            // still marked scheduled. Each step below arms the next one through schedule(), and
            // the wake lock is released first so that call takes a fresh one. A step that was
            // cancelled finds scheduled false and does nothing.
            if (call.scheduled) {
                call.scheduled = false;
                call.scheduledTask = null;
                releaseWakeLock(call);

                // The steps below must only ever call schedule after the release above, so that
                // each step takes a new wake lock.
                switch (call.taskType) {
                    case 1: {
                        // Incoming call: pick up and / or hang up
                        boolean pickUp = false;
                        switch (call.task) {
                            // Step 0 picks the route from blockAction. With neither PICK nor
                            // HANGUP the flow ends. A ROOT action, when root is usable, starts a
                            // root task and, unless NOFALLBACK is present, arms a later step as a
                            // timeout. Otherwise PICK goes on to the media-key pick-up, and a
                            // plain HANGUP reaches deviceInterface.endCall below.
                            case 0:
                                if (!call.blockAction.contains("PICK")) {
                                    if (!call.blockAction.contains("HANGUP")) {
                                        call.task = -1;
                                        return;
                                    }
                                    if (rootEnabled && (!counters.rootFailed)
                                            && call.blockAction.contains("ROOT")) {
                                        call.rootFuture = executor.submit(new
                                                HangupRootTask(BlockProcessor.this, call));
                                        if (call.blockAction.contains("NOFALLBACK")) {
                                            call.task = -1;
                                            return;
                                        }
                                        // The root hang-up gets 2000 ms; step 1 then interrupts it
                                        // and hangs up through deviceInterface instead.
                                        schedule(call, 1, 2000);
                                        return;
                                    }
                                } else {
                                    if (rootEnabled && (!counters.rootFailed)
                                            && call.blockAction.contains("ROOT")) {
                                        call.rootFuture = executor.submit(new PickRootTask(BlockProcessor.this, call));
                                        if (call.blockAction.contains("NOFALLBACK")) {
                                            // With NOFALLBACK, step 3 runs after 6000 ms. It only
                                            // interrupts the root pick-up and sets rootCancelled;
                                            // no media-key pick-up follows.
                                            schedule(call, 3, 6000);
                                            return;
                                        }
                                        // Step 1 runs after 6000 ms, interrupts the root pick-up
                                        // and falls back to the media-key pick-up.
                                        schedule(call, 1, 6000);
                                        return;
                                    }
                                    pickUp = true;
                                }
                                break;
                            // A root task has timed out. Its Future is cancelled with
                            // interruption, and the fallback follows the action: a media-key
                            // pick-up for PICK, otherwise a hang-up through deviceInterface.
                            case 1:
                                call.rootFuture.cancel(true);
                                call.rootFuture = null;
                                pickUp = call.blockAction.contains("PICK");
                                break;
                            // Four seconds after a pick-up, a media-key task that is still pending
                            // is removed, or interceptEnabled is set when none is pending. Because
                            // pickUp stays false, the call is then ended through deviceInterface
                            // below.
                            case 2:
                                cancelPending(true);
                                break;
                            default:
                                // Steps 3 and above end the flow; step 3 also interrupts a root
                                // pick-up that was started with NOFALLBACK.
                                if (call.task == 3) {
                                    call.rootFuture.cancel(true);
                                    call.rootFuture = null;
                                    call.rootCancelled = true;
                                }
                                call.task = -1;
                                return;
                        }
                        // The media key is sent only while the call is not yet off-hook and no
                        // earlier media-key task is pending (or deviceInterface has no handler).
                        // Step 2 is armed either way, so the call is ended four seconds later.
                        if (pickUp) {
                            if (deviceInterface != null) {
                                boolean noWait = noWaitPhone;
                                if (deviceInterface.getCallState(call) != TelephonyManager.CALL_STATE_OFFHOOK
                                        && (deviceInterface.m_handler != null ? deviceInterface.m_pendingTask == null : true)) {
                                    deviceInterface.postMediaKeyTask(noWait, false, false);
                                }
                            }
                            schedule(call, 2, 4000);
                            return;
                        }
                        if (deviceInterface != null) {
                            // This is DeviceInterface's own endCall, which acts on the telephony
                            // side. The processor's endCall, which releases the mute and updates
                            // the counters, runs only in the taskType 5 flow.
                            deviceInterface.endCall(call, false);
                        }
                        call.task = -1;
                        return;
                    }
                    case 3: {
                        // Call ended
                        if (call.blockAction.contains("HANGUP")) {
                            if (call.task == 0) {
                                if (rootEnabled && (!counters.rootFailed)
                                        && call.blockAction.contains("ROOT")) {
                                    call.rootFuture = executor.submit(new RootTaskEnd(BlockProcessor.this, call));
                                    if (call.blockAction.contains("NOFALLBACK")) {
                                        // Task 1 is stored here without a posted step, so the root
                                        // task keeps running until completeCall interrupts it, if
                                        // it has not finished by then.
                                        call.task = 1;
                                        return;
                                    }
                                    schedule(call, 1, 2000);
                                    return;
                                }
                            } else if (call.task == 1) {
                                call.rootFuture.cancel(true);
                                call.rootFuture = null;
                            } else {
                                call.task = -1;
                                return;
                            }
                            if (deviceInterface != null) {
                                deviceInterface.endCall(call, true);
                            }
                        }
                        call.task = -1;
                        return;
                    }
                    case 5: {
                        // Posted by handleIntent once a blocked call has gone idle. The remaining
                        // steps are dropped, endCall counts the call out and releases its mute,
                        // and dispose removes it from activeCalls.
                        cancelTask(call);
                        endCall(call, false);
                        dispose(call);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Device telephony and audio access. Most methods skip their device work while it is null, but
     * classify reads from it without a check.
     */
    public DeviceInterface deviceInterface = null;
    /**
     * Holds the junk-number tries; classify looks up national numbers in buffers[0] and numbers
     * starting with '+' in buffers[1].
     */
    public NumberPlan numberPlan = null;
    /**
     * Resolves a '+' number to a region and a validity result. While it is null, lookupIdd returns
     * null and every IDD check in classify does nothing.
     */
    public IddResolver iddResolver = null;
    /**
     * Context used for broadcasts, contact-name lookups and the notification-listener setting;
     * sendBlockBroadcast sends nothing while it is null.
     */
    public Service service = null;
    /**
     * Supplies the partial wake lock that schedule takes for each armed step.
     */
    public PowerManager wakeLockManager;

    /**
     * Action strings are read with substring tests for PICK, HANGUP, ROOT and NOFALLBACK, and with
     * whole-string tests for SILENT, NOACTION and CALL_SCREEN_REJECT. This one applies when the
     * network is not roaming; roamingAction applies when it is.
     */
    public String listFilterAction;
    public String roamingAction;
    public boolean rootEnabled;
    /**
     * Replaces the action of a waiting call, but only when callWaitRoot and rootEnabled are both
     * on and the normal action contains HANGUP.
     */
    public String callWaitRootAction;
    public boolean disablePickNotif;
    public boolean disableHangNotif;
    public boolean noWaitPhone;
    public boolean denyAll;
    public boolean denyNoCallId;
    public boolean denyNotContact;

    public boolean denyJunk;
    public String junkCategories;
    public boolean[] junkCategoryEnabled;
    public boolean userBlacklistEnabled;
    public boolean userWhitelistEnabled;
    public boolean allowContact;
    public boolean callWaitRoot;
    /**
     * Repeat windows in minutes. loadSettings leaves each one at 0 unless the deny switches it
     * depends on are in the right combination; for instance, repeatDenyAfterBlock can only be
     * nonzero while denyAll, denyNotContact and denyNoCallId are all off.
     */
    public long repeatAllowNoCallId;
    public long repeatAllowNotContact;
    public long repeatDenyAfterBlock;
    public boolean denyInvalidIdd;
    public boolean notifyIdd;
    public boolean notifyApprox;
    public boolean denyApproxHighFreq;
    public boolean hkMode;
    public boolean hkJunkCallOrg;
    /**
     * Milliseconds before step 0 of a blocked call runs, capped at 5000 by loadSettings.
     */
    public long standardDelay;
    public CallHistory callHistory;
    public boolean forceUnmute;
    public boolean noMute;
    public boolean dialoutWarn;
    public String dialoutWarnIdd;
    public String dialoutWarnWangiriRegion;
    public boolean dialoutWarnExceptWhitelist;
    public boolean dialoutWarnExceptContact;

    /**
     * Shared by every call; handleIntent ignores reports while it is null.
     */
    public BlockCounters counters;

    /**
     * Compiled by loadSettings and stored as null until then; matchesPattern returns false for a
     * null pattern.
     */
    public Pattern whiteListPattern;
    public Pattern blackListPattern;
    public Pattern junkListPattern;
    public Pattern allowPhonePattern;

    /**
     * The source text last compiled into each pattern, so that loadSettings recompiles a pattern
     * only when its text has changed.
     */
    public String whiteListSource = null;
    public String blackListSource = null;
    public String junkListSource = null;
    public String allowPhoneSource = null;
    public String approxNormSource = null;
    public String approxLowSource = null;
    public Pattern approxNormPattern = null;
    public Pattern approxLowPattern = null;
    /**
     * Wall-clock time after which patterns 5 and 6 stop matching; a value of 0 or below never
     * expires, and loadSettings does not change it.
     */
    public long patternExpiry = -1L;

    public boolean wangiriBlacklistEnabled;
    /**
     * Region codes taken from the comma-separated setting and compared with the region that
     * lookupIdd resolves for a '+' number.
     */
    public HashSet wangiriBlacklist = null;

    /**
     * The largest of the three repeat windows, in minutes. endCall holds back the restore for this
     * long after the last blocked call ends.
     */
    public int sameCallWindow = 0;

    /**
     * Holds CallRequest objects from their first ringing or off-hook report until dispose removes
     * them. Unlike counters.activeCalls, it also holds calls that were not blocked.
     */
    public ArrayList activeCalls;
    /**
     * Runs the BlockTask steps, RestoreTask and ClearTask. Posting and removeCallbacks both go
     * through this handler, which is how a cancelled step is withdrawn.
     */
    public Handler handler;

    /**
     * Posts the service notification: type 32 when blocking starts and type 33 while a restore is
     * delayed. It must be set before a call is blocked, because classify and endCall call it
     * without a null check.
     */
    public NotificationHelper foregroundController = null;

    /**
     * The RestoreTask last posted by endCall. classify removes it if a new blocked call arrives
     * before it runs.
     */
    public volatile Runnable pendingTask = null;

    /**
     * Returns true only when RootAccess reports root and a root shell, opened within 2500 ms,
     * accepts the test command. A missing or refused root sets counters.rootFailed, so later calls
     * return false at once. Other exceptions return false without setting the flag.
     */
    public static boolean checkRootAccess(BlockProcessor processor) {

        try {
            if (!RootAccess.isAvailable()) {
                processor.counters.rootFailed = true;
            }
            if (!processor.counters.rootFailed) {
                boolean granted;
                try {
                    // Getting the shell and adding the command without an exception is taken as
                    // proof of access; an IOException, a timeout or a refusal counts as no root.
                    rootshell.RootShell.getShell(true, 2500, 0).add(RootAccess.testCommand);
                    granted = true;
                } catch (IOException | TimeoutException | rootshell.RootDeniedException e) {
                    granted = false;
                }
                if (granted) {
                    return true;
                }
                processor.counters.rootFailed = true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Removes the media-key task still waiting on deviceInterface's handler. If none is pending
     * and putMediaKey is true, DeviceInterface.interceptEnabled is turned on instead. Nothing
     * happens without a deviceInterface or its handler.
     */
    public final void cancelPending(boolean putMediaKey) {
        if (deviceInterface != null) {
            if (deviceInterface.m_handler != null) {
                if (deviceInterface.m_pendingTask != null) {
                    deviceInterface.m_handler.removeCallbacks(deviceInterface.m_pendingTask);
                } else if (putMediaKey) {
                    DeviceInterface.interceptEnabled = true;
                }
            }
        }
    }

    /**
     * True when any broadcast index has settled its number (state 2). handleIntent classifies only
     * after this, so a number still waiting for its second broadcast is not judged too early.
     */
    public static boolean hasAnyState(CallRequest call) {

        for (int i = 0; i < call.numberStates.length; i++) {
            if (call.numberStates[i] == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Releases the wake lock that a scheduled step took. A lock that has already timed out (isHeld
     * false) is simply dropped, and an exception from release is ignored, so wakeLockHeld always
     * ends up false.
     */
    public static void releaseWakeLock(CallRequest call) {

        if (call.wakeLockHeld) {
            if (call.wakeLock.isHeld()) {
                try {
                    call.wakeLock.release();
                } catch (Exception e) {
                }
            }
            call.wakeLockHeld = false;
            call.wakeLock = null;
        }
    }

    // Pattern ids: 1 white list, 2 black list, 3 junk list, 4 allowed phones, 5 / 6 approximate junk ranges
    public final boolean matchesPattern(String str, int patternId, boolean hasRegion) {

        // The caller passes call.roaming as hasRegion; the number is then matched as "R" followed
        // by the number. For example, "21234567" is tried as "R21234567", so only list entries
        // written with the R prefix match roaming calls.
        if (hasRegion) {
            str = MiscHelpers.concatStrings("R", str);
        }

        Pattern pattern;
        switch (patternId) {
            case 1:
                pattern = whiteListPattern;
                break;
            case 2:
                pattern = blackListPattern;
                break;
            case 3:
                pattern = junkListPattern;
                break;
            case 4:
                pattern = allowPhonePattern;
                break;
            case 5:
                // Patterns 5 and 6 stop matching once patternExpiry has passed; with patternExpiry
                // at 0 or below they never expire.
                if (patternExpiry > 0 && System.currentTimeMillis() > patternExpiry) {
                    return false;
                }
                pattern = approxNormPattern;
                break;
            case 6:
                if (patternExpiry > 0 && System.currentTimeMillis() > patternExpiry) {
                    return false;
                }
                pattern = approxLowPattern;
                break;
            default:
                return false;
        }

        // matches() requires the whole string to match, so a list entry that fits only part of a
        // number does not match it.
        if (pattern != null) {
            Matcher matcher = pattern.matcher(str);
            boolean matches = matcher.matches();
            matcher.reset();
            return matches;
        }
        return false;
    }

    /**
     * Maps a subscription id to its SIM slot through deviceInterface.subIds. Integer.MAX_VALUE,
     * the default subscription, gives -2. An id missing from the map, a negative slot, or a
     * missing table gives -1.
     */
    public final int lookupSimSlot(int subId) {

        if (subId == Integer.MAX_VALUE) {
            return -2;
        }
        int simSlot = -1;
        if (deviceInterface != null) {
            SparseIntArray subIds = deviceInterface.subIds;
            int slot = subIds != null ? subIds.get(subId, -1) : -1;
            if (slot >= 0) {
                simSlot = slot;
            }
        }
        return simSlot;
    }

    /**
     * Records whether the screen was on when a blocked call arrived. Only a call arriving while
     * uiDepth is 0 samples the PowerManager (isInteractive from API 20, isScreenOn before) and
     * copies the result to deviceInterface.m_pendingFlag; a NOACTION call sets that flag to true
     * instead. Calls that overlap an earlier one keep screenOn true. Every call raises uiDepth,
     * which endCall lowers again.
     */
    public final void updateInteractive(CallRequest call) {

        boolean isInteractive = true;
        if (counters.uiDepth == 0) {
            if (!"NOACTION".equals(call.blockAction)) {
                if (deviceInterface != null) {
                    if (Build.VERSION.SDK_INT >= 20) {
                        isInteractive = DeviceInterface.s_powerManager.isInteractive();
                    } else {
                        isInteractive = DeviceInterface.s_powerManager.isScreenOn();
                    }
                    deviceInterface.m_pendingFlag = isInteractive;
                }
            } else {
                if (deviceInterface != null) {
                    deviceInterface.m_pendingFlag = true;
                }
            }
        }
        counters.uiDepth++;
        call.screenOn = isInteractive;
    }

    /**
     * Merges one report (a broadcast or a screening request) into a call and returns whether the
     * report belongs to that call. Every rejection returns before anything in the call is written,
     * so callers can try the next call or create a new one. numberStates holds one state per
     * broadcast index: 0 nothing yet, 1 one empty report seen, 2 settled.
     */
    public final boolean updateCall(CallRequest call, int simSlot, int subId, String number,
                                    int type, int index) {

        int incomingNumberState;
        boolean isCached = false;
        boolean isDifferentCall = false;
        // A report of a different type starts this index from state 0. If the report is accepted,
        // every index is cleared and the call switches to the new type.
        if (call.type == type) {
            isCached = hasAnyState(call);
            incomingNumberState = call.numberStates[index];
        } else {
            isDifferentCall = true;
            incomingNumberState = 0;
        }

        String newIncomingNumber = null;
        if (number != null) {
            // An empty number means the broadcast came without one. With call-log permission, the
            // first empty report moves the index from 0 to 1 and the second from 1 to 2, so the
            // number can arrive in a later broadcast. Without that permission the index settles at
            // once, and any non-empty number also settles it.
            if ("".equals(number)) {
                if (deviceInterface != null && deviceInterface.m_hasCallLogPermission) {
                    if (incomingNumberState == 0) {
                        incomingNumberState = 1;
                    } else if (incomingNumberState == 1) {
                        incomingNumberState = 2;
                    }
                } else {
                    incomingNumberState = 2;
                }
            } else {
                incomingNumberState = 2;
            }
            // A non-empty number, or an empty report for a cached ringing call, must agree with
            // the number already held. A call with no number takes the new one, and so does a call
            // with an empty number, unless it is a cached ringing call. An equal number is kept. A
            // different one, such as "456" reported to a call holding "123", means another call
            // and returns false.
            if (!("".equals(number)) || (incomingNumberState != 1 && isCached && type == 1)) {
                if (call.number == null || ("".equals(call.number) && (!isCached || type != 1))) {
                    newIncomingNumber = number;
                } else {
                    if (number.equals(call.number)) {
                        newIncomingNumber = call.number;
                    } else {
                        return false;
                    }
                }
            } else {
                newIncomingNumber = call.number != null ? call.number : number;
            }
        }

        // Slot reported with the call state, and the slot to store in the call
        int slotUpdate = -1;
        int newSimSlot;
        // A known slot cannot change: a report naming a different slot than the one already
        // recorded belongs to another call, while -1 on either side simply takes the other side's
        // value.
        if (simSlot != call.reportedSimSlot) {
            if (simSlot != -1) {
                if (call.reportedSimSlot != -1) {
                    return false;
                }
                newSimSlot = simSlot;
                slotUpdate = simSlot;
            } else {
                newSimSlot = call.reportedSimSlot;
            }
        } else {
            newSimSlot = simSlot;
        }

        int newSubId;
        int currentSubId = call.subId;
        // Subscription -1 means none was reported and is ignored. Integer.MAX_VALUE, the default
        // subscription, is reconciled through counters.lastSubId. For example, a call holding
        // MAX_VALUE that receives id 3 while lastSubId is -1 takes 3 and sets lastSubId to 3; a
        // later report of id 4 for that call returns false.
        if (subId != currentSubId && subId != -1) {
            if (currentSubId == -1) {
                int slot = lookupSimSlot(subId);
                if (slot != -1) {
                    slotUpdate = slot;
                }
                newSubId = subId;
            } else if (subId == Integer.MAX_VALUE) {
                newSubId = counters.lastSubId;
                if (newSubId != -1) {
                    if (currentSubId != newSubId) {
                        return false;
                    }
                    int slot = lookupSimSlot(newSubId);
                    if (slot != -1) {
                        slotUpdate = slot;
                    }
                } else {
                    counters.lastSubId = currentSubId;
                    newSubId = currentSubId;
                }
            } else {
                if (currentSubId != Integer.MAX_VALUE) {
                    return false;
                }
                int lastSubId = counters.lastSubId;
                if (lastSubId == -1) {
                    slotUpdate = lookupSimSlot(subId);
                    counters.lastSubId = subId;
                    newSubId = subId;
                } else {
                    if (subId != lastSubId) {
                        return false;
                    }
                    int slot = lookupSimSlot(lastSubId);
                    if (slot != -1) {
                        slotUpdate = slot;
                    }
                    newSubId = lastSubId;
                }
            }
        } else {
            newSubId = currentSubId;
        }
        // The call's subscription is written only here. simSlot is overwritten only by a slot
        // learned from this report, whether reported directly or looked up from the subscription.
        call.subId = newSubId;
        call.reportedSimSlot = newSimSlot;
        if (slotUpdate != -1) {
            call.simSlot = slotUpdate;
        }
        // When the type changed, every index restarts from 0 before this report's state is stored.
        if (isDifferentCall) {
            for (int i = 0; i < call.numberStates.length; i++) {
                call.numberStates[i] = 0;
            }
            call.type = type;
        }
        // A report without the number extra (number null) changes neither the number nor the state
        // of this index.
        if ((number != null) && (newIncomingNumber != null)) {
            call.number = newIncomingNumber;
            call.numberStates[index] = incomingNumberState;
        }
        return true;
    }

    /**
     * Builds a call only for types 1 and 2 and returns null for any other type. The new call is
     * seeded from its first report through updateCall, whose result is not checked.
     */
    public final CallRequest createCall(int type, int simSlot, int subId, String number, int index) {

        CallRequest call;
        if (type != 1 && type != 2) {
            call = null;
        } else {
            call = new CallRequest();
        }

        if (call != null) {
            updateCall(call, simSlot, subId, number, type, index);
        }
        return call;
    }

    /**
     * Drops the call's next step: task becomes -1, and if a step is armed its callback is removed
     * from handler and its wake lock released.
     */
    public final void cancelTask(CallRequest call) {

        call.task = -1;
        if (!call.scheduled) {
            return;
        }
        releaseWakeLock(call);
        handler.removeCallbacks(call.scheduledTask);
        call.scheduledTask = null;
        call.scheduled = false;
    }

    /**
     * Arms the next step unless one is already armed, in which case the request is ignored and
     * task is left unchanged. The step number is stored in call.task, which BlockTask reads when
     * the step runs.
     */
    public final void schedule(CallRequest call, int task, int delay) {

        if (call.scheduled) {
            return;
        }

        call.scheduled = true;
        call.task = task;
        if (!call.wakeLockHeld) {
            call.wakeLock = wakeLockManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obdalio:block_service");
            // 60000 / 2 is 30000 ms. The lock times out on its own if BlockTask or cancelTask
            // never releases it.
            call.wakeLock.acquire(60000 / 2);
            call.wakeLockHeld = true;
        }
        call.scheduledTask = new BlockTask(call);
        // A delay of 0 or less posts the step to run as soon as handler is free.
        if (delay > 0) {
            handler.postDelayed(call.scheduledTask, delay);
        } else {
            handler.post(call.scheduledTask);
        }
    }

    /**
     * Stops the step in progress for a blocked call that has gone idle or been rejected by
     * screening, then sends the completion broadcast (action 1). A root task still running under
     * step 1 is interrupted; under step 2 a pending media-key task is removed without touching
     * interceptEnabled.
     */
    public final void completeCall(CallRequest call) {

        if (call.task == 1) {
            if (!call.rootFuture.isDone()) {
                call.rootFuture.cancel(true);
            }
            call.rootFuture = null;
        } else if (call.task == 2) {
            cancelPending(false);
        }
        cancelTask(call);
        sendBlockBroadcast(service, call, 1);
    }

    /**
     * Does the same clean-up for a call that was not blocked, but sends no broadcast; a root
     * Future that is null or already done is simply dropped.
     */
    public final void cancelCall(CallRequest call) {

        if (call.task == 1) {
            Future<Boolean> future = call.rootFuture;
            if (future != null && !future.isDone()) {
                call.rootFuture.cancel(true);
            }
            call.rootFuture = null;
            call.task = -1;
        }
        cancelTask(call);
    }

    /**
     * The last step for every call. A call that was not blocked and is still ringing gets the end
     * broadcast (action 2) here, while blocked calls get it from endCall. The call then leaves
     * activeCalls, and its wake lock and mute are released.
     */
    public final void dispose(CallRequest call) {

        if (!call.blocked && call.callState == TelephonyManager.CALL_STATE_RINGING) {
            sendBlockBroadcast(service, call, 2);
        }
        activeCalls.remove(call);
        if (call.wakeLockHeld) {
            releaseWakeLock(call);
        }
        if (call.muted) {
            releaseMute(call);
        }
    }

    /**
     * A phone-state broadcast (PHONE_STATE and its vendor variants) moves the call it reports on:
     * RINGING starts a call and classifies it once its number has settled (as call waiting when
     * another call is off-hook), OFFHOOK marks it answered, and IDLE ends it. A report without the
     * number (from API 28 the number comes in a second broadcast) leaves the number as it was.
     */
    public final void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        // Reports that arrive while counters is null are dropped.
        if (extras == null || counters == null) {
            return;
        }
        // A REPEAT intent carries the original action in ORIG_ACTION; that original action decides
        // the slot fallback and the index below.
        if ("com.obdalio.headuckblocker.blockservice.action.REPEAT".equals(action)) {
            action = extras.getString("ORIG_ACTION");
        }
        String state = extras.getString(TelephonyManager.EXTRA_STATE);
        // The number is null when the extra is absent and "" when it is present but empty;
        // updateCall treats these two cases differently.
        String number = extras.containsKey(TelephonyManager.EXTRA_INCOMING_NUMBER)
                ? extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER, "") : null;
        // The slot is read from "slot", then from "simId", and is -1 when neither is given. The
        // PHONE_STATE_2 and PHONE_STATE2 actions then imply slot 1.
        int simSlot = extras.getInt("slot", extras.getInt("simId", -1));
        if (simSlot == -1 && ("android.intent.action.PHONE_STATE_2".equals(action)
                || "android.intent.action.PHONE_STATE2".equals(action))) {
            simSlot = 1;
        }
        // As in the default subscription broadcast: a Long above Integer.MAX_VALUE is the default
        // subscription (Integer.MAX_VALUE), and a negative or missing id is -1.
        Object subscription = extras.get("subscription");
        // For example, a Long of 4294967296 becomes Integer.MAX_VALUE, while a value that is not a
        // Number gives -1.
        long subValue = subscription instanceof Number ? ((Number) subscription).longValue() : -1;
        int subId = subValue < 0 ? -1 : (int) Math.min(subValue, Integer.MAX_VALUE);
        // Index 0 is the plain PHONE_STATE action and index 1 is any other, so each broadcast
        // stream keeps its own number state.
        int index = "android.intent.action.PHONE_STATE".equals(action) ? 0 : 1;
        long now = System.currentTimeMillis();
        LOG.debug("Phone state {} from {}, slot {}, subId {}", state, action, simSlot, subId);

        // Any off-hook call makes the new call a waiting call (taskType 3). The first ringing call
        // that accepts this report is reused, so a second broadcast for the same ring only
        // completes its number. The loop keeps going after a match, so an off-hook call later in
        // the list is still seen.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            CallRequest call = null;
            boolean waiting = false;
            for (Object item : activeCalls) {
                CallRequest c = (CallRequest) item;
                if (c.callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    waiting = true;
                } else if (call == null && c.callState == TelephonyManager.CALL_STATE_RINGING
                        && updateCall(c, simSlot, subId, number, 1, index)) {
                    call = c;
                }
            }
            if (call == null) {
                call = createCall(1, simSlot, subId, number, index);
                call.callState = TelephonyManager.CALL_STATE_RINGING;
                call.taskType = waiting ? 3 : 1;
                activeCalls.add(call);
            }
            // networkOperator also serves as the classified mark: classify always sets it, even to
            // "" on failure, so each call is classified only once.
            if (call.networkOperator == null && hasAnyState(call)) {
                classify(call, call.taskType == 3);
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Every call that accepts the report is updated, except one already being disposed of
            // (taskType 5), and a ringing call becomes off-hook with its pick-up time. With no
            // match, the report is tracked as a new type 2 call.
            boolean found = false;
            for (Object item : activeCalls) {
                CallRequest c = (CallRequest) item;
                if (c.taskType != 5 && updateCall(c, simSlot, subId, number, c.type, index)) {
                    if (c.callState == TelephonyManager.CALL_STATE_RINGING) {
                        c.callState = TelephonyManager.CALL_STATE_OFFHOOK;
                        c.pickTime = now;
                    }
                    found = true;
                }
            }
            if (!found) {
                CallRequest call = createCall(2, simSlot, subId, number, index);
                call.callState = TelephonyManager.CALL_STATE_OFFHOOK;
                activeCalls.add(call);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // The loop walks backwards because dispose removes entries from activeCalls while it
            // runs.
            for (int i = activeCalls.size() - 1; i >= 0; i--) {
                CallRequest c = (CallRequest) activeCalls.get(i);
                if (c.taskType == 5 || !updateCall(c, simSlot, subId, number, c.type, index)) {
                    continue;
                }
                c.hangTime = now;
                if (c.blocked) {
                    // A call in a block flow ends through that flow: the step in progress is
                    // stopped, ENDRING goes out, and taskType 5 ends and disposes of it next.
                    completeCall(c);
                    c.taskType = 5;
                    schedule(c, 0, 0);
                } else {
                    // A call that was not blocked is cleaned up and dropped at once.
                    cancelCall(c);
                    dispose(c);
                }
            }
        }
    }

    /**
     * The call screening service's question, answered at once: the call is found or started,
     * classified, and its block action returned (null when it is not blocked). A call rejected
     * by the screening service rings no more, so it ends here.
     */
    public final String getCallAction(int type, int simSlot, int subId, int index, String number) {
        CallRequest call = null;
        for (Object item : activeCalls) {
            CallRequest c = (CallRequest) item;
            // Only ringing calls are candidates, and the first one that accepts the report is
            // used.
            if (c.callState == TelephonyManager.CALL_STATE_RINGING && updateCall(c, simSlot, subId, number, type, index)) {
                call = c;
                break;
            }
        }
        if (call == null) {
            call = createCall(type, simSlot, subId, number, index);
            call.callState = TelephonyManager.CALL_STATE_RINGING;
            activeCalls.add(call);
        }
        // A call that a ringing broadcast has already classified keeps that result. Otherwise it
        // is classified here, never as a waiting call.
        if (call.networkOperator == null) {
            classify(call, false);
        }
        String action = call.blocked ? call.blockAction : null;
        // Once the screening service rejects a call, the whole end sequence runs now: completion
        // broadcast, mute release and counter update in endCall, and removal in dispose.
        if ("CALL_SCREEN_REJECT".equals(action)) {
            call.hangTime = System.currentTimeMillis();
            completeCall(call);
            endCall(call, false);
            dispose(call);
        }
        return action;
    }

    public static void sendStatusBroadcast(Context context, int status) {
        if (context == null) {
            return;
        }
        ComponentName comp = new ComponentName(ObdaLioApplication.getAppContext(), BlockServiceBroadcastReceiver.class);
        Intent intent = new Intent();
        // Code 0 asks the app to switch root blocking off (RESETROOT); any other code is a status
        // report (STATUS).
        intent.setAction(BlockService.callActions[status == 0 ? 3 : 4]);
        intent.setComponent(comp);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Code", status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reaches only receivers holding the permission named here. This class sends code 0 when
        // root is unavailable, 32 when notification access is back, and 262146 when muting the
        // ring stream was refused.
        context.sendBroadcast(intent, "com.obdalio.headuckblocker.permission.READ_PHONE_STATE");
    }

    /**
     * action indexes BlockService.callActions: 0 when a call is classified as blocked, 1 on
     * completion and 2 when a call ends. Indexes 3 and 4 are used by sendStatusBroadcast. The intent names
     * the receiver directly and reaches only holders of the permission.
     */
    public static void sendBlockBroadcast(Service serviceObj, CallRequest call, int action) {

        if (serviceObj == null) {
            return;
        }

        ComponentName comp = new ComponentName(ObdaLioApplication.getAppContext(), BlockServiceBroadcastReceiver.class);
        Intent intent = new Intent();
        intent.setAction(BlockService.callActions[action]);
        intent.setComponent(comp);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries the call's time, number and contact-checked flag. Optional
        // extras are added only when they are set, so the receiver finds them missing rather than
        // set to a default.
        intent.putExtra("Time", call.time);
        if (call.selfHang) {
            intent.putExtra("SelfHang", true);
        }
        if (call.pickTime > 0) {
            intent.putExtra("PickTime", call.pickTime);
        }
        if (call.hangTime > 0) {
            intent.putExtra("HangTime", call.hangTime);
        }
        if (call.screenOn) {
            intent.putExtra("ScreenOn", true);
        }
        intent.putExtra("IncomingNumber", call.number);
        intent.putExtra("ContactChecked", call.contactChecked);
        if (call.name != null) {
            intent.putExtra("IncomingName", call.name);
        }
        if (call.matchingNumber != null) {
            intent.putExtra("MatchingNumber", call.matchingNumber);
        }
        if (call.foreignNumber) {
            intent.putExtra("ForeignNumber", true);
        }
        if (call.approx > 0) {
            intent.putExtra("Approx", call.approx);
        }
        // True once classify has stored a trie category in junkCategory. Categories 13 and 14 are
        // kept out of that field and appear only as Approx bits 8 and 16.
        intent.putExtra("IsJunk", call.junkCategory >= 0);
        // A rejected call counts as blocked here too, so its reason is sent together with the
        // NOACTION action.
        if (call.blocked) {
            intent.putExtra("BlockReason", call.blockReason);
            intent.putExtra("BlockAction", call.blockAction);
        }
        intent.putExtra("SimSlot", call.simSlot);
        intent.putExtra("SubId", call.subId);
        intent.putExtra("NetOp", call.networkOperator);
        intent.putExtra("SimOp", call.simOperator);
        if (call.iddResult != null) {
            intent.putExtra("IDDValid", call.iddResult.valid);
            if (call.iddResult.valid) {
                if (call.iddResult.numberType != null) {
                    // When iddNumTypes is null, or the type maps to 0, no IDDNumType extra is
                    // sent.
                    Integer numTypeId = iddNumTypes != null ? iddNumTypes.get(call.iddResult.numberType) : null;
                    if (numTypeId != null && numTypeId != 0) {
                        intent.putExtra("IDDNumType", (int) numTypeId);
                    }
                }
            }
            if (call.iddResult.region != null) {
                intent.putExtra("IDDRegion", call.iddResult.region);
            }
        }
        if (call.wangiriRegion) {
            intent.putExtra("wangiriRegion", true);
        }
        serviceObj.sendBroadcast(intent, "com.obdalio.headuckblocker.permission.READ_PHONE_STATE");
    }

    /**
     * Reads every setting into fields and recompiles only the patterns whose text has changed. At
     * the end it checks root access when root blocking is on.
     */
    public final void loadSettings(MultiProcessPreferences source) {

        MultiProcessPreferences settings = source;
        this.listFilterAction = settings.getString("list_filter_action", "HANGUP");

        this.roamingAction = settings.getString("list_filter_action_roaming", "SILENT");
        this.rootEnabled = settings.getBoolean("checkbox_filter_root", false);
        this.callWaitRootAction = settings.getString("dropdown_filter_action_callwait_root", "HANGUP_ROOT_NOFALLBACK");
        this.disablePickNotif = settings.getBoolean("app_filter_disable_pick_notification_access", false);
        this.disableHangNotif = settings.getBoolean("app_filter_disable_hang_notification_access", false);

        this.noWaitPhone = settings.getBoolean("switch_filter_nowait_phone", false);

        this.denyAll = settings.getBoolean("switch_profile_deny_all", false);
        this.denyNoCallId = settings.getBoolean("switch_profile_deny_nocallid", false);
        this.denyNotContact = settings.getBoolean("switch_criteria_notcontact", false);

        this.denyJunk = settings.getBoolean("switch_profile_deny_junkcall", true);
        this.junkCategories = settings.getString("multi_profile_junkcall_ccat", "ALL");
        // Categories are either "ALL" or indexes 0 to 15 joined by '|'. For example, "1|3|x|20"
        // enables 1 and 3; "x" is skipped, and 20 is out of range.
        this.junkCategoryEnabled = new boolean[16];
        if("ALL".equals(junkCategories)) {
            for(int i = 0; i < junkCategoryEnabled.length; i++) {
                junkCategoryEnabled[i] = true;
            }
        } else {
            String[] catTokens = junkCategories.split("\\|");
            for(String token : catTokens) {
                if (token.length() > 0) {
                    try {
                        int num = Integer.parseInt(token);
                        if(num >= 0 && num < 16) {
                            junkCategoryEnabled[num] = true;
                        }
                    } catch(NumberFormatException e) {
                    }
                }
            }
        }

        this.userBlacklistEnabled = settings.getBoolean("switch_profile_deny_userblacklist", true);
        this.userWhitelistEnabled = settings.getBoolean("switch_profile_allow_userwhitelist", true);
        this.allowContact = settings.getBoolean("switch_criteria_allow_contact", false);


        this.callWaitRoot = settings.getBoolean("switch_filter_callwait_root", false);

        // From API 26 (SDK above 25), or with ON, the foreground notification is used. OFF turns
        // it off. AUTO uses it only below Lollipop and writes that choice back as
        // app_filter_foreground_service.
        boolean useForegroundService;
        String foregroundServiceOption = settings.getString("dropdown_filter_foreground_service", "AUTO");
        if (Build.VERSION.SDK_INT > 25 || "ON".equals(foregroundServiceOption)) {
            useForegroundService = true;
        } else if("OFF".equals(foregroundServiceOption)) {
            useForegroundService = false;
        } else {
            useForegroundService = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
            android.content.SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("app_filter_foreground_service", useForegroundService);
            editor.apply();
        }
        // The controller's deferred flag follows that choice, and only a controller whose context
        // is a Service is changed. Turning it on posts the last notification type again; turning
        // it off cancels the builder's pending notification unless it was replaced.
        if(foregroundController != null) {
            if (useForegroundService) {
                Context context = foregroundController.getContext();
                if (context != null && context instanceof Service  && !foregroundController.deferred) {
                    foregroundController.deferred = true;
                    foregroundController.postNotification(foregroundController.lastType, null, null);
                }
            } else {
                Context context = foregroundController.getContext();
                if (context != null && context instanceof Service && foregroundController.deferred) {
                    foregroundController.deferred = false;
                    if (!(foregroundController.replaced)) {
                        ((BaseNotificationSender) foregroundController.getBuilder(
                                foregroundController.lastChannelId)).cancelPending(context);
                    }
                }
            }
        }

        // A non-numeric value gives 0. repeatAllowNoCallId needs any of the three deny switches,
        // repeatAllowNotContact needs denyAll or denyNotContact, and repeatDenyAfterBlock needs
        // all three to be off.
        if (this.denyAll || this.denyNotContact || this.denyNoCallId) {
            try {
                this.repeatAllowNoCallId = Long.valueOf(settings.getString("dropdown_profile_allow_repeat_nocallid", "0"));
            } catch (NumberFormatException e) {
                this.repeatAllowNoCallId = 0;
            }
        } else {
            this.repeatAllowNoCallId = 0;
        }
        if (this.denyAll || this.denyNotContact) {
            try {
                this.repeatAllowNotContact = Long.valueOf(settings.getString("dropdown_profile_allow_repeat_notcontact", "0"));
            } catch (NumberFormatException e) {
                this.repeatAllowNotContact = 0;
            }
        } else {
            this.repeatAllowNotContact = 0;
        }
        if (!this.denyAll && !this.denyNotContact && !this.denyNoCallId) {
            try {
                this.repeatDenyAfterBlock = Long.valueOf(settings.getString("dropdown_profile_deny_nocallid_afterblock", "0"));
            } catch (NumberFormatException e) {
                this.repeatDenyAfterBlock = 0;
            }
        } else {
            this.repeatDenyAfterBlock = 0;
        }
        this.denyInvalidIdd = settings.getBoolean("switch_profile_deny_invalididd", false);
        // Each notification needs the shared toast switch as well as its own switch.
        this.notifyIdd = settings.getBoolean("checkbox_filter_toast", true) && settings.getBoolean("switch_filter_notify_idd", true);
        this.notifyApprox = settings.getBoolean("checkbox_filter_toast", true) && settings.getBoolean("switch_filter_notify_approx", true);
        this.hkMode = settings.getBoolean("switch_filter_localidd_invalid", true);
        this.hkJunkCallOrg = settings.getBoolean("switch_hkjunkcall_enable_org", false);

        long standardDelayTmp = settings.getLong("dropdown_filter_standard_delay", 1500);
        // For example, 8000 becomes 5000, and the default is 1500. A value of 0 or below makes
        // schedule post step 0 at once.
        this.standardDelay = standardDelayTmp > 5000 ? 5000 : standardDelayTmp;

        this.forceUnmute = settings.getBoolean("switch_filter_force_unmute", false);
        this.noMute = settings.getBoolean("switch_filter_no_mute", false);

        // For example, windows of 0, 3 and 10 minutes give 10.
        this.sameCallWindow = (int)Math.max(repeatDenyAfterBlock, Math.max(repeatAllowNoCallId, repeatAllowNotContact));

        // Only an enabled list is read again; a disabled list keeps the pattern compiled earlier,
        // or null.
        if (this.userWhitelistEnabled) {
            String newWhiteListSrc = settings.getString("app_pattern_user_white_list", "");
            if (!newWhiteListSrc.equals(whiteListSource)) {
                whiteListSource = newWhiteListSrc;
                whiteListPattern = Pattern.compile(newWhiteListSrc);
            }
        }
        if (this.userBlacklistEnabled) {
            String newBlackListSrc = settings.getString("app_pattern_user_black_list", "");
            if (!newBlackListSrc.equals(blackListSource)) {
                blackListSource = newBlackListSrc;
                blackListPattern = Pattern.compile(newBlackListSrc);
            }
        }

        // The junk list and the allowed-phone list are both read only while denyJunk is on.
        if(this.denyJunk) {
            String newJunkListSrc = settings.getString("app_pattern_user_junk_list", "");
            if (!newJunkListSrc.equals(junkListSource)) {
                junkListSource = newJunkListSrc;
                junkListPattern = Pattern.compile(newJunkListSrc);
            }
            String newAllowPhoneSrc = settings.getString("app_pattern_user_allow_phone_list", "");
            if (!newAllowPhoneSrc.equals(allowPhoneSource)) {
                allowPhoneSource = newAllowPhoneSrc;
                allowPhonePattern = Pattern.compile(newAllowPhoneSrc);
            }
        }

        // The approximate patterns are read whatever the switches say, because call.approx is
        // reported in the broadcast even when nothing acts on it.
        String newApproxNormSource = settings.getString("app_pattern_approx_list_norm",
                "(?:21(?:6458|1(?:475|576)|5(?:436|677|895))|3(?:18014|42670|58917|67864|7(?:4221|5094|9694|014[0-36])|89(?:65[012589]|94[01258])|9(?:5(?:1(?:25|36|4[2-479])|93[25])|7(?:154|548|856|99[0-3]))))\\d\\d");
        if(!newApproxNormSource.equals(approxNormSource)) {
            approxNormSource = newApproxNormSource;
            approxNormPattern = Pattern.compile(newApproxNormSource);
        }
        String newApproxLowSource = settings.getString("app_pattern_approx_list_low",
                "(?:3(?:7014[457]|89(?:65[34]|94[34679])|9(?:514[568]|799[4-7])))\\d\\d");
        if(!newApproxLowSource.equals(approxLowSource)) {
            approxLowSource = newApproxLowSource;
            approxLowPattern = Pattern.compile(newApproxLowSource);
        }
        this.denyApproxHighFreq = settings.getBoolean("switch_profile_deny_approx_highfreq", false);

        // The region set is rebuilt on every load, whether or not blocking by region is on,
        // because the region flag is still reported.
        this.wangiriBlacklistEnabled = settings.getBoolean("switch_profile_deny_wangiri_blacklist", false);
        this.wangiriBlacklist = new HashSet();
        String[] wangiriRegions = settings.getString("app_filter_wangiri_blacklist", "").split(",");
        this.wangiriBlacklist.addAll(Arrays.asList(wangiriRegions));

        this.dialoutWarn = settings.getBoolean("switch_dialout_warn_on", false);
        this.dialoutWarnIdd = settings.getString("dropdown_dialout_warn_idd", "NONE");
        this.dialoutWarnWangiriRegion = settings.getString("dropdown_dialout_warn_wangiri_region", "WARN");
        this.dialoutWarnExceptWhitelist = settings.getBoolean("switch_dialout_warn_except_userwhitelist", true);
        this.dialoutWarnExceptContact = settings.getBoolean("switch_dialout_warn_except_contact", false);

        // Root blocking is tried when it is switched on. Without root it is switched off again.
        if (rootEnabled && !checkRootAccess(this)) {
            // Code 0 asks the app to switch root blocking off. rootEnabled itself stays true here,
            // and counters.rootFailed sends BlockTask down the non-root paths.
            sendStatusBroadcast(service, 0);
        }

    }

    /**
     * Classifies a call once. It fills in the operator, roaming and number fields, then runs the
     * deny checks in a fixed order, where the first that fires sets blockReason. Exceptions can
     * then turn a block into rejected with a new reason, and notify-only reasons come last. A
     * blocked call is then muted, broadcast, counted, recorded and given its step 0 after
     * standardDelay.
     */
    public final void classify(CallRequest call, boolean callWaiting) {

        // Cache the network and SIM operator IDs
        DeviceInterface device = deviceInterface;
        int simSlot = call.simSlot;
        int subId = call.subId;
        // m_callstateMode selects how per-SIM telephony data is reached. A mode without a case, or
        // a failing mode, leaves the default value ("" or false).
        int dualSimMode = device.m_callstateMode;

        String networkOperator = "";
        try {
            TelephonyManager manager = null;
            // Slots -1 (unknown) and -2 (default subscription) always use the main
            // TelephonyManager.
            if (simSlot == -1 || simSlot == -2) {
                manager = device.m_telephonyManager;
            } else {
                // Each mode either names a TelephonyManager to ask at the end or calls a reflected
                // method directly. Mode 6 does both, and the manager's answer then replaces the
                // reflected one.
                switch (dualSimMode) {
                    case 1:
                        manager = device.m_telephonyManager;
                        break;
                    case 2:
                        // Slot 0 uses the first slot manager; any other slot uses the second.
                        manager = simSlot == 0 ? device.slot1TelephonyManager : device.slot2TelephonyManager;
                        break;
                    case 3:
                        networkOperator = (String) device.networkOperatorGeminiMethod.invoke(device.m_telephonyManager,
                                Integer.valueOf(simSlot == 0 ? device.geminiSim1Id : device.geminiSim2Id));
                        break;
                    case 4:
                        networkOperator = (String) device.networkOperatorMethod.invoke(device.telephonyManagerEx,
                                simSlot == 0 ? 0 : 1);
                        break;
                    case 5: {
                        Method method = device.networkOperatorMsimMethod;
                        if (method != null) {
                            networkOperator = (String) method.invoke(device.msimManager, simSlot);
                        } else {
                            manager = device.m_telephonyManager;
                        }
                        break;
                    }
                    case 6:
                        networkOperator = (String) (simSlot == 0 ? device.networkOperatorMultiMethod.invoke(device.multiSimManager0)
                                : device.networkOperatorMultiMethod.invoke(device.multiSimManager1));
                        manager = simSlot == 0 ? device.m_telephonyManager : device.serviceTelephonyManager;
                        break;
                    case 7:
                        manager = simSlot == 0 ? device.m_telephonyManager : device.serviceTelephonyManager;
                        break;
                    case 8: {
                        Method method = device.networkOperatorSlotMethod;
                        // Mode 8 needs a known subscription id; without one, or without the
                        // method, the main manager answers.
                        if (method != null && subId >= 0) {
                            networkOperator = (String) method.invoke(device.m_telephonyManager, subId);
                        } else {
                            manager = device.m_telephonyManager;
                        }
                        break;
                    }
                    case 9:
                    case 10: {
                        SparseArray<TelephonyManager> managers = device.subTelephonyManagers;
                        // Modes 9 and 10 answer only for a subscription that has its own manager;
                        // otherwise the value stays "".
                        if (managers != null && managers.indexOfKey(subId) >= 0) {
                            manager = device.subTelephonyManagers.get(subId);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            if (manager != null) {
                networkOperator = manager.getNetworkOperator();
            }
        } catch (Exception e) {
        }
        // Always set, even to "" after a failure, which also marks the call as classified for
        // handleIntent and getCallAction.
        call.networkOperator = networkOperator;

        // Uses the same slot and mode selection as above, this time for the SIM operator.
        String simOperator = "";
        try {
            TelephonyManager manager = null;
            if (simSlot == -1 || simSlot == -2) {
                manager = device.m_telephonyManager;
            } else {
                switch (dualSimMode) {
                    case 1:
                        manager = device.m_telephonyManager;
                        break;
                    case 2:
                        manager = simSlot == 0 ? device.slot1TelephonyManager : device.slot2TelephonyManager;
                        break;
                    case 3:
                        simOperator = (String) device.simOperatorGeminiMethod.invoke(device.m_telephonyManager,
                                Integer.valueOf(simSlot == 0 ? device.geminiSim1Id : device.geminiSim2Id));
                        break;
                    case 4:
                        simOperator = (String) device.simOperatorMethod.invoke(device.telephonyManagerEx,
                                simSlot == 0 ? 0 : 1);
                        break;
                    case 5: {
                        Method method = device.simOperatorMsimMethod;
                        if (method != null) {
                            simOperator = (String) method.invoke(device.msimManager, simSlot);
                        } else {
                            manager = device.m_telephonyManager;
                        }
                        break;
                    }
                    case 6:
                        simOperator = (String) (simSlot == 0 ? device.simOperatorMultiMethod.invoke(device.multiSimManager0)
                                : device.simOperatorMultiMethod.invoke(device.multiSimManager1));
                        manager = simSlot == 0 ? device.m_telephonyManager : device.serviceTelephonyManager;
                        break;
                    case 7:
                        manager = simSlot == 0 ? device.m_telephonyManager : device.serviceTelephonyManager;
                        break;
                    case 8: {
                        Method method = device.simOperatorSlotMethod;
                        if (method != null && subId >= 0) {
                            simOperator = (String) method.invoke(device.m_telephonyManager, subId);
                        } else {
                            manager = device.m_telephonyManager;
                        }
                        break;
                    }
                    case 9:
                    case 10: {
                        SparseArray<TelephonyManager> managers = device.subTelephonyManagers;
                        if (managers != null && managers.indexOfKey(subId) >= 0) {
                            manager = device.subTelephonyManagers.get(subId);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            if (manager != null) {
                simOperator = manager.getSimOperator();
            }
        } catch (Exception e) {
        }
        call.simOperator = simOperator;

        // Roaming uses the same selection; in mode 8, RoamingChecker is preferred over the
        // reflected method when it is available.
        boolean roaming = false;
        try {
            TelephonyManager manager = null;
            if (simSlot == -1 || simSlot == -2) {
                manager = device.m_telephonyManager;
            } else {
                switch (dualSimMode) {
                    case 1:
                        manager = device.m_telephonyManager;
                        break;
                    case 2:
                        manager = simSlot == 0 ? device.slot1TelephonyManager : device.slot2TelephonyManager;
                        break;
                    case 3:
                        roaming = (Boolean) device.roamingGeminiMethod.invoke(device.m_telephonyManager,
                                Integer.valueOf(simSlot == 0 ? device.geminiSim1Id : device.geminiSim2Id));
                        break;
                    case 4:
                        roaming = (Boolean) device.roamingMethod.invoke(device.telephonyManagerEx,
                                simSlot == 0 ? 0 : 1);
                        break;
                    case 5: {
                        Method method = device.roamingMsimMethod;
                        if (method != null) {
                            roaming = (Boolean) method.invoke(device.msimManager, simSlot);
                        } else {
                            manager = device.m_telephonyManager;
                        }
                        break;
                    }
                    case 6:
                        roaming = (Boolean) (simSlot == 0 ? device.roamingMultiMethod.invoke(device.multiSimManager0)
                                : device.roamingMultiMethod.invoke(device.multiSimManager1));
                        manager = simSlot == 0 ? device.m_telephonyManager : device.serviceTelephonyManager;
                        break;
                    case 7:
                        manager = simSlot == 0 ? device.m_telephonyManager : device.serviceTelephonyManager;
                        break;
                    case 8: {
                        RoamingChecker roamingChecker = DeviceInterface.roamingChecker;
                        Method method = device.roamingSlotMethod;
                        if (roamingChecker != null && subId >= 0) {
                            roaming = roamingChecker.isNetworkRoaming(subId);
                        } else if (method != null && subId >= 0) {
                            roaming = (Boolean) method.invoke(device.m_telephonyManager, subId);
                        } else {
                            manager = device.m_telephonyManager;
                        }
                        break;
                    }
                    case 9:
                    case 10: {
                        SparseArray<TelephonyManager> managers = device.subTelephonyManagers;
                        if (managers != null && managers.indexOfKey(subId) >= 0) {
                            manager = device.subTelephonyManagers.get(subId);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            if (manager != null) {
                roaming = manager.isNetworkRoaming();
            }
        } catch (Exception e) {
        }
        call.roaming = roaming;

        boolean overseas;
        if("goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)) {
            overseas = call.roaming; // On the emulator, rely on the reported roaming state
        } else {
            // Outside the emulator, a call counts as overseas when the network operator has at
            // least five characters and does not start with 454. An empty operator, as after a
            // failed lookup, counts as home.
            overseas = call.networkOperator.length() >= 5 && !call.networkOperator.startsWith("454");
        }

        // Strip the HK country code from the number
        String matchingNumber;
        boolean isForeignNumber = false;
        boolean normalised = false;
        // While overseas, a number matching HK_PHONE_PATTERN is checked by its digits after 852;
        // any other number is marked foreign and skips the junk and list checks. At home with
        // hkMode off, "+85221234567" becomes "21234567" and normalised is set, so the lists are
        // also tried on the full number.
        if (overseas) {
            if (call.number != null && call.number.length() > 0) {
                Matcher m = HK_PHONE_PATTERN.matcher(call.number);
                if (m.matches()) {
                    matchingNumber = m.group(1);
                } else {
                    matchingNumber = null;
                    isForeignNumber = true;
                }
            } else {
                matchingNumber = null;
            }
        } else {
            matchingNumber = null;
            if (!hkMode && call.number != null && call.number.length() > 0 && call.number.startsWith("+852")) {
                matchingNumber = call.number.substring(4);
                normalised = true;
            }
        }
        call.matchingNumber = matchingNumber;
        call.foreignNumber = isForeignNumber;

        // Without a stripped form, the raw number is checked, so matchingNumber stays null only
        // when the call has no number.
        if (matchingNumber == null) {
            matchingNumber = call.number;
        }
        boolean rejected = false;
        if (matchingNumber != null && (matchingNumber.length() != 0)) {
            // Check junk categories
            if (!isForeignNumber) {
                int junkCategory = -1;
                // A number is international when it has more than one character and starts with
                // '+'. It is then looked up without the '+' in the second trie, which requires
                // numberPlan to hold at least two tries.
                boolean international = matchingNumber.length() > 1 && matchingNumber.charAt(0) == '+';
                if (numberPlan.buffers == null) {
                    // No trie is loaded: the number gets no junk category.
                } else if (!international || numberPlan.buffers.length >= 2) {
                    TrieBuffer checkBuffer;
                    String digits;
                    if (international) {
                        digits = matchingNumber.substring(1);
                        checkBuffer = numberPlan.buffers[1];
                    } else {
                        checkBuffer = numberPlan.buffers[0];
                        digits = matchingNumber;
                    }
                    // Only digits are looked up; for example, "2 123-4567" becomes "21234567".
                    digits = digits.replaceAll("[^0-9]", "");
                    if (checkBuffer.buffer == null) {
                        // This trie holds no buffer: no junk category.
                    } else {
                        // results holds only noMatch, whose matched is false, so a search that
                        // reports found gives no category. A slot comes only from the not-found
                        // path, which takes node.children[0] and, if that edge has children,
                        // continues with find on the digits after the prefix.
                        TrieBuffer.Edge noMatch = new TrieBuffer.Edge();
                        noMatch.matched = false;
                        noMatch.slot = 0;
                        noMatch.offset = 0;
                        noMatch.value = null;
                        TrieBuffer.Edge[] results = {noMatch};
                        TrieBuffer.Match node = checkBuffer.search(0, digits);
                        TrieBuffer.Edge edge = null;
                        if (node != null) {
                            if (!node.found) {
                                edge = node.children[0];
                                if (edge.hasChildren) {
                                    edge = checkBuffer.find(digits.substring(node.prefix.length + 1), node);
                                }
                            } else {
                                edge = results[0];
                                if (!edge.matched) {
                                    edge = null;
                                }
                            }
                        }
                        // The slot of the edge reached is the junk category.
                        if (edge != null) {
                            junkCategory = edge.slot;
                        }
                    }
                }
                int junkCategoryNoCid = -1;
                // Categories 13 and 14 are not stored in junkCategory, so they never cause the
                // reason-1 block; they become Approx bits below.
                if (junkCategory != -1) {
                    if (junkCategory == 14 || junkCategory == 13) {
                        junkCategoryNoCid = junkCategory;
                    } else {
                        call.junkCategory = junkCategory;
                    }
                }
                int junkCategoryApprox = -1;
                // The approximate patterns are tried only when the trie gave no stored category,
                // and pattern 5 takes precedence over pattern 6.
                if(junkCategory == -1 || junkCategoryNoCid != -1) {
                    // Check approx junk patterns
                    if (matchesPattern(matchingNumber, 5, false)) {
                        junkCategoryApprox = 16;
                    } else if (matchesPattern(matchingNumber, 6, false)) {
                        junkCategoryApprox = 32;
                    }
                }

                // call.approx packs the findings as bits: 8 for category 13, 16 for category 14, 4
                // for pattern 5 and 2 for pattern 6. For example, category 14 together with
                // pattern 5 gives 16 | 4 = 20.
                if(junkCategoryNoCid != -1 || junkCategoryApprox != -1) {
                    int junkData = 0;
                    switch(junkCategoryNoCid) {
                        case 13:
                            junkData = 8;
                            break;
                        case 14:
                            junkData = 16;
                            break;
                    }
                    switch(junkCategoryApprox) {
                        case 16:
                            junkData |= 4;
                            break;
                        case 32:
                            junkData |= 2;
                            break;
                    }
                    call.approx = junkData;
                }

            }

            // Wangiri region check
            IddResolver.Result iddResult = null;
            // The region is looked up only for home calls with a '+' number and a non-empty
            // blacklist. wangiriRegion is set even when blocking by region is off, and iddResult
            // is kept for reuse by the checks below.
            if(!overseas && matchingNumber.startsWith("+") && (this.wangiriBlacklist != null) && this.wangiriBlacklist.size() > 0) {
                iddResult = lookupIdd(matchingNumber, hkMode);
                if(iddResult != null) {
                    if(iddResult.found) {
                        if(this.wangiriBlacklist != null  && iddResult.region != null) {
                            if (wangiriBlacklist.contains(iddResult.region)) {
                                call.wangiriRegion = true;
                            }
                        }
                    }
                }
            }

            // Start checking the block criteria
            if (!call.blocked && (denyAll || userBlacklistEnabled)) {
                // Each deny check runs only while no earlier check has blocked the call, so the
                // first to fire sets blockReason: blacklist 10, denyAll 0, not a contact 2, junk
                // 11, 1 or 13, invalid IDD 16, region 15. The blacklist is tried on the stripped
                // number, and also on the full number when +852 was stripped.
                if (!isForeignNumber && (matchesPattern(matchingNumber, 2, call.roaming)
                        || (normalised && matchesPattern(call.number, 2, call.roaming)))) {
                    call.blocked = true;
                    call.blockReason = 10;
                }
            }
            if (!call.blocked && denyAll) {
                call.blocked = true;
                call.blockReason = 0;
            }
            boolean cachedContact = false;
            if (!call.blocked && denyNotContact) {
                boolean unknown = false;
                // With hkMode on, a home '+' number that resolves to HK counts as unknown without
                // a contact lookup.
                if (hkMode && !overseas && matchingNumber.startsWith("+")) {
                    if (iddResult == null) {
                        iddResult = lookupIdd(matchingNumber, true);
                    }
                    if (iddResult != null && "HK".equals(iddResult.region)) {
                        unknown = true;
                    }
                }
                if (!unknown) {
                    // cachedContact records that the name lookup has run, so later checks do not
                    // repeat it; an empty name counts as no contact.
                    call.name = PhoneCallerNames.lookupName(service, call.number);
                    cachedContact = true;
                    if (call.name == null || call.name.length() == 0) {
                        unknown = true;
                    }
                }
                if (unknown) {
                    call.blocked = true;
                    call.blockReason = 2;
                }
            }
            if (!call.blocked && denyJunk) {
                // Junk checks run in this order: the user's junk list (11), then a stored trie
                // category (1), then, only with denyApproxHighFreq, bit 4 of approx (13).
                if (!isForeignNumber && matchesPattern(matchingNumber, 3, false)) {
                    call.blocked = true;
                    call.blockReason = 11;
                } else if (!isForeignNumber) {
                    if (call.junkCategory != -1) {
                        call.blocked = true;
                        call.blockReason = 1;
                    } else if (denyApproxHighFreq) {
                        if (call.approx > 0 && (call.approx & 4) > 0) {
                            call.blocked = true;
                            call.blockReason = 13;
                        }
                    }
                }
            }
            if (!call.blocked && denyInvalidIdd) {
                if (!overseas && matchingNumber.startsWith("+")) {
                    if (iddResult == null) {
                        iddResult = lookupIdd(matchingNumber, true);
                    }
                    if (iddResult != null && !iddResult.valid) {
                        call.blocked = true;
                        call.blockReason = 16;
                    }
                }
            }
            if (!call.blocked && wangiriBlacklistEnabled) {
                if (call.wangiriRegion) {
                    call.blocked = true;
                    call.blockReason = 15;
                }
            }

            // A blocked call can be let through by these exceptions, tried in order: whitelist
            // (17, or 20 for junk reasons 1 and 13), contact (18 or 21), repeated caller (4), then
            // the junk category rules (9, 8 or 7). A rejected call stays blocked but later gets
            // NOACTION.
            if (call.blocked) {
                if (userWhitelistEnabled && (!isForeignNumber)) {
                    if (matchesPattern(matchingNumber, 1, call.roaming)
                            || (normalised && matchesPattern(call.number, 1, call.roaming))) {
                        call.blockReason = (call.blockReason != 1 && call.blockReason != 13) ? 17 : 20;
                        rejected = true;
                    }
                }
                // The contact exception is skipped for reason 2, since that check already found no
                // contact.
                if (!rejected && call.blockReason != 2 && allowContact) {
                    boolean hasContact = true;
                    if (hkMode && !overseas && matchingNumber.startsWith("+")) {
                        if (iddResult == null) {
                            iddResult = lookupIdd(matchingNumber, true);
                        }
                        if (iddResult != null && "HK".equals(iddResult.region)) {
                            hasContact = false;
                        }
                    }
                    if (hasContact) {
                        if (!cachedContact) {
                            call.name = PhoneCallerNames.lookupName(service, call.number);
                        }
                        if (call.name == null || call.name.length() == 0) {
                            hasContact = false;
                        }
                        cachedContact = true;
                    }
                    if (hasContact) {
                        call.blockReason = (call.blockReason != 1 && call.blockReason != 13) ? 18 : 21;
                        rejected = true;
                    }
                }
                if (!rejected) {
                    // Only reasons 0 and 2 can be let through as repeats. For example, with
                    // repeatAllowNotContact at 5, the same number calling 4 minutes after its last
                    // recorded call gets reason 4.
                    if ((call.blockReason == 0 || call.blockReason == 2)
                            && repeatAllowNotContact > 0) {
                        if (callHistory.isRepeat(call, repeatAllowNotContact)) {
                            call.blockReason = 4;
                            rejected = true;
                        }
                    }
                }
                if (!rejected) {
                    if (call.blockReason == 1) {
                        int junkCategory = call.junkCategory;
                        // Category 15 is always let through (9). An enabled category is let
                        // through only by the allowed-phone list (8), and a disabled category is
                        // always let through (7). A null junkCategoryEnabled treats every category
                        // as enabled.
                        if(junkCategory == 15) {
                            call.blockReason = 9;
                            rejected = true;
                        } else if(junkCategoryEnabled == null || junkCategoryEnabled[junkCategory]) {
                            if (matchesPattern(matchingNumber, 4, false)) {
                                call.blockReason = 8;
                                rejected = true;
                            }
                        } else {
                            call.blockReason = 7;
                            rejected = true;
                        }
                    } else if(call.blockReason == 13 && matchesPattern(matchingNumber, 4, false)) {
                        call.blockReason = 8;
                        rejected = true;
                    }
                }
            }

            // A home '+' number, or one with +852 stripped, that resolves gets reason 23 when
            // nothing else blocked it, so it is reported without any action being taken. The
            // contact name is then looked up for a valid number if that has not happened yet.
            if (notifyIdd && ((!overseas && matchingNumber.startsWith("+")) || normalised)) {
                if (iddResult == null) {
                    iddResult = lookupIdd(normalised ? call.number : matchingNumber, hkMode);
                }
                if (iddResult != null) {
                    if (!call.blocked) {
                        call.blocked = true;
                        call.blockReason = 23;
                        rejected = true;
                    }
                    if (iddResult.valid && !cachedContact) {
                        call.name = PhoneCallerNames.lookupName(service, call.number);
                        cachedContact = true;
                    }
                }
            }
            // Reason 24 reports an approximate match on a call nothing else blocked, but only
            // while denyJunk is on.
            if (notifyApprox && denyJunk && call.approx > 0 && !call.blocked) {
                call.blocked = true;
                call.blockReason = 24;
                rejected = true;
            }
            // With hkJunkCallOrg on, every remaining unblocked, non-foreign call with a number
            // gets reason 25 and NOACTION.
            if (!isForeignNumber && hkJunkCallOrg && !call.blocked && !rejected) {
                call.blocked = true;
                call.blockReason = 25;
                rejected = true;
            }

            if (iddResult != null) {
                call.iddResult = iddResult;
            }
            call.contactChecked = cachedContact;
        } else {
            // No caller ID
            boolean afterBlock = false;
            // No caller ID. With all three deny switches off, a hidden call arriving within
            // repeatDenyAfterBlock minutes of the last blocked numbered call is blocked (6). For
            // example, a window of 2 and a gap of 90 s give 90000 < 120000.
            if (!denyAll && !denyNoCallId && !denyNotContact) {
                long lastTime = callHistory.lastNumberTime;
                if (lastTime != -1L && call.time - lastTime < repeatDenyAfterBlock * 60L * 1000L) {
                    afterBlock = true;
                }
            }
            if (denyAll || denyNoCallId || denyNotContact || afterBlock) {
                call.blocked = true;
                boolean repeat = false;
                // A hidden call recorded under "" less than repeatAllowNoCallId minutes earlier is
                // let through (5), ahead of every other reason.
                if (repeatAllowNoCallId > 0L) {
                    Long lastTime = callHistory.recentNumbers.get("");
                    if (lastTime != null && call.time - lastTime < repeatAllowNoCallId * 60L * 1000L) {
                        repeat = true;
                    }
                }
                // Reasons for a blocked hidden call, in order of priority: repeat 5, denyAll 0,
                // not a contact 2, no caller ID 3, after a block 6.
                if (repeat) {
                    call.blockReason = 5;
                    rejected = true;
                } else if (denyAll) {
                    call.blockReason = 0;
                } else if (denyNotContact) {
                    call.blockReason = 2;
                } else if (denyNoCallId) {
                    call.blockReason = 3;
                } else if (afterBlock) {
                    call.blockReason = 6;
                }
            }
        }

        if (call.blocked) {
            boolean notificationAccessRestored = false;
            // A rejected call stays marked blocked but takes no action; otherwise the action
            // depends on whether the network is roaming.
            if (rejected) {
                call.blockAction = "NOACTION";
            } else {
                String action = call.roaming ? roamingAction : listFilterAction;
                call.blockAction = action;
                // callWaiting keeps only the root hang-up (callWaitRootAction), and only when
                // callWaitRoot and root are on and the chosen action hangs up. Everything else
                // becomes NOACTION, and muting below is skipped.
                if (callWaiting) {
                    call.blockAction = callWaitRoot && rootEnabled && action.contains("HANGUP") ? callWaitRootAction : "NOACTION";
                }
                // A hang-up without root relies on notification access. If either disable flag is
                // set but the app is again among the enabled notification listeners, both flags
                // are cleared and a status broadcast follows. Otherwise a disabled hang-up falls
                // back to SILENT, and a disabled pick-up falls back to a plain HANGUP.
                if (call.blockAction.contains("HANGUP") && (!rootEnabled || !call.blockAction.contains("ROOT"))) {
                    String listeners;
                    if ((disablePickNotif || disableHangNotif)
                            && (listeners = Settings.Secure.getString(service.getContentResolver(),
                            "enabled_notification_listeners")) != null
                            && listeners.contains(ObdaLioApplication.getAppContext().getPackageName())) {
                        // Notification access is granted again
                        disablePickNotif = false;
                        disableHangNotif = false;
                        notificationAccessRestored = true;
                    }
                    if (disableHangNotif) {
                        call.blockAction = "SILENT";
                    } else if (disablePickNotif) {
                        call.blockAction = "HANGUP";
                    }
                }
            }
            // Waiting calls skip both the screen sample and muting. noMute keeps the ringer on
            // unless the action is SILENT.
            if (!callWaiting) {
                updateInteractive(call);
                if (!noMute || call.blockAction.equals("SILENT")) {
                    applyAction(call);
                }
            }
            // Broadcast action 0 is sent for every blocked call, rejected ones included.
            sendBlockBroadcast(service, call, 0);
            // The first blocked call cancels any restore still waiting from an earlier call and
            // posts notification type 32.
            if (counters.activeCalls == 0) {
                if (pendingTask != null) {
                    handler.removeCallbacks(pendingTask);
                    pendingTask = null;
                }
                foregroundController.postNotification(32, null, null);
            }
            counters.activeCalls++;
            // Recorded only after the repeat checks above, so a call never matches itself. Passing
            // rejected means that only calls left blocked move lastNumberTime.
            callHistory.record(call, rejected);
            // Every blocked call gets step 0, including NOACTION calls, whose step 0 ends their
            // flow without acting.
            schedule(call, 0, (int) standardDelay);
            if (notificationAccessRestored) {
                // Status 32 tells the app that notification access is back and that both disable
                // flags have been cleared.
                sendStatusBroadcast(service, 32);
            }
        }
    }

    /**
     * Mutes the ringer for a call that has an action and is not yet off-hook. A NOACTION call, or
     * one already off-hook, has its mute released instead. Nothing happens without a
     * deviceInterface.
     */
    public final void applyAction(CallRequest call) {

        if (deviceInterface != null) {
            if (!"NOACTION".equals(call.blockAction)) {
                if (deviceInterface.getCallState(call) == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // Off-hook: the mute is released below.
                } else {
                    muteRinger(call);
                    return;
                }
            }
            releaseMute(call);
        }
    }


    /**
     * Counts the call in muteDepth, and changes the device only for the first muted call. The call
     * counts as muted even when nothing on the device was changed, which keeps releaseMute
     * balanced.
     */
    public final void muteRinger(CallRequest call) {

        if (!call.muted) {
            if (counters.muteDepth == 0) {
                if (deviceInterface != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                            || !DeviceInterface.s_audioManager.isVolumeFixed()) {
                        int ringerMode = DeviceInterface.s_audioManager.getRingerMode();
                        // A ringer that is already silent is left as it is, though the call is
                        // still counted.
                        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                            // Below Lollipop, the ringer mode is saved and then set to silent.
                            // From Lollipop, the notification listener service is asked for the
                            // priority filter, and from API 23 the ring stream is muted unless it
                            // already is. A refused mute is reported with status 262146.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                deviceInterface.m_savedRingerMode = ringerMode;
                                DeviceInterface.s_audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            } else {
                                deviceInterface.m_filterModified = true;
                                Intent iFilter = new Intent(ObdaLioApplication.getAppContext(), NotificationReceiverService.class);
                                iFilter.setAction("com.obdalio.headuckblocker.ACTION_REQUEST_INTERRUPTION_FILTER");
                                iFilter.putExtra("filtertype", NotificationListenerService.INTERRUPTION_FILTER_PRIORITY);
                                ObdaLioApplication.getAppContext().startService(iFilter);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (!AudioHelper.isRingMuted(DeviceInterface.s_audioManager)) {
                                        try {
                                            DeviceInterface.s_audioManager.adjustStreamVolume(
                                                    AudioManager.STREAM_RING,
                                                    AudioManager.ADJUST_MUTE,
                                                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                            deviceInterface.m_volumeMuted = true;
                                        } catch (SecurityException e) {
                                            deviceInterface.m_volumeMuted = false;
                                            sendStatusBroadcast(((ServiceContext) deviceInterface.m_host).context, 262146);
                                        }
                                    }
                                } else {
                                    DeviceInterface.s_audioManager.setStreamMute(AudioManager.STREAM_RING, true);
                                }
                            }
                        }
                    }
                }
            }
            call.muted = true;
            counters.muteDepth++;
        }
    }

    /**
     * Undoes one call's mute. The audio is restored only when the last muted call lets go, with
     * forceUnmute passed on; a count that has gone negative is reset to 0.
     */
    public final void releaseMute(CallRequest call) {
        if (call.muted) {
            call.muted = false;
            counters.muteDepth--;
            if (counters.muteDepth == 0) {
                if (deviceInterface != null) {
                    deviceInterface.restoreAudioState(forceUnmute);
                }
            } else if (counters.muteDepth < 0) {
                if (forceUnmute) {
                    if (deviceInterface != null) {
                        deviceInterface.restoreAudioState(true);
                    }
                    call.muted = false;
                }
                counters.muteDepth = 0;
            }
        }
    }

    /**
     * Ends a blocked call's effect on shared state: it releases the mute, sends broadcast action 2
     * and lowers counters.activeCalls. The last call out posts RestoreTask after the longest
     * window still pending. For example, with sameCallWindow 5 and pendingEnd 8 minutes away, the
     * restore waits 8 minutes. While other blocked calls remain, this call's window is folded into
     * pendingEnd instead.
     */
    public final void endCall(CallRequest call, boolean doClear) {


        releaseMute(call);
        sendBlockBroadcast(service, call, 2);

        int delay = sameCallWindow;
        counters.activeCalls--;
        if (counters.activeCalls <= 0) {
            long delayTime = delay * 60 * 1000;
            if (counters.pendingEnd > 0) {
                long remaining = counters.pendingEnd - System.currentTimeMillis();
                if (remaining > delayTime) {
                    delayTime = remaining;
                }
                counters.pendingEnd = 0;
            }
            pendingTask = new RestoreTask(BlockProcessor.this);
            if (delayTime > 0) {
                // Notification type 33 is posted only when the restore is delayed.
                foregroundController.postNotification(33, null, null);
                handler.postDelayed(pendingTask, delayTime);
            } else {
                handler.post(pendingTask);
            }
            if (counters.activeCalls < 0) {
                counters.activeCalls = 0;
            }
        } else if (delay > 0) {
            long endTime = System.currentTimeMillis() + delay * 60 * 1000;
            if (endTime > counters.pendingEnd) {
                counters.pendingEnd = endTime;
            }
        }
        // When doClear is false, this undoes updateInteractive's increment; once uiDepth reaches
        // 0, a ClearTask runs one second later.
        if (!doClear) {
            counters.uiDepth--;
            if (counters.uiDepth <= 0) {
                if (deviceInterface != null && handler != null) {
                    handler.postDelayed(new ClearTask(BlockProcessor.this), 1000);
                }
                if (counters.uiDepth < 0) {
                    counters.uiDepth = 0;
                }
            }
        }
        // The root shells are closed only when this call's action used root.
        if (rootEnabled && call.blockAction.contains("ROOT")) {
            // Close all root tool shells
            try {
                rootshell.RootShell.log("Request to close all shells!");
                rootshell.RootShell.log("Request to close normal shell!");
                rootshell.Shell normalShell = rootshell.Shell.normalShell;
                if (normalShell != null) {
                    normalShell.close();
                }
                rootshell.RootShell.log("Request to close root shell!");
                rootshell.Shell rootShell = rootshell.Shell.rootShell;
                if (rootShell != null) {
                    rootShell.close();
                }
                rootshell.RootShell.log("Request to close custom shell!");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Resolves a '+' number with iddResolver, or returns null when there is no resolver. With
     * hkMode and checkHK both on, an HK result is marked invalid in place, so denyInvalidIdd
     * blocks it and the IDDValid extra reports false.
     */
    public final IddResolver.Result lookupIdd(String matchingNumber, boolean checkHK) {
        IddResolver.Result iddResult = null;
        if (iddResolver != null) {
            iddResult = iddResolver.resolve(matchingNumber);
            if (hkMode && checkHK) {
                if ("HK".equals(iddResult.region)) {
                    iddResult.valid = false;
                }
            }
        }
        return iddResult;
    }

}
