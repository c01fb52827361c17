/*
 * Calls PreferenceManager methods that are not public. inflateScreen calls the manager directly;
 * the other two look up the hidden getPreferenceScreen and setPreferences by reflection on every
 * call, make them accessible and invoke them on the given manager. Any reflection failure is
 * rethrown as an unchecked IllegalStateException wrapping the cause.
 */
package preference;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.lang.reflect.Method;

/**
 * Reaches the PreferenceManager members that the framework keeps to its own PreferenceFragment.
 */
public class PreferenceHelper {

    /** Inflates a preference XML into the given screen, or into a new one when it is null. */
    public static PreferenceScreen inflateScreen(PreferenceManager preferenceManager, Activity activity, int xmlResId, PreferenceScreen screen) {
        return preferenceManager.inflateFromResource(activity, xmlResId, screen);
    }

    public static PreferenceScreen getPreferenceScreen(PreferenceManager preferenceManager) {
        try {
            // The method lookup is repeated on every call; nothing is cached.
            Method method = PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
            method.setAccessible(true);
            return (PreferenceScreen) method.invoke(preferenceManager);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the screen differs from the one the manager held. */
    public static boolean setPreferences(PreferenceManager preferenceManager, PreferenceScreen screen) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
            method.setAccessible(true);
            // invoke returns the result boxed, and it is unboxed here.
            return (Boolean) method.invoke(preferenceManager, screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
