/*
 * Static helpers over the app's default SharedPreferences, fetched from the application context on
 * every call. Writes use apply, so they reach the in-memory preferences at once and disk later.
 * notifyChanged tells other processes through MultiProcessPreferences, but only when a changed key
 * is among those registered by initKeys. Until initKeys runs, every key counts.
 */
package app.block;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.multiprocess_preferences.MultiProcessPreferences;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's settings: static access to the default shared preferences. A change to a key that the
 * block service reads (initKeys) is passed on to it through notifyChanged.
 */
public class Prefs {
    /**
     * Null until initKeys is called. While it is null, notifyChanged treats every key as relevant.
     */
    private static Set<String> serviceKeys = null;

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ObdaLioApplication.getAppContext());
    }

    public static boolean contains(String key) {
        return getPreferences().contains(key);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static boolean get(String key, boolean defValue) {
        return getBoolean(key, defValue);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    /**
     * Same as putLong(key, value), with the arguments in the other order.
     */
    public static void putLong(long value, String key) {
        putLong(key, value);
    }

    public static void put(String key, boolean value) {
        putBoolean(key, value);
    }

    public static void put(String key, long value) {
        putLong(key, value);
    }

    public static void put(String key, String value) {
        putString(key, value);
    }

    /**
     * Booleans are stored as booleans. Integer and Long are both stored as long, so an Integer 5
     * must be read back with getLong. Anything else, a Double for instance, is stored as its
     * toString text, and null passes a null string to putString.
     */
    public static void putValue(String key, Object value) {
        if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value);
        } else if (value instanceof Long || value instanceof Integer) {
            putLong(key, ((Number) value).longValue());
        } else {
            putString(key, value == null ? null : value.toString());
        }
    }

    /** The keys whose changes the block service is told of. */
    public static void initKeys(List<String> keys) {
        serviceKeys = new HashSet<>(keys);
    }

    public static void notifyChanged(String key) {
        notifyChanged(Collections.singletonList(key));
    }

    /**
     * Sends at most one notification however many keys match, because the first registered key
     * triggers it and returns. An empty collection sends none.
     */
    public static void notifyChanged(Collection<String> keys) {
        for (String key : keys) {
            if (serviceKeys == null || serviceKeys.contains(key)) {
                MultiProcessPreferences.notifyChanged(ObdaLioApplication.getAppContext());
                return;
            }
        }
    }
}
