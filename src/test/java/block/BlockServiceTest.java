/*
 * Runs BlockService in Robolectric the way the system would, sending phone-state and settings
 * broadcasts and checking the broadcasts, service starts and notifications that come back.
 * setUpDevice grants permissions, clears leftover static and EventBus state, and writes a small
 * junk trie. setUp adds a user blacklist pattern and creates the service without starting it. Each
 * test rings or hangs up through helpers that idle the main looper, so receivers run before the
 * asserts. The EndingTelecom shadow counts hang-ups, and tests advance the looper clock to let
 * delayed hang-ups fire. The tests also read the BlockProcessor's fields and counters directly.
 */
package block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import app.block.Prefs;
import blocking.IpcEvent;
import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.multiprocess_preferences.MultiProcessPreferences;
import com.obdalio.headuckblocker.services.BlockService;
import com.obdalio.headuckblocker.services.DummyActivity;
import de.greenrobot.event.EventBus;
import radix.RadixBufWriter;
import radix.TrieBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelecomManager;

/** The block service as the system runs it: phone-state broadcasts in, block broadcasts out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BlockServiceTest.EndingTelecom.class)
public class BlockServiceTest {

    /**
     * Prefix for the service's own broadcast actions. sent() and the REPEAT test append a suffix
     * to it.
     */
    static final String ACTION = "com.obdalio.headuckblocker.blockservice.action.";

    /** Counts the calls that TelecomManager is asked to end. */
    @Implements(TelecomManager.class)
    public static class EndingTelecom extends ShadowTelecomManager {
        /**
         * Static, so tests can read it without the shadow instance. setUpDevice resets it for
         * every test.
         */
        public static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            // Returns true, so the service sees each hang-up as having worked.
            ended++;
            return true;
        }
    }

    Application app;
    ServiceController<BlockService> controller;

    /** A phone the app may screen on: its permissions, no stale device state, a junk trie. */
    public static void setUpDevice(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS);
        PermissionGroupInfo callLog = new PermissionGroupInfo();
        callLog.name = "android.permission-group.CALL_LOG";
        // Registers the call-log permission group with the package manager, so lookups of that
        // group find it.
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(callLog);
        // Clears static device state that an earlier service may have left behind.
        DeviceInterface.s_audioManager = null;
        DeviceInterface.s_subIdProvider = null;
        // Removes sticky events from earlier tests, including any IpcEvent still pointing at an
        // old service.
        EventBus.getDefault().removeAllStickyEvents();
        EndingTelecom.ended = 0;
        // 31234567 is the junk number the tests ring. 99887766 is in neither trie, so it passes as
        // an unlisted number.
        TrieBuilder plain = new TrieBuilder();
        plain.add("31234567".getBytes(), (byte) 3);
        plain.add("31234568".getBytes(), (byte) 15);
        plain.add("0800123456".getBytes(), (byte) 5);
        TrieBuilder plus = new TrieBuilder();
        plus.insert("+4420794605".getBytes(), 1, plus.rootId, (byte) 4);
        RadixBufWriter plainWriter = new RadixBufWriter(plain);
        // The root node is written before writeTrie saves both tries to the app's trie folder.
        plainWriter.writeNode(plainWriter.rootId);
        RadixBufWriter plusWriter = new RadixBufWriter(plus);
        plusWriter.writeNode(plusWriter.rootId);
        RadixBufWriter.writeTrie(ObdaLioApplication.trieDir, plainWriter, plusWriter);
    }

    public static Intent phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        // A null number leaves the extra out, as with a ringing broadcast that arrives before the
        // number is known.
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        return intent;
    }

    /** The block broadcasts sent so far, by action suffix (STARTRING, ENDRING, CALLEND, ...). */
    public static List<Intent> sent(Application app, String action) {
        List<Intent> found = new ArrayList<>();
        // Reads every broadcast sent so far, including ones this test sent itself, and keeps those
        // with the given suffix.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((ACTION + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setUpDevice(app);
        // The tests expect 23456789 to be blocked through this user pattern, with block reason 10.
        Prefs.putString("app_pattern_user_black_list", "2345678.");
        Prefs.putBoolean("app_block_service_enabled", true);
        // create() alone registers the receivers and builds the processor. onStartCommand is
        // called only where a test needs it.
        controller = Robolectric.buildService(BlockService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private BlockProcessor processor() {
        return controller.get().blockProcessor;
    }

    private void ring(String number) {
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void hangUp(String number) {
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceStartsReadyAndStops() {
        // Turns the preference on and starts the service, which is checked on the next two lines.
        ObdaLioApplication.enableBlocking();
        assertTrue(Prefs.getBoolean("app_block_service_enabled", false));
        assertEquals(BlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        BlockService service = controller.get();
        IpcEvent event = EventBus.getDefault().getStickyEvent(IpcEvent.class);
        assertSame(service, event.blockService);
        assertTrue(event.blockingEnabled);
        assertNotNull(processor().deviceInterface);
        assertNotNull(processor().numberPlan.buffers);
        assertNotNull(processor().iddResolver.phoneNumberUtil);
        assertEquals(Integer.valueOf(2), BlockProcessor.iddNumTypes.get(
                com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType.MOBILE));
        // Returns START_STICKY, even for a null intent.
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 1));

        // Removing the task starts DummyActivity.
        service.onTaskRemoved(null);
        assertEquals(DummyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Destroying the service clears its reference from the sticky event and unregisters its
        // action receivers.
        controller.destroy();
        assertNull(EventBus.getDefault().getStickyEvent(IpcEvent.class).blockService);
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(registered.getBroadcastReceiver() instanceof BlockService.ActionReceiver);
        }
        // A fresh service, so tearDown has a live one to destroy.
        controller = Robolectric.buildService(BlockService.class).create();
    }

    @Test
    public void junkCallIsHungUpAndReported() {
        ring("31234567");
        List<Intent> start = sent(app, "STARTRING");
        assertEquals(1, start.size());
        assertEquals("31234567", start.get(0).getStringExtra("IncomingNumber"));
        assertTrue(start.get(0).getBooleanExtra("IsJunk", false));
        assertEquals(1, start.get(0).getIntExtra("BlockReason", -1));
        assertEquals("HANGUP", start.get(0).getStringExtra("BlockAction"));
        // The hang-up is delayed, so right after ringing no call has been ended yet.
        assertEquals(0, EndingTelecom.ended);

        // Moving the clock on by 1.5 s lets the delayed hang-up run once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, EndingTelecom.ended);

        hangUp("31234567");
        assertEquals(1, sent(app, "ENDRING").size());
        assertEquals(1, sent(app, "CALLEND").size());
        // Ending the call also clears the processor's active-call state.
        assertTrue(sent(app, "CALLEND").get(0).getLongExtra("HangTime", 0) > 0);
        assertTrue(processor().activeCalls.isEmpty());
        assertEquals(0, processor().counters.activeCalls);
    }

    @Test
    public void numberArrivingInSecondBroadcastIsScreenedThen() {
        ring(null);
        // A ringing broadcast with no number starts no screening. The second broadcast, which
        // carries the number, is the one that gets blocked.
        assertTrue(sent(app, "STARTRING").isEmpty());
        ring("23456789");
        assertEquals(1, sent(app, "STARTRING").size());
        assertEquals(10, sent(app, "STARTRING").get(0).getIntExtra("BlockReason", -1));
    }

    @Test
    public void unlistedCallPassesAndMissedCallIsReported() {
        ring("99887766");
        hangUp("99887766");
        assertTrue(sent(app, "STARTRING").isEmpty());
        assertEquals(0, EndingTelecom.ended);
        assertEquals(1, sent(app, "CALLEND").size());
        // A call that was not blocked is still reported as ended, but without a block reason.
        assertFalse(sent(app, "CALLEND").get(0).hasExtra("BlockReason"));
    }

    @Test
    public void silencedCallIsMutedUntilItEnds() {
        Prefs.putString("list_filter_action", "SILENT");
        // Settings reach the service only after notifyChanged and an idle, as the next assert
        // checks.
        MultiProcessPreferences.notifyChanged(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SILENT", processor().listFilterAction);

        ring("31234567");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        Intent filter = shadowOf(app).getNextStartedService();
        assertEquals("com.obdalio.headuckblocker.ACTION_REQUEST_INTERRUPTION_FILTER", filter.getAction());
        // Silencing mutes the ringer and asks the app's service to change the interruption filter.
        assertEquals(2, filter.getIntExtra("filtertype", 0));
        // Even after 5 s the silenced call is never hung up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, EndingTelecom.ended);

        // Hanging up without a number still unmutes the ringer, restores the filter and returns
        // muteDepth to 0.
        hangUp(null);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        assertEquals("com.obdalio.headuckblocker.ACTION_RESTORE_INTERRUPTION_FILTER",
                shadowOf(app).getNextStartedService().getAction());
        assertEquals(0, processor().counters.muteDepth);
    }

    /** Two silenced calls at once: the ringer comes back only when the second one ends. */
    @Test
    public void secondSilencedCallKeepsTheRingerMuted() {
        Prefs.putString("list_filter_action", "SILENT");
        MultiProcessPreferences.notifyChanged(app);
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        ring("31234567");
        ring("23456789");
        // Each silenced call adds one to muteDepth. The ringer stays muted until the count falls
        // back to 0.
        assertEquals(2, processor().counters.muteDepth);
        hangUp("31234567");
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        hangUp("23456789");
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        assertEquals(0, processor().counters.muteDepth);
    }

    @Test
    public void reportsBeforeTheServiceIsReadyAreRepeated() {
        controller.destroy();
        // Without READ_PHONE_STATE the processor has no device interface, so it is not ready.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        controller = Robolectric.buildService(BlockService.class).create();
        assertNull(processor().deviceInterface);
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "23456789"));
        shadowOf(Looper.getMainLooper()).idle();
        // The ringing broadcast comes back as five REPEAT broadcasts, and the last one carries the
        // original action and number.
        List<Intent> repeats = sent(app, "REPEAT");
        assertEquals(5, repeats.size());
        assertEquals(TelephonyManager.ACTION_PHONE_STATE_CHANGED, repeats.get(4).getStringExtra("ORIG_ACTION"));
        assertEquals("23456789", repeats.get(4).getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        app.sendBroadcast(new Intent(ACTION + "REPEAT"));
        shadowOf(Looper.getMainLooper()).idle();
        // This count also includes the REPEAT broadcast the test sent itself.
        assertEquals(10, sent(app, "REPEAT").size());
    }

    @Test
    public void defaultSubscriptionIsTracked() {
        Intent intent = new Intent("android.intent.action.ACTION_DEFAULT_SUBSCRIPTION_CHANGED");
        // A long past the int range comes out as Integer.MAX_VALUE, and the negative int below
        // comes out as -1.
        intent.putExtra("subscription", 5L + Integer.MAX_VALUE);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.MAX_VALUE, processor().counters.lastSubId);
        intent.putExtra("subscription", -7);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, processor().counters.lastSubId);
    }

    @Test
    public void serviceKeysReachTheServiceOthersDoNot() {
        Prefs.initKeys(java.util.Arrays.asList(BlockProcessor.PREF_KEYS));
        Prefs.putString("dropdown_filter_standard_delay", "9000");
        Prefs.putString("some_ui_setting", "x");
        // Notifying a key outside PREF_KEYS leaves the service's settings alone, so standardDelay
        // stays at 1500.
        Prefs.notifyChanged("some_ui_setting");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, processor().standardDelay);
        Prefs.notifyChanged("dropdown_filter_standard_delay");
        shadowOf(Looper.getMainLooper()).idle();
        // Notifying the delay key reloads it, and the stored 9000 comes back as 5000.
        assertEquals(5000, processor().standardDelay);
    }

    @Test
    public void rootBlockingWithoutRootIsSwitchedOff() {
        // No root here, so the check fails and marks rootFailed.
        assertFalse(BlockProcessor.checkRootAccess(processor()));
        assertTrue(processor().counters.rootFailed);

        Prefs.putBoolean("checkbox_filter_root", true);
        MultiProcessPreferences.notifyChanged(app);
        shadowOf(Looper.getMainLooper()).idle();
        // Turning on root blocking after that failure makes the service send RESETROOT.
        assertEquals(1, sent(app, "RESETROOT").size());
    }

    /** A failed hang-up press makes the next blocked call silenced until notification access is back. */
    @Test
    public void failedMediaKeyPressFallsBackUntilAccessIsBack() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure status sets the fallback preference and posts the special notification.
        BlockProcessor.sendStatusBroadcast(app, 0x40004);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs.getBoolean("app_filter_disable_hang_notification_access", false));
        assertNotNull(shadowOf(manager).getNotification(R.id.app_special_notification_id));

        ring("23456789");
        // While the fallback is on, a blocked call is silenced instead of hung up, so no call is
        // ended.
        assertEquals("SILENT", sent(app, "STARTRING").get(0).getStringExtra("BlockAction"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, EndingTelecom.ended);

        // This status turns the fallback off in both the preference and the processor, and removes
        // the notification.
        BlockProcessor.sendStatusBroadcast(app, 32);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Prefs.getBoolean("app_filter_disable_hang_notification_access", true));
        assertFalse(processor().disableHangNotif);
        assertNull(shadowOf(manager).getNotification(R.id.app_special_notification_id));
    }

    @Test
    public void dummyActivityFinishesAtOnce() {
        // DummyActivity finishes during create.
        assertTrue(Robolectric.buildActivity(DummyActivity.class).create().get().isFinishing());
    }
}
