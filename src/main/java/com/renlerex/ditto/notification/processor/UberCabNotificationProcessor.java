/*
 * Handles notifications for its category by returning the first active notification from the
 * requested package. It logs when the array is null or when an entry has no package name. Every
 * notification is valid, no sender details are given, favorites are off, and processing is
 * requested after a delay.
 */
package com.renlerex.ditto.notification.processor;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.NotificationCategory;

public class UberCabNotificationProcessor extends NotificationProcessor {

    private static final String TAG = UberCabNotificationProcessor.class.getSimpleName();

    @Override
    public boolean isValidNotification(Context context, StatusBarNotification sbn) {
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StatusBarNotification extractNotificationFromActiveNotifications(Context context, String packageName,
                                                                            StatusBarNotification[] statusBarNotifications) {
        StatusBarNotification statusBarNotification = null;
        // A null array is logged and gives a null result. An empty array skips the loop and also
        // returns null.
        if (statusBarNotifications == null) {
            LogHelper.logD(TAG, "Active notifications are null");
        } else {
            for (StatusBarNotification notification : statusBarNotifications) {
                String packName = notification.getPackageName();
                // Entries with a null or empty package name are logged and skipped, and the loop
                // goes on to the next entry.
                if (TextUtils.isEmpty(packName)) {
                    LogHelper.logD(TAG, "Package name of notification is empty, ignore notification");
                } else if (packName.equals(packageName)) {
                    statusBarNotification = notification;
                    // Breaking keeps the earliest match in array order.
                    break;
                }
            }
        }

        // Null when no entry carried packageName.
        return statusBarNotification;
    }

    @Override
    public Bundle getSenderInfo(StatusBarNotification sbn) {
        return new Bundle();
    }

    @Override
    public boolean isFavoritesSupported() {
        return false;
    }

    @Override
    public boolean shouldProcessAfterDelay() {
        return true;
    }

    @Override
    public NotificationCategory getNotificationCategory() {
        return NotificationCategory.NOTIFICATION_TYPE_UBER;
    }
}
