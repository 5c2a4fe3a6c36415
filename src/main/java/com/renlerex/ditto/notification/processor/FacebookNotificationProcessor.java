/*
 * Processes Facebook notifications: ongoing ones are rejected and the rest are processed after a
 * delay. extractNotificationFromActiveNotifications picks the first active notification from the
 * given package. No sender details are extracted and favorites are unsupported.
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

public class FacebookNotificationProcessor extends NotificationProcessor {

    private static final String TAG = FacebookNotificationProcessor.class.getSimpleName();

    @Override
    public boolean isValidNotification(Context context, StatusBarNotification sbn) {

        // Ongoing notifications are not treated as valid.
        if (sbn.isOngoing()) {
            LogHelper.logD(TAG, "This is a ongoing facebook event, not a valid notification ");
            return false;
        }

        return true;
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
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StatusBarNotification extractNotificationFromActiveNotifications(Context context, String packageName, StatusBarNotification[] activeSbn) {
        StatusBarNotification fbSbn = null;
        if (activeSbn == null) {
            LogHelper.logD(TAG, "Active notifications are null");
        } else {
            // Takes the first match in array order and stops, unlike EmailProcessor, which prefers
            // a second match. Returns null for a null array or when nothing matches.
            for (StatusBarNotification noti : activeSbn) {
                String sbnSenderPackage = noti.getPackageName();
                if (TextUtils.isEmpty(sbnSenderPackage)) {
                    LogHelper.logD(TAG, "Package name of notification is empty, ignore notification");
                    continue;
                }
                if (sbnSenderPackage.equals(packageName)) {
                    fbSbn = noti;
                    break;
                }
            }
        }

        return fbSbn;
    }

    /**
     * Returns an empty bundle, not null, so the record has a sender bundle with no keys in it.
     */
    @Override
    public Bundle getSenderInfo(StatusBarNotification notification) {
        return new Bundle();
    }

    @Override
    public NotificationCategory getNotificationCategory() {
        return NotificationCategory.NOTIFICATION_TYPE_FACEBOOK;
    }
}
