/*
 * Static helpers turn stored block settings, call-log fields and category keys into display text,
 * icons and colors. ensureInit binds the application resources on first use and reloads the
 * locale-dependent string arrays whenever the app locale changes. ensureCategories builds a sorted
 * list of number categories from JunkDbManager's table, and ensureWangiri builds a sorted list of
 * Wangiri prefixes from preferences; each also keeps a map from key to list position.
 * describeCategories, describeWangiri and parseWangiriMask index boolean masks by those positions,
 * so the masks follow the sort order. CategoryStyle maps category keys and list types to a color
 * and icon, and all state lives in public static fields.
 */
package app.block;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.format.DateUtils;

import app.data.JunkDbManager;
import logging.Logger;
import logging.LoggerFactory;
import app.net.NetworkStatus;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Provides common static display constants and functions that are used across different activities
 */
public final class BlockDisplayUtils {
    /**
     * Used by WangiriEntry to warn when a stored region code is not supported by the phone number
     * library.
     */
    public static final Logger LOG = LoggerFactory.getLogger("ViewUtils");

    /**
     * Set from ObdaLioApplication.appResources on the first ensureInit call; reloadResources reads
     * it, so ensureInit must run before any reload.
     */
    public static Resources resources;
    /**
     * App locale seen at the last ensureInit; a later call that finds a different locale triggers
     * reloadResources(true).
     */
    public static Locale locale;
    public static boolean initialized = false;

    /**
     * Long block reason texts, indexed by the same block reason id as blockReasonStrings.
     */
    public static String[] blockReasonLong;
    /**
     * Created lazily by WangiriEntry.compareTo with the default locale and reused for every later
     * comparison.
     */
    public static Collator collator = null;
    /**
     * Per block reason colors and drawables, loaded only on the first reloadResources call and
     * read by getColor and getDrawableResId.
     */
    public static int[] textColors;
    public static int[] bgColors;
    public static TypedArray drawableBg;

    /**
     * Short block reason strings indexed by block reason id; getReasonText, getColor,
     * getDrawableResId and isSpecialBlockReason all use the same ids, so the order of this list
     * fixes their meaning.
     */
    public static final int[] blockReasonStrings = {
            R.string.text_blockreason_all,
            R.string.text_blockreason_hkjunkcall,
            R.string.text_blockreason_unknown,
            R.string.text_blockreason_anonymous,
            R.string.text_blockreason_allow_repeat_notcontact,
            R.string.text_blockreason_allow_repeat_nocallid,
            R.string.text_blockreason_nocallid_after_block,
            R.string.text_blockreason_allow_junkcall_industries,
            R.string.text_blockreason_allow_junkcall_whitelist,
            R.string.text_blockreason_allow_junkcall_name_whitelist,
            R.string.text_blockreason_blacklist,
            R.string.text_blockreason_user_junklist,
            R.string.text_blockreason_group,
            R.string.text_blockreason_freq_approx,
            0,
            R.string.text_blockreason_wangiri_region,
            R.string.text_blockreason_invalid_idd,
            R.string.text_blockreason_allow_whitelist,
            R.string.text_blockreason_allow_contact,
            R.string.text_blockreason_allow_group,
            R.string.text_blockreason_junk_allow_whitelist,
            R.string.text_blockreason_junk_allow_contact,
            R.string.text_blockreason_junk_allow_group,
            R.string.text_blockreason_notify_idd,
            R.string.text_blockreason_allow_junkcall_approx,
            R.string.text_blockreason_allow_orglist
    };

    /**
     * Labels and stored values for filter actions; the labels are reloaded on a locale change, the
     * values only on first init.
     */
    public static String [] filterActions = null;
    public static String [] filterActionValues = null;

    /**
     * Indexed by getActionIcon: 0 for HANGUP, 1 for SILENT, 2 for NOACTION.
     */
    public static final int[] actionIcons = {
            R.drawable.icon_action_block,
            R.drawable.icon_action_mute,
            R.drawable.icon_action_notify
    };

    /**
     * Indexed by a numeric level; slot 0 is never read because getLevelIcon only accepts levels 1
     * to 4.
     */
    public static final int[] levelIcons = {
            0,
            R.drawable.icon_lvl1,
            R.drawable.icon_lvl2,
            R.drawable.icon_lvl3,
            R.drawable.icon_lvl4,
    };

