/*
 * Receives the block service's broadcasts about calls and status and turns each into user-visible
 * output: a caller toast, a call-history record, end-of-call notifications, call-log erasure and
 * an optional quick-report screen. onReceive maps the intent action to an index in
 * BlockService.callActions and dispatches on it. An incoming call is enriched from the junk
 * database, the per-user list databases, the contacts and the stored call history before the toast
 * is shown and the history record is written. Call end reuses the same extras to pick a
 * notification, erase the matching call-log row and decide whether to launch QuickReportActivity.
 * Status codes go to onStatus, which flips the notification-access preferences.
 */
package com.obdalio.headuckblocker.receiver;

import app.block.Prefs;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatDrawableManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.ReportSender;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.services.BlockService;
import com.obdalio.headuckblocker.view.QuickReportActivity;

import block.PhoneCallerNames;
import app.block.BlockDisplayUtils;
import app.block.BlockDisplayUtils.CategoryStyle;
import app.block.DayNightHelper;
import app.codec.ByteCodec;
import app.core.Record;
import app.core.StoreException;
import app.data.DataStore;
import app.data.JunkDbManager;
import app.lmdb.LmdbTable;
import app.net.NetworkStatus;
import app.notification.NotificationHelper;
import logging.Logger;
import logging.LoggerFactory;
import ui.CustomToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The instance keeps lazily created helpers and compiled filter patterns in fields, so they are
 * reused only for as long as the system keeps the same receiver instance.
 */
public class BlockServiceBroadcastReceiver extends BroadcastReceiver {

    static final Logger log = LoggerFactory.getLogger("BlockServiceReceiver");

    /**
     * Fetched on the first incoming-call broadcast and used to send ACTION_INCOMING_CALL inside
     * the process.
     */
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Created on first use by onStatus or by the call-ended branch, whichever comes first, and
     * then shared by both.
     */
    private NotificationHelper notifier = null;
    /**
     * Each pattern is compiled from the matching regex string below; matchesFilterLists recompiles
     * it only when the preference text differs from the cached string.
     */
    Pattern whiteListPattern = null;
    Pattern blackListPattern = null;
    Pattern junkListPattern = null;
    /**
     * The cached source text of each pattern; null at first, so the first comparison with the
     * preference always compiles.
     */
    String whiteListRegex = null;
    String blackListRegex = null;
    String junkListRegex = null;

    /**
     * Looks up a SIM colour through reflection for API 21 and returns -1 when any class, method or
     * field is missing or the call fails, which makes the caller fall back to a colour chosen by
     * slot.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static int subIdToColor(int subId) {

        try {

            // The static getSubInfoForSubscriber(long) method is invoked with a null receiver, so
            // the int sub id is widened to long to match its signature.
            Class subManagerC = Class.forName("android.telephony.SubscriptionManager");
            log.warn("com.telephony.SubscriptionManager found");
            Method setmethod = subManagerC.getDeclaredMethod("getSubInfoForSubscriber", long.class);
            Object subInfoRecord = setmethod.invoke(null, (long)subId);

            Class recordClass = Class.forName("android.telephony.SubInfoRecord");
            log.warn("com.telephony.SubInfoRecord found");
            Field colorField = recordClass.getDeclaredField("color");
            // The record's color field is treated as an index into the sim_colors_mtk palette, not
            // as a colour value itself.
            int colorCode = (int) colorField.get(subInfoRecord);
            int[] simColors = ObdaLioApplication.getAppContext().getResources().getIntArray(R.array.sim_colors_mtk);
            // An index outside the palette gives -1, the same sentinel the caller treats as no
            // colour found.
            if (colorCode < 0 || colorCode >= simColors.length)
                return -1;

            return simColors[colorCode];
        } catch (ClassNotFoundException e) {
            log.warn("Exception in subIdToColorLollipop", e);
            return -1;
        } catch (NoSuchMethodException e) {
            log.warn("Exception in subIdToColorLollipop", e);
            return -1;
        } catch (IllegalAccessException e) {
            log.warn("Exception in subIdToColorLollipop", e);
            return -1;
        } catch (InvocationTargetException e) {
            log.warn("Exception in subIdToColorLollipop", e);
            return -1;
        } catch (NoSuchFieldException e) {
            log.warn("Exception in subIdToColorLollipop", e);
            return -1;
        }
    }

    /**
     * find the numeric difference between two strings of digits of the same length
     */
    private static int numberDistance(byte[] a, byte[] b, int len, int maxdiff) {
        int i;
        long distance = 0;
        long factor = 1;

        // Digits are summed from the last one upward with growing powers of ten, so the result is
        // the numeric value of a minus b over len digits; for a = "...52" and b = "...37" the sum
        // runs -5, then -5 + 20 = 15.
        for(i=len-1; i>=0; --i) {
            distance += (a[i]-b[i])*factor;
            // The caller passes the larger number as a; its higher digits can then only add to the
            // running sum, so once the sum passes maxdiff the final value would too and the loop
            // stops early with the cap.
            if (distance > maxdiff)
                return maxdiff;
            factor *= 10;
        }

        // A positive difference is returned capped at maxdiff; callers compare the result with the
        // same maxdiff to decide whether the neighbour is out of range.
        if (distance > 0)
            return distance <= maxdiff ? (int) distance : maxdiff;

        // Zero or a negative difference means a was not above b; onReceive catches this
        // IllegalStateException around getAdjacentJunkRecords and logs it.
        throw new IllegalStateException("numbers not in order");
    }

    /**
     * Lookup junk call database and get extra information about the received number
     * @param number Phone number to look up
     */
    private static Record loadReceivedNumber(String number) {
        // Stays null when the store throws, and otherwise holds whatever read returns for the
        // UTF-8 key of the number.
        Record retval = null;
        try {
            LmdbTable bh = null;
            try {
                // The table is opened under its own name for this lookup and always closed in the
                // finally block, even when read throws.
                bh = JunkDbManager.getDatabase().junkDb.openStorage("BlockReceiver",true,false);
                retval = bh.read(ByteCodec.toUtf8Bytes(number),true);
            } finally  { if (bh!=null) bh.closeTable(false); }
        } catch (StoreException e) {
            // Database failures are logged and swallowed, so callers treat a store error like a
            // number that has no record.
            log.warn("Database error occurred when loading received number",e);
        }
        return retval;
    }

