/*
 * Builds and posts Android notifications chosen by an integer type, where each type maps to one of
 * nine channel indexes through NotificationOptions.channelIndexForType. postNotification fills a
 * NotificationOptions from the channel and then the type, counts repeat messages in Prefs for
 * types 35, 40 and 45, and may pick a vibration pattern. It then writes every field into the
 * NotificationCompat.Builder that the channel's sender keeps, posts it, and records the options as
 * that sender's pending notification. One sender per channel is created lazily and reused, and the
 * Context is held only weakly. setContext must run first: refreshNotification and postNotification
 * do nothing until a live context is set, and releaseAll drops both the senders and the context.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.receiver.BlockCounterReceiver;
import com.obdalio.headuckblocker.MainActivity;

import app.block.Prefs;
import android.support.v4.app.NotificationCompat;

import logging.Logger;
import logging.LoggerFactory;

import java.lang.ref.WeakReference;

public final class NotificationHelper {

    public static final Logger LOG = LoggerFactory.getLogger("NotificationUtil");

    /**
     * Message formats for a counted type's first message, indexed 0, 1 and 2 for types 35, 40 and
     * 45; postNotification formats the entry with the caller's text.
     */
    public static final int[] messageResIds = {
            R.string.text_block_notify,
            R.string.text_notify_notify,
            R.string.text_orglist_notify,
    };

    /**
     * Formats used for the second message of a counted type, with the same 0..2 index as
     * messageResIds and only the caller's text as argument.
     */
    public static final int[] multiMessageResIds = {
            R.string.text_block_notify_multi1,
            R.string.text_notify_notify_multi1,
            R.string.text_orglist_notify_multi1
    };

    /**
     * Formats for the third and later messages; they also receive the earlier-message count, so a
     * fifth message (cnt 5) is formatted with text and 4.
     */
    public static final int[] countedMessageResIds = {
            R.string.text_block_notify_multi,
            R.string.text_notify_notify_multi,
            R.string.text_orglist_notify_multi
    };

    /**
     * Weak, so the helper does not keep a Context alive; it is null until setContext and again
     * after releaseAll.
     */
    public WeakReference<Context> contextRef = null;
    /**
     * -1 means no earlier type; both values are compared with the new type and channel in
     * refreshNotification and postNotification.
     */
    public int lastType = -1, lastChannelId = -1;
    /**
     * When true, refreshNotification re-posts lastType with no text or ticker instead of
     * cancelling the channel's pending notification.
     */
    public boolean deferred = false;
    /**
     * Set by postNotification and cleared by refreshNotification when a different type arrives on
     * the same channel as lastType.
     */
    public boolean replaced = false;
    /**
     * One slot per channel index 0..8, matching the channel switch in postNotification; slots are
     * filled by getBuilder and nulled by releaseAll.
     */
    public CompatBuilder[] builders = new CompatBuilder[9];


    public NotificationHelper() {
    }

    /**
     * Either re-posts the last type or cancels what the type's channel has pending, depending on
     * deferred; it does nothing without a live context.
     */
    public final void refreshNotification(int type) {
        Context context = getContext();
        if (context != null) {
            int channelId = NotificationOptions.channelIndexForType(type);
            // Only a change of type within one channel resets replaced; the first call (lastType
            // -1) and a change of channel leave it as it is.
            if (lastType != -1 && lastType != type && lastChannelId == channelId) {
                replaced = false;
            }
            if (deferred)
                postNotification(lastType, null,  null);
            else
                ((BaseNotificationSender) getBuilder(channelId)).cancelPending(context);
        }
    }

    /**
     * Senders whose pending options are not foreground are dropped without cancelling, so their
     * notifications stay shown.
     */
    public final void releaseAll() {
        Context context = getContext();
        if (context != null) {
            for (int i = 0; i < builders.length; i++) {
                CompatBuilder buildSender = builders[i];
                if (buildSender != null) {
                    BaseNotificationSender sender = (BaseNotificationSender) buildSender;
                    // A sender that has never posted has no pending options and counts as not
                    // foreground.
                    if (sender.pending != null ? sender.pending.foreground : false) {
                        sender.cancelPending(context);
                    }
                    builders[i] = null;
                }
            }
        }
        // Cleared even when the context was already gone, so later posts only log a warning until
        // setContext is called again.
        contextRef = null;
    }

    /**
     * text and ticker may be null, and then the preset text for the type is kept; for counted
     * types the text is first wrapped in a message format.
     */
    public final void postNotification(int type, String text, String ticker) {
        Context context = getContext();
        if (context != null) {
            int channelId = NotificationOptions.channelIndexForType(type);
            if (lastType != -1 && lastType != type && lastChannelId == channelId) {
                replaced = true;
            }
            // On API 25 and below, channel 1 is posted only while the preference is on, and a
            // missing preference counts as on.
            if (channelId == 1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && !Prefs.getBoolean("switch_network_update_notify", Boolean.TRUE))
                return;
            long[] vibratePattern = null;
            if (type == 35 || type == 40 || type == 45) {
                Logger logger = BlockCounterReceiver.logger;
                // each counted notification type keeps its own message count
                String key;
                switch(type) {
                    case 40:
                        key = "app_num_msg_notify";
                        break;
                    case 45:
                        key = "app_num_msg_orglist";
                        break;
                    default:
                        key = "app_num_msg";
                }
                // The per-type count is read, stored plus one, and cnt holds the new value; a
                // stored 0 gives cnt 1 and selects messageResIds.
                long count = Prefs.getLong(key, 0L);
                Prefs.putLong(count + 1L, key);
                int cnt = (int) count + 1;
                // The vibrate setting is read only on API 25 and below; on newer versions
                // vibratePattern stays null here.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    long vibrate;
                    switch(type) {
                        case 40:
                            vibrate = Prefs.getLong("dropdown_filter_notify_notify", 0L);
                            break;
                        case 45:
                            vibrate = Prefs.getLong("dropdown_filter_orglist_notify", 1L);
                            break;
                        case 35:
                            // Defaults differ by type: with no stored setting, types 35 and 45
                            // read 1 while type 40 reads 0 and so is not posted.
                            vibrate = Prefs.getLong("dropdown_filter_block_notify", 1L);
                            break;
                        default:
                            vibrate = 0;
                    }
                    // 0 returns without posting, although the count has already been raised; 2
                    // selects a per-type pattern, and other values such as 1 post without
                    // vibrating.
                    if (vibrate == 0)
                        return;
                    else if (vibrate == 2) {
                        switch (type) {
                            case 35:
                                vibratePattern = NotificationOptions.PATTERN_TRIPLE;
                                break;
                            case 40:
                                vibratePattern = NotificationOptions.PATTERN_LONG_DOUBLE;
                                break;
                            case 45:
                                vibratePattern = NotificationOptions.PATTERN_SHORT_DOUBLE;
                                break;
                        }
                    }
                }
                // Maps the counted type to its slot in the three message arrays; only 35, 40 and
                // 45 reach this switch, so index is set for each of them.
                int index = -1;
                switch(type) {
                    case 35:
                        index = 0;
                        break;
                    case 40:
                        index=1;
                        break;
                    case 45:
                        index=2;
                        break;
                }

                // A null text also takes the else branch, which logs the warning and leaves the
                // text empty.
                if (text != null && index != -1) {
                    if (cnt == 1) {
                        text = String.format(ObdaLioApplication.resources.getString(messageResIds[index]), text);
                    } else if (cnt == 2) {
                        text = String.format(ObdaLioApplication.resources.getString(multiMessageResIds[index]), text);
                    } else {
                        // Example: with cnt 3 the counted format receives the text and 2.
                        text = String.format(ObdaLioApplication.resources.getString(countedMessageResIds[index]), text, cnt - 1);
                    }
                } else {
                    LOG.warn("unrecognized notification type id:{}", type);
                    text = "";
                }
            }

            NotificationOptions options = new NotificationOptions();
            // Sets the icon, title and notification id for the channel; channels 0, 3 and 4 are
            // marked foreground and channel 2 ongoing, and any other index leaves the defaults of
            // NotificationOptions.
            switch (channelId) {
                case 0:
                    options.smallIcon = R.drawable.ic_stat_notify_update;
                    options.title = ObdaLioApplication.resources.getString(R.string.text_update_title);
                    options.notificationId = R.id.app_update_notification_foreground_id;
                    options.foreground = true;
                    break;
                case 1:
                    options.smallIcon = R.drawable.ic_stat_notify_update;
                    options.title = ObdaLioApplication.resources.getString(R.string.text_update_title);
                    options.notificationId = R.id.app_update_notification_id;
                    break;
                case 2:
                    options.smallIcon = R.drawable.ic_stat_notify_block;
                    options.title = ObdaLioApplication.resources.getString(R.string.text_special_notification_title);
                    options.notificationId = R.id.app_special_notification_id;
                    options.ongoing = true;
                    break;
                case 3:
                    options.smallIcon = R.drawable.ic_stat_notify_block;
                    options.title = ObdaLioApplication.resources.getString(R.string.text_background_title);
                    options.notificationId = R.id.app_background_notification_id;
                    options.foreground = true;
                    break;
                case 4:
                    options.smallIcon = R.drawable.ic_stat_notify_block;
                    options.title = ObdaLioApplication.resources.getString(R.string.text_block_title);
                    options.notificationId = R.id.app_block_notification_foreground_id;
                    options.foreground = true;
                    break;
                case 5:
                    options.smallIcon = R.drawable.ic_stat_notify_block;
                    options.title = ObdaLioApplication.resources.getString(R.string.text_block_title);
                    options.notificationId = R.id.app_block_notification_id;
                    break;
                case 6:
                    options.smallIcon = R.drawable.ic_stat_notify_block;
                    options.title = ObdaLioApplication.resources.getString(R.string.text_block_title);
                    options.notificationId = R.id.app_notify_notification_id;
                    break;
                case 7:
                    options.smallIcon = R.drawable.ic_stat_notify_block;
                    options.title = ObdaLioApplication.resources.getString(R.string.text_block_title);
                    options.notificationId = R.id.app_orglist_notification_id;
                    break;
                case 8:
                    options.smallIcon = R.drawable.ic_stat_notify_block;
                    options.title = ObdaLioApplication.resources.getString(R.string.text_tips_notification_title);
                    options.notificationId = R.id.app_tips_notification_id;
                    break;
            }
            options.channelIndex = channelId;
            // The type then overrides text and category, and for some types the title, icon or
            // alert flag; types not listed keep the channel values.
            switch(type) {
                case 1:
                    options.text = ObdaLioApplication.resources.getString(R.string.text_update_start);
                    // Progress 0 gives a determinate bar at zero, which the progress step near the
                    // end turns into setProgress(100, 0, false).
                    options.progress = 0;
                    options.silent = true;
                    options.category = Notification.CATEGORY_PROGRESS;
                    break;
                case 2:
                    options.text = ObdaLioApplication.resources.getString(R.string.text_update_check_start);
                    options.category = Notification.CATEGORY_STATUS;
                    break;
                case 3:
                    options.text = ObdaLioApplication.resources.getString(R.string.text_update_completed);
                    options.category = Notification.CATEGORY_STATUS;
                    break;
                case 4:
                    options.text = ObdaLioApplication.resources.getString(R.string.text_update_failed);
                    options.category = Notification.CATEGORY_ERROR;
                    break;
                case 5:
                    options.text = ObdaLioApplication.resources.getString(R.string.text_update_check_failed);
                    options.category = Notification.CATEGORY_ERROR;
                    break;
                case 9:
                case 50:
                    options.text = "";
                    options.category = Notification.CATEGORY_REMINDER;
                    break;
                case 10:
                case 11:
                    options.title = ObdaLioApplication.resources.getString(R.string.text_block_service_alert_title);
                    options.text = "";
                    options.category = Notification.CATEGORY_ERROR;
                    break;
                case 12:
                    options.title = ObdaLioApplication.resources.getString(R.string.text_app_update_title);
                    options.text = "";
                    options.category = Notification.CATEGORY_STATUS;
                    break;
                case 16:
                    options.text = ObdaLioApplication.resources.getString(R.string.text_background_userdb);
                    options.category = Notification.CATEGORY_STATUS;
                    break;
                case 17:
                    options.text = ObdaLioApplication.resources.getString(R.string.text_background_export_userdb);
                    options.category = Notification.CATEGORY_STATUS;
                    break;
                case 18:
                    options.text = ObdaLioApplication.resources.getString(R.string.text_background_scheduler);
                    options.category = Notification.CATEGORY_STATUS;
                    break;
                case 32:
                    options.text = ObdaLioApplication.resources.getString(R.string.text_block_ongoing);
                    break;
                case 33:
                    options.smallIcon = R.drawable.ic_stat_notify_standby;
                    options.text = ObdaLioApplication.resources.getString(R.string.text_block_post);
                    options.alert = false;
                    break;
                case 34:
                    options.text = ObdaLioApplication.resources.getString(R.string.text_block_foreground);
                    options.alert = false;
                    break;
                case 35:
                case 40:
                case 45:
                    options.text = "";
                    options.visibility = NotificationCompat.VISIBILITY_PRIVATE;
                    options.timestamp = System.currentTimeMillis();
                    options.category = Notification.CATEGORY_REMINDER;
                    break;
            }
            // Counted types report clicks and dismissals as broadcasts to BlockCounterReceiver
            // with the type as extra and request code; the two intents differ by action, so they
            // stay separate PendingIntents.
            if (type == 35 || type == 40 || type == 45) {
                // counted notifications report clicks and dismissals to the counter receiver
                Context appContext = ObdaLioApplication.getAppContext();
                Intent intent = new Intent(appContext, BlockCounterReceiver.class);
                intent.setAction("com.obdalio.headuckblocker.NOTIFICATION_CLICKED_ACTION");
                intent.putExtra("notificationType", type);
                options.contentIntent = PendingIntent.getBroadcast(appContext, type,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                appContext = ObdaLioApplication.getAppContext();
                intent = new Intent(appContext, BlockCounterReceiver.class);
                intent.setAction("com.obdalio.headuckblocker.NOTIFICATION_DELETED_ACTION");
                intent.putExtra("notificationType", type);
                options.deleteIntent = PendingIntent.getBroadcast(appContext, type,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (type == 11) {
                Context appContext = ObdaLioApplication.getAppContext();
                Intent intent = new Intent(appContext, MainActivity.class);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("notificationType", type);
                options.contentIntent = PendingIntent.getActivity(appContext, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                String settingsButtonTitle = ObdaLioApplication.resources.getString(R.string.text_notification_settings_button);
                Context settingsContext = ObdaLioApplication.getAppContext();
                Intent settingsIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with FLAG_UPDATE_CURRENT, so every post of type 11 shares and
                // updates this one settings PendingIntent.
                PendingIntent settingsAction = PendingIntent.getActivity(settingsContext, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Bundle extras = new Bundle();
                options.action = new NotificationCompat.Action.Builder(R.drawable.ic_action_local_settings, settingsButtonTitle, settingsAction).addExtras(extras).build();
            } else {
                // Every other type opens MainActivity on top of its task, with the type as extra
                // and request code, so each type keeps its own PendingIntent.
                Context appContext = ObdaLioApplication.getAppContext();
                Intent intent = new Intent(appContext, MainActivity.class);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("notificationType", type);
                options.contentIntent = PendingIntent.getActivity(appContext, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // A non-null caller text replaces the preset text; for counted types it is the
            // formatted message, or an empty string after the warning.
            if (text != null)
                options.text = text;
            if (ticker != null)
                options.ticker = ticker;
            options.vibratePattern = vibratePattern;
            BaseNotificationSender sender = (BaseNotificationSender) getBuilder(channelId);
            // with a ticker, the text becomes the summary and the ticker the expanded text
            NotificationCompat.BigTextStyle style;
            String bigText;
            // With a ticker, the text goes in the summary (an empty string when null) and the
            // ticker is the expanded big text; without one the text itself is expanded.
            if (options.ticker != null) {
                style = new NotificationCompat.BigTextStyle();
                String summary = options.text;
                style.setSummaryText(summary == null ? "" : summary);
                bigText = options.ticker;
            } else {
                style = new NotificationCompat.BigTextStyle();
                bigText = options.text;
            }
            style.bigText(bigText);
            // The builder is reused for every post on this channel, so each field below is set
            // every time to overwrite the previous notification's values, including a null delete
            // intent.
            NotificationCompat.Builder store = sender.store;
            store.setContentTitle(options.title);
            store.setPriority(NotificationCompat.PRIORITY_LOW);
            store.setContentIntent(options.contentIntent);
            store.setDeleteIntent(options.deleteIntent);
            store.setSmallIcon(options.smallIcon);
            store.setContentText(options.text);
            String tickerText;
            // Alerting notifications get a ticker of the app name, a space and the text, with the
            // name read from resources once and cached; types 33 and 34 turn alerting off and get
            // no ticker.
            if (options.alert) {
                if (ObdaLioApplication.appName == null) {
                    ObdaLioApplication.appName = ObdaLioApplication.resources.getString(R.string.app_name);
                }
                tickerText = new StringBuilder().append(ObdaLioApplication.appName).append(" ").append(options.text).toString();
            } else {
                tickerText = null;
            }
            store.setTicker(tickerText);
            // Foreground notifications are ongoing and alert only once; a notification is
            // auto-cancelled only when it is neither ongoing nor foreground.
            store.setOngoing(options.foreground);
            store.setOnlyAlertOnce(options.foreground);
            store.setAutoCancel(!options.ongoing && !options.foreground);
            store.setVisibility(options.visibility);
            store.setCategory(options.category);
            store.setStyle(style);
            long when = options.timestamp;
            // Only counted types set a timestamp; any value of zero or below falls back to the
            // current time.
            store.setWhen(when <= 0L ? System.currentTimeMillis() : when);
            store.setShowWhen(true);
            // The builder is kept per channel, so the action of an earlier post is dropped first.
            store.mActions.clear();
            if (options.action != null) {
                store.addAction(options.action);
            }
            // A progress other than -1 draws a determinate bar out of 100, silent alone draws an
            // indeterminate bar, and otherwise setProgress(0, 0, false) removes a bar left from an
            // earlier post.
            if (options.progress != -1) {
                store.setProgress(100, options.progress, false);
            } else if (options.silent) {
                store.setProgress(0, 0, true);
            } else {
                store.setProgress(0, 0, false);
            }
            if (options.vibratePattern != null) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(options.vibratePattern, -1);
            }
            sender.postNotification(context, sender.store.build(), options, true, false);
            // Recorded after posting; releaseAll checks its foreground flag to decide whether to
            // cancel, and refreshNotification cancels it.
            sender.pending = options;
        }
    }

    /**
     * Returns null, with a warning, when setContext was never called, releaseAll has run, or the
     * referent has been collected.
     */
    public final Context getContext() {
        Context context = contextRef != null ? contextRef.get() : null;
        if (context == null)
            LOG.warn("post Notification with null context");
        return context;
    }

    /**
     * Creates the channel's sender on first use, a ChannelNotificationSender above API 25 and a
     * BaseNotificationSender otherwise; channelId must be 0..8 or the array access throws.
     */
    public final CompatBuilder getBuilder(int channelId) {
        if (builders[channelId] == null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                builders[channelId] = new ChannelNotificationSender();
            } else {
                builders[channelId] = new BaseNotificationSender();
            }
        }
        return builders[channelId];
    }

    /**
     * Replaces any earlier reference; call it before posting and again after releaseAll.
     */
    public final void setContext(Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }

}
