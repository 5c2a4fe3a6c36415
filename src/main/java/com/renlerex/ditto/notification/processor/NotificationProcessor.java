package com.renlerex.ditto.notification.processor;

import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.renlerex.ditto.model.NotificationCategory;

/**
 * Per-app strategy for posted notifications. Each subclass fixes its category, validity check,
 * sender details, delay and favorites support.
 */
public abstract class  NotificationProcessor {
    /**
     * Find the (applicable) notification that needs to be processed from all active notifications
     * @param packageName package whose notification is looked for
     * @param activeNotifications currently active notifications
     * @return the matching notification, or null if none is found
     */
    public StatusBarNotification extractNotificationFromActiveNotifications(Context context,
                                                                                   String packageName,
                                                                                   StatusBarNotification[] activeNotifications) {
        // The default finds nothing, so subclasses that do not override this always return null
        // here.
        return null;
    }

    /**
     * Check if the notification is valid.
     * @param sbn StatusBarNotification
     * @return true, if notification is valid and needs to be processed, otherwise false
     */
    public abstract boolean isValidNotification(Context context, StatusBarNotification sbn);

    /**
     * Retrieve sender info(like name, phone number) for a particular notification
     * @param sbn StatusBarNotification for which needs to fetch sender information
     * @return Bundle containing sender information like name and phone number
     */
    public abstract Bundle getSenderInfo(StatusBarNotification sbn);

    /**
     * Checks if the notification needs to be handled after a delay so that the notification contains
     * updated information
     * @return true, if the notification needs to be handled after a delay, else false
     */
    public abstract boolean shouldProcessAfterDelay();

    /**
     * Checks if favorite options is supported
     * @return true, if favorites option is supported for that notification
     */
    public abstract boolean isFavoritesSupported();

    /**
     * Category that the notifications handled by this processor belong to.
     */
    public abstract NotificationCategory getNotificationCategory();
}
