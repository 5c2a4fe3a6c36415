/*
 * Filters clock notifications by comparing their title and text extras with string resources.
 * Otherwise it gives fixed answers: no sender details, no delay and no favorites.
 * isValidNotification delegates to isInvalidNotification, which reads the extras and passes the
 * title and text to isInvalidAlarmNotification for the resource comparison. Before API 19 no
 * extras are read, so every notification counts as valid.
 */
package com.renlerex.ditto.notification.processor;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.renlerex.ditto.R;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.utils.DeviceUtils;

public class SystemClockNotificationProcessor extends NotificationProcessor {
    private static final String TAG = SystemClockNotificationProcessor.class.getSimpleName();

    @Override
    public boolean isValidNotification(Context context, StatusBarNotification sbn) {
        // Short-circuit: before KitKat, isInvalidNotification is never called. On KitKat and
        // later, a notification is valid only when isInvalidNotification returns false.
        return !DeviceUtils.isAtleastKitkat() || !isInvalidNotification(context, sbn);
    }

    @Override
    public Bundle getSenderInfo(StatusBarNotification sbn) {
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
        return NotificationCategory.NOTIFICATION_TYPE_SYSTEM_CLOCK;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isInvalidNotification(Context context, StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        if (extras != null) {
            String title = extras.getString(Notification.EXTRA_TITLE);
            String text = extras.getString(Notification.EXTRA_TEXT);
            LogHelper.logD(TAG, "Title: " + title);
            LogHelper.logD(TAG, "Alarm Text: " + text);
            // Both strings must be non-empty before matching. A notification with a title but no
            // text, or with no extras at all, falls through to false and so counts as valid.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(text)
                    && isInvalidAlarmNotification(context, title, text)) {
                LogHelper.logD(TAG, "Valid alarm notification, Processing it");
                // Returning true here makes isValidNotification return false, so the matched
                // notification is rejected.
                return true;
            }
        }

        return false;
    }

    private boolean isInvalidAlarmNotification(Context context, String alarmNotificationTitle, String alarmText) {
        Resources resources = context.getResources();
        String timerTitle = resources.getString(R.string.timer_title);
        String alarmSnoozingTitle = resources.getString(R.string.alarm_snoozing_title);
        String upcomingAlarmTitle = resources.getString(R.string.upcoming_alarm_text);
        String alarmSnoozingText = resources.getString(R.string.alarm_snoozing_text);

        // Any one test is enough. The title equals the timer or upcoming-alarm resource, or it
        // contains the snoozing title, or the text contains the snoozing text. All comparisons are
        // case-sensitive, so a title that differs only in letter case does not match.
        return (alarmNotificationTitle.equals(timerTitle)
                || alarmNotificationTitle.contains(alarmSnoozingTitle)
                || alarmNotificationTitle.equals(upcomingAlarmTitle) || alarmText.contains(alarmSnoozingText));
    }
}
