/*
 * A generic NotificationProcessor whose category is fixed at construction, so one class can serve
 * any app that needs no special handling. It accepts every notification, handles it without delay,
 * offers no favorites and reports an empty sender bundle.
 */
package com.renlerex.ditto.notification.processor;

import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;

import com.renlerex.ditto.model.NotificationCategory;

public class BasicAppNotificationProcessor extends NotificationProcessor {

    /**
     * Set once in the constructor and returned unchanged by getNotificationCategory.
     */
    private final NotificationCategory mNotificationCategory;

    public BasicAppNotificationProcessor(@NonNull NotificationCategory notificationCategory) {
        mNotificationCategory = notificationCategory;
    }

    @Override
    public NotificationCategory getNotificationCategory() {
        return mNotificationCategory;
    }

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
    public Bundle getSenderInfo(StatusBarNotification notification) {
        return new Bundle();
    }

}
