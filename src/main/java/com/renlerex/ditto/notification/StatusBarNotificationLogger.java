/*
 * Builds one multi-line debug dump of a StatusBarNotification and writes it with a single
 * LogHelper call. The text is assembled in one StringBuilder that is passed through two helpers.
 * The order is: the record's package, id, tag and post time; user, key and group key on Lollipop
 * and later; then the inner Notification's count, content intent, ticker and priority; and last
 * every extras entry and EXTRA_PEOPLE on KitKat and later. The Context parameter is not read.
 */
package com.renlerex.ditto.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.utils.DeviceUtils;

public class StatusBarNotificationLogger {

    private final static String TAG = StatusBarNotificationLogger.class.getSimpleName();

    public static void printStatusBarNotification(Context context, StatusBarNotification notification) {

        StringBuilder logInfo = new StringBuilder();
        logInfo.append("\n");
        logInfo.append("********* StatusBarNotification ********* ");
        logInfo.append("\n");
        logInfo.append("PackageName: " + notification.getPackageName());
        logInfo.append("\n");
        logInfo.append("The id supplied to NotificationManager: " + notification.getId());
        logInfo.append("\n");
        logInfo.append("The tag supplied to NotificationManager: " + notification.getTag());
        logInfo.append("\n");
        logInfo.append("Posted at (time): " + notification.getPostTime());

        printNotificationUserDetails(notification, logInfo);

        Notification noti = notification.getNotification();

        logInfo.append("\n");
        logInfo.append("********* Notification ********* ");
        logInfo.append("\n");
        logInfo.append("The number of events that this notification represents: " + noti.number);
        logInfo.append("\n");
        logInfo.append("The intent to execute when the expanded status entry is clicked: " + noti.contentIntent);
        logInfo.append("\n");
        logInfo.append("Text appearing in notification bar: " + noti.tickerText);
        logInfo.append("\n");
        logInfo.append("Priority " + noti.priority);

        logNotificationBundleData(logInfo, noti);

        LogHelper.logD(TAG, logInfo.toString());
    }

    /**
     * The runtime version check guards getUser, getKey and getGroupKey, which exist only from
     * Lollipop; the annotation alone only silences lint.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void printNotificationUserDetails(StatusBarNotification notification, StringBuilder logInfo) {
        if (DeviceUtils.isAtleastLollipop()) {
            logInfo.append("\n");
            logInfo.append("User: " + notification.getUser());
            logInfo.append("\n");
            logInfo.append(" A unique instance key for this notification record: " + notification.getKey());
            logInfo.append("\n");
            logInfo.append("Key indicating the group with which this message ranks: " + notification.getGroupKey());
        }
    }

    /**
     * Notification.extras exists only from KitKat, hence the check. Null extras add nothing to the
     * log.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void logNotificationBundleData(StringBuilder logInfo, Notification noti) {
        if (DeviceUtils.isAtleastKitkat()) {
            Bundle bundle = noti.extras;
            if (bundle != null) {
                logInfo.append("\n");
                for (String key : bundle.keySet()) {
                    // bundle.get returns any type, so each value is printed through string
                    // concatenation, with null shown as "null".
                    logInfo.append("Extra: " + key + " = \"" + bundle.get(key) + "\"");
                    logInfo.append("\n");
                }

                String[] people = bundle.getStringArray(Notification.EXTRA_PEOPLE);
                logInfo.append("\n");
                if (people != null) {
                    for (String person : people) {
                        // No separator is appended between people, so the entries run together on
                        // one line.
                        logInfo.append("People " + person);
                    }
                }
            }
        }
    }
}
