/*
 * Filters Facebook Messenger notifications on KitKat and later, rejecting those with an empty
 * title or a title that contains the chat heads title from resources. Before KitKat no check is
 * made and every notification passes. Processing is never delayed, favorites are unsupported and
 * no sender is extracted.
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

public class FBMessengerProcessor extends NotificationProcessor {

    private static final String TAG = FBMessengerProcessor.class.getSimpleName();

    @Override
    public boolean isValidNotification(Context context, StatusBarNotification sbn) {
        if (DeviceUtils.isAtleastKitkat()) {
            return isValidFbNotification(context, sbn);
        }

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

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isValidFbNotification(Context context, StatusBarNotification sbn) {

        // The check is a substring test against the app's string resource, so any title that
        // merely contains that text is rejected too.
        String chatHeadsNotificationTitle = context.getResources().getString(R.string.fb_messenger_chat_heads_title);
        String title = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE);

        if (!TextUtils.isEmpty(title) && !title.contains(chatHeadsNotificationTitle)) {
            return true;
        } else {
            LogHelper.logD(TAG, "Not sending the fb messenger notification, as it is a chat head notification");

            return false;
        }
    }


    @Override
    public Bundle getSenderInfo(StatusBarNotification notification) {
        // Returns null instead of an empty bundle, so no sender details are supplied.
        return null;
    }

    @Override
    public NotificationCategory getNotificationCategory() {
        return NotificationCategory.NOTIFICATION_TYPE_FB_MESSENGER;
    }
}
