/*
 * Works out whether the app should render in day (1) or night (2) and writes that choice into the
 * resource configuration. The configured mode lives on the shared mInstance. getNightMode loads it
 * from the dropdown_night_mode preference, resolveNightMode turns it into a resolved mode from the
 * clock, the system UiModeManager or a fixed value, and applyNightMode rewrites the uiMode night
 * bits to match. When asked to broadcast, a change is announced on EventHub as IntPair(1, mode),
 * and lastAppliedMode suppresses repeats.
 */
package app.block;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public final class DayNightHelper {

    /**
     * Last mode announced on EventHub; it starts at -2, so the first broadcast of 1 or 2 is never
     * suppressed.
     */
    public static int lastAppliedMode = -2;
    public static DayNightHelper mInstance;

    /**
     * Configured mode: -1 follows the system setting, 0 follows the clock, 2 forces night, and -2
     * or any other value gives day.
     */
    public int mode;

    /**
     * Maps the context's current configuration to 1 (not night) or 2 (night); a null context or
     * undefined night flags give -2.
     */
    public static int resolveSystemNightMode(Context context) {
        int nightMode = -2;
        if (context != null) {
            int nightFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightFlags == Configuration.UI_MODE_NIGHT_NO) {
                nightMode = 1;
            } else if (nightFlags == Configuration.UI_MODE_NIGHT_YES) {
                nightMode = 2;
            }
        }

        return nightMode;
    }

    /**
     * If no helper exists yet, one is created with mode 1, so the result is day until getNightMode
     * loads the preference.
     */
    public static int resolveNightMode(Context context) {
        DayNightHelper helper = mInstance;
        if (helper == null) {
            mInstance = new DayNightHelper();
            helper = mInstance;
            helper.mode = 1;
        }

        int mapping = helper.mode;
        if (mapping == -2) {
            mapping = 1;
        }

        int value;
        int resolved;
        if (mapping != -1) {
            if (mapping != 0) {
                if (mapping != 2) {
                    resolved = 1;
                } else {
                    resolved = 2;
                }
            } else {
                // night from 22:00 until 06:00
                value = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Example: at hour 23 or hour 5 the result is 2; at hour 6 or hour 21 it is 1.
                boolean isNight = value < 6 || value >= 22;
                if (isNight) {
                    resolved = 2;
                } else {
                    resolved = 1;
                }
            }
        } else {
            // Mode -1: MODE_NIGHT_AUTO defers to the configuration's own night flags, which may
            // yield -2.
            UiModeManager uiManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
            value = uiManager.getNightMode();
            if (value == UiModeManager.MODE_NIGHT_AUTO) {
                resolved = resolveSystemNightMode(context);
            } else if (value == UiModeManager.MODE_NIGHT_YES) {
                resolved = 2;
            } else {
                resolved = 1;
            }
        }

        return resolved;
    }

    /**
     * Loads the configured mode (dropdown_night_mode) and returns the resolved one: 1 day, 2 night.
     */
    public static int getNightMode(Context context) {
        if (mInstance == null) {
            mInstance = new DayNightHelper();
        }
        mInstance.mode = (int) Prefs.getLong("dropdown_night_mode", 1L);
        return resolveNightMode(context);
    }

    /**
     * Refreshes the mode from preferences before applying it, and does not broadcast.
     */
    public static void apply(Activity activity) {
        getNightMode(activity);
        applyNightMode(activity, false);
    }

    /**
     * Reads the mode already stored on mInstance, so getNightMode must run first for preference
     * changes to take effect.
     */
    public static void applyNightMode(Context context, boolean broadcast) {
        int resolved = resolveNightMode(context);

        if (context != null) {
            Resources res = context.getResources();
            Configuration config = res.getConfiguration();
            int currentNight = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            int targetNight;
            byte systemNightMode;
            // A resolved -2 (undefined system night flags) targets night flags 0 together with
            // MODE_NIGHT_AUTO.
            if (resolved != 1) {
                if (resolved != 2) {
                    systemNightMode = UiModeManager.MODE_NIGHT_AUTO;
                    targetNight = 0;
                } else {
                    targetNight = Configuration.UI_MODE_NIGHT_YES;
                    systemNightMode = UiModeManager.MODE_NIGHT_YES;
                }
            } else {
                targetNight = Configuration.UI_MODE_NIGHT_NO;
                systemNightMode = UiModeManager.MODE_NIGHT_NO;
            }

            // Nothing is written or broadcast when the configuration already carries the target
            // night flags.
            if (currentNight != targetNight) {
                config.uiMode = config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK | targetNight;
                if (Build.VERSION.SDK_INT >= 23 && resolved != -1) {
                    ((UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE)).setNightMode(systemNightMode);
                }

                res.updateConfiguration(config, null);
                if (broadcast) {
                    if (resolved != lastAppliedMode) {
                        Log.i("DayNight", "dispatch changed : mode " + resolved);
                        EventHub.getInstance().bus.post(new IntPair(1, resolved));
                        lastAppliedMode = resolved;
                    } else {
                        Log.i("DayNight", "not changed & not dispatched : mode " + resolved);
                    }
                }
            }
        }

    }
}
