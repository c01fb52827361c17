/*
 * Applies the app's chosen language to the application resources and remembers what it last
 * applied. setAppLocale maps a preference string to a Locale and skips the work when that locale
 * equals both the system locale and currentLocale. Otherwise it compares the locale with the one
 * the configuration already holds, and only on a difference updates Locale.getDefault() and the
 * configuration and posts IntPair(2, 0) on EventHub. On API 24 and later, activities copy the
 * resulting locale into their own resources through applyLocaleOnActivity.
 */
package app.block;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import com.obdalio.headuckblocker.ObdaLioApplication;

import java.util.Locale;

public final class LocaleUtil {
    /**
     * Tags matched against the configuration's locale list on API 24 and later, to decide which
     * entry of that list is compared.
     */
    public static String[] SUPPORTED_LOCALES = new String[]{"zh_HK#Hant", "zh_TW", "zh_CN", "en"};
    /**
     * Last locale setAppLocale settled on; it is null until the first call, so that call always
     * goes on to compare configurations.
     */
    public static Locale currentLocale = null;

    public static void setAppLocale(String appLocale) {
        Locale forceLocale = null;
        if (appLocale != null && appLocale.length() > 0) {
            if ("default".equals(appLocale)) {
                forceLocale = Resources.getSystem().getConfiguration().locale;
            } else if ("en".equals(appLocale)) {
                forceLocale = Locale.US;
            } else if ("zh_hk".equals(appLocale)) {
                Locale[] availableLocales = Locale.getAvailableLocales();
                int hkindex = -1;

                for(int i = 0; i < availableLocales.length; ++i) {
                    if (availableLocales[i].toString().startsWith("zh_HK")) {
                        if (Build.VERSION.SDK_INT < 21) {
                            forceLocale = availableLocales[i];
                            break;
                        }

                        if (availableLocales[i].getScript().equalsIgnoreCase("Hant")) {
                            forceLocale = availableLocales[i];
                            break;
                        }

                        if (availableLocales[i].getScript().length() == 0) {
                            hkindex = i;
                        }
                    }
                }

                if (forceLocale == null) {
                    forceLocale = hkindex != -1 ? availableLocales[hkindex] : Locale.TRADITIONAL_CHINESE;
                }
            } else if ("zh_cn".equals(appLocale)) {
                forceLocale = Locale.SIMPLIFIED_CHINESE;
            }
        }

        Locale systemLocale = Resources.getSystem().getConfiguration().locale;
        // Unknown, null or empty choices fall back to the system locale.
        if (forceLocale == null) {
            forceLocale = systemLocale;
        }

        if (!systemLocale.equals(forceLocale) || !forceLocale.equals(currentLocale)) {
            Resources res = ObdaLioApplication.getInstance().getResources();
            Configuration config;
            if (res != null) {
                config = res.getConfiguration();
            } else {
                config = Resources.getSystem().getConfiguration();
            }

            Locale configLocale;
            int systemVersionInt = Build.VERSION.SDK_INT;

            // When no locale in the list matches a supported tag, the list's first entry is
            // compared; otherwise the single legacy locale field is.
            if (systemVersionInt >= 24 && config.getLocales().getFirstMatch(SUPPORTED_LOCALES) == null && config.getLocales().size() > 0) {
                configLocale = config.getLocales().get(0);
            } else {
                configLocale = config.locale;
            }

            // Only language, country and, from API 21, script count, so a locale differing in
            // variant alone causes no update.
            if (!isSameLocale(configLocale, forceLocale)) {
                Locale.setDefault(forceLocale);
                if (systemVersionInt >= 24) {
                    config.setLocales(new LocaleList(new Locale[]{forceLocale}));
                } else {
                    config.locale = forceLocale;
                }

                if (res == null) {
                    res = Resources.getSystem();
                }

                // Falls back to the system resources when the application has none, using the
                // application's display metrics either way.
                res.updateConfiguration(config, ObdaLioApplication.appResources.getDisplayMetrics());
                Log.i("Locale", "dispatch changed");
                EventHub.getInstance().bus.post(new IntPair(2, 0));
            }
        }

        currentLocale = forceLocale;
    }

    public static void applyLocaleOnActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= 24) {
            Resources resources = activity.getResources();
            if (resources != null) {
                Configuration configuration = resources.getConfiguration();
                configuration.setLocale(getAppLocale());
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }

    }

    public static Locale getAppLocale() {
        Resources res = ObdaLioApplication.getInstance().getResources();
        if (res == null) {
            res = Resources.getSystem();
        }

        return res.getConfiguration().locale;
    }

    /**
     * A null on either side counts as different. Example: zh_HK with script Hant against plain
     * zh_HK differs on API 21 and later, but matches below it.
     */
    public static boolean isSameLocale(Locale a, Locale b) {
        return a != null && b != null && a.getLanguage().equals(b.getLanguage()) && a.getCountry().equals(b.getCountry()) && (Build.VERSION.SDK_INT < 21 || a.getScript().equalsIgnoreCase(b.getScript()));
    }
}
