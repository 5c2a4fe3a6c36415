/*
 * Processes text-message notifications. It finds the first active notification from the requested
 * package and treats every notification as valid. getSenderInfo derives a sender string from the
 * notification's title extra or ticker text and returns it in a bundle under the phone-number key
 * defined by DittoNotificationManager. Notifications are handled without delay, and favorites are
 * enabled.
 */
package com.renlerex.ditto.notification.processor;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.notification.DittoNotificationManager;

public class MmsProcessor extends NotificationProcessor {
    private static final String TAG = MmsProcessor.class.getSimpleName();

    @Override
    public StatusBarNotification extractNotificationFromActiveNotifications(@NonNull Context context,
                                                                                   @NonNull String packageName,
                                                                                   @Nullable StatusBarNotification[] activeNotifications) {
        StatusBarNotification notification = null;
        if (activeNotifications != null) {
            for (StatusBarNotification activeNotification : activeNotifications) {
                String notificationPackageName = activeNotification.getPackageName();
                // A null package name is skipped. The first notification from packageName in array
                // order is returned, or null when the array is null or nothing matches.
                if (notificationPackageName != null && notificationPackageName.equals(packageName)) {
                    notification = activeNotification;
                    break;
                }
            }
        }

        return notification;
    }

    @Override
    public boolean isValidNotification(Context context, StatusBarNotification sbn) {
        return true;
    }

    @Override
    public Bundle getSenderInfo(StatusBarNotification sbn) {
        String sender = null;
        if (sbn != null && sbn.getNotification() != null) {
            // Notification extras exist only from API 19, so on older releases the title lookup is
            // skipped and the ticker text is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Bundle extras = sbn.getNotification().extras;
                if (extras != null) {
                    sender = extras.getString(Notification.EXTRA_TITLE);
                }
            }

            // The fallback order is title, then ticker text, then an empty string. For example, a
            // notification with no title extra and a null tickerText yields "".
            if (sender == null) {
                sender = (sbn.getNotification().tickerText != null)
                        ? sbn.getNotification().tickerText.toString() : "";
            }
        } else {
            // A null StatusBarNotification or a null Notification also yields an empty sender, so
            // the bundle always holds a non-null string.
            sender = "";
        }

        LogHelper.logD(TAG, "MMS sender: " + sender);

        Bundle senderInfoBundle = new Bundle();
        // The key names a phone number, but the value is the raw title or ticker string and is not
        // parsed or checked as a number.
        senderInfoBundle.putString(DittoNotificationManager.EXTRA_PHONE_NUMBER, sender);
        return senderInfoBundle;
    }

    @Override
    public boolean shouldProcessAfterDelay() {
        return false;
    }

    @Override
    public boolean isFavoritesSupported() {
        return true;
    }

    @Override
    public NotificationCategory getNotificationCategory() {
        return NotificationCategory.NOTIFICATION_TYPE_TEXT;
    }
}
