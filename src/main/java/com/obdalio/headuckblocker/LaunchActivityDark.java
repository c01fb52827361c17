/*
 * Forwards to MainActivity in the dark-theme path, copying the first-run flag it was given (false
 * when no extras arrive), then finishes and sets a fade-in as the pending transition.
 */
package com.obdalio.headuckblocker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.obdalio.headuckblocker.dev.R;

public class LaunchActivityDark extends AppCompatActivity {

    SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.empty);

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle extras = getIntent().getExtras();

        boolean doInitialization = extras != null && extras.getBoolean(MainActivity.initAction, false);

        mainActivityIntent.putExtra(MainActivity.initAction,  doInitialization);

        startActivity(mainActivityIntent);
        finish();

        // Called after startActivity and finish, so the fade-in applies to this change of
        // activity.
        overridePendingTransition(android.R.anim.fade_in, 0);
    }
}
