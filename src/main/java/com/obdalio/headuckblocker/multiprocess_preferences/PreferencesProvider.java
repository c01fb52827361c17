/*
 * Each call wraps the application context in a new MultiProcessPreferences, so a listener can be
 * removed only through the instance it was registered on.
 */
package com.obdalio.headuckblocker.multiprocess_preferences;

import android.content.Context;

/** Hands out the settings view that the block service reads. */
public class PreferencesProvider {
    public static MultiProcessPreferences get(Context context) {
        return new MultiProcessPreferences(context.getApplicationContext());
    }
}