    /**
     * Null until ensureCategories builds it; reloadResources sets it back to null so the next
     * build picks up relocalized labels.
     */
    public static ArrayList<NumberType> numberTypes = null;
    /**
     * Maps a category priority to its position in the sorted numberTypes list.
     */
    public static HashMap<Integer, Integer> numberTypeIndex = null;
    public static ArrayList<WangiriEntry> wangiriEntries = null;
    /**
     * Maps a raw Wangiri entry string, such as TN or 881, to its position in the sorted
     * wangiriEntries list.
     */
    public static HashMap<String, Integer> wangiriIndex = null;
    /**
     * Type names indexed by the integer passed to formatIddCode.
     */
    public static String[] numberTypeNames = null;

    /**
     * Returns a string describing the list of categories to block
     * @param catList a string consisting of number categories separated by '|'
     * @return a string describing all the categories
     */
    public static String describeCategories(String catList) {
        // ensureInit may already build the category list through reloadResources; ensureCategories
        // returns at once when the list exists.
        ensureInit();
        ensureCategories();
        ensureCategories();

        int numCategories = numberTypes.size();
        boolean [] catMask = new boolean[numCategories];
        int count = 0;

        // The literal ALL is handled before parsing and never reaches the mask.
        if("ALL".equals(catList)) {
            return resources.getString(R.string.pref_profile_ccat_view_all);
        }

        // The argument is a regex, so the pipe is escaped; empty pieces from leading, trailing or
        // doubled separators are skipped below.
        String [] catStrings = catList.split("\\|");

        for(String catString: catStrings) {
            if(catString.length() > 0) {
                try {
                    int catId = Integer.parseInt(catString);
                    ensureCategories();
                    // Ids that are not numbers or have no entry in numberTypeIndex are ignored and
                    // do not add to count.
                    int idx = numberTypeIndex.get(catId) != null ? numberTypeIndex.get(catId) : -1;
                    if(idx != -1) {
                        catMask[idx] = true;
                        count += 1;
                    }
                }
                catch (NumberFormatException e) {
                    // skip entries that are not numbers
                }
            }
        }
        if(count == 0) {
            return resources.getString(R.string.pref_profile_ccat_view_none);
        }
        boolean reverse = false;
        // When more than half the categories are selected, the unselected ones are listed inside
        // the reverse format. With 12 categories and 8 selected, 8 > 6, so the 4 unselected labels
        // are shown; with 6 selected, 6 > 6 is false and the 6 selected labels are shown.
        if(count > numCategories / 2) {
            reverse = true;
        }

        StringBuilder buf = new StringBuilder();
        boolean first = true;
        // Walking the sorted list puts labels in priority order, with the divider string between
        // labels and none before the first.
        for(int i = 0; i < numCategories; i++) {
            if((!reverse && catMask[i]) || (reverse && !catMask[i])) {
                if(!first) {
                    buf.append(resources.getString(R.string.summary_divider_text));
                }
                else {
                    first = false;
                }
                ensureCategories();
                buf.append(numberTypes.get(i).label);
            }
        }
        if(reverse) {
            return String.format(resources.getString(R.string.pref_profile_ccat_view_reverse), buf.toString());
        }
        else {
            return buf.toString();
        }
    }

    /**
     * Returns a string describing the list of Wangiri prefixes.
     * @param wlist a string consisting of region codes or IDD prefixes separated by ','
     * @return a string describing the number of entries not in the list
     */
    public static String describeWangiri(String wlist) {
        ensureInit();
        ensureWangiri();
        ensureWangiri();

        int numEntries = wangiriEntries.size();
        boolean [] wMask = new boolean[numEntries];

        int count = 0;

        // ALL means every entry is excluded from the stored list, so the none text is returned,
        // matching the all-false mask parseWangiriMask returns for ALL.
        if("ALL".equals(wlist)) {
            return resources.getString(R.string.pref_profile_wangiri_none);
        }

        String [] wStrings = wlist.split(",");

        for(String wString: wStrings) {
            ensureWangiri();
            // Unmatched strings, including the single empty piece produced by splitting an empty
            // list, leave the mask unchanged.
            int idx = wangiriIndex.get(wString) != null ? wangiriIndex.get(wString) : -1;
            if(idx != -1) {
                wMask[idx] = true;
                count += 1;
            }
        }
        // count becomes the number of entries not named in the list. If the stored list yields 14
        // entries and wlist is TN,MR, 2 match and 12 is reported; naming all 14 gives the none
        // text and naming 13 gives the one text.
        if(count != numEntries) {
            count = numEntries - count;
        }
        else {
            return resources.getString(R.string.pref_profile_wangiri_none);
        }
        if(count == 1) {
            return resources.getString(R.string.pref_profile_wangiri_one);
        }
        return resources.getString(R.string.pref_profile_wangiri_nums, count);
    }

