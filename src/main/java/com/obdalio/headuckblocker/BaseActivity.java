/*
 * Subclasses get a theme chosen before the activity is created and a helper to recreate
 * themselves, so a changed night mode takes effect.
 */
package com.obdalio.headuckblocker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import app.block.DayNightHelper;
import com.obdalio.headuckblocker.dev.R;

/**
 * Base of the app's screens: takes the light or dark theme of the night mode last applied.
 */
public class BaseActivity extends AppCompatActivity {

    /** The theme for the night mode set in the options; 2 is night. */
    public int getThemeResId(int nightMode) {
        // Any other mode, including following the system, gets the light theme.
        return nightMode == AppCompatDelegate.MODE_NIGHT_YES ? R.style.AppBaseTheme_Dark : R.style.AppBaseTheme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate, because the views inflated there read the
        // theme.
        setTheme(getThemeResId(DayNightHelper.getNightMode(this)));
        super.onCreate(savedInstanceState);
    }

    /** Recreates the activity, after the current message when posted is set. */
    public static void postRecreate(final Activity activity, boolean posted) {
        // Posting defers recreate to a later message on the main looper, letting the caller finish
        // its current work first; without it the activity is recreated at once.
        if (posted) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activity.recreate();
                }
            });
        } else {
            activity.recreate();
        }
    }
}
