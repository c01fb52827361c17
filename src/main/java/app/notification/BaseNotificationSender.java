/*
 * Posts or removes one notification: foreground requests go through the calling Service's
 * startForeground or stopForeground, and all others go to the system notification manager under
 * options.notificationId. The pending field holds the options of one notification that
 * cancelPending later removes by sending a dismiss through postNotification.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import com.obdalio.headuckblocker.ObdaLioApplication;

import android.support.v4.app.NotificationCompat;

public class BaseNotificationSender implements CompatBuilder
{
    public NotificationCompat.Builder store = null;
    public NotificationOptions pending = null;

    public BaseNotificationSender()
    {
        store = new NotificationCompat.Builder(ObdaLioApplication.getAppContext());
    }

    /**
     * Does nothing when no options are pending. Passing a null notification is fine because
     * neither dismiss path reads it.
     */
    public final void cancelPending(Context context)
    {
        if (pending == null)
            return;
        postNotification(context, null, pending, false, true);
        pending = null;
    }

    public void postNotification(Context context, Notification notification, NotificationOptions options, boolean post, boolean dismiss)
    {
        // Post is tested first, so a foreground request with both post and dismiss set starts the
        // foreground service instead of stopping it.
        if (post && options.foreground) {
            if (!(context instanceof Service))
                throw new IllegalArgumentException("context must be from service for foreground flag");
            ((Service) context).startForeground(options.notificationId, notification);
            return;
        } else if (dismiss && options.foreground) {
            if (!(context instanceof Service))
                throw new IllegalArgumentException("context must be from service for foreground flag");
            ((Service) context).stopForeground(true);
            return;
        }

        NotificationManager mManager = (NotificationManager) ObdaLioApplication.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Outside the foreground case, only dismiss decides: with post and dismiss both false, the
        // notification is still posted.
        if (dismiss)
            mManager.cancel(options.notificationId);
        else
            mManager.notify(options.notificationId, notification);
    }
}
