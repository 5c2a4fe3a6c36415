/*
 * Handles notifications for the category that getNotificationCategory reports. It picks the first
 * active notification whose package name matches, accepts every notification as valid and supplies
 * no sender details. It also asks for delayed processing and turns favorites off.
 */
package com.renlerex.ditto.notification.processor;

import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.renlerex.ditto.model.NotificationCategory;

public class KikChatNotificationProcessor extends NotificationProcessor {
    @Override
    public StatusBarNotification extractNotificationFromActiveNotifications(Context context, String packageName,
                                                                                   StatusBarNotification[] activeNotifications) {
        StatusBarNotification notification = null;
        if (activeNotifications != null) {
            for (StatusBarNotification activeNotification : activeNotifications) {
                String activeNotificationPackageName = activeNotification.getPackageName();
                // A null or empty package name is skipped rather than compared, so only an exact,
                // case-sensitive match with packageName selects a notification.
                if (!TextUtils.isEmpty(activeNotificationPackageName) && activeNotificationPackageName.equals(packageName)) {
                    notification = activeNotification;
                    // Breaking here keeps the earliest match in array order, and any later
                    // notification from the same package is ignored.
                    break;
                }
            }
        }

        // Stays null when the array is null, is empty or holds no match.
        return notification;
    }

    @Override
    public boolean isValidNotification(Context context, StatusBarNotification sbn) {
        return true;
    }

    @Override
    public Bundle getSenderInfo(StatusBarNotification sbn) {
        // An empty bundle, never null: no sender fields are supplied for this category.
        return new Bundle();
    }

    @Override
    public boolean shouldProcessAfterDelay() {
        return true;
    }

    @Override
    public boolean isFavoritesSupported() {
        return false;
    }

    @Override
    public NotificationCategory getNotificationCategory() {
        return NotificationCategory.NOTIFICATION_TYPE_KIKCHAT;
    }
}
