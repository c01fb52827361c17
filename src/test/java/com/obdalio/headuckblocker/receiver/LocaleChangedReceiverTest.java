/*
 * Checks that a locale change broadcast to the app's package makes its receiver create the
 * notification channels. The channel names are read from the resources.
 */
package com.obdalio.headuckblocker.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obdalio.headuckblocker.ObdaLioApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocaleChangedReceiverTest {

    /** A locale change creates the notification channels, named from the resources. */
    @Test
    public void localeChangeCreatesChannels() {
        Context context = ObdaLioApplication.getAppContext();
        context.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // All nine channels must exist; the blocked-calls channel is then checked for its resource
        // name and its group.
        assertEquals(9, manager.getNotificationChannels().size());
        NotificationChannel blocking = manager.getNotificationChannel("blocking");
        assertEquals("Blocked calls", blocking.getName().toString());
        assertEquals("group_block", blocking.getGroup());
    }
}