    /**
     * Reads the number from the user database selected by userId, which onReceive derives from the
     * block reason, and returns null on a store error; the table is closed before returning.
     */
    private static Record loadUserReceivedNumber(String number, int userId) {
        Record retval = null;
        LmdbTable ub = null;
        try {
            try {
                ub = DataStore.getDatabase(userId).openStorage("BlockReceiverUser", true, false);
                retval = ub.read(ByteCodec.toUtf8Bytes(number), false);
            } finally {
                if (ub != null) ub.closeTable(false);
            }
        } catch (StoreException e) {
            log.warn("Database error occurred when loading received number from user db",e);
        }
        return retval;
    }

    /**
     * Builds the display text for a neighbouring junk record from its stored name ("cn") and
     * number ("pn").
     */
    private static String formatAdjacentRecord(Record record) {
        String pn = record.buffer.getString("pn");
        return BlockDisplayUtils.formatPair(record.buffer.getString("cn"), pn);
    }

    /**
     * Find records that are adjacent in phone number to a given number in internal junk database
     * @param number Phone number to look up
     */
    private static Record[] getAdjacentJunkRecords(String number) {
        Record retval[] = null;

        // Up to two neighbours are kept on each side: adjb and adjdistb for numbers above the
        // given one, adjf and adjdistf for numbers below, each with its distance.
        Record adjf[] = new Record[2];
        int adjdistf[] = new int[2];
        Record adjb[] = new Record[2];
        int adjdistb[] = new int[2];

        try {
            byte[] bytenum = ByteCodec.toUtf8Bytes(number);
            int len = bytenum.length;

            // rev is the value of the last two digits, for example 37 for a number ending in 37;
            // it limits the search to numbers sharing every digit but those two.
            int rev = (bytenum[len - 2] - '0') * 10 + (bytenum[len - 1] - '0');
            LmdbTable bh = null;
            LmdbTable.TableCursor cursor = null;
            try {
                bh = JunkDbManager.getDatabase().junkDb.openStorage("BlockReceiverAdj", true, false);

                // records with numbers above the given number
                cursor = bh.openCursor(true);
                // The cursor is placed at the given number and walked forward, so records come in
                // ascending key order.
                cursor.seek(bytenum);
                int i = 0;
                Record record;
                // checkies caps the scan at 20 records per direction, so long runs of skipped
                // records cannot make the walk unbounded.
                for (int checkies = 20; cursor.hasNext() && i < adjb.length; checkies--) {
                    if (checkies <= 0) break;
                    record = cursor.nextRecord();
                    byte[] bnum = record.buffer.getBytes("pn");
                    // Records without a number, or whose number has a different length, can't be
                    // compared digit by digit and are skipped.
                    if (bnum == null || bnum.length != len)
                        continue;
                    // Above the number the limit is 100 - rev; with rev = 37 the limit is 63, so
                    // only numbers up to ...99 in the same hundred qualify.
                    adjdistb[i] = numberDistance(bnum, bytenum, len, 100 - rev);
                    // Keys are in order, so the first neighbour at or beyond the limit ends the
                    // forward walk.
                    if (adjdistb[i] >= 100 - rev)
                        break;
                    adjb[i++] = record;
                }
                // b records how many neighbours above were kept; i is reset for the backward walk.
                int b = i;

                // records with numbers below the given number
                cursor.seek(bytenum);
                i = 0;
                // Below the number the limit is rev + 1; with rev = 37 it is 38, so numbers down
                // to ...00 qualify and the search stays in the same hundred.
                for (int checkies = 20; cursor.hasPrevious() && i < adjf.length; checkies--) {
                    if (checkies <= 0) break;
                    record = cursor.previousRecord();
                    byte[] bnum = record.buffer.getBytes("pn");
                    if (bnum == null || bnum.length != len)
                        continue;
                    adjdistf[i] = numberDistance(bytenum, bnum, len, rev + 1);
                    if (adjdistf[i] >= rev + 1)
                        break;
                    adjf[i++] = record;
                }

                int f = i;

                // allocate at most 2 slots among forward and backward records
                if (f + b > 2) {
                    // When more than two neighbours were found, one side keeps both only if its
                    // farther one is less than half as far as the nearest on the other side; above
                    // distances 3 and 5 against a below distance of 12 give 5 * 2 = 10 < 12, so
                    // only the two above are kept.
                    if (b == 2 && adjdistb[1] * 2 < adjdistf[0]) {
                        f = 0;
                    } else if (f == 2 && adjdistf[1] * 2 < adjdistb[0]) {
                        b = 0;
                    } else {
                        // Otherwise the nearest record on each side is kept.
                        f = b = 1;
                    }
                }

                // The result is null when nothing qualified, so callers must check for null as
                // well as length.
                if (f + b > 0) {
                    retval = new Record[f + b];
                    int j = 0;
                    // Below-neighbours are copied farthest first and above-neighbours nearest
                    // first, so the returned array is in ascending number order.
                    i = f;
                    while (--i >= 0) {
                        retval[j++] = adjf[i];
                    }
                    for (i = 0; i < b; i++) {
                        retval[j++] = adjb[i];
                    }
                }

            } finally {
                // The cursor is closed before its table; a failure to close the cursor is only
                // logged so the table is still closed.
                if (cursor != null)
                    try {
                        cursor.close();
                    } catch (IOException e) {
                        log.error("Error closing cursor in block receiver", e);
                    }
                if (bh != null) bh.closeTable(false);
            }
        } catch (StoreException e) {
            log.warn("Database error occurred when loading received number",e);
        }
        return retval;
    }

