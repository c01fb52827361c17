/*
 * Runs MainActivity in an app set up as after its first launch. It checks the pieces that work
 * together there: the four-page pager, the blocking switch with its permission flow and
 * BlockService, update broadcasts shown on the status page, the floating button that follows the
 * page, and the options menu. Every activity made by start is kept so that close can tear it down
 * after each test. Binds to UpdateService are answered with the binder of a created service, so
 * the activity's bind goes through.
 */
package com.obdalio.headuckblocker;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import block.BlockServiceTest;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.service.UpdateService;
import com.obdalio.headuckblocker.services.BlockService;
import com.obdalio.headuckblocker.view.ReportSubmitActivity;
import com.obdalio.headuckblocker.view.TermsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.block.Prefs;
import app.dialogs.ShareDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;
    /**
     * Holds the controllers of every activity a test starts, in order.
     */
    List<ActivityController<MainActivity>> started = new ArrayList<>();

    /** Installs the app as its first start does, and lets the system bind the update service. */
    @Before
    public void install() {
        app = RuntimeEnvironment.getApplication();
        // Running the launcher stores the first-run settings the main screen reads. The
        // main-screen start it records is discarded.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        // This static flag would otherwise carry a bound state over from an earlier test.
        MainActivity.serviceBound = false;
        // Robolectric binds only to components that have a binder registered, so binds to the
        // update service get that service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                Robolectric.buildService(UpdateService.class).create().get().onBind(new Intent()));
    }

    MainActivity start(boolean init) {
        // The init flag selects first-start behaviour, such as the about fragment checked below.
        Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.initAction, init);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller);
        // Fragment transactions and posted work run before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Closes the screens, which unbinds the update service and unregisters the receiver. */
    @After
    public void close() {
        for (ActivityController<MainActivity> controller : started) {
            // Each controller goes through pause, stop and destroy in lifecycle order, so none of
            // those callbacks is skipped.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void showsFourPagesAndTheGreetingOnAFreshStart() {
        MainActivity activity = start(true);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("STATUS", tabs.getTabAt(0).getText().toString());
        assertEquals("SETTINGS", tabs.getTabAt(3).getText().toString());
        assertTrue(activity.getPageFragment(0) instanceof MainFragment);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getPageFragment(2) instanceof fragments.CcatFragment);
        assertTrue(activity.getPageFragment(3) instanceof fragments.SettingsFragment);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("about"));
        // Without the init flag, no about fragment is added.
        assertEquals(null, start(false).getSupportFragmentManager().findFragmentByTag("about"));
    }

    /** The switch asks for what the block service checks; granted, a black-listed call is ended. */
    @Test
    @Config(shadows = BlockServiceTest.EndingTelecom.class)
    public void switchTurnsBlockingOnAndOff() throws Exception {
        BlockServiceTest.setUpDevice(app);
        // These are denied first, so that turning the switch on has to request them.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS);
        // A user black-list entry that the ringing number below has to match.
        Prefs.putString("app_pattern_user_black_list", "2345678.");
        MainActivity activity = start(false);
        SwitchCompat mainSwitch = activity.findViewById(R.id.main_switch);
        TextView duckText = activity.findViewById(R.id.duck_text);
        shadowOf(app).clearStartedServices();

        mainSwitch.setChecked(true);
        // Grants exactly the permissions the activity asked for.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // A fresh int array is all zeros, which is PERMISSION_GRANTED for every entry. The result
        // is delivered with request code 1.
        activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        assertTrue(Prefs.getBoolean("app_block_service_enabled", false));
        assertEquals(BlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.duck_text_wake), duckText.getText().toString());
        // The recorded start does not run the service, so it is created by hand here.
        ServiceController<BlockService> service = Robolectric.buildService(BlockService.class).create();
        app.sendBroadcast(BlockServiceTest.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "23456789"));
        // The clock advances 1.5 seconds so that delayed work set off by the ringing broadcast
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, BlockServiceTest.EndingTelecom.ended);
        service.destroy();

        // Turning the switch off clears the flag, stops the service and shows the sleep text.
        mainSwitch.setChecked(false);
        assertFalse(Prefs.getBoolean("app_block_service_enabled", true));
        assertEquals(BlockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.duck_text_sleep), duckText.getText().toString());
    }

    @Test
    public void refusedPhonePermissionTurnsTheSwitchBackWithASnackbar() {
        MainActivity activity = start(false);
        SwitchCompat mainSwitch = activity.findViewById(R.id.main_switch);
        mainSwitch.setChecked(true);
        // Denying only the phone-state permission is enough to undo the switch.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The snackbar appears through queued main-thread work, so the looper runs before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(mainSwitch.isChecked());
        assertFalse(Prefs.getBoolean("app_block_service_enabled", false));
        TextView snackText = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.perm_fail_snack_main_duck), snackText.getText().toString());
    }

    @Test
    public void updateBroadcastsReachTheStatusPage() {
        MainActivity activity = start(false);
        MainFragment page = (MainFragment) activity.getPageFragment(0);
        // sendBroadcastSync delivers to the registered receivers before it returns, so each
        // assertion sees the page right after its broadcast.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);

        broadcasts.sendBroadcastSync(new Intent("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_STATUS")
                .putExtra("datainfo", "2024 1 7"));
        assertEquals(4, page.status);
        assertEquals(app.getString(R.string.main_status_available, "2024 1 7"), page.statusText.getText().toString());

        broadcasts.sendBroadcastSync(new Intent("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_PROGRESS")
                .putExtra("progress", 1536000L).putExtra("total", 3072000L).putExtra("message", "Downloading"));
        // 1536000 and 3072000 are 1500 × 1024 and 3000 × 1024. The expected text and bar maximum
        // are therefore the byte counts in units of 1024.
        assertEquals("1500KB / 3000KB", page.progressSizeView.getText().toString());
        assertEquals(3000, page.progressBar.getMax());
        assertTrue(page.progressStarted);

        broadcasts.sendBroadcastSync(new Intent("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_IMPORT")
                .putExtra("datainfo", "2024 1 7").putExtra("datatype", 1).putExtra("count", 42L));
        assertEquals(app.getString(R.string.main_status_imported, 42L), page.statusText.getText().toString());
        // An import result ends the progress display.
        assertFalse(page.progressStarted);

        broadcasts.sendBroadcastSync(new Intent("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_ERROR"));
        assertEquals(3, page.status);

        broadcasts.sendBroadcastSync(new Intent("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_NOUPDATE"));
        assertEquals(2, page.status);

        // An error that carries a message also shows it in a snackbar once the looper runs.
        broadcasts.sendBroadcastSync(new Intent("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_ERROR")
                .putExtra("message", "Server error"));
        assertEquals(3, page.status);
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackText = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Server error", snackText.getText().toString());
    }

    @Test
    public void fabFollowsThePageAndOpensTheReportForm() {
        // Granted before the start, so a click on the button leads straight to the report form.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        MainActivity activity = start(false);
        FloatingActionButton fab = activity.findViewById(R.id.submitFab);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(ContextCompat.getColor(app, R.color.fab_report), fab.getBackgroundTintList().getDefaultColor());

        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Hiding and showing animate, so the checks accept a change that is still under way.
        assertTrue(fab.isOrWillBeHidden());
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fab.isOrWillBeShown());

        fab.performClick();
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportSubmitActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getBooleanExtra("extra_report_allow_edit", false));
    }

    @Test
    public void menuOpensSettingsTermsAboutAndShare() {
        MainActivity activity = start(false);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(EditPreferencesHC.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        // Registers a handler that ACTION_VIEW resolves to before the terms screen is built.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), browser);
        TermsActivity termsActivity = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        TextView termsText = termsActivity.findViewById(R.id.about_text);
        List<String> links = new ArrayList<>();
        // Collects the link targets from the URL spans in the terms text.
        for (URLSpan link : termsText.getUrls()) {
            links.add(link.getURL());
        }
        assertTrue(links.contains("http://hkjunkcall.com/terms.asp"));
        assertTrue(links.contains("https://creativecommons.org/licenses/by/4.0/"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        // Both dialogs are added through fragment transactions, which run once the looper idles.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("about") instanceof AboutFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("share") instanceof ShareDialog);
    }
}
