/*
 * Handles email notifications: it picks the record to use from the active notifications, asks for
 * delayed processing, and derives the sender string by a method chosen by API level. Lollipop and
 * later read the notification title, except Outlook, which uses its own text parsing. KitKat uses
 * per-app parsing of text lines and ticker text, and earlier versions use the raw ticker text. The
 * sender is stored under the email key when Utils.isValidEmail accepts it and under the name key
 * otherwise; a null bundle means no sender was found.
 */
package com.renlerex.ditto.notification.processor;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.notification.DittoNotificationManager;
import com.renlerex.ditto.notification.NotificationUserDetailsParser;
import com.renlerex.ditto.ui.utils.Utils;
import com.renlerex.ditto.utils.DeviceUtils;

public class EmailProcessor extends NotificationProcessor {
    
    private static final String TAG = EmailProcessor.class.getSimpleName();

    @Override
    public boolean isValidNotification(Context context, StatusBarNotification sbn) {
        return true;
    }

    /**
     * Returns null when the array is null or no entry matches packageName. Example: matches at
     * positions 3, 5 and 8 put 3 in slot 0 and 5 in slot 1, the loop stops, and 5 is returned.
     * With a single match, that one is returned.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StatusBarNotification extractNotificationFromActiveNotifications(Context context, String packageName,
                                                                            StatusBarNotification[] activeSbn) {
        StatusBarNotification newEmailSbn = null;
        StatusBarNotification orderedEmailArray[] = null;
        if (activeSbn == null) {
            LogHelper.logD(TAG, "Active notifications are null");
        } else {
            // Keeps the first two notifications of the package; the second one wins.
            orderedEmailArray = new StatusBarNotification[2];
            for (StatusBarNotification noti : activeSbn) {
                String notiSender = noti.getPackageName();
                // Records with an empty package name are skipped before equals is called on them.
                if (TextUtils.isEmpty(notiSender)) {
                    LogHelper.logD(TAG, "Package name of notification is empty, ignore notification");
                    continue;
                }
                if (notiSender.equals(packageName)) {
                    if (orderedEmailArray[0] == null) {
                        LogHelper.logD(TAG, "Adding notification in ordered emails at position 0");
                        orderedEmailArray[0] = noti;
                    } else if (orderedEmailArray[1] == null) {
                        LogHelper.logD(TAG, "Adding notification in ordered emails at position 1");
                        orderedEmailArray[1] = noti;
                        break;
                    }
                }
            }

            if (orderedEmailArray[1] != null) {
                newEmailSbn = orderedEmailArray[1];
            } else if (orderedEmailArray[0] != null) {
                newEmailSbn = orderedEmailArray[0];
            } else {
                LogHelper.logD(TAG, "Empty email NotificationUtil");
            }
        }

        return newEmailSbn;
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
    public Bundle getSenderInfo(StatusBarNotification notification) {
        String sender = null;
        Bundle senderInfo = null;

        // The checks run from the newest version down, so a Lollipop device never takes the KitKat
        // branch.
        if (DeviceUtils.isAtleastLollipop()) {
            sender = getSenderForLollipop(notification);
        } else if (DeviceUtils.isAtleastKitkat()) {
            sender = getSenderForKitkat(notification);
        } else {
            sender = getSenderForPreKitkat(notification);
        }

        if (TextUtils.isEmpty(sender)) {
            LogHelper.logD(TAG, "Text for notification is null. Not notifying to manager.");
        } else {
            String key;
            if (Utils.isValidEmail(sender)) {
                key = DittoNotificationManager.EXTRA_EMAIL;
            } else {
                key = DittoNotificationManager.EXTRA_NAME;
            }
            senderInfo = new Bundle();
            senderInfo.putString(key, sender);
        }

        return senderInfo;
    }

    /**
     * Uses the whole ticker text as the sender, and returns null for a null record or an empty
     * ticker.
     */
    private String getSenderForPreKitkat(StatusBarNotification notification) {
        String text = null;
        String sender = null;
        if (notification != null) {
            CharSequence tickerText = notification.getNotification().tickerText;
            if (!TextUtils.isEmpty(tickerText)) {
                text = tickerText.toString();
            }
            if (!TextUtils.isEmpty(text)) {
                LogHelper.logD(TAG, "Ticker text not empty : " + text + " notifying email received");
                sender = text;
            }
        }

        return sender;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getSenderForKitkat(StatusBarNotification sbn) {

        String sender = null;

        // Checks for a null record or missing extras before calling the parser helpers, which read
        // extras without checking.
        if (sbn == null || sbn.getNotification().extras == null) {
            LogHelper.logD(TAG, "Bundle extras is null for default/gmail message");
            return sender;
        }

        String senderPackage = sbn.getPackageName();
        Notification notification = sbn.getNotification();

        // The Samsung S5 package and the default email package share one parser. Packages not
        // listed leave sender null, so getSenderInfo returns null for them.
        if (senderPackage.equals(NotificationCategory.PACKAGE_NAME_GMAIL)) {
            sender = NotificationUserDetailsParser.getSenderForGmailKitkat(notification);
        } else if (senderPackage.equals(NotificationCategory.PACKAGE_NAME_DEFAULT_EMAIL_SAMSUNG_S5)) {
            sender = NotificationUserDetailsParser.getSenderForDefaultEmailKitkat(notification);
        } else if (senderPackage.equals(NotificationCategory.PACKAGE_NAME_DEFAULT_EMAIL)) {
            sender = NotificationUserDetailsParser.getSenderForDefaultEmailKitkat(notification);
        } else if (senderPackage.equals(NotificationCategory.PACKAGE_NAME_OUTLOOK)) {
            sender = NotificationUserDetailsParser.getOutlookSenderAddress(notification);
        }

        LogHelper.logD(TAG, "Sending notification for : " + senderPackage + " User: " + sender);
        return sender;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getSenderForLollipop(StatusBarNotification sbn) {
        String sender = null;

        if (sbn == null || sbn.getNotification().extras == null) {
            LogHelper.logD(TAG, "Bundle extras is null for default/gmail message");
            return sender;
        }

        String senderPackage = sbn.getPackageName();
        Notification notification = sbn.getNotification();

        // Gmail and both default email packages use the title, Outlook keeps its text-and-colon
        // parsing, and any other package gives null.
        if (senderPackage.equals(NotificationCategory.PACKAGE_NAME_GMAIL) || senderPackage.equals(NotificationCategory.PACKAGE_NAME_DEFAULT_EMAIL) ||
                senderPackage.equals(NotificationCategory.PACKAGE_NAME_DEFAULT_EMAIL_SAMSUNG_S5)) {
            sender = NotificationUserDetailsParser.getSenderForLollipop(notification);
        } else if (senderPackage.equals(NotificationCategory.PACKAGE_NAME_OUTLOOK)) {
            sender = NotificationUserDetailsParser.getOutlookSenderAddress(notification);
        }
        return sender;
    }

    @Override
    public NotificationCategory getNotificationCategory() {
        return NotificationCategory.NOTIFICATION_TYPE_EMAIL;
    }
}