    public static String formatIddCode(int iddCode, String countryCode) {
        ensureInit();
        String countryName = "";
        // Only a two-letter code is turned into a country name through Locale; any other value, or
        // a failure, falls through to the non-geographic format.
        if(countryCode != null && countryCode.length() == 2) {
            try {
                countryName = new Locale("", countryCode).getDisplayCountry();
            }
            catch (IllegalArgumentException e) {
                // leave the country name empty
            }
        }
        if(countryName.length() > 0) {
            String format = resources.getString(R.string.text_idd_valid);
            // An index outside numberTypeNames is shown as a question mark instead of throwing.
            String typeName = (iddCode < 0 || iddCode >= numberTypeNames.length) ? "?" : numberTypeNames[iddCode];
            return String.format(format, typeName, countryName);
        }
        else {
            String format = resources.getString(R.string.text_idd_valid_nongeo);
            String typeName = (iddCode < 0 || iddCode >= numberTypeNames.length) ? "?" : numberTypeNames[iddCode];
            return String.format(format, typeName);
        }
    }

    public static void ensureCategories() {
        // Returns at once once built; reloadResources nulls the list to force a rebuild.
        if(numberTypes != null) {
            return;
        }
        numberTypes = new ArrayList<NumberType>();
        numberTypeIndex = new HashMap<Integer, Integer>();
        // Tables must be loaded before junkTable and lookupName are read.
        JunkDbManager.loadTables();
        for(String key: JunkDbManager.junkTable.keySet()) {
            NumberType nt = null;
            try {
                int catId = Integer.parseInt(key);
                // Ids 92, 104, 106 and 90 get fixed priorities 9, 10, 11 and 0; other ids below 16
                // use the id itself as priority, and every remaining key, numeric or not, is left
                // out.
                if(catId == 92) {
                    nt = new NumberType();
                    nt.priority = 9;
                    nt.label = JunkDbManager.lookupName(key);
                }
                else if(catId == 104) {
                    nt = new NumberType();
                    nt.priority = 10;
                    nt.label = JunkDbManager.lookupName(key);
                }
                else if(catId == 106) {
                    nt = new NumberType();
                    nt.priority = 11;
                    nt.label = JunkDbManager.lookupName(key);
                }
                else if(catId == 90) {
                    nt = new NumberType();
                    nt.priority = 0;
                    nt.label = JunkDbManager.lookupName(key);
                }
                else if(catId < 16) {
                    nt = new NumberType();
                    nt.priority = catId;
                    nt.label = JunkDbManager.lookupName(key);
                }
            }
            catch (NumberFormatException e) {
                // skip keys that are not numbers
            }
            if(nt != null) {
                numberTypes.add(nt);
            }
        }
        // NumberType.compareTo puts priority 0 last and the rest ascending; the index built next
        // maps each priority to its sorted position.
        Collections.sort(numberTypes);
        for(int i = 0; i < numberTypes.size(); i++) {
            numberTypeIndex.put(numberTypes.get(i).priority, i);
        }
    }

    /**
     * Synchronized so the list is built once when callers race; other methods check it for null
     * without locking.
     */
    public static synchronized void ensureWangiri() {
        if(wangiriEntries != null) {
            return;
        }
        wangiriEntries = new ArrayList<WangiriEntry>();
        wangiriIndex = new HashMap<String, Integer>();
        // The stored value is a comma-separated list of region codes or numeric prefixes, with the
        // shown default when the preference is unset.
        String [] wlist = Prefs.getString("app_duck_wangiri_blacklist", "TN,MR,LR,TD,UG,KM,NR,PG,TO,VU,CK,WS,SC,881").split(",");
        for(String s: wlist) {
            WangiriEntry wentry = new WangiriEntry(s);
            // Entries whose iddCode is 0, meaning an unsupported region code or an unparsable
            // number, are dropped and cannot be matched later.
            if(wentry.iddCode != 0) {
                wangiriEntries.add(wentry);
            }
        }
        // Sorted by localized display text with the collator, so the mask positions used by
        // describeWangiri and parseWangiriMask change when the locale changes.
        Collections.sort(wangiriEntries);
        for(int i = 0; i < wangiriEntries.size(); i++) {
            wangiriIndex.put(wangiriEntries.get(i).number, i);
        }
    }

