/*
 * Nothing is cached: every getter asks getSharedPreferences again with MODE_MULTI_PROCESS, which
 * on older Android reloads the file when another process has changed it. Change notices travel
 * through ContentResolver.notifyChange on one fixed URI. Each registered listener gets its own
 * ContentObserver on the main looper, and a map keeps it so it can be unregistered.
 */
package com.obdalio.headuckblocker.multiprocess_preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings as the block service reads them, from any process: the default shared preferences
 * re-read on access, with listeners told through a content URI when app.block.Prefs reports a change.
 */
public class MultiProcessPreferences {

    public interface Listener {
        void onPreferenceChanged();
    }

    private final Context context;
    /**
     * One observer per listener, so unregisterListener can find the one to remove.
     */
    private final Map<Listener, ContentObserver> observers = new HashMap<>();

    MultiProcessPreferences(Context context) {
        this.context = context;
    }

    static Uri changeUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".preferences/changed");
    }

    /** Tells every registered listener, in any process, that the settings changed. */
    public static void notifyChanged(Context context) {
        // A null observer means no registered observer is skipped, so every one is called.
        context.getContentResolver().notifyChange(changeUri(context), null);
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences prefs() {
        // The same file name the default shared preferences use, so these are the settings the
        // settings screens write.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    /** Drop-down values may be stored as text. */
    public long getLong(String key, long defValue) {
        Object value = prefs().getAll().get(key);
        if (value instanceof String) {
            // Text that is not a number throws NumberFormatException; a missing key gives
            // defValue, and a stored Integer is widened.
            return Long.parseLong((String) value);
        }
        return value instanceof Number ? ((Number) value).longValue() : defValue;
    }

    public SharedPreferences.Editor edit() {
        return prefs().edit();
    }

    public void registerListener(final Listener listener) {
        // The main looper makes onPreferenceChanged run on the main thread, whatever thread
        // registered it.
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                listener.onPreferenceChanged();
            }
        };
        observers.put(listener, observer);
        // false: only this exact URI triggers the observer, not paths below it.
        context.getContentResolver().registerContentObserver(changeUri(context), false, observer);
    }

    public void unregisterListener(Listener listener) {
        ContentObserver observer = observers.remove(listener);
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
    }
}
