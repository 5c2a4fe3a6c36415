/*
 * A processor for the Instagram category. It accepts every notification, handles it straight away,
 * supports no favorites and returns an empty sender bundle, so only the category reaches
 * downstream code.
 */
package com.renlerex.ditto.notification.processor;

import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.renlerex.ditto.model.NotificationCategory;

public class InstagramNotificationProcessor extends NotificationProcessor {

    @Override
    public boolean isValidNotification(Context context, StatusBarNotification sbn) {
        return true;
    }

    @Override
    public Bundle getSenderInfo(StatusBarNotification notification) {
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
        return NotificationCategory.NOTIFICATION_TYPE_INSTAGRAM;
    }
}
