/*
 * A Runnable that sets the summary and enabled state of the junkdb_next_update_check preference
 * from the stored string under the same key. An empty value shows a not-available text and
 * disables the preference. The value "net" shows a pending-network text. Two whitespace-separated
 * parts are each formatted against the current time and put into a range string. Any other value
 * is shown as it is.
 */
package window;

import android.preference.Preference;

import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.JunkcallSettingsFragment;

import app.block.BlockDisplayUtils;
import app.block.Prefs;

/**
 * Runnable that refreshes the summary of the next junk database update check preference.
 */
public final class NextUpdateSummaryTask implements Runnable {
    public final JunkcallSettingsFragment fragment;
    public final String key;
    public NextUpdateSummaryTask(JunkcallSettingsFragment fragment) {
        this.fragment = fragment;
        key = "junkdb_next_update_check";
    }
    @Override
    public void run() {
        Preference preference = fragment.preferenceScreen.findPreference(key);
        String summary = Prefs.getString(key, "");
        if (summary.length() == 0) {
            preference.setSummary(R.string.text_time_not_available);
            preference.setEnabled(false);
        } else {
            // Splits on runs of whitespace, so "a  b" gives two parts.
            String[] split = summary.split("\\s+");
            if ((split.length == 1) && "net".equals(split[0])) {
                preference.setSummary(R.string.text_update_pending_net);
            } else {
                // A single part other than "net", or three or more parts, skips this step and the
                // raw stored string is shown.
                if (split.length == 2) {
                    long currentMillis = System.currentTimeMillis();
                    String start = BlockDisplayUtils.formatDate(currentMillis, split[0]);
                    String end = BlockDisplayUtils.formatDate(currentMillis, split[1]);
                    summary = fragment.getResources().getString(R.string.text_time_range, start, end);
                }
                preference.setSummary(summary);
            }
            // Enabled in every non-empty case, which re-enables the preference after an earlier
            // empty state.
            preference.setEnabled(true);
        }
    }
}