    public static void reloadResources(boolean localeChange) {
        // These arrays are localized, so they are refetched on every reload.
        blockReasonLong = resources.getStringArray(R.array.array_text_blockreason_long);
        filterActions = resources.getStringArray(R.array.pref_filter_action);
        numberTypeNames = resources.getStringArray(R.array.array_text_number_type);
        // Both lists are cleared and nulled before their ensure methods run, since those methods
        // return early while a list exists; the rebuild picks up labels and display texts in the
        // new locale.
        if(numberTypes != null) {
            numberTypes.clear();
            numberTypes = null;
        }
        if(numberTypeIndex != null) {
            numberTypeIndex.clear();
            numberTypeIndex = null;
        }
        ensureCategories();
        if(wangiriEntries != null) {
            wangiriEntries.clear();
            wangiriEntries = null;
        }
        if(wangiriIndex != null) {
            wangiriIndex.clear();
            wangiriIndex = null;
        }
        ensureWangiri();

        // On a locale change only the strings and lists are refreshed; action values, colors and
        // the drawable array are loaded just on the first call.
        if(!localeChange) {
            filterActionValues = resources.getStringArray(R.array.pref_filter_action_values);
            bgColors = resources.getIntArray(R.array.array_color_blockreason_background);
            textColors = resources.getIntArray(R.array.array_color_blockreason_text);
            drawableBg = resources.obtainTypedArray(R.array.array_drawable_blockreason_background);
        }
    }

    public static boolean[] parseWangiriMask(String wlist) {
        ensureWangiri();
        ensureWangiri();

        int numEntries = wangiriEntries.size();
        boolean [] wMask = new boolean[numEntries];

        // ALL yields a mask with every entry false.
        if("ALL".equals(wlist)) {
            return wMask;
        }

        String [] wStrings = wlist.split(",");
        for(String wString: wStrings) {
            if(wString.length() > 0) {
                ensureWangiri();
                int idx = wangiriIndex.get(wString) != null ? wangiriIndex.get(wString): -1;
                // Matches are marked first and the whole mask is inverted below, so true marks
                // entries absent from the list. With sorted entries A, B, C and wlist B, the
                // result is true, false, true.
                if(idx != -1) {
                    wMask[idx] = true;
                }
            }
        }
        for(int i = 0; i < numEntries; i++) {
            wMask[i] = !wMask[i];
        }
        return wMask;
    }

    /**
     * Checks substrings in a fixed order, so a value containing both HANGUP and SILENT maps to the
     * block icon; null, empty or unmatched input gives -1.
     */
    public static int getActionIcon(String action) {
        int icon = -1;
        if(action != null && action.length() > 0) {
            if(action.contains("HANGUP")) {
                icon = 0;
            }
            else if(action.contains("SILENT")) {
                icon = 1;
            }
            else if(action.contains("NOACTION")) {
                icon = 2;
            }
        }
        if(icon >= 0) {
            return actionIcons[icon];
        }
        return -1;
    }

    public static String formatPair(String title, String value) {
        // Produces the title followed by the value in parentheses, for example Name(123).
        return String.format("%s(%s)", title, value);
    }

    public static String getCategoryText(String s) {
        ensureInit();
        // A null key yields null rather than formatted text.
        if(s == null) {
            return null;
        }
        return String.format(resources.getString(R.string.text_ccat_format), JunkDbManager.lookupName(s));
    }

    @TargetApi(24)
    public static boolean isRoamingMetered() {
        // The connectivity service is only used on API 24 and above; below that the result is just
        // the roaming flag.
        ConnectivityManager cm = (ConnectivityManager) ObdaLioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = NetworkStatus.getActiveNetworkInfo();
        // Without an active network the method reports false.
        if(activeInfo == null) {
            return false;
        }

        boolean isRoaming = activeInfo.isRoaming();

        if (Build.VERSION.SDK_INT >= 24) {
            if (cm.isActiveNetworkMetered()) {
                // A metered network whose background data restriction is anything other than
                // disabled is treated the same as roaming.
                if (cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) {
                    isRoaming = true;
                }
            }
        }
        return isRoaming;
    }

