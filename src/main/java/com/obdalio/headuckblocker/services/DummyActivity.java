/*
 * Started by BlockService.onTaskRemoved in a new task; it shows no content.
 */
package com.obdalio.headuckblocker.services;

import android.app.Activity;
import android.os.Bundle;

// Finishes immediately after being started
public class DummyActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
