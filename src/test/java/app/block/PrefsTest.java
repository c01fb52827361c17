package app.block;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.multiprocess_preferences.MultiProcessPreferences;
import com.obdalio.headuckblocker.multiprocess_preferences.PreferencesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    /** A change to a key the block service reads reaches its settings view; another key does not. */
    @Test
    public void changeOfServiceKeyReachesBlockServiceSettings() {
        MultiProcessPreferences settings = PreferencesProvider.get(ObdaLioApplication.getAppContext());
        final int[] calls = {0};
        settings.registerListener(new MultiProcessPreferences.Listener() {
            @Override
            public void onPreferenceChanged() {
                calls[0]++;
            }
        });
        Prefs.initKeys(Arrays.asList("list_filter_action"));

        Prefs.putString("list_filter_action", "SILENT");
        Prefs.notifyChanged("list_filter_action");
        Prefs.putLong("app_last_update", 5L);
        Prefs.notifyChanged("app_last_update");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls[0]);
        assertEquals("SILENT", settings.getString("list_filter_action", "HANGUP"));
        Prefs.putString("dropdown_filter_standard_delay", "3000");
        assertEquals(3000L, settings.getLong("dropdown_filter_standard_delay", 0));
    }
}
