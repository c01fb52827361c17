/*
 * Posts notifications through NotificationHelper on the real application context, then reads them
 * back from the shadow NotificationManager. The test checks that the action buttons on the shared
 * special notification id reflect only the latest post.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    /**
     * A notification with no actions may carry a null array, which counts as zero here.
     */
    static int actions(Notification notification) {
        return notification.actions == null ? 0 : notification.actions.length;
    }

    /** The settings button of an alert is not carried over to later posts on the same channel. */
    @Test
    public void actionsDoNotPileUpOnReusedChannel() {
        Context context = ObdaLioApplication.getAppContext();
        NotificationHelper helper = new NotificationHelper();
        helper.setContext(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting the same kind twice must still leave exactly one action on the notification.
        helper.postNotification(11, "no access", null);
        helper.postNotification(11, "no access", null);
        assertEquals(1, actions(shadowOf(manager).getNotification(R.id.app_special_notification_id)));

        // A post of another kind reuses the same notification id, and must drop the action left by
        // the earlier post.
        helper.postNotification(9, "news", null);
        assertEquals(0, actions(shadowOf(manager).getNotification(R.id.app_special_notification_id)));
    }
}
