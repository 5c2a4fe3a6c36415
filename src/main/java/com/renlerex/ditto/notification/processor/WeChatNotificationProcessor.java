/*
 * Gives fixed answers for its notification category: each notification is valid, the sender bundle
 * is empty, and there is no delay and no favorites support. The active-notification lookup is
 * inherited from the base class, which returns null.
 */
package com.renlerex.ditto.notification.processor;

import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.renlerex.ditto.model.NotificationCategory;

public class WeChatNotificationProcessor extends NotificationProcessor {

    @Override
    public boolean isValidNotification(Context context, StatusBarNotification sbn) {
        return true;
    }

    @Override
    public Bundle getSenderInfo(StatusBarNotification sbn) {
        return new Bundle();
    }

    @Override
    public boolean shouldProcessAfterDelay() {
        return false;
    }

    @Override
    public boolean isFavoritesSupported() {
        return false;
    }

    @Override
    public NotificationCategory getNotificationCategory() {
        return NotificationCategory.NOTIFICATION_TYPE_WECHAT;
    }
}
