/*
 * Registers Android notification channel groups and channels through reflection, and stamps each
 * outgoing notification with its channel before posting or dismissing it as the base class does.
 * Each channel is described by parallel arrays that share one index, the channel's position in
 * channelIds. applyChannelMode rewrites four of those arrays from stored preferences before any
 * channel is built. postNotification creates the channels lazily on first use under the shared
 * lock. Channel creation stops at the first platform class or method it cannot look up.
 */
package app.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;

import app.block.Prefs;
import logging.Logger;
import logging.LoggerFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.O)
public final class ChannelNotificationSender extends BaseNotificationSender
{
    public static final Logger LOG = LoggerFactory.getLogger("NotificationSender26");
    /**
     * Set at the start of createNotificationChannels. postNotification reads it under lock and
     * only starts creation while it is still false.
     */
    public static volatile boolean channelsCreated = false;
    /**
     * Guards channel creation and the flag, and is shared by createNotificationChannels and
     * postNotification.
     */
    public static final Object lock = new Object();

    /**
     * Parallel to groupNameResIds. Positions in this array are the values stored in
     * channelGroupIndex.
     */
    public final static String[] groupIds = {
            "group_block",
            "group_update",
            "group_background",
            "group_tips"
    };

    public final static int[] groupNameResIds = {
            R.string.group_name_block,
            R.string.group_name_update,
            R.string.group_name_background,
            R.string.group_name_tips
    };

    /**
     * The position of each id is the channel index used by every parallel array below, by
     * applyChannelMode and by options.channelIndex. The id itself is what the system stores, so
     * renaming one registers a separate channel.
     */
    public final static String[] channelIds = {
            "update_ongoing",
            "update",
            "general",
            "background",
            "blocking_ongoing",
            "blocking",
            "notify",
            "orglist",
            "tips"
    };

    /**
     * Group position for each channel, or -1 for no group. For example, entry 5 ("blocking") is 0
     * and maps to "group_block", while "general" stays ungrouped.
     */
    public final static int[] channelGroupIndex = {
            1,
            1,
            -1,
            2,
            2,
            0,
            0,
            0,
            3
    };