    /**
     * Counts the stored calls from this number since today's midnight, within seven days before it
     * and within thirty days before it, returned as {today, week, month}.
     */
    private static int[] getCallHistoryCounts(String number) {
        long now = System.currentTimeMillis();
        Calendar calendarNow = Calendar.getInstance();
        // Subtracts the seconds elapsed today from now to reach the start of the day in local
        // time; the milliseconds of the current second are left in.
        long todayZero = now -
                (calendarNow.get(Calendar.HOUR_OF_DAY)*3600+calendarNow.get(Calendar.MINUTE)*60+calendarNow.get(Calendar.SECOND)) * 1000;

        // The week bound fits int arithmetic (604,800,000 ms), while the thirty-day bound needs
        // the 30L to avoid int overflow.
        long periods[] = new long[3];
        periods[0] = todayZero;
        periods[1] = todayZero - 7*24*3600*1000;
        periods[2] = todayZero - 30L*24*3600*1000;

        int periodCounts[] = new int[3];

        try {
            LmdbTable callHistoryHandle = DataStore.getInstance().history.openStorage("ReadHistory", true, false);
            LmdbTable.TableCursor cursor = null;
            try {
                log.debug("record: seek incoming number {}",number);
                // the index cursor stands on the first record of the number, oldest first
                cursor = callHistoryHandle.openCursor(true);
                cursor.seek(ByteCodec.toUtf8Bytes(number));

                // The history index is keyed by number, so the records for one number are
                // contiguous from the seek position.
                while (cursor.hasNext())
                {
                    Record record = cursor.nextRecord();

                    long ts = 0;
                    // A missing or non-numeric "ts" fails Long.parseLong and leaves ts at 0, so
                    // that record is not counted.
                    try {
                        String tsStr = record.buffer.getString("ts");
                        ts = Long.parseLong(tsStr);
                    } catch(NumberFormatException e) {
                        ts = 0;
                    }

                    boolean matched = number.equals(record.buffer.getString("pn"));
                    if (matched && ts>0) {
                        int i;
                        // The periods are nested, so a call counts in every period it falls in; a
                        // call three days ago gives {0, 1, 1}.
                        for (i=0; i<periods.length; ++i) {
                            if (ts > periods[i]) {
                                ++periodCounts[i];
                            }
                        }
                    }

                    // The first record with another number ends the run; a matched record without
                    // a timestamp does not stop the walk.
                    if (!matched)
                        break;
                }

            } finally {
                if (cursor != null)
                    try {
                        cursor.close();
                    } catch (IOException e) {
                        log.error("Error closing cursor in block receiver", e);
                    }
                if (callHistoryHandle != null) callHistoryHandle.closeTable(false);
            }
        } catch (StoreException ex) {
            log.warn("Database error occurred when loading received number", ex);
        }

        // On a store error the counts stay all zero, which the caller shows as no history.
        return periodCounts;
    }

    /**
     * The notification a call gets when it ends: 35 blocked, 40 noticed (international or near a
     * junk number), 45 an organisation; 0 for none, as for calls that were let through.
     */
    static int notificationType(int blockReason, String blockAction) {
        if (blockAction == null)
            return 0;
        if (blockReason == 25)
            return 45;
        if (blockReason == 23 || blockReason == 24)
            return 40;
        // Block reasons that BlockDisplayUtils flags as special get no notification; every other
        // blocked reason gets 35.
        return BlockDisplayUtils.isSpecialBlockReason(blockReason) ? 0 : 35;
    }

