package app.notification;

/**
 * A notification sender kept per channel by NotificationHelper.
 */
public interface CompatBuilder {
}
