package com.obdalio.headuckblocker;

import app.block.Prefs;
import android.annotation.TargetApi;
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

import com.obdalio.headuckblocker.CcatFormatter.CcatCategory;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.services.BlockService;
import com.obdalio.headuckblocker.services.CallStateObserver;
import com.obdalio.headuckblocker.services.ContactHelper;

import database.JunkDatabase;
import encoding.ByteEncoder;
import logging.Logger;
import logging.LoggerFactory;
import storage.DatabaseException;
import storage.DatabaseHandle;
import storage.DatabaseRecord;
import ui.CustomToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlockServiceBroadcastReceiver extends BroadcastReceiver {

    static final Logger log = LoggerFactory.getLogger("BlockServiceReceiver");

    private LocalBroadcastManager localBroadcastManager = null;
    private CallStateObserver notifier = null;
    Pattern whiteListPattern = null;
    Pattern blackListPattern = null;
    Pattern junkListPattern = null;
    String whiteListRegex = null;
    String blackListRegex = null;
    String junkListRegex = null;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static int subIdToColor(int subId) {

        try {

            Class subManagerC = Class.forName("android.telephony.SubscriptionManager");
            log.warn("com.telephony.SubscriptionManager found");
            Method setmethod = subManagerC.getDeclaredMethod("getSubInfoForSubscriber", long.class);
            Object subInfoRecord = setmethod.invoke(null, (long)subId);

            Class recordClass = Class.forName("android.telephony.SubInfoRecord");
            log.warn("com.telephony.SubInfoRecord found");
            Field colorField = recordClass.getDeclaredField("color");
            int colorCode = (int) colorField.get(subInfoRecord);
            int[] simColors = ObdaLioApplication.getAppContext().getResources().getIntArray(R.array.sim_colors_mtk);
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

        for(i=len-1; i>=0; --i) {
            distance += (a[i]-b[i])*factor;
            if (distance > maxdiff)
                return maxdiff;
            factor *= 10;
        }

        if (distance > 0)
            return distance <= maxdiff ? (int) distance : maxdiff;

        throw new IllegalStateException("numbers not in order");
    }

    /**
     * Lookup junk call database and get extra information about the received number
     * @param number Phone number to look up
     */
    private static DatabaseRecord loadReceivedNumber(String number) {
        DatabaseRecord retval = null;
        try {
            JunkDatabase bm = DatabaseProvider.getJunkDatabase();
            DatabaseHandle bh = null;
            try {
                bh = (DatabaseHandle) bm.storageManager.openStorage("BlockReceiver",true,false);
                retval = bh.lookup(number,true);
            } finally  { if (bh!=null) bh.close(); }
        } catch (DatabaseException e) {
            log.warn("Database error occurred when loading received number",e);
        }
        return retval;
    }

    private static DatabaseRecord loadUserReceivedNumber(String number, int userId) {
        DatabaseRecord retval = null;
        DatabaseHandle ub = null;
        try {
            try {
                ub = DatabaseManager.getUserDatabase(userId).open("BlockReceiverUser", true, false);
                retval = ub.lookup(number, false);
            } finally {
                if (ub != null) ub.close();
            }
        } catch (DatabaseException e) {
            log.warn("Database error occurred when loading received number from user db",e);
        }
        return retval;
    }

    private static String formatAdjacentRecord(DatabaseRecord record) {
        String pn = record.values.getString("pn");
        return CcatFormatter.formatNameNumber(record.values.getString("cn"), pn);
    }

    /**
     * Find records that are adjacent in phone number to a given number in internal junk database
     * @param number Phone number to look up
     */
    private static DatabaseRecord[] getAdjacentJunkRecords(String number) {
        DatabaseRecord retval[] = null;

        DatabaseRecord adjf[] = new DatabaseRecord[2];
        int adjdistf[] = new int[2];
        DatabaseRecord adjb[] = new DatabaseRecord[2];
        int adjdistb[] = new int[2];

        try {
            JunkDatabase bm = DatabaseProvider.getJunkDatabase();
            byte[] bytenum = ByteEncoder.toBytes(number);
            int len = bytenum.length;

            int rev = (bytenum[len - 2] - '0') * 10 + (bytenum[len - 1] - '0');
            DatabaseHandle bh = null;
            DatabaseHandle.Cursor cursor = null;
            try {
                bh = (DatabaseHandle) bm.storageManager.openStorage("BlockReceiverAdj", true, false);

                // records with numbers above the given number
                cursor = bh.openCursor(true).seek(number);
                int i = 0;
                DatabaseRecord record;
                for (int checkies = 20; cursor.hasPrevious() && i < adjb.length; checkies--) {
                    if (checkies <= 0) break;
                    record = cursor.previous();
                    byte[] bnum = record.values.getBytes("pn");
                    if (bnum == null || bnum.length != len)
                        continue;
                    adjdistb[i] = numberDistance(bnum, bytenum, len, 100 - rev);
                    if (adjdistb[i] >= 100 - rev)
                        break;
                    adjb[i++] = record;
                }
                int b = i;

                // records with numbers below the given number
                cursor.seek(number);
                i = 0;
                for (int checkies = 20; cursor.hasNext() && i < adjf.length; checkies--) {
                    if (checkies <= 0) break;
                    record = cursor.next();
                    byte[] bnum = record.values.getBytes("pn");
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
                    if (b == 2 && adjdistb[1] * 2 < adjdistf[0]) {
                        f = 0;
                    } else if (f == 2 && adjdistf[1] * 2 < adjdistb[0]) {
                        b = 0;
                    } else {
                        f = b = 1;
                    }
                }

                if (f + b > 0) {
                    retval = new DatabaseRecord[f + b];
                    int j = 0;
                    i = f;
                    while (--i >= 0) {
                        retval[j++] = adjf[i];
                    }
                    for (i = 0; i < b; i++) {
                        retval[j++] = adjb[i];
                    }
                }

            } finally {
                if (cursor != null)
                    try {
                        cursor.close();
                    } catch (IOException e) {
                        log.error("Error closing cursor in block receiver", e);
                    }
                if (bh != null) bh.close();
            }
        } catch (DatabaseException e) {
            log.warn("Database error occurred when loading received number",e);
        }
        return retval;
    }

    private static int[] getCallHistoryCounts(String number) {
        long now = System.currentTimeMillis();
        Calendar calendarNow = Calendar.getInstance();
        long todayZero = now -
                (calendarNow.get(Calendar.HOUR_OF_DAY)*3600+calendarNow.get(Calendar.MINUTE)*60+calendarNow.get(Calendar.SECOND)) * 1000;

        long periods[] = new long[3];
        periods[0] = todayZero;
        periods[1] = todayZero - 7*24*3600*1000;
        periods[2] = todayZero - 30L*24*3600*1000;

        int periodCounts[] = new int[3];

        try {
            DatabaseHandle callHistoryHandle = DatabaseManager.getInstance().history.open("ReadHistory", true, false);
            DatabaseHandle.Cursor cursor = null;
            try {
                log.debug("record: seek incoming number {}",number);
                cursor = callHistoryHandle.openCursor(true).seek(number);
                if (cursor.hasPrevious())
                    cursor.stepBack();
                else
                    return periodCounts;

                while (cursor.hasNext())
                {
                    DatabaseRecord record = cursor.next();

                    long ts = 0;
                    try {
                        String tsStr = record.values.getString("ts");
                        ts = Long.parseLong(tsStr);
                    } catch(NumberFormatException e) {
                        ts = 0;
                    }

                    boolean matched = false;
                    if (ts>0) {
                        int i;
                        for (i=0; i<periods.length; ++i) {
                            if (ts > periods[i]) {
                                ++periodCounts[i];
                            }
                            matched = true;
                        }
                    }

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
                if (callHistoryHandle != null) callHistoryHandle.close();
            }
        } catch (DatabaseException ex) {
            log.warn("Database error occurred when loading received number", ex);
        }

        return periodCounts;
    }

    public static void enableReceiver() {
        ComponentName receiver = new ComponentName(ObdaLioApplication.getAppContext(), BlockServiceBroadcastReceiver.class);
        PackageManager pm = ObdaLioApplication.packageManager;
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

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
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
                    String cnumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    if (cnumber == null || (cnumber.length() == 2) && (cnumber.charAt(0) == '-'))
                        cnumber = "";
                    long ctime = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)); // is this in seconds or in milliseconds?
                    int ctype = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));

                    boolean numberMatched = false;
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
                    boolean seekRight = (Math.abs(ctime - time) < threshold);
                    if (seekRight) {
                        rowid = id;
                        break;
                    }
                }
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

        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();
        final Resources res = ObdaLioApplication.resources;

        log.debug("Broadcast received, action = {}", action);

        // Convert from (external) broadcast action strings to code
        int mycommand = -1;
        final String[] actions = BlockService.BROADCAST_ACTIONS;
        for (int i = actions.length - 1; i >= 0; --i)
            if (actions[i].equals(action))
                mycommand = i;

        if (mycommand == -1) {
            log.warn("Invalid action {}", action);
            return;
        }

        switch (mycommand) {
            case 3:
                Prefs.putBoolean("checkbox_filter_root", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("checkbox_filter_root");
                Prefs.notifyChanged(list);
                return;
        }

        if (localBroadcastManager == null)
            localBroadcastManager = LocalBroadcastManager.getInstance(context);

        long now = extras.getLong("Time");

        String number = extras.getString("IncomingNumber");
        String blockAction = extras.getString("BlockAction");
        int blockReason = -1;
        if (blockAction != null)
            blockReason = extras.getInt("BlockReason");
        String matchingNumber = extras.getString("MatchingNumber");
        boolean isForeignNumber = extras.getBoolean("ForeignNumber");
        String numberToReport = matchingNumber != null ? matchingNumber : number;

        switch (mycommand) {
            case 0: { //incoming call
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
                DatabaseRecord[] adjrecords = null;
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
                String summaryString = CcatFormatter.getReasonSummary(blockReason);

                int bottomIcon = CcatFormatter.getReasonIcon(blockReason, true);
                int topIcon = CcatFormatter.getReasonIcon(blockReason, false);
                int gravity = CcatFormatter.getReasonGravity(blockReason);

                CcatCategory ccat;
                Context appContext = ObdaLioApplication.getAppContext();
                appContext.setTheme(R.style.AppBaseTheme);
                if (Build.VERSION.SDK_INT >= 14)
                    DayNightHelper.applyNightMode(appContext, false);
                CustomToast toast = new CustomToast(appContext);
                toast.style = CustomToast.Style.CALL_INFO;
                toast.setDuration(4500);
                String simLabel = null;
                int simColor = -1;
                if (showSimLabel && simSlot >= 0) {
                    simLabel = Integer.toString(simSlot + 1);
                    if (subId >= 0) {
                        if (Build.VERSION.SDK_INT >= 22) {
                            SubscriptionManager subscriptionManager = SubscriptionManager.from(ObdaLioApplication.getAppContext());
                            SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subId);
                            simColor = subscriptionInfo != null ? subscriptionInfo.getIconTint() : -1;
                        } else if (Build.VERSION.SDK_INT == 21) {
                            simColor = subIdToColor(subId);
                        }
                    }
                    log.debug("Sim color = {}", simColor);
                    if (simColor == -1) {
                        int[] simColors = context.getResources().getIntArray(R.array.sim_colors_mtk);
                        simColor = simColors[simSlot % simColors.length];
                    }
                }
                if (number != null && number.length() > 0) {
                    if (!isForeignNumber) {
                        if (rname != null && rname.length() != 0) {
                            ccat = null;
                        } else {
                            ccat = null;
                            int userlistid = -1;
                            if (blockReason == 8) {
                                userlistid = 2;
                                ccat = CcatCategory.fromUserList(2);
                            } else if (blockReason == 10) {
                                userlistid = 0;
                                ccat = CcatCategory.fromUserList(0);
                            } else if (blockReason == 11) {
                                userlistid = 4;
                            } else if (blockReason == 17 || blockReason == 20) {
                                userlistid = 1;
                                ccat = CcatCategory.fromUserList(1);
                            }
                            if (userlistid >= 0) {
                                DatabaseRecord record = loadUserReceivedNumber(numberToReport, userlistid);
                                if (record != null) {
                                    rname = record.values.getString("cn");
                                    if (userlistid == 4) {
                                        ccatCode = record.values.getString("ccat");
                                        ccat = CcatCategory.fromCcat(ccatCode);
                                        String localCATCODE = record.values.getString("cat");
                                        if (ccat == CcatCategory.ALERT || "7".equals(localCATCODE))
                                            forceAlert = true;
                                    }
                                }
                            }

                        }
                        if (rname == null || rname.length() == 0)
                            rname = ContactHelper.lookupContactName(ObdaLioApplication.getAppContext(), number);
                        int approx = extras.getInt("Approx", -1);
                        if (blockReason == 13) {
                            if (ccat == null)
                                ccat = CcatCategory.APPROX;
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
                            if (ccat == null)
                                ccat = CcatCategory.APPROX;
                            if (rname == null || rname.length() == 0) {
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
                            isJunk = extras.getBoolean("IsJunk");
                            DatabaseRecord record = null;
                            if (isJunk)
                                record = loadReceivedNumber(numberToReport);
                            if (record != null) {
                                if (rname == null || rname.length() == 0)
                                    rname = record.values.getString("cn");
                                ccatCode = record.values.getString("ccat");
                                ccat = CcatCategory.fromCcat(ccatCode);
                                level = record.values.getString("lvl");
                                String localCATCODE = record.values.getString("cat");
                                if (ccat == CcatCategory.ALERT || "0".equals(level) || "7".equals(localCATCODE)) {
                                    forceAlert = true;
                                }
                            } else {
                                if (ccat == null) {
                                    ccat = CcatCategory.UNKNOWN; //show unknown category if not matched by any other category
                                }
                            }
                        }
                    } else {
                        ccat = CcatCategory.UNKNOWN;
                    }

                    boolean invalidIddName = false;
                    if (rname == null) {
                        if (hasIdd && !validIdd) {
                            rname = res.getString(R.string.text_invalid_idd_call);
                            invalidIddName = true;
                        } else {
                            rname = res.getString(R.string.text_unknown_call);
                        }
                    }

                    String calliddnumtype = null;
                    if (!invalidIddName && hasIdd) {
                        if (!validIdd)
                            calliddnumtype = res.getString(R.string.text_idd_invalid);
                        else
                            calliddnumtype = CcatFormatter.formatIddType(iddCallType, iddCallRegion);
                    }

                    int[] history = getCallHistoryCounts(number);
                    String historyString;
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
                    toast.setReasonStyle(gravity, bottomIcon, topIcon);
                } else {
                    rname = res.getString(R.string.text_anonymous_call);
                    ccat = CcatCategory.ANONYMOUS;
                    toast.setAnonymousContent("", rname, null, summaryString, simLabel);
                    toast.setReasonStyle(gravity, bottomIcon, topIcon);
                    number = "";
                }
                if (forceAlert) {
                    ccat = CcatCategory.ALERT;
                    toast.setBackgroundColorRes(R.color.alert_toast_background);
                    toast.setTextColor(ContextCompat.getColor(ObdaLioApplication.getAppContext(), R.color.alert_toast_text));
                }
                toast.setCategoryPrimary(ccat.primary);
                toast.setCategorySecondary(ccat.secondary);
                int levelDrawableId = CcatFormatter.getLevelIcon(level);
                if (levelDrawableId > 0) {
                    toast.levelIcon.setImageResource(levelDrawableId);
                    toast.levelIcon.setVisibility(View.VISIBLE);
                } else {
                    toast.levelIcon.setVisibility(View.GONE);
                }
                int drawableId = CcatFormatter.getActionIcon(blockAction);
                if (drawableId > 0) {
                    Drawable drawable = AppCompatDrawableManager.get().getDrawable(toast.context, drawableId);
                    toast.actionIcon.setImageDrawable(drawable);
                    toast.actionIcon.setVisibility(View.VISIBLE);
                } else {
                    toast.actionIcon.setVisibility(View.GONE);
                }
                toast.setContainer(ObdaLioApplication.getToastContainer());
                toast.setSimColor(simColor);
                toast.setDuration(60000);
                long customPos = Prefs.getLong("custom_filter_toast_pos", -1l);
                if (customPos != -1)
                    toast.position = customPos;
                if (Prefs.getBoolean("checkbox_filter_toast", true))
                    toast.show();

                String nowstr = String.valueOf(now);
                DatabaseRecord record = new DatabaseRecord();
                DatabaseRecord.Values values = record.values;
                values.put("ts", nowstr);
                if (number != null && number.length() > 0)
                    values.put("pn", number);
                if (matchingNumber != null && matchingNumber.length() > 0)
                    values.put("match", matchingNumber);
                if (rname.length() > 100)
                    rname = rname.substring(0, 100);
                values.put("cn", rname);
                if (ccatCode != null && ccatCode.length() > 0)
                    values.put("ccat", ccatCode);
                values.put("reason", String.valueOf(blockReason));
                if (simSlot >= 0)
                    values.put("sim", String.valueOf(simSlot));
                if (subId >= 0)
                    values.put("sub", String.valueOf(subId));
                values.put("action", blockAction);
                if (netop != null && netop.length() > 0)
                    values.put("netop", netop);
                if (simop != null && simop.length() > 0)
                    values.put("simop", simop);
                if (hasIdd) {
                    values.put("iddvalid", validIdd ? "Y" : "N");
                    if (validIdd) {
                        if (iddCallType != 0)
                            values.put("iddtype", String.valueOf(iddCallType));
                        if (iddCallRegion != null)
                            values.put("iddregion", iddCallRegion);
                    }
                }
                if (adjrecords != null && adjrecords.length > 0) {
                    values.put("adjcn1", adjrecords[0].values.getString("cn"));
                    values.put("adjpn1", adjrecords[0].values.getString("pn"));
                    values.put("adjccat1", adjrecords[0].values.getString("ccat"));
                    if (adjrecords.length >= 2) {
                        values.put("adjcn2", adjrecords[1].values.getString("cn"));
                        values.put("adjpn2", adjrecords[1].values.getString("pn"));
                        values.put("adjccat2", adjrecords[1].values.getString("ccat"));
                    }
                }
                DatabaseManager.addHistoryRecord(record, nowstr);

                Intent newintent = new Intent("com.obdalio.headuckblocker.ACTION_INCOMING_CALL");
                localBroadcastManager.sendBroadcast(newintent);

                if (isJunk && Prefs.getBoolean("checkbox_filter_autoreport", false)) {
                    DatabaseRecord report = new DatabaseRecord();
                    String ts = Long.toString(now);
                    report.values.put("ts", ts);
                    report.values.put("newtelno", numberToReport);
                    report.values.put("pn", numberToReport);
                    report.values.put("newtype", "9");
                    report.values.put("newCallCat", "94");

                    String localTime = ReportSender.formatLocalTime(ts);
                    if (localTime != null)
                        report.values.put("newTime", localTime);
                    report.values.put("Cty", "HKG");
                    report.values.put("dest", "hkjunkcall");
                    ReportSender.submitReport(ts, report, false);
                }
                break;
            }
            case 1: // dismiss incoming call
                if (Prefs.getBoolean("checkbox_filter_toast", true)) {
                    CustomToast.dismiss();
                }
                break;
            case 2: { // call ended
                long duration = -1;
                long hangtime = extras.getLong("HangTime", -1);
                long picktime = extras.getLong("PickTime", -1);
                if (picktime > 0 && hangtime > 0)
                    duration = hangtime - picktime;
                log.debug("Talk duration: {}", duration);

                if (blockAction != null && !CcatFormatter.hidesNotification(blockReason)) {
                    if (notifier == null) {
                        notifier = new CallStateObserver(context);
                    }
                    String notification;
                    String n = extras.getString("IncomingName");
                    if (number != null && number.length() > 0) {
                        if (n == null) {
                            boolean isJunk = extras.getBoolean("IsJunk");
                            if (!isForeignNumber && isJunk) {
                                DatabaseRecord record = loadReceivedNumber(numberToReport);
                                if (record != null) {
                                    n = record.values.getString("cn");
                                }
                            }
                            int approx = extras.getInt("Approx", -1);
                            if (n == null || n.length() == 0) {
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

                        notification = number + " (" + n + ")";
                    } else {
                        notification = res.getString(R.string.text_anonymous_call);
                    }
                    notifier.showNotification(3, notification);
                    if (Prefs.getBoolean("checkbox_filter_erase", false)) {
                        eraseCallLog(now, number, blockAction, duration);
                    }
                }
                if (Prefs.getBoolean("switch_filter_quick_report", true)) {
                    long maxdur = Prefs.getLong("dropdown_filter_quick_report_max_time", 20000L);
                    if (number != null && number.length() > 0 && duration > 1000 && duration <= maxdur && !isForeignNumber) {
                        boolean isJunk = extras.getBoolean("IsJunk");
                        boolean userListReason = (blockReason == 10
                                || blockReason == 11
                                || blockReason == 17);
                        boolean shouldLaunchQuickReport = !userListReason
                                && !matchesFilterLists(numberToReport, true) && !matchesFilterLists(numberToReport, false)
                                && !isJunk;

                        if (shouldLaunchQuickReport) {
                            boolean skipIdd = false;
                            if (extras.containsKey("IDDValid")) {
                                if (Prefs.getBoolean("switch_filter_quick_report_skip_idd", false)) {
                                    skipIdd = true;
                                } else if (!extras.getBoolean("IDDValid")) {
                                    skipIdd = true; // skip invalid IDD numbers
                                }
                            }
                            if (!skipIdd &&
                                    Prefs.getBoolean("switch_filter_quick_report_skip_roaming", true)) {
                                NetworkInfo nwi = NetworkHelper.getActiveNetworkInfo();
                                skipIdd = (nwi != null) && nwi.isRoaming();
                            }
                            if (!skipIdd) {
                                String searchScope = Prefs.getString("dropdown_filter_quick_report_scope", "APPROX");
                                if (searchScope.equals("APPROX") || searchScope.equals("APPROX_UNKNOWN")) {
                                    if (!extras.containsKey("Approx")) {
                                        skipIdd = true;
                                    }
                                }
                                if (!skipIdd && (searchScope.equals("UNKNOWN") || searchScope.equals("APPROX_UNKNOWN"))) {
                                    if (extras.getBoolean("ContactChecked")) {
                                        String name = extras.getString("IncomingName");
                                        if (name != null && name.length() > 0) {
                                            skipIdd = true;
                                        }
                                    } else {
                                        String name = ContactHelper.lookupContactName(ObdaLioApplication.getAppContext(), number);
                                        if (name != null && name.length() > 0) {
                                            skipIdd = true;
                                        }
                                    }
                                }
                            }
                            if (!skipIdd) {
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
