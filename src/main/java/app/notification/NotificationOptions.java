package app.notification;

import android.app.Notification;
import android.app.PendingIntent;

import android.support.v4.app.NotificationCompat;

public final class NotificationOptions {
    /**
     * Each pattern is a wait followed by alternating vibrate/pause durations in milliseconds. Here
     * there is no initial wait, then three 50 ms pulses, each followed by a 250 ms pause.
     */
    public static final long[] PATTERN_TRIPLE = { 0, 50, 250, 50, 250, 50, 250 };
    public static final long[] PATTERN_LONG_DOUBLE = { 0, 250, 200, 100, 200, 100, 200, 250 };
    public static final long[] PATTERN_SHORT_DOUBLE = { 0, 50, 250, 50, 100, 50, 500, 50, 250, 50, 100, 50 };

    public PendingIntent contentIntent = null;
    public PendingIntent deleteIntent = null;
    public NotificationCompat.Action action = null;
    public String title = null;
    public String text = null;
    public String ticker = null;
    public int notificationId;
    public boolean alert = true;
    public long timestamp = 0;
    public boolean ongoing = false;
    public int visibility = -1;
    public boolean silent = false;
    public int importance = 1;
    public int smallIcon;
    public String category = Notification.CATEGORY_SERVICE;
    public long[] vibratePattern = null;
    public boolean foreground = false;
    public int channelIndex;
    /** Percent shown in a progress bar; -1 shows none. */
    public int progress = -1;

    /**
     * Buckets a notification type into channel indexes 0 to 8 using fixed upper bounds. For
     * example, 2 gives 0, 8 gives 1, 31 gives 3 and 34 gives 4. Anything of 50 or more gives 8,
     * and any negative type gives 0.
     */
    public static int channelIndexForType(int type)
    {
        int iLevel;
        if (type < 3)
            iLevel = 0;
        else if (type < 9)
            iLevel = 1;
        else if (type < 16)
            iLevel = 2;
        else if (type < 32)
            iLevel = 3;
        else if (type < 35)
            iLevel = 4;
        else if (type < 40)
            iLevel = 5;
        else if (type < 45)
            iLevel = 6;
        else if (type < 50)
            iLevel = 7;
        else
            iLevel = 8;
        return iLevel;
    }
}
