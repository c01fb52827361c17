/*
 * Checks DeviceInterface against Robolectric telephony. It covers what the constructor records
 * when the phone-state permission is missing, or granted with one active subscription. It also
 * covers how media-key answer and end-call attempts report back through STATUS messages when
 * nothing handles the key. Each test builds a new DeviceInterface over a ServiceContext after
 * BlockServiceTest has prepared the device.
 */
package block;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.SubscriptionManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Probing the telephony of the phone, and the media-key way of answering or ending a call. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInterfaceTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BlockServiceTest.setUpDevice(app);
    }

    @Test
    public void probeNeedsPhoneStateAndMapsSubscriptionsToSlots() {
        ShadowApplication shadow = shadowOf(app);
        shadow.denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // Without READ_PHONE_STATE the constructor sets the call-state mode to -2; with it, the
        // mode is 10.
        assertEquals(-2, new DeviceInterface(new ServiceContext(app)).m_callstateMode);

        shadow.grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        SubscriptionManager subscriptions = (SubscriptionManager) app.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // One subscription, id 7 in SIM slot 1. subIds maps the id to its slot, and
        // subTelephonyManagers holds exactly one entry keyed by 7, found at index 0.
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo());
        DeviceInterface device = new DeviceInterface(new ServiceContext(app));
        assertEquals(10, device.m_callstateMode);
        assertEquals(1, device.subIds.get(7, -1));
        assertEquals(0, device.subTelephonyManagers.indexOfKey(7));
    }

    @Test
    public void mediaKeyThatNoSessionTakesIsReportedAsFailed() {
        DeviceInterface device = new DeviceInterface(new ServiceContext(app));
        device.postMediaKeyTask(false, false, false);
        // idleFor moves the main looper's clock forward and runs every delayed task due within six
        // seconds, so each media-key attempt reaches its outcome before the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        device.endCallViaMediaKey(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Each attempt sends one STATUS, in order: 8 for the first, then 4 for the end-call
        // attempt. Afterwards no task is left pending.
        assertEquals(8, BlockServiceTest.sent(app, "STATUS").get(0).getIntExtra("Code", 0));
        assertEquals(4, BlockServiceTest.sent(app, "STATUS").get(1).getIntExtra("Code", 0));
        assertEquals(null, device.m_pendingTask);
    }
}
