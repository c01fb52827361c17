/*
 * Checks the call screening path: ScreeningService answers each incoming call from the verdict of
 * a running BlockService. Junk is rejected or silenced as the chosen block action says, and every
 * call is allowed while no block service is there. RespondingService shadows CallScreeningService
 * so that respondToCall only records the response, which screen then returns. setUp prepares the
 * device and block settings, start creates both services and waits for the handover, and tearDown
 * destroys them.
 */
package com.obdalio.headuckblocker.service.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.CallScreeningService.CallResponse;

import app.block.Prefs;
import block.BlockServiceTest;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.services.BlockService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowService;

/** Call screening from API 29: the answer comes from the block service's classification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreeningServiceTest.RespondingService.class)
public class ScreeningServiceTest {

    /** Keeps the last response; a ShadowService, so the service can be destroyed. */
    @Implements(CallScreeningService.class)
    public static class RespondingService extends ShadowService {
        /**
         * Holds the last response given and is never cleared, so if onScreenCall gives no
         * response, screen returns the previous call's answer or null.
         */
        CallResponse response;

        @Implementation
        protected void respondToCall(Call.Details details, CallResponse response) {
            this.response = response;
        }
    }

    Application app;
    ServiceController<BlockService> blockService;
    ScreeningService screening;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BlockServiceTest.setUpDevice(app);
        Prefs.putBoolean("app_block_service_enabled", true);
        // The pref gets the value, not the label, that the settings list pairs with this entry.
        Prefs.putString("list_filter_action", chosen("Reject (call screening)"));
    }

    /** The block action's value for the entry the user picks in the settings list. */
    private String chosen(String entry) {
        // Entries and values are parallel arrays; an entry that is not in the list gives index -1
        // and an ArrayIndexOutOfBoundsException.
        int index = Arrays.asList(app.getResources().getStringArray(R.array.pref_action_entries)).indexOf(entry);
        return app.getResources().getStringArray(R.array.pref_action_values)[index];
    }

    @After
    public void tearDown() {
        screening.onDestroy();
        blockService.destroy();
    }

    /** Starts both services and waits for the block service to be handed over on the event bus. */
    private void start() throws InterruptedException {
        blockService = Robolectric.buildService(BlockService.class).create();
        screening = Robolectric.buildService(ScreeningService.class).create().get();
        // Polls up to 100 times at 20 ms each, about two seconds; if latestBlockService is still
        // null, the loop just ends and the test goes on.
        for (int i = 0; i < 100 && screening.latestBlockService == null; i++) {
            Thread.sleep(20);
        }
    }

    private CallResponse screen(String number) {
        // An incoming call whose handle is a tel: URI holding the number.
        Call.Details details = CallDetailsBuilder.newBuilder()
                .setHandle(Uri.fromParts("tel", number, null))
                .setCallDirection(Call.Details.DIRECTION_INCOMING)
                .build();
        screening.onScreenCall(details);
        return ((RespondingService) Shadow.extract(screening)).response;
    }

    @Test
    public void junkCallIsRejectedOthersAllowed() throws Exception {
        start();
        CallResponse junk = screen("31234567");
        // In reject mode a junk call gets disallow, reject and skip notification together.
        assertTrue(junk.getDisallowCall());
        assertTrue(junk.getRejectCall());
        assertTrue(junk.getSkipNotification());
        // The block service saw one STARTRING and one CALLEND for the screened call, and its
        // active call list is empty again afterwards.
        assertEquals(1, BlockServiceTest.sent(app, "STARTRING").size());
        assertEquals(1, BlockServiceTest.sent(app, "CALLEND").size());
        assertTrue(blockService.get().blockProcessor.activeCalls.isEmpty());

        CallResponse other = screen("99887766");
        assertFalse(other.getDisallowCall());
        // A number not classed as junk gets neither disallow nor silence.
        assertFalse(other.getSilenceCall());
    }

    @Test
    public void silentSettingSilencesTheCall() throws Exception {
        Prefs.putString("list_filter_action", chosen("Silence (call screening)"));
        start();
        CallResponse junk = screen("31234567");
        // Silence mode lets the call through but silences it.
        assertFalse(junk.getDisallowCall());
        assertTrue(junk.getSilenceCall());
    }

    @Test
    public void everythingIsAllowedUntilTheBlockServiceIsThere() {
        // The block service is built but not created, so screening has no block service to ask and
        // allows the call.
        blockService = Robolectric.buildService(BlockService.class);
        screening = Robolectric.buildService(ScreeningService.class).create().get();
        assertFalse(screen("31234567").getDisallowCall());
        screening.onDestroy();
        // Destroying the screening service unbinds its single connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // screening is replaced with an uncreated instance because tearDown calls onDestroy again,
        // and the first instance has already been destroyed.
        screening = Robolectric.buildService(ScreeningService.class).get();
    }
}
