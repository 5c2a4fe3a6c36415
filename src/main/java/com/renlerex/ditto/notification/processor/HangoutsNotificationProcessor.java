/*
 * Handles Hangouts notifications, rejecting any that arrive within 750 ms of the last SMS time
 * recorded in DittoNotificationManager. Every other notification is accepted and handled without
 * delay, with an empty sender bundle and no favorites.
 */
package com.renlerex.ditto.notification.processor;

import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.notification.DittoNotificationManager;

public class HangoutsNotificationProcessor extends NotificationProcessor {

    /**
     * In milliseconds; compared with System.currentTimeMillis minus the stored SMS time.
     */
    private static final long INTERVAL_FROM_LAST_SMS = 750;

    private static final String TAG = HangoutsNotificationProcessor.class.getSimpleName();

    @Override
    public boolean isValidNotification(Context context, StatusBarNotification sbn) {

        return !isSMSNotification();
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
        return NotificationCategory.NOTIFICATION_TYPE_HANGOUTS;
    }

    // Treats a notification that arrives shortly after an SMS as that SMS.
    private boolean isSMSNotification() {
        long currentTime = System.currentTimeMillis();
        long messageReceivedTime = DittoNotificationManager.getLastSmsReceivedTime();

        // Example: an SMS recorded at 10,000 ms and a check at 10,500 give 500, which is below
        // 750, so the notification counts as the SMS and is invalid. At 10,800 the gap is 800 and
        // the notification is valid. With no SMS recorded, the stored 0 makes the gap very large.
        long diffMs = currentTime - messageReceivedTime;

        LogHelper.logD(TAG, "Time interval from sms received " + diffMs);
        if (diffMs < INTERVAL_FROM_LAST_SMS) {
            return true;
        }
        return false;
    }
}
