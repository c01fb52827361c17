package app.block;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Configuration;

import com.obdalio.headuckblocker.ObdaLioApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DayNightLocaleTest {

    public static class Listener {
        public final List<String> events = new ArrayList<>();

        public void onEvent(IntPair event) {
            events.add(event.first + ":" + event.second);
        }
    }

    /** The night setting turns the configuration to night and tells the screens; a language setting changes the locale. */
    @Test
    public void nightModeAndLocaleApply() {
        Context context = ObdaLioApplication.getAppContext();
        Listener listener = new Listener();
        EventHub.getInstance().bus.register(listener);
        try {
            Prefs.putLong("dropdown_night_mode", 2L);
            assertEquals(2, DayNightHelper.getNightMode(context));
            DayNightHelper.applyNightMode(context, true);
            assertEquals(Configuration.UI_MODE_NIGHT_YES, context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

            LocaleUtil.setAppLocale("zh_cn");
            assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());
            assertEquals(Locale.SIMPLIFIED_CHINESE, LocaleUtil.getAppLocale());
            assertEquals("[1:2, 2:0]", listener.events.toString());
        } finally {
            EventHub.getInstance().unregister(listener);
        }
    }
}
