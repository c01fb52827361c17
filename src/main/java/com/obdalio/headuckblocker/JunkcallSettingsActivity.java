/*
 * Shows the junk call settings screen: the layout supplies the settings fragment, and a toolbar
 * acts as the action bar, titled with the junk call preference title and given an up arrow.
 */
package com.obdalio.headuckblocker;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.obdalio.headuckblocker.dev.R;

public class JunkcallSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junkcall_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.pref_hkjunkcall_title);
        // The up arrow runs the same path as the back key, so it closes this screen the same way.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        getSupportFragmentManager().findFragmentById(R.id.junkcallFragment);
    }
}
