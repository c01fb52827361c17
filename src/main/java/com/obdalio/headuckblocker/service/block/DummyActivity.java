/*
 * An Activity that closes itself as soon as it is created, so launching it shows nothing lasting.
 */
package com.obdalio.headuckblocker.service.block;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Finish immediately
        finish();
    }
}