    public static int getLevelIcon(String level) {
        int icon = -1;
        try {
            // Only numeric levels 1 to 4 map to an icon; null, out-of-range or non-numeric input
            // returns -1.
            if (level != null && Integer.parseInt(level) > 0 && Integer.parseInt(level) <= 4) {
                icon = levelIcons[Integer.parseInt(level)];
            }
        } catch (NumberFormatException e) {
        }
        return icon;
    }

    public static int getDrawableResId(int id) {
        ensureInit();
        // Out-of-range ids give 0, which getResourceId also returns for a missing entry.
        if(id < 0 || id >= drawableBg.length()) {
             return 0;
        }
        return drawableBg.getResourceId(id, 0);
    }

    public static int getColor(int id, boolean bgColor) {
        ensureInit();
        // Bounds are checked against bgColors only, so textColors must be at least as long;
        // out-of-range ids give white.
        if(id < 0 || id >= bgColors.length) {
            return Color.WHITE;
        }
        return bgColor? bgColors[id] : textColors[id];
    }

    public static String getReasonText(int id, boolean longText) {
        ensureInit();
        // No bounds check is done; id must be a valid index into blockReasonLong or
        // blockReasonStrings.
        return longText ? blockReasonLong[id] : resources.getString(blockReasonStrings[id]);
    }

    public static String formatDate(long currentTimeMillis, String callTimeStr) {
        long callTime = parseTimeMillis(callTimeStr);
        int flags = DateUtils.FORMAT_ABBREV_ALL;
        String dateTimeStr;
        // A missing, unparsable or non-positive call time, or a non-positive current time, gives
        // an empty string.
        if(callTime <= 0 || currentTimeMillis <= 0) {
            return "";
        }
        // Builds local midnight of the current day by zeroing every time field below the date.
        Calendar calCurrentMidnight = Calendar.getInstance();
        calCurrentMidnight.setTimeInMillis(currentTimeMillis);
        calCurrentMidnight.set(Calendar.HOUR_OF_DAY, 0);
        calCurrentMidnight.set(Calendar.MINUTE, 0);
        calCurrentMidnight.set(Calendar.SECOND, 0);
        calCurrentMidnight.set(Calendar.MILLISECOND, 0);
        long currentMidnight = calCurrentMidnight.getTimeInMillis();

        // Calls on the same day show only the time
        if(callTime >= currentMidnight && callTime < currentMidnight + DateUtils.DAY_IN_MILLIS) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
            dateTimeStr = DateUtils.formatDateTime(ObdaLioApplication.getAppContext(), callTime, flags);
        }
        else {
            flags |= (DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
            dateTimeStr = DateUtils.formatDateTime(ObdaLioApplication.getAppContext(), callTime, flags);
        }
        return dateTimeStr;
    }

    public static long parseTimeMillis(String strTime) {
        // Null or non-numeric input returns 0, which formatDate treats as no time.
        long callTime = 0;
        try {
            if(strTime != null) {
                callTime = Long.parseLong(strTime);
            }
        }
        catch (NumberFormatException e) {
            // fall back to 0
        }
        return callTime;
    }


    public static boolean isSpecialBlockReason(int brIndex) {
        // The listed ids are exactly the positions in blockReasonStrings holding the allow, junk
        // allow, notify IDD and organization list reasons; all other ids return false.
        if(brIndex == 4 ||
              brIndex == 5 ||
              brIndex == 7 ||
              brIndex == 8 ||
              brIndex == 9 ||
              brIndex == 17 ||
              brIndex == 18 ||
              brIndex == 19 ||
              brIndex == 20 ||
              brIndex == 21 ||
              brIndex == 22 ||
              brIndex == 23 ||
              brIndex == 24 ||
              brIndex == 25) {
            return true;
        }
        return false;
    }

