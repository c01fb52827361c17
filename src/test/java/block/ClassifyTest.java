/*
 * Checks how the block service's processor classifies single ringing calls. Each test writes
 * preferences through Prefs, then classify() reloads them into the running service's
 * BlockProcessor, builds a call and asserts its reason code, action and side fields. setUp
 * prepares the device through BlockServiceTest, grants contact reading, installs a one-entry
 * contacts provider and seeds a black list, and only then creates the service; tearDown destroys
 * it. The same processor serves every classify() call in a test, so earlier calls stay in its
 * active list and can change the outcome of later ones.
 */
package block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.block.Prefs;
import com.obdalio.headuckblocker.multiprocess_preferences.PreferencesProvider;
import com.obdalio.headuckblocker.services.BlockService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The rules that decide whether a call is blocked, why, and what is done to it. */
@RunWith(RobolectricTestRunner.class)
public class ClassifyTest {

    /** The phone's contacts: one, Alice, at 55501234. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection and projection are ignored. The cursor always has the single display-name
            // column, and it gets a row only when the looked-up number, the last path segment, is
            // exactly 55501234, so every other number comes back as not a contact.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            if ("55501234".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"Alice"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    Application app;
    ServiceController<BlockService> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BlockServiceTest.setUpDevice(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering under the contacts authority makes the service's phone lookups resolve to
        // the provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Two pipe-separated patterns. Going by the expectations below, a dot matches any one
        // digit, so 23456789 matches the first, and the R-prefixed entry is what catches 55500001
        // in the roaming test.
        Prefs.putString("app_pattern_user_black_list", "2345678.|R5550000.");
        controller = Robolectric.buildService(BlockService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** A ringing call, classified with the settings as they are now. */
    private CallRequest classify(String number) {
        // Settings are reloaded on every call, so preferences written midway through a test take
        // effect for the next classification.
        BlockProcessor processor = controller.get().blockProcessor;
        processor.loadSettings(PreferencesProvider.get(app));
        CallRequest call = processor.createCall(1, -1, -1, number, 0);
        // The call is marked ringing and registered as active before it is classified. Registered
        // calls accumulate over a test, which is how hiddenNumbers sees an earlier blocked call.
        call.callState = TelephonyManager.CALL_STATE_RINGING;
        processor.activeCalls.add(call);
        processor.classify(call, false);
        return call;
    }

    @Test
    public void listsAndTheirExemptions() {
        Prefs.putString("app_pattern_user_white_list", "23456788|31234567");
        assertEquals(10, classify("23456789").blockReason);
        assertEquals("HANGUP", classify("23456789").blockAction);
        // 23456788 matches both the black pattern and the white list; the white entry wins, giving
        // reason 17 with no action instead of a hang-up.
        CallRequest white = classify("23456788");
        assertEquals(17, white.blockReason);
        assertEquals("NOACTION", white.blockAction);
        // 31234567 is reported as junk in junkCategoriesAndTheirExemptions, yet being white-listed
        // turns it into reason 20.
        assertEquals(20, classify("31234567").blockReason);
        // with hkMode off, a +852 number is also tried without its country code
        Prefs.putBoolean("switch_filter_localidd_invalid", false);
        CallRequest local = classify("+85223456789");
        assertEquals(10, local.blockReason);
        assertEquals("23456789", local.matchingNumber);
    }

    @Test
    public void junkCategoriesAndTheirExemptions() {
        // With no user list touching it, this number is reported as junk of category 3 and gets
        // reason 1.
        CallRequest junk = classify("31234567");
        assertEquals(1, junk.blockReason);
        assertEquals(3, junk.junkCategory);
        assertEquals(9, classify("31234568").blockReason);
        assertEquals(1, classify("+4420794605").blockReason);
        assertFalse(classify("31234566").blocked);

        // An allow-list pattern covering 3123456x turns the junk match into reason 8.
        Prefs.putString("app_pattern_user_allow_phone_list", "3123456.");
        assertEquals(8, classify("31234567").blockReason);
        // Limiting the blocked categories to 1 and 2 leaves this category-3 number out, giving
        // reason 7 with no action.
        Prefs.putString("multi_profile_junkcall_ccat", "1|2");
        CallRequest disabled = classify("31234567");
        assertEquals(7, disabled.blockReason);
        assertEquals("NOACTION", disabled.blockAction);
    }

    @Test
    public void approximateJunkRanges() {
        // approx 4 reports a near match to a junk range. By default it is only recorded (reason
        // 24, no action); the high-frequency switch turns it into block reason 13.
        CallRequest near = classify("21645812");
        assertEquals(4, near.approx);
        assertEquals(24, near.blockReason);
        assertEquals("NOACTION", near.blockAction);
        Prefs.putBoolean("switch_profile_deny_approx_highfreq", true);
        assertEquals(13, classify("21645812").blockReason);
        assertEquals(2, classify("37014412").approx);
    }