    /**
     * The block service's status reports. A failed long (4, hang-up) or short (8, pick-up)
     * media-key press, with 0x40000 added on the media-session path, turns that way of acting off
     * and asks for notification access (alert 11); 262146, muting the ringer refused, posts the
     * general alert 10; 32, notification access granted again, turns both ways back on and
     * removes the alert.
     */
    private void onStatus(Context context, int code) {
        // The media-session flag is stripped so both press paths share one code; 0x40004 becomes 4
        // and 262146 (0x40002) becomes 2.
        int press = code & ~0x40000;
        // Code 32 is handled before the notifier is created because it only clears preferences and
        // cancels the posted alert.
        if (code == 32) {
            Prefs.putBoolean("app_filter_disable_hang_notification_access", false);
            Prefs.putBoolean("app_filter_disable_pick_notification_access", false);
            Prefs.notifyChanged("app_filter_disable_hang_notification_access");
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.id.app_special_notification_id);
            return;
        }
        // The notifier is created here on first use and kept in the field for later broadcasts.
        if (notifier == null) {
            notifier = new NotificationHelper();
            notifier.setContext(context);
        }
        // Only the preference for the failed press is disabled, so a hang-up failure leaves the
        // pick-up setting unchanged.
        if (press == 4 || press == 8) {
            String key = press == 4 ? "app_filter_disable_hang_notification_access" : "app_filter_disable_pick_notification_access";
            Prefs.putBoolean(key, true);
            Prefs.notifyChanged(key);
            notifier.postNotification(11, null, null);
        } else if (press == 2) {
            notifier.postNotification(10, null, null);
        }
    }

    /**
     * Turns the manifest receiver on; DONT_KILL_APP leaves the running process alive while the
     * component state changes.
     */
    public static void enableReceiver() {
        ComponentName receiver = new ComponentName(ObdaLioApplication.getAppContext(), BlockServiceBroadcastReceiver.class);
        PackageManager pm = ObdaLioApplication.packageManager;
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Turns the manifest receiver off so the system stops delivering its broadcasts; the setting
     * persists until enableReceiver is called.
     */
    public static void disableReceiver() {
        ComponentName receiver = new ComponentName(ObdaLioApplication.getAppContext(), BlockServiceBroadcastReceiver.class);
        PackageManager pm = ObdaLioApplication.packageManager;
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /*
    ***********************************************************************
    *
    * INTERNAL METHODS
    *
    ***********************************************************************
    */

    private static boolean eraseCallLog(long time, String number, String action, long talktime) {
        // Finds the call-log row for the given call and deletes it; returns true when a row was
        // chosen, which is decided before the delete count is known.
        ContentResolver resolver = ObdaLioApplication.getAppContext().getContentResolver();
        Uri uri = CallLog.Calls.CONTENT_URI;
        String[] projection = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE};

        log.debug("Erase call record - {}", number);

        Cursor cursor = null;
        long rowid = -1;
        boolean retval = false;
        try {
            // Fetch call log and search for a log statement that matches the time and duration and
            // phone number
            cursor = resolver.query(uri, projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT 5");
            // The sort order carries LIMIT 5, so only the five newest entries are examined; a null
            // cursor is logged and the method returns false.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
                    String cnumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    // A null number, or a two-character value beginning with '-', is treated as an
                    // empty number, which then matches only an empty caller number.
                    if (cnumber == null || (cnumber.length() == 2) && (cnumber.charAt(0) == '-'))
                        cnumber = "";
                    long ctime = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)); // is this in seconds or in milliseconds?
                    int ctype = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));

                    boolean numberMatched = false;
                    // Numbers of equal length must match exactly; otherwise, if both are at least
                    // four characters, the shorter must end the longer, so "12345678" matches
                    // "0012345678".
                    if (number != null && cnumber != null) {
                        int len = number.length();
                        int clen = cnumber.length();
                        if (len == clen) {
                            if (cnumber.equals(number))
                                numberMatched = true;
                        } else if (len >= 4 && clen >= 4) {
                            if (len < clen) {
                                if (cnumber.endsWith(number))
                                    numberMatched = true;
                            } else {
                                if (number.endsWith(cnumber))
                                    numberMatched = true;
                            }
                        }
                    }
                    if (!numberMatched)
                        continue;

                    boolean reasonMatched = false;

                    // Missed calls and type 6503 always qualify; the incoming-type codes qualify
                    // only when the action hangs up, or is silent and the call had no talk time.
                    if (ctype == CallLog.Calls.MISSED_TYPE || ctype == 6503)
                        reasonMatched = true;
                    else if (ctype == CallLog.Calls.INCOMING_TYPE || ctype == 6501 || ctype == CallLog.Calls.REJECTED_TYPE
                            || ctype == 10 || ctype == 6504) {
                        // For incoming calls, erase only for hang-up actions or silent ones with no talk time
                        if (action.contains("HANG"))
                            reasonMatched = true;
                        else if (action.contains("SILENT") && talktime <= 0)
                            reasonMatched = true;
                    }
                    if (!reasonMatched)
                        continue;

                    final long threshold = 5000; //can this be smaller?
                    // The entry's date must lie within 5000 of the given time, in the same unit,
                    // to be taken as this call; the first such entry wins.
                    boolean seekRight = (Math.abs(ctime - time) < threshold);
                    if (seekRight) {
                        rowid = id;
                        break;
                    }
                }
                // Exactly one row is deleted, by its _ID, so other entries for the same number
                // stay untouched.
                if (rowid != -1) {
                    int deleted = resolver.delete(uri, CallLog.Calls._ID + "= ? ", new String[]{String.valueOf(rowid)});
                    log.debug("Deleted {} call record", deleted);
                    retval = true;
                } else {
                    log.warn("Delete log: matching log entry not found. Number: {}", number);
                }
            } else {
                log.error("Cannot delete log: null / empty cursor");
            }
        } catch (SecurityException e) {
            // A revoked call-log permission is logged and gives false instead of reaching
            // onReceive.
            log.error("Security Exception deleting log. Right to read/write log probably revoked",e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return retval;
    }


    /**
     * Checks whether phone number matches a regular expression in one of the 3 types (white, black, junk)
     * @param number Phone number
     * @param inclCalleeTag Whether to prefix the number with the received call tag 'R'
     */
    private boolean matchesFilterLists(String number, boolean inclCalleeTag) {
        if (inclCalleeTag)
            number = "R"+number;

        // Each list's preference is read on every call, but its pattern is recompiled only when
        // the text has changed since the last call.
        String regex = Prefs.getString("app_pattern_user_white_list", "");
        if (!regex.equals(whiteListRegex)) {
            whiteListRegex = regex;
            whiteListPattern = Pattern.compile(whiteListRegex);
        }
        regex = Prefs.getString("app_pattern_user_black_list", "");
        if (!regex.equals(blackListRegex)) {
            blackListRegex = regex;
            blackListPattern = Pattern.compile(blackListRegex);
        }
        regex = Prefs.getString("app_pattern_user_junk_list", "");
        if (!regex.equals(junkListRegex)) {
            junkListRegex = regex;
            junkListPattern = Pattern.compile(junkListRegex);
        }

        // Each pattern must match the whole number, since matches() is used; any one of the three
        // lists matching returns true.
        Pattern[] patterns = {whiteListPattern, blackListPattern, junkListPattern};
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(number);
            final boolean matched = matcher.matches();
            matcher.reset();
            if (matched)
                return true;
        }

        return false;
    }

    /*
    ***********************************************************************
    *
    * Android Receiver methods
    *
    ***********************************************************************
    */

    @Override
    public void onReceive(Context context, Intent intent) {

        // Every broadcast passes through here; its action decides whether it is a status report, a
        // preference change, or one of the three call events.
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();
        final Resources res = ObdaLioApplication.resources;

        log.debug("Broadcast received, action = {}", action);

        // Convert from (external) broadcast action strings to code
        int mycommand = -1;
        // Scanning from the end means that when the action string appears twice, the lowest index
        // is the one kept.
        final String[] actions = BlockService.callActions;
        for (int i = actions.length - 1; i >= 0; --i)
            if (actions[i].equals(action))
                mycommand = i;

        // Actions that are not in callActions are ignored, except the notification listener's
        // status broadcast.
        if (mycommand == -1) {
            // The notification listener reports 1 when it is created, that is when notification
            // access is there again, and 2 when it is destroyed.
            if ("com.obdalio.headuckblocker.notificationService.action.STATUS".equals(action)) {
                // Only code 1 is acted on, mapped to status 32; any other code from the listener
                // is dropped.
                if (extras.getInt("Code") == 1)
                    onStatus(context, 32);
                return;
            }
            log.warn("Invalid action {}", action);
            return;
        }

        switch (mycommand) {
            // Index 3 turns off the root filter preference and tells its listeners, then returns
            // without reading any call extras.
            case 3:
                Prefs.putBoolean("checkbox_filter_root", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("checkbox_filter_root");
                Prefs.notifyChanged(list);
                return;
            // Index 4 forwards the service's status code to onStatus.
            case 4:
                onStatus(context, extras.getInt("Code"));
                return;
        }

        // Fetched once per instance and used later by the incoming-call branch.
        if (localBroadcastManager == null)
            localBroadcastManager = LocalBroadcastManager.getInstance(context);

        long now = extras.getLong("Time");

        String number = extras.getString("IncomingNumber");
        String blockAction = extras.getString("BlockAction");
        // blockReason stays -1 when there is no BlockAction, which is the case for calls that were
        // let through.
        int blockReason = -1;
        if (blockAction != null)
            blockReason = extras.getInt("BlockReason");
        String matchingNumber = extras.getString("MatchingNumber");
        boolean isForeignNumber = extras.getBoolean("ForeignNumber");
        // The number that matched a rule, when present, is the one used for database lookups and
        // reports; the raw number is still shown and stored.
        String numberToReport = matchingNumber != null ? matchingNumber : number;

        switch (mycommand) {
            case 0: { //incoming call
                // The incoming-call branch builds the toast from the extras and the databases,
                // shows it, writes a history record and may auto-report the number.
                boolean showSimLabel = Prefs.getBoolean("switch_filter_toast_sim", false);
                String rname = extras.getString("IncomingName");
                int simSlot = extras.getInt("SimSlot");
                int subId = extras.getInt("SubId");
                String netop = extras.getString("NetOp");
                String simop = extras.getString("SimOp");
                boolean forceAlert = false;
                boolean validIdd = true;
                boolean hasIdd = false;
                int iddCallType = -1;
                String iddCallRegion = null;
                Record[] adjrecords = null;
                // IDD details are present only when the service adds IDDValid; an invalid IDD
                // always forces the alert style.
                if (extras.containsKey("IDDValid")) {
                    hasIdd = true;
                    validIdd = extras.getBoolean("IDDValid");
                    iddCallType = extras.getInt("IDDNumType");
                    iddCallRegion = extras.getString("IDDRegion");
                    if (!validIdd)
                        forceAlert = true;
                }
                String ccatCode = null;
                String level = null;
                String cat = null;
                boolean isJunk = false;
                String summaryString = BlockDisplayUtils.getReasonText(blockReason, false);

                int reasonBgColor = BlockDisplayUtils.getColor(blockReason, true);
                int reasonTextColor = BlockDisplayUtils.getColor(blockReason, false);
                int reasonDrawable = BlockDisplayUtils.getDrawableResId(blockReason);

                CategoryStyle ccat;
                Context appContext = ObdaLioApplication.getAppContext();
                // The application context gets the app theme and night mode before the toast is
                // inflated from it, so the toast matches the app's appearance.
                appContext.setTheme(R.style.AppBaseTheme);
                if (Build.VERSION.SDK_INT >= 14)
                    DayNightHelper.applyNightMode(appContext, false);
                CustomToast toast = new CustomToast(appContext);
                toast.style = CustomToast.Style.CALL_INFO;
                // This duration is replaced with 60000 further down before the toast is shown.
                toast.setDuration(4500);
                String simLabel = null;
                int simColor = -1;
                // The SIM label is the slot number counting from one, so slot 0 shows "1"; nothing
                // is shown when the preference is off or the slot is negative.
                if (showSimLabel && simSlot >= 0) {
                    simLabel = Integer.toString(simSlot + 1);
                    if (subId >= 0) {
                        // API 22 and later read the subscription's icon tint; API 21 uses the
                        // reflective lookup; older versions go straight to the palette fallback.
                        if (Build.VERSION.SDK_INT >= 22) {
                            SubscriptionManager subscriptionManager = SubscriptionManager.from(ObdaLioApplication.getAppContext());
                            SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subId);
                            simColor = subscriptionInfo != null ? subscriptionInfo.getIconTint() : -1;
                        } else if (Build.VERSION.SDK_INT == 21) {
                            simColor = subIdToColor(subId);
                        }
                    }
                    log.debug("Sim color = {}", simColor);
                    // Without a colour the palette is indexed by slot modulo its size, so slot 2
                    // with a two-colour palette uses entry 0.
                    if (simColor == -1) {
                        int[] simColors = context.getResources().getIntArray(R.array.sim_colors_mtk);
                        simColor = simColors[simSlot % simColors.length];
                    }
                }
                if (number != null && number.length() > 0) {
                    // Foreign numbers skip every lookup and always get the other category.
                    if (!isForeignNumber) {
                        if (rname != null && rname.length() != 0) {
                            ccat = null;
                        } else {
                            ccat = null;
                            int userlistid = -1;
                            // Block reasons 8, 10, 11 and 17 or 20 select the user databases 2, 0,
                            // 4 and 1; only list 4 takes its category from the stored record
                            // instead of from the list.
                            if (blockReason == 8) {
                                userlistid = 2;
                                ccat = CategoryStyle.forList(2);
                            } else if (blockReason == 10) {
                                userlistid = 0;
                                ccat = CategoryStyle.forList(0);
                            } else if (blockReason == 11) {
                                userlistid = 4;
                            } else if (blockReason == 17 || blockReason == 20) {
                                userlistid = 1;
                                ccat = CategoryStyle.forList(1);
                            }
                            // The lookup runs only when the service gave no name, and the stored
                            // "cn" replaces it when a record is found.
                            if (userlistid >= 0) {
                                Record record = loadUserReceivedNumber(numberToReport, userlistid);
                                if (record != null) {
                                    rname = record.buffer.getString("cn");
                                    // For list 4 the record's category alert style or a "cat" of
                                    // "7" forces the alert style.
                                    if (userlistid == 4) {
                                        ccatCode = record.buffer.getString("ccat");
                                        ccat = CategoryStyle.forNumberType(ccatCode);
                                        String localCATCODE = record.buffer.getString("cat");
                                        if (ccat == CategoryStyle.alertStyle || "7".equals(localCATCODE))
                                            forceAlert = true;
                                    }
                                }
                            }

                        }
                        // The contacts are consulted only when neither the service nor a user list
                        // supplied a name.
                        if (rname == null || rname.length() == 0)
                            rname = PhoneCallerNames.lookupName(ObdaLioApplication.getAppContext(), number);
                        int approx = extras.getInt("Approx", -1);
                        // Reason 13 always uses the high-frequency text as a fallback name and
                        // lists up to two neighbouring junk numbers as the category line.
                        if (blockReason == 13) {
                            if (ccat == null)
                                ccat = CategoryStyle.nearStyle;
                            if (rname == null || rname.length() == 0)
                                rname = res.getString(R.string.text_approx_high_freq);

                            try {
                                adjrecords = getAdjacentJunkRecords(numberToReport);
                            } catch (IllegalStateException e) {
                                log.error("Error in getAdjacentJunkRecords", e);
                            }
                            if (adjrecords != null && adjrecords.length > 0) {
                                if (adjrecords.length == 1) {
                                    cat = res.getString(R.string.text_approx_adj_format_1, formatAdjacentRecord(adjrecords[0]));
                                } else {
                                    cat = res.getString(R.string.text_approx_adj_format_2, formatAdjacentRecord(adjrecords[0]),
                                            formatAdjacentRecord(adjrecords[1]));
                                }
                            }
                        } else if (blockReason == 24
                                || approx > 0) {
                            // Reason 24, or any positive Approx, uses the near style unless a user
                            // list already set a category.
                            if (ccat == null)
                                ccat = CategoryStyle.nearStyle;
                            if (rname == null || rname.length() == 0) {
                                // Bit 0x4 of Approx selects the high-frequency text; other
                                // positive values use the approximate-call text.
                                if (approx > 0 && (approx & 0x4) > 0) {
                                    rname = res.getString(R.string.text_approx_high_freq);
                                } else {
                                    rname = res.getString(R.string.text_approx_call);
                                }
                            }
                            try {
                                adjrecords = getAdjacentJunkRecords(numberToReport);
                            } catch (IllegalStateException e) {
                                log.error("Error in getAdjacentJunkRecords", e);
                            }
                            if (adjrecords != null && adjrecords.length > 0) {
                                if (adjrecords.length == 1) {
                                    cat = res.getString(R.string.text_approx_adj_format_1, formatAdjacentRecord(adjrecords[0]));
                                } else {
                                    cat = res.getString(R.string.text_approx_adj_format_2, formatAdjacentRecord(adjrecords[0]),
                                            formatAdjacentRecord(adjrecords[1]));
                                }
                            }
                        } else {
                            // The junk database is read only when the service marked the number as
                            // junk; otherwise the category falls back to the other style.
                            isJunk = extras.getBoolean("IsJunk");
                            Record record = null;
                            if (isJunk)
                                record = loadReceivedNumber(numberToReport);
                            if (record != null) {
                                if (rname == null || rname.length() == 0)
                                    rname = record.buffer.getString("cn");
                                ccatCode = record.buffer.getString("ccat");
                                ccat = CategoryStyle.forNumberType(ccatCode);
                                level = record.buffer.getString("lvl");
                                String localCATCODE = record.buffer.getString("cat");
                                // The alert style is forced by an alert category, a level of "0"
                                // or a "cat" of "7".
                                if (ccat == CategoryStyle.alertStyle || "0".equals(level) || "7".equals(localCATCODE)) {
                                    forceAlert = true;
                                }
                            } else {
                                if (ccat == null) {
                                    ccat = CategoryStyle.otherStyle; //show unknown category if not matched by any other category
                                }
                            }
                        }
                    } else {
                        ccat = CategoryStyle.otherStyle;
                    }

                    boolean invalidIddName = false;
                    // A still-missing name becomes the invalid-IDD text when the IDD check failed,
                    // otherwise the unknown-call text.
                    if (rname == null) {
                        if (hasIdd && !validIdd) {
                            rname = res.getString(R.string.text_invalid_idd_call);
                            invalidIddName = true;
                        } else {
                            rname = res.getString(R.string.text_unknown_call);
                        }
                    }

                    String calliddnumtype = null;
                    // The IDD line is left out when the name already states that the IDD is
                    // invalid, so the same fact is not shown twice.
                    if (!invalidIddName && hasIdd) {
                        if (!validIdd)
                            calliddnumtype = res.getString(R.string.text_idd_invalid);
                        else
                            calliddnumtype = BlockDisplayUtils.formatIddCode(iddCallType, iddCallRegion);
                    }

                    // History is looked up by the raw number, not the matching number.
                    int[] history = getCallHistoryCounts(number);
                    String historyString;
                    // Starts from the month count and adds shorter periods; when a shorter count
                    // equals the longer one it replaces the whole text, so {1, 1, 3} ends as the
                    // today text alone.
                    if (history[2] == 0)
                        historyString = res.getString(R.string.text_history_summary_none);
                    else {
                        historyString = String.format(res.getString(R.string.text_history_summary_month), history[2]);
                        if (history[1] > 0) {
                            if (history[2] == history[1])
                                historyString = String.format(res.getString(R.string.text_history_summary_week), history[1]);
                            else
                                historyString += " " + String.format(res.getString(R.string.text_history_summary_week), history[1]);
                            if (history[0] > 0) {
                                if (history[1] == history[0])
                                    historyString = String.format(res.getString(R.string.text_history_summary_today), history[0]);
                                else
                                    historyString += " " + String.format(res.getString(R.string.text_history_summary_today), history[0]);
                            }
                        }
                    }
                    toast.setContent(number, rname, historyString, summaryString, simLabel, calliddnumtype, cat);
                    toast.setReasonStyle(reasonDrawable, reasonBgColor, reasonTextColor);
                } else {
                    rname = res.getString(R.string.text_anonymous_call);
                    ccat = CategoryStyle.anonStyle;
                    toast.setAnonymousContent("", rname, null, summaryString, simLabel);
                    toast.setReasonStyle(reasonDrawable, reasonBgColor, reasonTextColor);
                    // The number is cleared so the history record below gets no "pn" field.
                    number = "";
                }
                // The alert style is applied after the content so it overrides the category and
                // reason colours set above.
                if (forceAlert) {
                    ccat = CategoryStyle.alertStyle;
                    toast.setBackgroundColorRes(R.color.alert_toast_background);
                    toast.setTextColor(ContextCompat.getColor(ObdaLioApplication.getAppContext(), R.color.alert_toast_text));
                }
                // ccat is never null here, since every branch above assigns it or forceAlert
                // replaces it.
                toast.setCategoryPrimary(ccat.color);
                toast.setCategorySecondary(ccat.iconRes);
                // Level and action icons are hidden when BlockDisplayUtils returns no resource id.
                int levelDrawableId = BlockDisplayUtils.getLevelIcon(level);
                if (levelDrawableId > 0) {
                    toast.levelIcon.setImageResource(levelDrawableId);
                    toast.levelIcon.setVisibility(View.VISIBLE);
                } else {
                    toast.levelIcon.setVisibility(View.GONE);
                }
                int drawableId = BlockDisplayUtils.getActionIcon(blockAction);
                if (drawableId > 0) {
                    Drawable drawable = AppCompatDrawableManager.get().getDrawable(toast.context, drawableId);
                    toast.actionIcon.setImageDrawable(drawable);
                    toast.actionIcon.setVisibility(View.VISIBLE);
                } else {
                    toast.actionIcon.setVisibility(View.GONE);
                }
                toast.setContainer(ObdaLioApplication.getToastContainer());
                toast.setSimColor(simColor);
                // The 60000 ms duration is the one that takes effect; the toast is still built
                // when toasts are turned off, but not shown.
                toast.setDuration(60000);
                // A stored position other than -1 overrides the toast's default placement.
                long customPos = Prefs.getLong("custom_filter_toast_pos", -1l);
                if (customPos != -1)
                    toast.position = customPos;
                if (Prefs.getBoolean("checkbox_filter_toast", true))
                    toast.show();

                // The history record is keyed by the broadcast's time, and optional fields are
                // written only when they have a value.
                String nowstr = String.valueOf(now);
                Record record = new Record();
                Record.RecordBuffer values = record.buffer;
                values.put("ts", nowstr, true);
                if (number != null && number.length() > 0)
                    values.put("pn", number, true);
                if (matchingNumber != null && matchingNumber.length() > 0)
                    values.put("match", matchingNumber, true);
                // rname is never null here because both the numbered and anonymous branches assign
                // it; the stored name is cut to 100 characters.
                if (rname.length() > 100)
                    rname = rname.substring(0, 100);
                values.put("cn", rname, true);
                if (ccatCode != null && ccatCode.length() > 0)
                    values.put("ccat", ccatCode, true);
                // The reason is stored even when it is -1, which marks a call that was let
                // through.
                values.put("reason", String.valueOf(blockReason), true);
                if (simSlot >= 0)
                    values.put("sim", String.valueOf(simSlot), true);
                if (subId >= 0)
                    values.put("sub", String.valueOf(subId), true);
                values.put("action", blockAction, true);
                if (netop != null && netop.length() > 0)
                    values.put("netop", netop, true);
                if (simop != null && simop.length() > 0)
                    values.put("simop", simop, true);
                // IDD type and region are stored only for valid IDD numbers, and a type of 0 is
                // left out.
                if (hasIdd) {
                    values.put("iddvalid", validIdd ? "Y" : "N", true);
                    if (validIdd) {
                        if (iddCallType != 0)
                            values.put("iddtype", String.valueOf(iddCallType), true);
                        if (iddCallRegion != null)
                            values.put("iddregion", iddCallRegion, true);
                    }
                }
                // The neighbour fields keep the order of getAdjacentJunkRecords, lowest number
                // first.
                if (adjrecords != null && adjrecords.length > 0) {
                    values.put("adjcn1", adjrecords[0].buffer.getString("cn"), true);
                    values.put("adjpn1", adjrecords[0].buffer.getString("pn"), true);
                    values.put("adjccat1", adjrecords[0].buffer.getString("ccat"), true);
                    if (adjrecords.length >= 2) {
                        values.put("adjcn2", adjrecords[1].buffer.getString("cn"), true);
                        values.put("adjpn2", adjrecords[1].buffer.getString("pn"), true);
                        values.put("adjccat2", adjrecords[1].buffer.getString("ccat"), true);
                    }
                }
                // The record is written before the in-process broadcast below is sent.
                DataStore.addHistoryRecord(record, nowstr);

                // Receivers registered with LocalBroadcastManager in this process are told a new
                // call was recorded.
                Intent newintent = new Intent("com.obdalio.headuckblocker.ACTION_INCOMING_CALL");
                localBroadcastManager.sendBroadcast(newintent);

                // An automatic report is sent only for numbers the service marked as junk and only
                // when the auto-report preference is on.
                if (isJunk && Prefs.getBoolean("checkbox_filter_autoreport", false)) {
                    Record report = new Record();
                    String ts = Long.toString(now);
                    report.buffer.put("ts", ts, true);
                    report.buffer.put("newtelno", numberToReport, true);
                    report.buffer.put("pn", numberToReport, true);
                    // The report's type and category codes are fixed values and its time is the
                    // call's broadcast time.
                    report.buffer.put("newtype", "9", true);
                    report.buffer.put("newCallCat", "94", true);

                    String localTime = ReportSender.formatLocalTime(ts);
                    if (localTime != null)
                        report.buffer.put("newTime", localTime, true);
                    report.buffer.put("Cty", "HKG", true);
                    report.buffer.put("dest", "hkjunkcall", true);
                    ReportSender.submitReport(ts, report, false);
                }
                break;
            }
            case 1: // dismiss incoming call
                // The toast is dismissed only when toasts are enabled, matching the condition
                // under which it was shown.
                if (Prefs.getBoolean("checkbox_filter_toast", true)) {
                    CustomToast.dismiss();
                }
                break;
            case 2: { // call ended
                // Talk time is hang time minus pick-up time when both are positive, for example
                // 6000 - 1000 = 5000; otherwise it stays -1.
                long duration = -1;
                long hangtime = extras.getLong("HangTime", -1);
                long picktime = extras.getLong("PickTime", -1);
                if (picktime > 0 && hangtime > 0)
                    duration = hangtime - picktime;
                log.debug("Talk duration: {}", duration);

                // A non-zero type needs a non-null BlockAction, so the erasure below is only
                // reached with an action it can test.
                int notificationType = notificationType(blockReason, blockAction);
                if (notificationType != 0) {
                    if (notifier == null) {
                        notifier = new NotificationHelper();
                        notifier.setContext(context);
                    }
                    String notification;
                    String n = extras.getString("IncomingName");
                    if (number != null && number.length() > 0) {
                        // When the service gave no name, the junk database, Approx and the IDD
                        // check supply one in that order, ending with the unknown-call text.
                        if (n == null) {
                            boolean isJunk = extras.getBoolean("IsJunk");
                            if (!isForeignNumber && isJunk) {
                                Record record = loadReceivedNumber(numberToReport);
                                if (record != null) {
                                    n = record.buffer.getString("cn");
                                }
                            }
                            int approx = extras.getInt("Approx", -1);
                            if (n == null || n.length() == 0) {
                                // Reason 13, or reason 24 with bit 0x4 of Approx set, uses the
                                // high-frequency text; any other positive Approx uses the
                                // approximate-call text.
                                if (blockReason == 13
                                        || (blockReason == 24
                                        && approx > 0 && (approx & 0x4) > 0)) {
                                    n = res.getString(R.string.text_approx_high_freq);
                                } else if (approx > 0) {
                                    n = res.getString(R.string.text_approx_call);
                                } else {
                                    if (extras.containsKey("IDDValid") && !extras.getBoolean("IDDValid")) {
                                        n = res.getString(R.string.text_idd_invalid);
                                    } else {
                                        n = res.getString(R.string.text_unknown_call);
                                    }
                                }
                            }
                        }

                        // The notification text is the number followed by the name in parentheses;
                        // anonymous calls get only the anonymous text.
                        notification = number + " (" + n + ")";
                    } else {
                        notification = res.getString(R.string.text_anonymous_call);
                    }
                    notifier.postNotification(notificationType, notification, null);
                    // The call-log entry is erased only for calls that posted a notification and
                    // only when the erase preference is on.
                    if (Prefs.getBoolean("checkbox_filter_erase", false)) {
                        eraseCallLog(now, number, blockAction, duration);
                    }
                }
                if (Prefs.getBoolean("switch_filter_quick_report", true)) {
                    long maxdur = Prefs.getLong("dropdown_filter_quick_report_max_time", 20000L);
                    // Quick report needs a number, a talk time above one second and at most the
                    // configured maximum (20000 ms by default), and a number that is not foreign.
                    if (number != null && number.length() > 0 && duration > 1000 && duration <= maxdur && !isForeignNumber) {
                        boolean isJunk = extras.getBoolean("IsJunk");
                        // Calls blocked by reasons 10, 11 or 17 are already on a user list, so no
                        // quick report is offered for them.
                        boolean userListReason = (blockReason == 10
                                || blockReason == 11
                                || blockReason == 17);
                        // A number that any filter pattern matches, with or without the "R" tag,
                        // or that is marked junk, is not offered for quick report.
                        boolean shouldLaunchQuickReport = !userListReason
                                && !matchesFilterLists(numberToReport, true) && !matchesFilterLists(numberToReport, false)
                                && !isJunk;

                        if (shouldLaunchQuickReport) {
                            boolean skipIdd = false;
                            // skipIdd gathers every reason to skip, not only IDD ones: the
                            // skip-IDD preference, an invalid IDD, roaming, and the scope checks
                            // below.
                            if (extras.containsKey("IDDValid")) {
                                if (Prefs.getBoolean("switch_filter_quick_report_skip_idd", false)) {
                                    skipIdd = true;
                                } else if (!extras.getBoolean("IDDValid")) {
                                    skipIdd = true; // skip invalid IDD numbers
                                }
                            }
                            // The roaming check runs only when nothing else has skipped yet, and
                            // only while the skip-roaming preference is on.
                            if (!skipIdd &&
                                    Prefs.getBoolean("switch_filter_quick_report_skip_roaming", true)) {
                                NetworkInfo nwi = NetworkStatus.getActiveNetworkInfo();
                                skipIdd = (nwi != null) && nwi.isRoaming();
                            }
                            if (!skipIdd) {
                                String searchScope = Prefs.getString("dropdown_filter_quick_report_scope", "APPROX");
                                // The APPROX scopes require the service to have sent an Approx
                                // extra at all; its value is not checked.
                                if (searchScope.equals("APPROX") || searchScope.equals("APPROX_UNKNOWN")) {
                                    if (!extras.containsKey("Approx")) {
                                        skipIdd = true;
                                    }
                                }
                                if (!skipIdd && (searchScope.equals("UNKNOWN") || searchScope.equals("APPROX_UNKNOWN"))) {
                                    // The UNKNOWN scopes skip numbers with a known name, trusting
                                    // the service's name when it already checked the contacts and
                                    // looking it up otherwise.
                                    if (extras.getBoolean("ContactChecked")) {
                                        String name = extras.getString("IncomingName");
                                        if (name != null && name.length() > 0) {
                                            skipIdd = true;
                                        }
                                    } else {
                                        String name = PhoneCallerNames.lookupName(ObdaLioApplication.getAppContext(), number);
                                        if (name != null && name.length() > 0) {
                                            skipIdd = true;
                                        }
                                    }
                                }
                            }
                            if (!skipIdd) {
                                // The activity is started from the application context, so
                                // FLAG_ACTIVITY_NEW_TASK is set; the time extra is added only when
                                // positive.
                                Intent qintent = new Intent(ObdaLioApplication.getAppContext(), QuickReportActivity.class);
                                qintent.putExtra("extra_report_phone_num", number);
                                if (now > 0)
                                    qintent.putExtra("extra_report_ts", Long.toString(now));
                                qintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ObdaLioApplication.getAppContext().startActivity(qintent);
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
