/*
 * Screens out missed-call notifications for its category, both when validating one notification
 * and when choosing one from the active list. A notification counts as a missed call when its
 * title extra contains a string resource, or equals it ignoring case. isValidNotification runs
 * this check only on API 19 and later, while the active-list lookup always runs it. Sender details
 * are empty, favorites are off, and processing is requested after a delay.
 */
package com.renlerex.ditto.notification.processor;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.renlerex.ditto.R;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.utils.DeviceUtils;

public class WhatsAppNotificationProcessor extends NotificationProcessor {
    private static final String TAG = WhatsAppNotificationProcessor.class.getSimpleName();

    @Override
    public boolean isValidNotification(Context context, StatusBarNotification sbn) {
        boolean isValidNotification = true;
        // Before KitKat the missed-call check is skipped, because notification extras are
        // unavailable, so every notification is valid there.
        if (DeviceUtils.isAtleastKitkat() && isMissedCallNotification(context, sbn)) {
            LogHelper.logD(TAG, "Missed call notification. Hence, must not send notification");
            isValidNotification = false;
        } else {
            LogHelper.logD(TAG, "Valid notification");
        }

        return isValidNotification;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StatusBarNotification extractNotificationFromActiveNotifications(Context context, String packageName,
                                                                            StatusBarNotification[] statusBarNotifications) {
        StatusBarNotification statusBarNotification = null;
        if (statusBarNotifications == null) {
            LogHelper.logD(TAG, "Active notifications are null");
        } else {
            for (StatusBarNotification notification : statusBarNotifications) {
                String packName = notification.getPackageName();
                // Entries with a null or empty package name are logged and skipped.
                if (TextUtils.isEmpty(packName)) {
                    LogHelper.logD(TAG, "Package name of notification is empty, ignore notification");
                } else if (packName.equals(packageName)) {
                    // Missed call notifications are skipped
                    if (!isMissedCallNotification(context, notification)) {
                        statusBarNotification = notification;
                        // Stopping here keeps the first match that is not a missed call. A
                        // missed-call entry does not end the loop, so a later notification from
                        // the same package can still be picked. If every match is a missed call,
                        // the result stays null.
                        break;
                    }
                }
            }
        }

        // Null when the array is null or no acceptable match was found.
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
        return NotificationCategory.NOTIFICATION_TYPE_WHATSAPP;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isMissedCallNotification(Context context, StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        String notificationMessage = context.getResources().getString(R.string.whatsapp_missed_call_text);
        String title = extras.getString(Notification.EXTRA_TITLE);
        LogHelper.logD(TAG, "Title: " + title);
        // contains is case-sensitive, while equalsIgnoreCase covers an exact match in any letter
        // case. A title that holds the text in a different case alongside other words does not
        // match. A missing or empty title never counts as a missed call.
        return !TextUtils.isEmpty(title) && (title.contains(notificationMessage) || title.equalsIgnoreCase(notificationMessage));
    }
}
