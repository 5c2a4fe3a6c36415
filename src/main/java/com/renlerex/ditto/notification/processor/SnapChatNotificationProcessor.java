/*
 * Gives fixed answers for its notification category: every notification is valid, the sender
 * bundle is empty, and there is no delay and no favorites support. The active-notification lookup
 * is not overridden, so the base version returns null for it.
 */
package com.renlerex.ditto.notification.processor;

import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.renlerex.ditto.model.NotificationCategory;

public class SnapChatNotificationProcessor extends NotificationProcessor {

    private static final String TAG = SnapChatNotificationProcessor.class.getSimpleName();

    @Override
    public boolean isValidNotification(Context context, StatusBarNotification sbn) {
        return true;
    }

    @Override
    public boolean isFavoritesSupported() {
        return false;
    }

    @Override
    public boolean shouldProcessAfterDelay() {
        return false;
    }

    @Override
    public Bundle getSenderInfo(StatusBarNotification sbn) {
        // A new empty bundle on each call, never null.
        return new Bundle();
    }

    @Override
    public NotificationCategory getNotificationCategory() {
        return NotificationCategory.NOTIFICATION_TYPE_SNAPCHAT;
    }
}
