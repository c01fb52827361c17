/*
 * Stores the numbers picked by a wangiri selection mask as a comma-separated list under
 * app_filter_wangiri_blacklist, then calls Prefs.notifyChanged for that key.
 */
package app.block;

public final class WangiriBlacklistUtil {
    public static final logging.Logger LOG = logging.LoggerFactory.getLogger("AppUpdateUtil");

    public static void saveWangiriBlacklist(String mask) {
        boolean[] selected = BlockDisplayUtils.parseWangiriMask(mask);
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (int i = 0; i < selected.length; ++i) {
            // Example: a mask selecting entries 0 and 2 yields "n0,n2", where nX is entry X's
            // number; a mask with no selection stores an empty string.
            if (selected[i]) {
                if (!first) {
                    sb.append(",");
                } else {
                    first = false;
                }
                BlockDisplayUtils.ensureWangiri();
                sb.append(BlockDisplayUtils.wangiriEntries.get(i).number);
            }
        }

        Prefs.putString("app_filter_wangiri_blacklist", sb.toString());
        Prefs.notifyChanged("app_filter_wangiri_blacklist");
    }
}