    @Test
    public void contactsPassAndUnknownNumbersAreCaughtWhenAsked() {
        Prefs.putBoolean("switch_criteria_notcontact", true);
        // An unknown number gets reason 2, and contactChecked shows that the contacts lookup ran.
        CallRequest unknown = classify("99887766");
        assertEquals(2, unknown.blockReason);
        assertTrue(unknown.contactChecked);
        CallRequest contact = classify("55501234");
        assertFalse(contact.blocked);
        assertEquals("Alice", contact.name);

        Prefs.putBoolean("switch_criteria_notcontact", false);
        // With contacts allowed and a junk pattern covering 555012xx, the contact is exempted with
        // reason 18, while a non-contact in the same range is blocked with 11.
        Prefs.putBoolean("switch_criteria_allow_contact", true);
        Prefs.putString("app_pattern_user_junk_list", "555012..");
        assertEquals(18, classify("55501234").blockReason);
        assertEquals(11, classify("55501299").blockReason);
    }

    @Test
    public void hiddenNumbers() {
        // An empty number stands for a hidden caller; it passes unless a hidden-caller rule is on.
        assertFalse(classify("").blocked);
        Prefs.putBoolean("switch_profile_deny_nocallid", true);
        assertEquals(3, classify("").blockReason);
        // With the repeat setting at 5, the next hidden call gets reason 5 instead of 3; the
        // earlier hidden calls of this test remain among the active calls.
        Prefs.putString("dropdown_profile_allow_repeat_nocallid", "5");
        assertEquals(5, classify("").blockReason);

        Prefs.putBoolean("switch_profile_deny_nocallid", false);
        // With the plain hidden-caller rule off, the listed call blocked just before makes the
        // following hidden call get reason 6.
        Prefs.putString("dropdown_profile_deny_nocallid_afterblock", "5");
        classify("23456789");
        assertEquals(6, classify("").blockReason);
    }

    @Test
    public void internationalNumbers() {
        Prefs.putBoolean("switch_profile_deny_invalididd", true);
        // +85212 fails the validity check and gets 16. A valid foreign number is not blocked by
        // this switch, but it is recorded with reason 23 and its region.
        assertEquals(16, classify("+85212").blockReason);
        CallRequest valid = classify("+61412345678");
        assertEquals(23, valid.blockReason);
        assertEquals("AU", valid.iddResult.region);
        assertTrue(valid.iddResult.valid);

        // With its region AU in the wangiri list and the switch on, the call is flagged
        // wangiriRegion and blocked with 15.
        Prefs.putString("app_filter_wangiri_blacklist", "AU,US");
        Prefs.putBoolean("switch_profile_deny_wangiri_blacklist", true);
        CallRequest wangiri = classify("+61412345678");
        assertTrue(wangiri.wangiriRegion);
        assertEquals(15, wangiri.blockReason);
    }

    @Test
    public void roamingCallsUseTheRoamingActionAndRPrefix() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // While roaming, the listed number is caught and the roaming action SILENT replaces
        // HANGUP.
        shadowOf(telephony).setIsNetworkRoaming(true);
        shadowOf(telephony).setNetworkOperator("310260");
        CallRequest roaming = classify("+85255500001");
        assertTrue(roaming.roaming);
        assertEquals(10, roaming.blockReason);
        assertEquals("SILENT", roaming.blockAction);
        // While roaming, a 00 prefix followed by 852 is stripped just like +852, leaving 23456789.
        assertEquals("23456789", classify("0085223456789").matchingNumber);
        // The same number that is blocked as junk at home is flagged foreign while roaming, and it
        // passes.
        CallRequest foreign = classify("+4420794605");
        assertTrue(foreign.foreignNumber);
        assertFalse(foreign.blocked);
    }

    @Test
    public void withoutNotificationAccessHangUpFallsBackToSilence() {
        // With this option on and no notification access granted, a hang-up is downgraded to
        // SILENT.
        Prefs.putBoolean("app_filter_disable_hang_notification_access", true);
        assertEquals("SILENT", classify("23456789").blockAction);
        // Listing the app's listener component in secure settings grants notification access,
        // which restores HANGUP. The first STATUS message sent then carries code 32.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.obdalio.headuckblocker.service.NotificationReceiverService");
        assertEquals("HANGUP", classify("23456789").blockAction);
        assertEquals(32, BlockServiceTest.sent(app, "STATUS").get(0).getIntExtra("Code", 0));
    }
}
