/*
 * Tests the receiver that turns the block service's call broadcasts into overlay toasts, call
 * history, notifications and preference changes. Helpers seed records into the data store's
 * numbered databases or into the junk database. send builds one broadcast shaped like a call event
 * and idles the main looper, so the receiver is finished before any assertion. Overlay windows are
 * read through the shadow of the app's toast window manager, and the first window is taken as the
 * toast.
 */
package com.obdalio.headuckblocker.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.services.BlockService;
import com.obdalio.headuckblocker.view.QuickReportActivity;

import app.block.Prefs;
import app.codec.ByteCodec;
import app.core.Record;
import app.core.LmdbDatabase;
import app.data.DataStore;
import app.data.JunkDbManager;
import app.lmdb.LmdbTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockServiceBroadcastReceiverTest {

    /**
     * The calling number used throughout; the junk numbers in the near-call test are chosen around
     * it.
     */
    static final String NUMBER = "29001234";

    static void write(int db, String key, String... fields) {
        write(DataStore.getDatabase(db), key, fields);
    }

    /**
     * fields are key/value pairs in order; an odd count throws ArrayIndexOutOfBoundsException on
     * the last key. The record is stored under the UTF-8 bytes of key in the "test" table.
     */
    static void write(LmdbDatabase db, String key, String... fields) {
        LmdbTable table = db.openStorage("test", false, false);
        Record record = new Record();
        for (int i = 0; i < fields.length; i += 2)
            record.buffer.put(fields[i], fields[i + 1], true);
        table.write(record, ByteCodec.toUtf8Bytes(key));
        table.finish(false);
    }

    /**
     * Reason 10 is the default; in the ringing test it gives the toast reason "Blacklist".
     */
    static void send(int action, String number, long time) {
        send(action, number, time, 10);
    }

    /** The block broadcast of a call, as BlockProcessor sends it. */
    static void send(int action, String number, long time, int reason) {
        Context context = ObdaLioApplication.getAppContext();
        // action indexes BlockService.callActions. In these tests, 0 shows the toast, 1 removes
        // it, 2 ends a blocked call, 3 resets root and 4 carries a status code.
        Intent intent = new Intent(BlockService.callActions[action]);
        intent.setComponent(new ComponentName(context, BlockServiceBroadcastReceiver.class));
        intent.putExtra("Time", time);
        intent.putExtra("IncomingNumber", number);
        intent.putExtra("ContactChecked", true);
        intent.putExtra("MatchingNumber", number);
        intent.putExtra("IsJunk", false);
        intent.putExtra("BlockReason", reason);
        intent.putExtra("BlockAction", "HANGUP");
        intent.putExtra("SimSlot", -1);
        intent.putExtra("SubId", -1);
        // Only the end-of-call broadcast carries pick and hang times; here PickTime is -1 and the
        // hang-up comes 3000 ms after the call time.
        if (action == 2) {
            intent.putExtra("PickTime", -1L);
            intent.putExtra("HangTime", time + 3000);
        }
        // Only receivers holding this permission get the broadcast. The idle then runs onReceive
        // and anything it posts to the main looper.
        context.sendBroadcast(intent, "com.obdalio.headuckblocker.permission.READ_PHONE_STATE");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlay windows on screen. */
    static List<View> windows() {
        // getViews lists the views added to the shadowed window manager and not yet removed, so
        // removing the toast brings the count back to zero.
        ShadowWindowManagerImpl shadow = Shadow.extract(ObdaLioApplication.getToastContainer());
        return shadow.getViews();
    }

    static String text(int id) {
        return ((TextView) windows().get(0).findViewById(id)).getText().toString();
    }

    /** A ringing call shows the toast with the list name and the counts of earlier calls of that number only, and is recorded. */
    @Test
    public void ringingShowsToastAndRecordsHistory() {
        // Drops the cached data store, so records left by earlier tests do not skew the history
        // counts.
        DataStore.instance = null;
        long now = System.currentTimeMillis();
        // The list entry gives the number its contact name.
        write(0, NUMBER, "pn", NUMBER, "cn", "Pest Co");
        // History entries are keyed by timestamp. One is an hour old and from NUMBER; the other is
        // half an hour old and from another number, so only the first one counts.
        write(5, String.valueOf(now - 3600_000L), "ts", String.valueOf(now - 3600_000L), "pn", NUMBER);
        write(5, String.valueOf(now - 1800_000L), "ts", String.valueOf(now - 1800_000L), "pn", "29009999");

        send(0, NUMBER, now);

        assertEquals(1, windows().size());
        assertEquals("Pest Co", text(R.id.toast_name));
        assertEquals(NUMBER, text(R.id.toast_number));
        assertEquals("Blacklist", text(R.id.toast_reason));
        // At 00:30, now minus 3600000 is 23:30 of the previous day, which is before todayStart, so
        // the toast shows the seven-day count instead of the count for today.
        String today = now - 3600_000L > todayStart() ? "1 today" : "1 in 7 days";
        assertTrue(text(R.id.toast_history), text(R.id.toast_history).endsWith(today));
        LmdbTable history = DataStore.getInstance().history.openStorage("test", true, false);
        // The ringing call itself is written to history under its time in milliseconds, carrying
        // the contact name from the list.
        Record record = history.read(ByteCodec.toUtf8Bytes(String.valueOf(now)), false);
        history.closeTable(false);
        assertNotNull(record);
        assertEquals(NUMBER, record.buffer.getString("pn"));
        assertEquals("Pest Co", record.buffer.getString("cn"));

        // The action 1 broadcast for the same number removes the toast window.
        send(1, NUMBER, now);
        assertEquals(0, windows().size());
    }

    /** A call near junk numbers shows the nearest junk number on each side. */
    @Test
    public void nearCallShowsAdjacentJunkNumbers() {
        LmdbDatabase junk = JunkDbManager.getDatabase().junkDb;
        write(junk, "29001210", "pn", "29001210", "cn", "Loan Z", "ccat", "1");
        write(junk, "29001230", "pn", "29001230", "cn", "Loan A", "ccat", "1");
        write(junk, "29001240", "pn", "29001240", "cn", "Loan B", "ccat", "1");
        // The two entries below NUMBER and the two above it make sure only the closest entry on
        // each side is shown.
        write(junk, "29001300", "pn", "29001300", "cn", "Loan C", "ccat", "1");

        // 29001234 lies between 29001230 and 29001240, so Loan A and Loan B are expected; 29001210
        // and 29001300 must not appear. Reason 13 gives this near-junk text.
        send(0, NUMBER, System.currentTimeMillis(), 13);

        assertEquals("Near Loan A(29001230), Loan B(29001240)", text(R.id.toast_category));
    }

    /** A short answered call from an unknown number near junk numbers opens the quick report. */
    @Test
    public void shortUnknownCallOpensQuickReport() {
        Context context = ObdaLioApplication.getAppContext();
        long now = System.currentTimeMillis();
        // Built by hand rather than with send: it has no permission, no block reason and an Approx
        // extra. The call is picked up 1 s after it starts and hung up 5 s later.
        Intent intent = new Intent(BlockService.callActions[2])
                .setComponent(new ComponentName(context, BlockServiceBroadcastReceiver.class))
                .putExtra("Time", now).putExtra("IncomingNumber", NUMBER).putExtra("Approx", 4)
                .putExtra("PickTime", now + 1000).putExtra("HangTime", now + 6000);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // Pops the activity the receiver started; the report time extra is the call time as a
        // string.
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(QuickReportActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(NUMBER, started.getStringExtra("extra_report_phone_num"));
        assertEquals(String.valueOf(now), started.getStringExtra("extra_report_ts"));
    }

    /** RESETROOT switches root blocking off. */
    @Test
    public void resetRootSwitchesRootOff() {
        // Starts as true, so the assertion can only pass if the receiver changed it; the true
        // default in getBoolean also fails the test if the key is missing.
        Prefs.putBoolean("checkbox_filter_root", true);
        send(3, NUMBER, 0);
        assertFalse(Prefs.getBoolean("checkbox_filter_root", true));
    }

    /** A failed pick-up press turns only picking up off; a refused mute posts the general alert; the listener's start turns both back on. */
    @Test
    public void statusReportsSetTheFallbacksAndAlerts() {
        Context context = ObdaLioApplication.getAppContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent status = new Intent(BlockService.callActions[4]).setComponent(new ComponentName(context, BlockServiceBroadcastReceiver.class));
        // Code 8 sets only the pick-up fallback and posts the alert with one action.
        context.sendBroadcast(status.putExtra("Code", 8));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs.getBoolean("app_filter_disable_pick_notification_access", false));
        assertFalse(Prefs.getBoolean("app_filter_disable_hang_notification_access", false));
        Notification alert = shadowOf(manager).getNotification(R.id.app_special_notification_id);
        assertEquals(1, alert.actions.length);

        // putExtra replaces Code on the same intent. The alert is posted again without actions,
        // and the hang-up fallback stays off.
        context.sendBroadcast(status.putExtra("Code", 262146));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(R.id.app_special_notification_id).actions);
        assertFalse(Prefs.getBoolean("app_filter_disable_hang_notification_access", false));

        // The action differs, but the explicit component still delivers the intent to this
        // receiver. Code 1 clears the pick-up fallback and cancels the alert.
        context.sendBroadcast(new Intent("com.obdalio.headuckblocker.notificationService.action.STATUS")
                .setComponent(status.getComponent()).putExtra("Code", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Prefs.getBoolean("app_filter_disable_pick_notification_access", true));
        assertEquals(null, shadowOf(manager).getNotification(R.id.app_special_notification_id));
    }

    /**
     * Midnight of the current day in the default time zone. Milliseconds are not cleared, so the
     * result can lie up to 999 ms past midnight.
     */
    static long todayStart() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    /** The end of a blocked call posts the counted notification; deleting it resets the counter. */
    @Test
    public void callEndPostsCountedNotificationReset() throws Exception {
        long now = System.currentTimeMillis();
        // Two ends of blocked calls 10 s apart. The counter counts both, and the text names the
        // latest call plus one earlier call.
        send(2, NUMBER, now);
        send(2, NUMBER, now + 10000);

        NotificationManager manager = (NotificationManager) ObdaLioApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.id.app_block_notification_id);
        assertEquals("Blocked: " + NUMBER + " (Unknown caller) and 1 earlier call",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2L, Prefs.getLong("app_num_msg", 0L));

        // deleteIntent is the PendingIntent fired when the user dismisses the notification.
        // Sending it and idling lets the receiver reset both counters.
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0L, Prefs.getLong("app_num_msg", 0L));
        assertFalse(Prefs.getLong("app_num_msg_notify", 0L) > 0);
    }
}
