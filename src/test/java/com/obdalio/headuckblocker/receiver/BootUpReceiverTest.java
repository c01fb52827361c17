/*
 * Tests what the app does at boot. BOOT_COMPLETED is broadcast to the app's package and the main
 * looper is idled. Then the shadow alarm manager and the started-service queue are inspected. With
 * blocking enabled, boot schedules a delayed-start alarm, and firing that alarm starts
 * BlockService. With blocking not enabled, nothing is scheduled and nothing is started.
 */
package com.obdalio.headuckblocker.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.services.BlockService;

import app.block.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {

    static void boot(Application app) {
        // setPackage limits delivery to the app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With blocking on, boot arms the delayed start, which starts the block service. */
    @Test
    public void bootStartsBlockServiceWhenEnabled() throws Exception {
        Application app = (Application) ObdaLioApplication.getAppContext();
        Prefs.putBoolean("app_block_service_enabled", true);
        long bootTime = System.currentTimeMillis();
        boot(app);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm delayed = alarms.getNextScheduledAlarm();
        assertEquals("com.obdalio.headuckblocker.action.DELAY_START", shadowOf(delayed.operation).getSavedIntent().getAction());
        // The delayed start lies at least 10 s after the boot broadcast.
        assertTrue(delayed.triggerAtTime >= bootTime + 10000);
        // Fires the alarm's PendingIntent directly instead of advancing the clock.
        delayed.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // getNextScheduledAlarm removed the delayed-start alarm, so this reads the alarm set once
        // the service start was handled.
        assertTrue(alarms.getNextScheduledAlarm().triggerAtTime >= bootTime + 1000);
    }

    /** With blocking off, boot starts nothing. */
    @Test
    public void bootStartsNothingWhenDisabled() {
        Application app = (Application) ObdaLioApplication.getAppContext();
        // Robolectric gives each test fresh preferences, so the flag set by the other test is
        // absent here.
        boot(app);

        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
