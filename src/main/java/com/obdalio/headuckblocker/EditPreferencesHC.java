/*
 * Builds the app's filter and options settings screen on the platform PreferenceActivity and
 * routes its lifecycle, content-view, title and menu calls through an AppCompatDelegate, so the
 * screen gets an AppCompat toolbar and day/night theme. Headers come from a resource, and three
 * nested fragments each inflate their own preference XML through a shared abstract base fragment.
 * The base fragment copies system permission state into two switch keys before inflating. It
 * listens for preference changes only between onResume and onPause, and sends READ_CONTACTS
 * requests through ContactPermissionListener, which calls per-fragment hooks to decide, map or
 * revert values. The activity also handles EventHub events to decide whether to recreate itself.
 */
package com.obdalio.headuckblocker;

import app.block.BlockDisplayUtils;
import app.block.DayNightHelper;
import app.block.EventHub;
import app.block.IntPair;
import app.block.LocaleUtil;
import app.block.PermissionUtil;
import app.block.Prefs;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.view.settings.DragToastActivity;

import root.RootChecker;

import java.util.List;

/**
 * Extends PreferenceActivity rather than an AppCompat activity, so every AppCompat feature comes
 * from the delegate, and each overridden lifecycle, content-view, title and menu method below must
 * forward to it.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EditPreferencesHC extends PreferenceActivity {

    /**
     * Static so the nested static fragments can log under the same tag.
     */
    static final logging.Logger log = logging.LoggerFactory.getLogger("EditPrefHC");
    /**
     * The android.R.id.content container; onCreate reads its first child and moves it into the
     * toolbar wrapper.
     */
    ViewGroup contentParent;
    Toolbar toolbar;

    /**
     * Starts at -2 and is overwritten in onCreate; onEventMainThread compares incoming night-mode
     * values against it.
     */
    int dayNightMode = -2;
    /**
     * Created lazily by getDelegate and set to null in onDestroy, so any call after destruction
     * would build a new delegate.
     */
    private AppCompatDelegate delegate;

    /**
     * Copies the real notification-listener and overlay grants into the two switch keys, writing
     * only when the stored value differs. Each read uses the default opposite to the system state,
     * so a missing key always gets written. For example, with the listener enabled and no stored
     * key, getBoolean returns false and true is written. Nothing happens below API 21.
     */
    public static void syncPermissionSwitches()
    {
        if (Build.VERSION.SDK_INT >= 21) {
            if (isNotificationListenerEnabled()) {
                if (!Prefs.getBoolean("switch_lollipop_notification_access", false)) {
                    Prefs.putBoolean("switch_lollipop_notification_access", true);
                }
            } else {
                if (Prefs.getBoolean("switch_lollipop_notification_access", true)) {
                    Prefs.putBoolean("switch_lollipop_notification_access", false);
                }
            }
            // The overlay check is nested inside the API 21 branch, and Settings.canDrawOverlays
            // exists only from API 23.
            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.canDrawOverlays(ObdaLioApplication.getAppContext())) {
                    if (!Prefs.getBoolean("switch_m_draw_over_apps", false)) {
                        Prefs.putBoolean("switch_m_draw_over_apps", true);
                    }
                } else {
                    if (Prefs.getBoolean("switch_m_draw_over_apps", true)) {
                        Prefs.putBoolean("switch_m_draw_over_apps", false);
                    }
                }
            }
        }
    }

    /**
     * Passes a null callback to AppCompatDelegate.create, so the delegate gets no AppCompat
     * callback from this activity.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /**
     * Reads the secure setting and matches on the package name as a substring; returns false when
     * the setting is null, for example when no listener was ever enabled.
     */
    private static boolean isNotificationListenerEnabled() {
        //Is our package among the enabled notification listeners?
        String enabledListeners = Settings.Secure.getString(ObdaLioApplication.getAppContext().getContentResolver(),
                "enabled_notification_listeners");
        String packageName = ObdaLioApplication.getAppContext().getPackageName();
        return enabledListeners != null && enabledListeners.contains(packageName);
    }

    /**
     * This and the following overrides send content-view, menu and title work to the delegate so
     * AppCompat owns the decor and the toolbar.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * PreferenceActivity consults this before loading a fragment named by a header or intent; any
     * name other than the three nested fragments is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return FilterActionFragment.class.getName().equals(fragmentName) ||
                FilterCriteriaFragment.class.getName().equals(fragmentName) ||
                FilterOptionsFragment.class.getName().equals(fragmentName);
    }

    /**
     * Headers come from pref_headers, whose entries have to name the fragments accepted by
     * isValidFragment.
     */
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    /**
     * Night mode, locale and theme are applied before the delegate and super.onCreate run, so
     * views inflated afterwards pick up the chosen theme and language.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        //Init dark mode attribute
        dayNightMode = DayNightHelper.getNightMode(this);
        log.info("onCreate: daynight conf = " + dayNightMode);

        // The night mode is applied to the activity; on API 23 and above it is applied to the
        // application context as well.
        DayNightHelper.applyNightMode(this, false);

        if (Build.VERSION.SDK_INT >= 23) {
            DayNightHelper.applyNightMode(ObdaLioApplication.getAppContext(), false);
        }

        //Apply the configured language
        LocaleUtil.applyLocaleOnActivity(this);

        //Pick theme by night mode
        int resTheme = dayNightMode == AppCompatDelegate.MODE_NIGHT_YES ?
                R.style.Theme_ObdaLioTheme_Dark : R.style.Theme_ObdaLioTheme;
        // On API 23 and above the style is layered onto the existing theme object through
        // onApplyThemeResource with first set to false; older versions call setTheme.
        if (Build.VERSION.SDK_INT >= 23) {
            onApplyThemeResource(getTheme(), resTheme, false);
        } else {
            setTheme(resTheme);
        }

        // installViewFactory has to run before super.onCreate so that views inflated by the
        // platform activity go through AppCompat's factory.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        getDelegate().applyDayNight();

        super.onCreate(savedInstanceState);

        // The lookup is skipped when contentParent is already set.
        if (contentParent == null) {
            contentParent = (ViewGroup) findViewById(android.R.id.content);
        }

        //Wrap the existing content in a layout that holds the toolbar
        LinearLayout content = (LinearLayout) contentParent.getChildAt(0);
        LinearLayout wrapper = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_pref, null);
        contentParent.removeAllViews();

        wrapper.addView(content);
        contentParent.addView(wrapper);

        //Set up toolbar
        toolbar = (Toolbar) wrapper.findViewById(R.id.app_toolbar);
        getDelegate().setSupportActionBar(toolbar);
        // Sets the settings title only while the header list is shown.
        if (!onIsHidingHeaders()) {
            setTitle(R.string.settings);
        }

        // Shows the up arrow, and its click listener finishes the activity instead of navigating
        // to a parent.
        getDelegate().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finish();
            }
        });

        // Registration enables onEventMainThread; it is paired with unregister in onDestroy.
        EventHub.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
        delegate = null;
        EventHub.getInstance().unregister(this);
    }

    // Handles preference change events from the event bus
    public void onEventMainThread(IntPair event) {

        int type = event.first;

        if (type == 1 || type == 2) {
            boolean recreateActivity = true;
            if (type == 1) {
                int newDayNightMode = event.second;
                if (newDayNightMode == dayNightMode) {
                    recreateActivity = false;
                } else {
                    dayNightMode = newDayNightMode;
                    if (Build.VERSION.SDK_INT >= 23) {
                        recreateActivity = false;
                    }
                }
            }

            if (recreateActivity) {
                log.info("post recreate, event type: " + type);
                BaseActivity.postRecreate(this, true);
            }
        }
    }

    /**
     * The remaining lifecycle overrides call the platform method and then the delegate's matching
     * method.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    /**
     * Passes the new title to the delegate so the AppCompat toolbar shows it.
     */
    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    /**
     * Handles the filter action screen. Request code 1 means notification-access settings, 2 means
     * overlay settings, and 3 means both the toast-position activity and the contacts permission
     * for the scope dropdown.
     */
    public static class FilterActionFragment extends BaseFilterFragment {
        CheckBoxPreference rootPref = null;
        CheckBoxPreference notificationPref = null;
        CheckBoxPreference overlayPref = null;
        Preference toastPositionPref = null;
        /**
         * Assigned only on API 23 and above; onPermissionDenied reads it for request code 3, which
         * only its ContactPermissionListener issues.
         */
        DropDownPreference scopePref = null;

        public FilterActionFragment()
        {
            super(R.xml.pref_filter_action);
        }

        /**
         * For request code 3 the scope falls back to the matching value that needs no contacts
         * permission: UNKNOWN becomes LISTS and APPROX_UNKNOWN becomes APPROX. For any other code
         * only the snackbar is shown.
         */
        @Override
        protected final void onPermissionDenied(int requestCode) {
            EditPreferencesHC activity = (EditPreferencesHC) getActivity();
            if (activity != null) {
                Snackbar.make(activity.getListView(),
                        R.string.perm_fail_scope_contacts, Snackbar.LENGTH_LONG).show();
                //Fall back to a value usable without permission
                log.info("Use scope preference fallback");
                switch (requestCode) {
                    case 3:
                        if ("UNKNOWN".equals(scopePref.getValue()))
                            scopePref.setValue("LISTS");
                        else if ("APPROX_UNKNOWN".equals(scopePref.getValue()))
                            scopePref.setValue("APPROX");
                        break;
                }
            }
        }

        /**
         * Permission is needed only when the new scope String is UNKNOWN or APPROX_UNKNOWN; any
         * other String, or a non-String value, returns false.
         */
        @Override
        protected final boolean isPermissionNeeded(Object newValue) {
            //Return if we need permission to change the value
            log.debug("PermNeeded: {}", newValue);
            if (newValue instanceof String) {
                String scope = (String) newValue;
                if ((scope != null) && (scope.equals("UNKNOWN") || scope.equals("APPROX_UNKNOWN"))) {
                    log.info("PermNeeded = true");
                    return true;
                }
            } else {
                log.warn("Unexpected type in permNeeded");
            }
            log.info("PermNeeded = false");
            return false;
        }

        /**
         * Applies the same mapping as onPermissionDenied; the base onPause uses it to revert a
         * scope whose rationale dialog was still open. Unmatched values are returned unchanged.
         */
        @Override
        protected final Object transformValue(Object value) {
            if (value instanceof String) {
                String scope = (String) value;
                if ("UNKNOWN".equals(scope)) {
                    return "LISTS";
                } else if ("APPROX_UNKNOWN".equals(scope)) {
                    return "APPROX";
                }
            } else {
                log.warn("Unexpected type in permNeeded");
            }
            return value;
        }

        /**
         * resultCode is ignored. For codes 1 and 2 the system state is read again instead, because
         * the change listener already saved the user's pick. For example, the user switches
         * notification access on but grants nothing: the pref is true and the listener is
         * disabled, so the box is unchecked.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 1) {
                //Recheck notification permission
                if (notificationPref != null) {
                    if (Prefs.getBoolean("switch_lollipop_notification_access", true) && !isNotificationListenerEnabled()) {
                        notificationPref.setChecked(false);
                    } else if (!Prefs.getBoolean("switch_lollipop_notification_access", true) && isNotificationListenerEnabled()) {
                        notificationPref.setChecked(true);
                    }
                }
            } else if (requestCode == 2) {
                //Recheck draw over apps permission
                if (overlayPref != null) {
                    // The overlay check runs only on API 23 and above, where
                    // Settings.canDrawOverlays exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if (Prefs.getBoolean("switch_m_draw_over_apps", true) && !Settings.canDrawOverlays(ObdaLioApplication.getAppContext())) {
                            overlayPref.setChecked(false);
                        } else if (!Prefs.getBoolean("switch_m_draw_over_apps", true) && Settings.canDrawOverlays(ObdaLioApplication.getAppContext())) {
                            overlayPref.setChecked(true);
                        }
                    }
                }
            } else if (requestCode == 3) {
                //Store toast position result
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // Bundle.getLong returns 0 when "position" is absent. The stored value
                        // defaults to -1, so a missing stored position always counts as a change.
                        long position = extras.getLong("position");
                        if (position != Prefs.getLong("custom_filter_toast_pos", -1L)) {
                            Prefs.putLong("custom_filter_toast_pos", position);
                            // onActivityResult runs before onResume, while this fragment's change
                            // listener is still unregistered from onPause, so the change is passed
                            // on by hand. Without this call, Prefs.notifyChanged would
                            // never hear of the new position.
                            onSharedPreferenceChanged(Prefs.getPreferences(), "custom_filter_toast_pos");
                        }
                    }
                } else {
                    log.warn("Null data for toast position setting in FilterActionFragment");
                }
            } else {
                log.warn("Unknown request code in FilterActionFragment");
            }
        }

        /**
         * Each preference is looked up by key and left unchanged if absent. The permission
         * category and its switches are removed on API levels that lack the matching system
         * setting.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            //Root checkbox
            rootPref = (CheckBoxPreference) getPreferenceManager().findPreference("checkbox_filter_root");
            if (rootPref != null) {
                final Context context = getActivity();
                rootPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        log.info("Root checkbox clicked");
                        if ((Boolean) newValue) {
                            final Handler handler = new Handler();
                            new Thread() {
                                @Override
                                public final void run() {
                                    if (!RootChecker.hasRoot()) {
                                        Prefs.putBoolean("checkbox_filter_root", false);
                                        // isDestroyed exists only from API 17, so older versions
                                        // rely on isFinishing alone. When the activity is gone, a
                                        // toast on the application context replaces the dialog.
                                        if ((Build.VERSION.SDK_INT >= 17 && ((Activity) context).isDestroyed())
                                                || ((Activity) context).isFinishing()) {
                                            //Activity is gone, so show a toast instead of a dialog
                                            Runnable run = new Runnable() {
                                                @Override
                                                public final void run() {
                                                    Toast.makeText(ObdaLioApplication.getAppContext(), R.string.root_failed_message, Toast.LENGTH_LONG).show();
                                                }
                                            };
                                            handler.post(run);
                                        } else {
                                            // On this path the checkbox view is also unchecked;
                                            // the toast path above changes only the stored value.
                                            Runnable run = new Runnable() {
                                                @Override
                                                public final void run() {
                                                    android.support.v7.app.AlertDialog.Builder builder =
                                                            new android.support.v7.app.AlertDialog.Builder(context,
                                                                    R.style.AlertDialogAppCompatStyle);
                                                    builder.setMessage(R.string.root_failed_message)
                                                            .setTitle(R.string.root_failed_dialog_title);
                                                    builder.setPositiveButton(R.string.ok, null);
                                                    builder.create().show();
                                                    if (rootPref != null) {
                                                        rootPref.setChecked(false);
                                                    }
                                                }
                                            };
                                            handler.post(run);
                                        }
                                    }
                                }
                            }.start();
                        }
                        return true;
                    }
                });
            } else {
                log.warn("Cannot find root check box");
            }

            //Notification access switch
            final EditPreferencesHC activity = (EditPreferencesHC)getActivity();

            final PreferenceScreen preferenceScreen =  getPreferenceScreen();
            final PreferenceCategory permissionCat = (PreferenceCategory) getPreferenceManager().findPreference("cat_permissions");

            notificationPref = (CheckBoxPreference) getPreferenceManager().findPreference("switch_lollipop_notification_access");

            if (notificationPref != null) {

                // On API 21 and above the switch opens the system listener settings under code 1.
                // Returning false when no such screen exists keeps the switch unchanged. Below 21
                // the whole permissions category is removed, along with the overlay switch.
                if (Build.VERSION.SDK_INT >= 21) {

                    notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            try {
                                startActivityForResult(intent, 1);
                            } catch (ActivityNotFoundException e) {
                                Snackbar.make(activity.getListView(), R.string.pref_filter_settings_notification_not_found, Snackbar.LENGTH_LONG).show();
                                return false;
                            }
                            return true;
                        }
                    });

                } else {  //remove preference if API < 21
                    preferenceScreen.removePreference(permissionCat);
                }
            }

            //Draw over apps switch
            overlayPref = (CheckBoxPreference) getPreferenceManager().findPreference("switch_m_draw_over_apps");

            if (overlayPref != null) {

                // Returns true, which lets the switch change, only if the overlay settings screen
                // actually started; onActivityResult code 2 then corrects it. Below API 23 only
                // the overlay switch is removed from its category.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    overlayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            boolean RequestSuccess = false;
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ObdaLioApplication.getAppContext().getPackageName()));
                            try {
                                startActivityForResult(intent, 2);
                                RequestSuccess = true;
                            } catch (ActivityNotFoundException e) {
                                Snackbar.make(activity.getListView(), R.string.pref_filter_settings_drawover_not_found, Snackbar.LENGTH_LONG).show();
                            }
                            return RequestSuccess;
                        }
                    });

                } else if (permissionCat != null) { //remove preference if API < 23
                    permissionCat.removePreference(overlayPref);
                }
            }

            // Opens DragToastActivity with the stored position, default 30, and expects the new
            // position back under request code 3.
            toastPositionPref = getPreferenceManager().findPreference("custom_filter_toast_pos");
            if (toastPositionPref != null) {
                toastPositionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        //Intent to drag toast preview
                        Intent intent = new Intent(ObdaLioApplication.getAppContext(), DragToastActivity.class);
                        intent.putExtra("position", Prefs.getLong("custom_filter_toast_pos", 30L));

                        FilterActionFragment.this.startActivityForResult(intent, 3);
                        return true;
                    }
                });
            }

            //Initiate contact permission only if SDK >= 23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scopePref = (DropDownPreference) getPreferenceManager().findPreference("dropdown_filter_quick_report_scope");
                if (scopePref != null) {
                    scopePref.setOnPreferenceChangeListener(new ContactPermissionListener(this, 3));
                } else {
                    log.warn("Cannot find drop down scope preference");
                }
            }
        }
    }

    /**
     * Handles the deny-profile criteria. Codes 1 and 2 are contacts-permission requests for the
     * two switches, while activity-result code 1 comes from the category multi-select screen.
     */
    public static class FilterCriteriaFragment extends BaseFilterFragment {

        CheckBoxPreference notContactPref = null;
        CheckBoxPreference allowContactPref = null;

        public FilterCriteriaFragment()
        {
            super(R.xml.pref_profile_deny);
        }

        /**
         * Turns off the switch whose permission was refused; setChecked also writes the unchecked
         * value. The switch fields are set only on API 23 and above, the same condition under
         * which the listeners issue codes 1 and 2.
         */
        @Override
        protected final void onPermissionDenied(int requestCode) {
            EditPreferencesHC activity = (EditPreferencesHC) getActivity();
            if (activity != null) {
                Snackbar.make(activity.getListView(),
                        R.string.perm_fail_contacts, Snackbar.LENGTH_LONG).show();
                //Revert switch choice
                log.info("Revert contacts preference switch");
                switch (requestCode) {
                    case 1:
                        notContactPref.setChecked(false);
                        break;
                    case 2:
                        allowContactPref.setChecked(false);
                        break;
                }
            }
        }

        /**
         * Only switching on needs the permission; newValue must be a Boolean here, or the cast
         * fails.
         */
        @Override
        protected final boolean isPermissionNeeded(Object newValue){
            return (Boolean) newValue;
        }

        /**
         * A missing extra is treated as an empty string. The stored value defaults to ALL, so it
         * is rewritten only when different, with the change passed on by hand. The summary is
         * refreshed either way.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 1) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String allCcat = extras.getString("extra_multi_ccat");
                        if (allCcat == null)
                            allCcat = "";
                        log.debug("Get MultiSelectPref result {}", allCcat);
                        if (!Prefs.getString("multi_profile_junkcall_ccat", "ALL").equals(allCcat)) {  //Only update if necessary
                            Prefs.putString("multi_profile_junkcall_ccat", allCcat);
                            onSharedPreferenceChanged(Prefs.getPreferences(), "multi_profile_junkcall_ccat");
                        }

                        Preference ccatPref = getPreferenceManager().findPreference("multi_profile_junkcall_ccat");
                        if (ccatPref != null) {
                            ccatPref.setSummary(BlockDisplayUtils.describeCategories(allCcat));
                        }
                    }
                }
            }
        }

        /**
         * The category preference opens MultiSelectCcatActivity with the stored selection, and its
         * summary is filled once here from the stored value.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Preference ccatPref = getPreferenceManager().findPreference("multi_profile_junkcall_ccat");
            if (ccatPref != null) {
                ccatPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        //Intent to launch the multi-select activity
                        Intent intent = new Intent(ObdaLioApplication.getAppContext(), MultiSelectCcatActivity.class);
                        intent.putExtra("extra_multi_ccat", Prefs.getString("multi_profile_junkcall_ccat", "ALL"));

                        FilterCriteriaFragment.this.startActivityForResult(intent, 1);
                        return true;
                    }
                });
                ccatPref.setSummary(BlockDisplayUtils.describeCategories(Prefs.getString("multi_profile_junkcall_ccat", "ALL")));
            }

            //Permission handling
            //Initiate contact permission only if SDK >= 23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The SwitchPreferenceCompat results are stored in CheckBoxPreference fields so
                // onPermissionDenied can call setChecked on them.
                notContactPref = (SwitchPreferenceCompat) getPreferenceManager().findPreference("switch_criteria_notcontact");

                if (notContactPref != null) {
                    notContactPref.setOnPreferenceChangeListener(new ContactPermissionListener(this, 1));
                } else {
                    log.warn("Cannot find deny not contact preference");
                }

                allowContactPref = (SwitchPreferenceCompat) getPreferenceManager().findPreference("switch_criteria_allow_contact");

                if (allowContactPref != null) {
                    allowContactPref.setOnPreferenceChangeListener(new ContactPermissionListener(this, 2));
                } else {
                    log.warn("Cannot find allow contact preference");
                }
            }
        }

        /**
         * After the base method notifies Prefs, any change to the three keys read by
         * updateDependentPrefs recomputes which options are enabled.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            super.onSharedPreferenceChanged(sharedPreferences, key);
            //Update dependent preferences when one of these keys changes
            if (key.equals("switch_profile_deny_all")
                    || key.equals("switch_profile_deny_nocallid")
                    || key.equals("switch_criteria_notcontact")) {
                updateDependentPrefs(sharedPreferences);
            }
        }
    }

    /**
     * Handles the general options screen. Its change handler passes night-mode and language
     * changes on to the application.
     */
    public static class FilterOptionsFragment extends BaseFilterFragment
    {

        public FilterOptionsFragment()
        {
            super(R.xml.pref_options);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            //Remove Day/Night preference for API < 14
            if (Build.VERSION.SDK_INT < 14) {
                PreferenceCategory interfaceCat = (PreferenceCategory)
                        getPreferenceManager().findPreference("cat_interface");
                DropDownPreferenceLong dayNightDropdown = (DropDownPreferenceLong)
                        getPreferenceManager().findPreference("dropdown_night_mode");
                if (dayNightDropdown != null && interfaceCat != null) {
                    interfaceCat.removePreference(dayNightDropdown);
                }
            }
        }

        /**
         * The application callbacks run from a Handler post instead of inline, after this listener
         * call returns. On API 23 exactly they are delayed by 500 ms. Keys other than night mode
         * and language are only forwarded by the base method.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key)
        {
            super.onSharedPreferenceChanged(sharedPreferences, key);
            Runnable run = new Runnable() {
                @Override
                public final void run() {
                    if (key.equals("dropdown_night_mode")){
                        ObdaLioApplication.onNightModeChanged();
                    } else if (key.equals("dropdown_language")) {
                        ObdaLioApplication.onLanguageChanged();
                    }
                }
            };
            Handler handler = new Handler();
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
                handler.post(run);
            } else {
                //Delay the change on API 23
                handler.postDelayed(run, 500);
            }
        }
    }

    /**
     * Holds each screen's XML resource and the state of an open rationale dialog. It also supplies
     * the no-op hooks that subclasses override to decide, map or revert permission-gated values.
     */
    public static abstract class BaseFilterFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        /**
         * Non-null only while a rationale dialog is showing; either dialog button or onPause sets
         * it back to null.
         */
        android.support.v7.app.AlertDialog permissionDialog = null;
        int prefResId;
        /**
         * Set when a rationale dialog is shown; onPause uses it to choose which stored value to
         * revert.
         */
        int pendingRequestCode;

        public BaseFilterFragment(int prefResId)
        {
            this.prefResId = prefResId;
        }

        protected boolean isPermissionNeeded(Object newValue)
        {
            return false;
        }

        protected Object transformValue(Object newValue) { return newValue; }

        protected void onPermissionDenied(int requestCode)
        {
            return;
        }

        /**
         * Enables the deny-no-caller-ID option and its follow-ups from three switches. For
         * example, denyAll false, notContact false and denyNoCallId true enables deny_nocallid and
         * allow_repeat_nocallid and disables afterblock and allow_repeat_notcontact. Keys missing
         * from a screen's XML give null and are skipped, so every fragment can run it from
         * onResume.
         */
        protected final void updateDependentPrefs(SharedPreferences sharedPreferences) {
            boolean denyAll = sharedPreferences.getBoolean("switch_profile_deny_all", false);
            boolean notContact = sharedPreferences.getBoolean("switch_criteria_notcontact", false);
            boolean denyNoCallId = sharedPreferences.getBoolean("switch_profile_deny_nocallid", false);
            Preference dependentPref = findPreference("switch_profile_deny_nocallid");
            if (dependentPref != null) {
                dependentPref.setEnabled(!denyAll && !notContact);
            }
            dependentPref = findPreference("dropdown_profile_deny_nocallid_afterblock");
            if (dependentPref != null) {
                dependentPref.setEnabled(!denyAll && !notContact && !denyNoCallId);
            }
            dependentPref = findPreference("dropdown_profile_allow_repeat_nocallid");
            if (dependentPref != null) {
                dependentPref.setEnabled(denyAll || notContact || denyNoCallId);
            }
            dependentPref = findPreference("dropdown_profile_allow_repeat_notcontact");
            if (dependentPref != null) {
                dependentPref.setEnabled(denyAll || notContact);
            }
            return;
        }

        /**
         * Syncing first means the permission switches read the corrected stored values when they
         * are inflated and bound.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            syncPermissionSwitches();
            addPreferencesFromResource(prefResId);
        }

        /**
         * A rationale dialog still open at pause means the listener already saved the new value.
         * So the value is reverted straight in Prefs. For code 3, a stored UNKNOWN becomes LISTS,
         * and a missing key defaults to APPROX_UNKNOWN and becomes APPROX.
         */
        @Override
        public void onPause() {
            //Dismiss any visible rationale dialog and revert the pending choice
            if (permissionDialog != null) {
                permissionDialog.dismiss();
                //Only happen if rationale required
                switch (pendingRequestCode) {
                    case 1:
                        Prefs.putBoolean("switch_criteria_notcontact", false);
                        break;
                    case 2:
                        Prefs.putBoolean("switch_criteria_allow_contact", false);
                        break;
                    case 3:
                        Prefs.putString("dropdown_filter_quick_report_scope",
                                (String) transformValue(Prefs.getString("dropdown_filter_quick_report_scope", "APPROX_UNKNOWN")));
                        break;
                }
                permissionDialog = null;
            }
            // Unregistered while paused, so a change made by another screen or onActivityResult
            // reaches listeners only when passed on by hand.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /**
         * Only refusals need handling, since the listener already saved the requested value; any
         * result not fully granted goes to onPermissionDenied with the same request code.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String[] permissions, int[] grantResults) {
            if (!PermissionUtil.allGranted(grantResults)) {
                onPermissionDenied(requestCode);
            }
        }


        /**
         * Registers for changes again and refreshes the enabled states, since values may have
         * changed while the fragment was paused.
         */
        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            updateDependentPrefs(getPreferenceManager().getSharedPreferences());
        }

        /**
         * Every changed key is passed to Prefs.notifyChanged; subclasses call this through super
         * before their own handling.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            log.debug("Key changed: {}", key);
            //Update preference views
            Prefs.notifyChanged(key);
        }

        /**
         * A non-static inner class, so it calls the enclosing fragment's isPermissionNeeded and
         * onPermissionDenied and sets permissionDialog. The request goes through
         * rationaleFragment, so the result arrives in that fragment's onRequestPermissionsResult.
         * It always returns true: the value is saved at once and reverted later on refusal.
         */
        protected final class ContactPermissionListener implements Preference.OnPreferenceChangeListener {private final int requestCode;

            private final Fragment rationaleFragment;

            public ContactPermissionListener(Fragment rationaleFragment, int requestCode) {
                this.requestCode = requestCode;
                this.rationaleFragment = rationaleFragment;
            }

            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                //Check if we need permission for the new value
                if (isPermissionNeeded(newValue)) {
                    // Final so the dialog listeners below can reach it; only READ_CONTACTS is
                    // requested.
                    final String[] permissions = { android.Manifest.permission.READ_CONTACTS };
                    if (!PermissionUtil.hasPermissions(ObdaLioApplication.getAppContext(), permissions)) {
                        //Request read contacts permission
                        if (rationaleFragment.shouldShowRequestPermissionRationale(permissions[0])) {
                            // If we should give explanation of requesting permissions
                            // Show an alert dialog here with request explanation
                            permissionDialog = PermissionUtil.showRationaleDialog(rationaleFragment.getActivity(),
                                    requestCode == 3 ? R.string.perm_rationale_scope_contacts :
                                            R.string.perm_rationale_contacts,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int i) {
                                            // Cleared before requesting, so a later onPause does
                                            // not revert a choice the user already answered.
                                            permissionDialog = null;
                                            rationaleFragment.requestPermissions(permissions, requestCode);
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int i) {
                                            // Declining the rationale goes straight to the same
                                            // revert path as a refused system request.
                                            permissionDialog = null;
                                            onPermissionDenied(requestCode);
                                        }
                                    });
                            //Remember to dismiss the dialog when onPause called
                            pendingRequestCode = requestCode;
                        } else {
                            // Without a rationale, permission is requested directly and
                            // permissionDialog stays null, so onPause never reverts this case.
                            rationaleFragment.requestPermissions(permissions, requestCode);
                        }
                        return true;
                    }
                }
                return true;
            }
        }
    }
}