    /**
     * Builds the groups, then applies stored alert modes, then creates or updates each channel.
     * When isReset is true the preferences are skipped, so new channels take whatever the arrays
     * currently hold.
     */
    public static void createNotificationChannels(Context context, boolean isReset)
    {
        synchronized (lock) {
            // The flag is raised before any lookup, so an early return below still stops
            // postNotification from retrying creation.
            channelsCreated = true;
            // Group and channel names are resolved in the device's first system locale through a
            // context that carries only that locale.
            Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
            Configuration configuration = new Configuration();
            configuration.setLocale(locale);
            Context oContext = context.createConfigurationContext(configuration);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int i;

            // Each required platform type and method is looked up by name. If any lookup fails,
            // the method returns, leaving whatever groups were already created.
            Class NotificationChannelGroup_class;
            try {
                NotificationChannelGroup_class = Class.forName("android.app.NotificationChannelGroup");
            } catch (ClassNotFoundException e) {
                return;
            }

            Method NotificationManager_createNotificationChannelGroup_method;
            try {
                NotificationManager_createNotificationChannelGroup_method =
                        NotificationManager.class.getDeclaredMethod("createNotificationChannelGroup", NotificationChannelGroup_class);
            } catch (NoSuchMethodException e) {
                return;
            }

            Constructor NotificationChannelGroup_constructor;
            try {
                NotificationChannelGroup_constructor = NotificationChannelGroup_class.getDeclaredConstructor(String.class, CharSequence.class);
            } catch (NoSuchMethodException e) {
                return;
            } catch (SecurityException e) {
                return;
            }

            Object groupObj;

            // If a group object cannot be constructed, only that group is skipped. If registering
            // it fails, the whole method returns before any channel is made.
            for (i = 0; i < groupIds.length; i++) {
                String groupName = oContext.getString(groupNameResIds[i]);
                try {
                    groupObj = NotificationChannelGroup_constructor.newInstance(groupIds[i], groupName);
                } catch (Exception e) {
                    continue;
                }

                try {
                    NotificationManager_createNotificationChannelGroup_method.invoke(mNotificationManager, groupObj);
                } catch (Exception e) {
                    return;
                }
            }

            Class NotificationChannel_class;
            try {
                NotificationChannel_class = Class.forName("android.app.NotificationChannel");
            } catch (ClassNotFoundException e) {
                return;
            }

            Constructor NotificationChannel_constructor;
            try {
                NotificationChannel_constructor = NotificationChannel_class.getDeclaredConstructor(String.class, CharSequence.class, int.class);
            } catch (NoSuchMethodException e) {
                return;
            } catch (SecurityException e) {
                return;
            }

            Method NotificationChannel_setShowBadge_method;
            try {
                NotificationChannel_setShowBadge_method = NotificationChannel_class.getDeclaredMethod("setShowBadge", boolean.class);
            } catch (NoSuchMethodException e) {
                return;
            }

            Method NotificationChannel_setBypassDnd_method;
            try {
                NotificationChannel_setBypassDnd_method = NotificationChannel_class.getDeclaredMethod("setBypassDnd", boolean.class);
            } catch (NoSuchMethodException e) {
                return;
            }

            Method NotificationChannel_enableVibration_method;
            try {
                NotificationChannel_enableVibration_method = NotificationChannel_class.getDeclaredMethod("enableVibration", boolean.class);
            } catch (NoSuchMethodException e) {
                return;
            }

            Method NotificationChannel_enableLights_method;
            try {
                NotificationChannel_enableLights_method = NotificationChannel_class.getDeclaredMethod("enableLights", boolean.class);
            } catch (NoSuchMethodException e) {
                return;
            }

            Method NotificationChannel_setVibrationPattern_method;
            try {
                NotificationChannel_setVibrationPattern_method = NotificationChannel_class.getDeclaredMethod("setVibrationPattern", long[].class);
            } catch (NoSuchMethodException e) {
                return;
            }

            Method NotificationChannel_setLockscreenVisibility_method;
            try {
                NotificationChannel_setLockscreenVisibility_method = NotificationChannel_class.getDeclaredMethod("setLockscreenVisibility", int.class);
            } catch (NoSuchMethodException e) {
                return;
            }

            Method NotificationChannel_setDescription_method;
            try {
                NotificationChannel_setDescription_method = NotificationChannel_class.getDeclaredMethod("setDescription", String.class);
            } catch (NoSuchMethodException e) {
                return;
            }

            Method NotificationChannel_setGroup_method;
            try {
                NotificationChannel_setGroup_method = NotificationChannel_class.getDeclaredMethod("setGroup", String.class);
            } catch (NoSuchMethodException e) {
                return;
            }

            Method NotificationChannel_setName_method;
            try {
                NotificationChannel_setName_method = NotificationChannel_class.getDeclaredMethod("setName", CharSequence.class);
            } catch (NoSuchMethodException e) {
                return;
            }

            Method NotificationManager_createNotificationChannel_method;
            try {
                NotificationManager_createNotificationChannel_method =
                        NotificationManager.class.getDeclaredMethod("createNotificationChannel", NotificationChannel_class);
            } catch (NoSuchMethodException e) {
                return;
            }

            Method NotificationManager_getNotificationChannel_method;
            try {
                NotificationManager_getNotificationChannel_method =
                        NotificationManager.class.getDeclaredMethod("getNotificationChannel", String.class);
            } catch (NoSuchMethodException e) {
                return;
            }

            // Apply the stored alert modes of the blocking channels unless resetting
            if (!isReset && Prefs.contains("dropdown_filter_orglist_notify"))
                applyChannelMode(7, Prefs.getLong("dropdown_filter_orglist_notify", 1L));
            if (!isReset && Prefs.contains("dropdown_filter_notify_notify"))
                applyChannelMode(6, Prefs.getLong("dropdown_filter_notify_notify", 1L));
            // The older checkbox and switch preferences are consulted only when the block dropdown
            // key was never stored.
            boolean blockFiltered = !isReset && Prefs.contains("dropdown_filter_block_notify");
            if (blockFiltered)
                applyChannelMode(5, Prefs.getLong("dropdown_filter_block_notify", 1L));
            if (!blockFiltered && !isReset) {
                // With the checkbox off, all three blocking channels get mode 0 and so
                // IMPORTANCE_NONE. With the update switch off, the "update" channel at index 1 is
                // silenced the same way.
                if (!Prefs.getBoolean("checkbox_filter_notify", Boolean.TRUE)) {
                    applyChannelMode(7, 0L);
                    applyChannelMode(6, 0L);
                    applyChannelMode(5, 0L);
                }
                if (!Prefs.getBoolean("switch_network_update_notify", Boolean.TRUE))
                    applyChannelMode(1, 0L);
            }

            // The rewritten array values only reach channels that do not exist yet. An existing
            // channel keeps its importance, badge, lights, vibration and visibility.
            for (i = 0; i < channelIds.length; i++) {
                String channelName;
                String channelDescription;

                channelName = oContext.getString(channelNameResIds[i]);
                channelDescription = oContext.getString(channelDescResIds[i]);

                Object channelObj;
                boolean isNew = false;

                // If looking up the existing channel throws, that channel is skipped and the loop
                // moves on to the next.
                try {
                    channelObj = NotificationManager_getNotificationChannel_method.invoke(mNotificationManager, channelIds[i]);
                } catch (Exception e) {
                    continue;
                }

                // For a channel the system already has, only the localized name and the
                // description are refreshed.
                if (channelObj != null) {
                    try {
                        NotificationChannel_setName_method.invoke(channelObj, channelName);
                    } catch (Exception e) {
                    }
                } else {
                    isNew = true;

                    try {
                        // The importance, possibly lowered by applyChannelMode, can only be set
                        // here when the channel is first constructed.
                        channelObj = NotificationChannel_constructor.newInstance(channelIds[i], channelName, importance[i]);
                    } catch (Exception e) {
                        continue;
                    }
                }

                try {
                    NotificationChannel_setDescription_method.invoke(channelObj, channelDescription);
                } catch (Exception e) {
                }

                if (isNew) {
                    // A -1 entry leaves the channel outside any group.
                    int groupIndex = channelGroupIndex[i];
                    if (groupIndex != -1) {
                        String groupId = groupIds[groupIndex];
                        try {
                            NotificationChannel_setGroup_method.invoke(channelObj, groupId);
                        } catch (Exception e) {
                        }
                    }

                    try {
                        NotificationChannel_setShowBadge_method.invoke(channelObj, showBadge[i]);
                    } catch (Exception e) {
                    }

                    // Bypass-DND and lights both take the enableLights entry. If one call in this
                    // block throws, the remaining settings are skipped, but the channel is still
                    // registered below.
                    try {
                        NotificationChannel_setBypassDnd_method.invoke(channelObj, enableLights[i]);
                        NotificationChannel_enableLights_method.invoke(channelObj, enableLights[i]);

                        // A null entry leaves the platform's default pattern. The long[] is
                        // wrapped as the single invoke argument.
                        if (vibrationPatterns[i] != null)
                            NotificationChannel_setVibrationPattern_method.invoke(channelObj, new Object[] { vibrationPatterns[i] });
                        NotificationChannel_enableVibration_method.invoke(channelObj, enableVibration[i]);
                        NotificationChannel_setLockscreenVisibility_method.invoke(channelObj, lockscreenVisibility[i]);
                    } catch (Exception e) {
                    }
                }

                try {
                    // Registering an existing channel updates its name and description. A failure
                    // here returns and leaves the later channels unregistered.
                    NotificationManager_createNotificationChannel_method.invoke(mNotificationManager, channelObj);
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * Not final: applyChannelMode rewrites entries 1, 5, 6 and 7 at runtime, as it also does for
     * enableLights, enableVibration and importance.
     */
    public static boolean[] showBadge = {
            false,  //update_ongoing
            false,  //update
            true,   //general
            false,  //background
            false,  //blocking_ongoing
            true,   //blocking
            true,   //notify
            true,   //orglist
            true,   //tips
    };

    public static boolean[] enableLights = {
            false,  //update_ongoing
            false,  //update
            false,  //general
            false,  //background
            false,  //blocking_ongoing
            true,   //blocking
            false,  //notify
            true,   //orglist
            false,  //tips
    };

    public static boolean[] enableVibration = {
            false,  //update_ongoing
            false,  //update
            false,  //general
            false,  //background
            false,  //blocking_ongoing
            true,   //blocking
            false,  //notify
            true,   //orglist
            false,  //tips
    };

    /**
     * Only "blocking", "notify" and "orglist" carry a pattern, taken from the constants in
     * NotificationOptions.
     */
    public final static long[][] vibrationPatterns = {
            null,  //update_ongoing
            null,  //update
            null,  //general
            null,  //background
            null,  //blocking_ongoing
            NotificationOptions.PATTERN_TRIPLE,        //blocking
            NotificationOptions.PATTERN_LONG_DOUBLE,   //notify
            NotificationOptions.PATTERN_SHORT_DOUBLE,  //orglist
            null,  //tips
    };

    /**
     * The array reference is final, but applyChannelMode still overwrites its entries, for example
     * setting IMPORTANCE_NONE for mode 0.
     */
    public final static int[] importance = {
            NotificationManager.IMPORTANCE_LOW,     //update_ongoing
            NotificationManager.IMPORTANCE_LOW,     //update
            NotificationManager.IMPORTANCE_DEFAULT, //general
            NotificationManager.IMPORTANCE_MIN,     //background
            NotificationManager.IMPORTANCE_LOW,     //blocking_ongoing
            NotificationManager.IMPORTANCE_DEFAULT, //blocking
            NotificationManager.IMPORTANCE_DEFAULT, //notify
            NotificationManager.IMPORTANCE_DEFAULT, //orglist
            NotificationManager.IMPORTANCE_LOW,     //tips
    };

    public final static int[] lockscreenVisibility = {
            Notification.VISIBILITY_PUBLIC,  //update_ongoing
            Notification.VISIBILITY_PUBLIC,  //update
            Notification.VISIBILITY_PUBLIC,  //general
            Notification.VISIBILITY_PUBLIC,  //background
            Notification.VISIBILITY_PUBLIC,  //blocking_ongoing
            Notification.VISIBILITY_PRIVATE, //blocking
            Notification.VISIBILITY_PRIVATE, //notify
            Notification.VISIBILITY_PRIVATE, //orglist
            Notification.VISIBILITY_PUBLIC,  //tips
    };

    /**
     * Must keep the same order and length as channelIds, as must channelDescResIds; the creation
     * loop indexes both by channel position.
     */
    public final static int[] channelNameResIds = {
            R.string.channel_name_update_ongoing,
            R.string.channel_name_update,
            R.string.channel_name_general,
            R.string.channel_name_background,
            R.string.channel_name_blocking_ongoing,
            R.string.channel_name_blocking,
            R.string.channel_name_notify,
            R.string.channel_name_orglist,
            R.string.channel_name_tips
    };

    public final static int[] channelDescResIds = {
            R.string.channel_desc_update_ongoing,
            R.string.channel_desc_update,
            R.string.channel_desc_general,
            R.string.channel_desc_background,
            R.string.channel_desc_blocking_ongoing,
            R.string.channel_desc_blocking,
            R.string.channel_desc_notify,
            R.string.channel_desc_orglist,
            R.string.channel_desc_tips
    };

    // Mode 0 silences the channel, 1 enables badge and lights, 2 also enables vibration
    public static void applyChannelMode(int channelIndex, long mode)
    {
        // The long is cast to int. Any value other than 0, 1 or 2 leaves all four entries as they
        // were. For example, mode 2 at index 5 turns on badge, lights and vibration with default
        // importance.
        switch ((int)mode) {
            case 1:
                showBadge[channelIndex] = true;
                enableLights[channelIndex] = true;
                enableVibration[channelIndex] = false;
                importance[channelIndex] = NotificationManager.IMPORTANCE_DEFAULT;
                break;

            case 2:
                showBadge[channelIndex] = true;
                enableLights[channelIndex] = true;
                enableVibration[channelIndex] = true;
                importance[channelIndex] = NotificationManager.IMPORTANCE_DEFAULT;
                break;

            case 0:
                showBadge[channelIndex] = false;
                enableLights[channelIndex] = false;
                enableVibration[channelIndex] = false;
                importance[channelIndex] = NotificationManager.IMPORTANCE_NONE;
                break;

            default:
                break;
        }
    }

    @Override
    public final void postNotification(Context context, Notification notification, NotificationOptions options, boolean post, boolean dismiss)
    {
        // Creating the channels under the lock means two first posts cannot both build them.
        synchronized (lock) {
            if (!channelsCreated)
                createNotificationChannels(context, false);
        }

        // Dismissals and null notifications are passed through unchanged, since only a posted
        // notification needs a channel.
        if (!dismiss && notification != null) {
            // The notification is rebuilt from a recovered builder so the channel id can be
            // attached to its settings.
            Notification.Builder builder = Notification.Builder.recoverBuilder(context, notification);
            Method NotificationBuilder_setChannelId_method;
            try {
                NotificationBuilder_setChannelId_method =
                        Notification.Builder.class.getDeclaredMethod("setChannelId", String.class);
            } catch (NoSuchMethodException e) {
                // Without setChannelId the method returns, and nothing is posted or dismissed.
                return;
            }

            try {
                // The channel index is read inside the try. An index outside 0 to 8 throws, the
                // catch absorbs it, and the notification is silently dropped.
                NotificationBuilder_setChannelId_method.invoke(builder, channelIds[options.channelIndex]);
            } catch (Exception e) {
                return;
            }

            notification = builder.build();
        }

        // Same routing as the base class. A foreground request needs a Service context and checks
        // post before dismiss.
        if (post && options.foreground) {
            if (!(context instanceof Service))
                throw new IllegalArgumentException("context must be from service for foreground flag");
            ((Service)context).startForeground(options.notificationId, notification);
            return;
        } else if (dismiss && options.foreground) {
            if (!(context instanceof Service))
                throw new IllegalArgumentException("context must be from service for foreground flag");
            ((Service)context).stopForeground(true);
            return;
        }

        // The manager always comes from the application context, whichever context the caller
        // passed in.
        NotificationManager mManager = (NotificationManager) ObdaLioApplication.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (dismiss)
            mManager.cancel(options.notificationId);
        else
            mManager.notify(options.notificationId, notification);
    }
}