    public static boolean hasBrowserApp(Context context) {
        // The intent has no data URI, so any activity that handles a bare view action with the
        // default category counts.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        List<ResolveInfo> actInfo = context.getPackageManager().queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        if (actInfo.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Synchronized so first init and locale reloads do not overlap between threads.
     */
    public static synchronized void ensureInit() {
        Locale currentLocale;
        if(!initialized) {
            resources = ObdaLioApplication.appResources;
            // The flag is set before the reload runs, so a second call during or after it takes
            // the locale-check path.
            initialized = true;
            reloadResources(false);
            currentLocale = LocaleUtil.getAppLocale();
        }
        else {
            currentLocale = LocaleUtil.getAppLocale();
            // When the locale is unchanged the method returns before reloading and before storing
            // the locale again.
            if(LocaleUtil.isSameLocale(currentLocale, locale)) {
                return;
            }
            reloadResources(true);
        }
        // Stored only after a reload so the next call compares against the locale the loaded
        // arrays were built for.
        locale = currentLocale;
    }

    /**
     * Orders by priority ascending except that priority 0, the catch-all, sorts after every other
     * value. Priorities 0, 3 and 9 sort as 3, 9, 0; equal priorities compare as 0.
     */
    public static final class NumberType implements Comparable<Object> {
        public int priority;
        public String label;

        @Override
        public int compareTo(Object other) {
            NumberType nt = (NumberType) other;
            // priority == 0 means catch all
            if(priority == nt.priority) {
                return 0;
            }
            if(priority == 0 || (priority >= nt.priority && nt.priority != 0)) {
                return 1;
            }
            return -1;
        }

    }

    /**
     * Parses one stored Wangiri entry into a country calling code and localized display text; the
     * raw string is kept as the lookup key.
     */
    public static final class WangiriEntry implements Comparable<Object> {
        public String number;
        public int iddCode;
        public String displayText;

        public WangiriEntry(String number) {
            this.number = number;
            // A value starting with a letter is treated as a region code and resolved through the
            // phone number library; anything else, including an empty string, is parsed as a
            // numeric prefix.
            if(number.length() > 0 && Character.isLetter(number.charAt(0))) {
                PhoneNumberUtil pr = PhoneNumberUtil.getInstance();
                if(!pr.getSupportedRegions().contains(number)) {
                    LOG.warn("Invalid or missing region code ({}) provided.", number);
                    iddCode = 0;
                }
                else {
                    // Gives the country calling code, for example 216 for TN; unsupported codes
                    // set 0 and are logged.
                    iddCode = pr.getCountryCodeForRegion(number);
                }
                if(iddCode != 0) {
                    String regionName = "";
                    // Only two-letter codes get a country name; other letter codes keep an empty
                    // name beside the calling code.
                    if(number.length() == 2) {
                        try {
                            regionName = new Locale("", number).getDisplayCountry();
                        }
                        catch (IllegalArgumentException e) {
                            // leave the region name empty
                        }
                    }
                    this.displayText = ObdaLioApplication.getAppContext().getString(R.string.text_idd_code,
                            regionName,
                            "+".concat(String.valueOf(iddCode)));
                }
            }
            else {
                try {
                    // A numeric entry keeps its digits as the code; a parse failure leaves iddCode
                    // 0 and displayText null.
                    iddCode = Integer.parseInt(number);
                    this.displayText = ObdaLioApplication.getAppContext().getString(R.string.text_non_idd_code,
                            "+".concat(number));
                } catch (NumberFormatException e) {
                    iddCode = 0;
                }
            }
        }

        @Override
        public int compareTo(Object other) {
            WangiriEntry entry = (WangiriEntry) other;
            // Entries without display text sort before those with it; two non-null, differing
            // texts are compared with the shared collator.
            if (this.displayText == null || entry.displayText == null) {
                if (this.displayText != null) {
                    return 1;
                }
                if (entry.displayText != null) {
                    return -1;
                }
            }
            else if (!this.displayText.equals(entry.displayText)) {
                if (BlockDisplayUtils.collator == null) {
                    BlockDisplayUtils.collator = Collator.getInstance();
                }
                return BlockDisplayUtils.collator.compare(this.displayText, entry.displayText);
            }
            // Ties, equal texts or both null, fall back to ascending calling code.
            if (this.iddCode != entry.iddCode) {
                return this.iddCode >= entry.iddCode ? 1 : -1;
            }
            return 0;
        }
    }

    public static final class CategoryStyle{
        public int color;
        public int iconRes;
        public boolean used = false;
        /**
         * Declared above the static block that fills it, since static initializers run in textual
         * order.
         */
        public static final HashMap<String, CategoryStyle> registry = new HashMap<>();

        // Defaults
        public static final CategoryStyle otherStyle = new CategoryStyle("#C0665E", R.drawable.ic_icon_other);
        public static final CategoryStyle anonStyle = new CategoryStyle("#b95642", R.drawable.ic_icon_anon);
        public static final CategoryStyle obdalioStyle = new CategoryStyle("#4757B3", R.drawable.ic_icon_obdalio);
        public static final CategoryStyle alertStyle = new CategoryStyle("#FF1717", R.drawable.ic_icon_alert);
        public static final CategoryStyle nearStyle = new CategoryStyle("#69A8C9", R.drawable.ic_icon_near);
        public static final CategoryStyle otherOrgStyle = new CategoryStyle("#228422", R.drawable.ic_icon_other_org);

        // By list type
        public static final CategoryStyle blacklistStyle = new CategoryStyle("#5C5C5C", R.drawable.ic_icon_blacklist);
        public static final CategoryStyle whitelistStyle = new CategoryStyle("#9C9C9C", R.drawable.ic_icon_whitelist);
        public static final CategoryStyle noBlockStyle = new CategoryStyle("#3385FF", R.drawable.ic_icon_noblocklist);
        public static final CategoryStyle silentStyle = new CategoryStyle("#9933FF", R.drawable.ic_icon_noblocklist);

        /**
         * The color string must be in a form Color.parseColor accepts, such as #RRGGBB; otherwise
         * construction throws.
         */
        public CategoryStyle(String colorCode, int iconRes) {
            this.iconRes = iconRes;
            color = Color.parseColor(colorCode);
        }

        // Static blocks for adding entries to the hashmap
        static {
            // Spam calls
            registry.put("1", new CategoryStyle("#CA8B6A", R.drawable.ic_icon_loan));
            registry.put("2", new CategoryStyle("#418374", R.drawable.ic_icon_telecom));
            registry.put("3", new CategoryStyle("#5A4E8C", R.drawable.ic_icon_bank));
            registry.put("4", new CategoryStyle("#914883", R.drawable.ic_icon_beauty));
            registry.put("5", new CategoryStyle("#CAB764", R.drawable.ic_icon_club));
            registry.put("6", new CategoryStyle("#B55A75", R.drawable.ic_icon_education));
            registry.put("7", new CategoryStyle("#70A048", R.drawable.ic_icon_insurance));

            // Organization types
            registry.put("O101", new CategoryStyle("#BD2C2C", R.drawable.ic_icon_hospital));
            registry.put("O103", new CategoryStyle("#AD5500", R.drawable.ic_icon_government));
            registry.put("O104", new CategoryStyle("#9F459F", R.drawable.ic_icon_ngo));
            registry.put("O105", new CategoryStyle("#478424", R.drawable.ic_icon_education));
            registry.put("O1", new CategoryStyle("#CA8B6A", R.drawable.ic_icon_loan));
            registry.put("O2", new CategoryStyle("#418374", R.drawable.ic_icon_telecom));
            registry.put("O3", new CategoryStyle("#7A5EAC", R.drawable.ic_icon_bank_org));
            registry.put("O4", new CategoryStyle("#914883", R.drawable.ic_icon_beauty));
            registry.put("O5", new CategoryStyle("#CAB764", R.drawable.ic_icon_club));
            registry.put("O6", new CategoryStyle("#B55A75", R.drawable.ic_icon_education));
            registry.put("O7", new CategoryStyle("#70A048", R.drawable.ic_icon_insurance));

            // Alert category
            registry.put("92", alertStyle);
        }

        public static CategoryStyle forNumberType(String number) {
            // Null or unknown keys fall back to otherStyle.
            CategoryStyle cs = number != null ? registry.get(number) : null;
            return cs != null ? cs : otherStyle;
        }
        public static CategoryStyle forOrgType(String cat) {

            CategoryStyle cs = null;
            if (cat != null) {
                // The type is prefixed with O, so 101 looks up O101 and 1 looks up O1; unknown or
                // null types fall back to otherOrgStyle.
                cs = registry.get("O" + cat);
            }
            cs = cs != null ? cs : otherOrgStyle;
            // The returned instance is shared, so setting used also marks the registry entry or
            // default for every later caller.
            cs.used = true;
            return cs;
        }

        public static CategoryStyle forList(int listType) {
            // List type 0 to 3 selects blacklist, whitelist, no-block or silent styles; any other
            // value gets otherStyle.
            switch(listType) {
                case 0: return blacklistStyle;
                case 1: return whitelistStyle;
                case 2: return noBlockStyle;
                case 3: return silentStyle;
                default: return otherStyle;
            }
        }
    }
}
