/*
 * A processor for the calendar category. It accepts every notification, handles it without delay,
 * supports no favorites and supplies an empty sender bundle, so only the category reaches
 * downstream code and no contact details do.
 */
package com.renlerex.ditto.notification.processor;

import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.renlerex.ditto.model.NotificationCategory;

public class CalendarNotificationProcessor extends NotificationProcessor {

    private static final String TAG = CalendarNotificationProcessor.class.getSimpleName();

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

    @Override
    public NotificationCategory getNotificationCategory() {
        return NotificationCategory.NOTIFICATION_TYPE_CALENDAR;
    }
}
