/*
 * Posts and clears status-bar notifications for expired alarms and the countdown timer. Each alarm
 * slot and the timer has a fixed notification ID, so a new expiry replaces that slot's earlier
 * notification and the remove methods can cancel it by ID. Message text comes from
 * getTimerMessage, which falls back to a default when the user has set none. getNotification
 * builds every notification with a content intent that opens SplashScreenActivity. An alarm
 * notification gets a Cancel action routed to DittoService only when its saved timer has a snooze
 * time.
 */
package com.renlerex.ditto.ui.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.renlerex.ditto.R;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoControllerSettings;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.DittoTimer;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.SplashScreenActivity;
import com.renlerex.ditto.utils.DeviceUtils;

public class NotificationBarUtils {

    private final static String TAG = NotificationBarUtils.class.getSimpleName();

    /**
     * Notification IDs, one per alarm slot plus the timer and the connection status; they must
     * stay distinct, or one notification would replace another.
     */
    private static final int ALARM_0_NOTIFICATION_ID = 102;
    private static final int ALARM_1_NOTIFICATION_ID = 103;
    private static final int ALARM_2_NOTIFICATION_ID = 104;
    private static final int TIMER_NOTIFICATION_ID = 105;
    private static final int CONNECTION_STATUS_NOTIFICATION_ID = 1001;
    /**
     * Request code of the content intent; every notification shares it, so all of them point to
     * one PendingIntent.
     */
    private static final int REQUEST_CODE = 101;


    /**
     * Posts the notification when the app is in the background, or whenever the saved timer has a
     * snooze time above zero; with the app in front and no snooze, nothing is posted. For example,
     * TYPE_ALARM_1 with snooze 5 posts ID 103 with a Cancel action even in the foreground.
     */
    public static void onAlarmExpired(@NonNull final Context context, @NonNull final TimerUtils.TimerType timerType) {
        LogHelper.logD(TAG, "Alarm timer expired");
        String contentText = getTimerMessage(timerType, context);

        DittoTimer savedTimer = DittoDataWrapper.getSavedTimer(context, timerType);
        if (!DittoApplication.isApplicationInForeGround() || (savedTimer != null && savedTimer.getSnoozeTime() > 0)) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Starts at the slot-0 ID, so a type outside the three alarm cases is posted under
            // ALARM_0_NOTIFICATION_ID.
            int alarmId = ALARM_0_NOTIFICATION_ID;
            switch (timerType) {
                case TYPE_ALARM_0:
                    alarmId = ALARM_0_NOTIFICATION_ID;
                    break;

                case TYPE_ALARM_1:
                    alarmId = ALARM_1_NOTIFICATION_ID;
                    break;

                case TYPE_ALARM_2:
                    alarmId = ALARM_2_NOTIFICATION_ID;
                    break;

            }
            NotificationCompat.Action action = null;
            if (savedTimer != null && savedTimer.getSnoozeTime() > 0) {
                // The saved timer and this alarm's notification ID are handed to DittoService to
                // build the Cancel intent.
                Intent cancelAlarmIntent = DittoService.getCancelAlarmIntent(context, savedTimer, alarmId);
                // One request code per alarm (its notification ID), so FLAG_UPDATE_CURRENT keeps
                // each alarm's own extras in its Cancel action.
                PendingIntent pendingCancelAlarmIntent = PendingIntent.getService(context, alarmId, cancelAlarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                action =
                        new NotificationCompat.Action(R.drawable.ic_action_notify_cancel,
                                context.getString(R.string.cancel_alarm), pendingCancelAlarmIntent);
            }

            // Auto-cancel is on and ongoing is off, so tapping the body opens the app and
            // dismisses the notification.
            notificationManager.notify(alarmId,
                    NotificationBarUtils.getNotification(context, contentText, true, false, action));
        }
    }

    public static void onBatteryReported(@NonNull final Context context, final int batteryStatus) {
    }


    /**
     * Same notification, without an action button.
     */
    private static Notification getNotification(Context context, String contentText, boolean autoCancel, boolean hasOngoing) {
        return getNotification(context, contentText, autoCancel, hasOngoing, null);
    }

    /**
     * Builds a notification titled with the alarm title string and showing contentText; tapping it
     * launches SplashScreenActivity as a launcher MAIN intent. autoCancel and hasOngoing pass
     * straight to the builder, and action is added only when it is non-null.
     */
    private static Notification getNotification(Context context, String contentText, boolean autoCancel, boolean hasOngoing,
                                                NotificationCompat.Action action) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.alarm_notification_large_icon);

        final Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                context)
                .setContentTitle(context.getResources().getString(R.string.alarm_notification_title)).setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setLargeIcon(icon).setAutoCancel(autoCancel)
                .setOngoing(hasOngoing).setSmallIcon(R.drawable.notification_small_icon);

        if (action != null) {
            notificationBuilder.addAction(action);
        }

        // setting small icon color for Devices running Lollipop.
        if (DeviceUtils.isAtleastLollipop()) {
            setNotificationColor(context, notificationBuilder);
        }
        return notificationBuilder.build();
    }

    /**
     * Called only on Lollipop or newer, hence the TargetApi annotation. It swaps in the Lollipop
     * small icon, replacing the one set in getNotification, and tints it with the
     * notification_icon_color resource.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void setNotificationColor(Context context, NotificationCompat.Builder builder) {
        builder.setSmallIcon(R.drawable.notification_small_icon_lollipop);
        int notificationColor = context.getResources().getColor(R.color.notification_icon_color);

        builder.setColor(notificationColor);

    }

    /**
     * Unlike alarms, the timer is notified only while the app is in the background, and it never
     * carries an action; a new expiry replaces the previous one under TIMER_NOTIFICATION_ID.
     */
    public static void onCountdownTimerExpired(Context context) {
        LogHelper.logD(TAG, "Countdown timer expired");

        String contentText = getTimerMessage(TimerUtils.TimerType.TYPE_TIMER, context);

        if (!DittoApplication.isApplicationInForeGround()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(TIMER_NOTIFICATION_ID, NotificationBarUtils.getNotification(context, contentText, true, false));
        }
    }

    /**
     * Cancels every notification ID defined here; cancelling an ID that is not showing has no
     * effect.
     */
    public static void removeNotifications(Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ALARM_0_NOTIFICATION_ID);
        notificationManager.cancel(ALARM_1_NOTIFICATION_ID);
        notificationManager.cancel(ALARM_2_NOTIFICATION_ID);
        notificationManager.cancel(TIMER_NOTIFICATION_ID);

        boolean showConnectionDevelopment = false;
        if (!showConnectionDevelopment) {
            notificationManager.cancel(CONNECTION_STATUS_NOTIFICATION_ID);
        }
    }

    /**
     * Cancels only the given alarm slot; TYPE_TIMER and any other type match no case and leave all
     * notifications in place.
     */
    public static void removeAlarmNotification(@NonNull Context context, @NonNull TimerUtils.TimerType alarmType) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        switch (alarmType) {
            case TYPE_ALARM_0:
                notificationManager.cancel(ALARM_0_NOTIFICATION_ID);
                break;

            case TYPE_ALARM_1:
                notificationManager.cancel(ALARM_1_NOTIFICATION_ID);
                break;

            case TYPE_ALARM_2:
                notificationManager.cancel(ALARM_2_NOTIFICATION_ID);
                break;
        }
    }

    /**
     * Returns the user's message for the alarm slot or the timer, or the controller's default when
     * the stored one is null or empty. Any type outside these cases returns null.
     */
    public static String getTimerMessage(TimerUtils.TimerType timerType, Context context) {
        String contentText = null;
        switch (timerType) {
            case TYPE_ALARM_0:
            case TYPE_ALARM_1:
            case TYPE_ALARM_2:
                contentText = DittoPreferences.getAlarmMessage(context, timerType);
                if (TextUtils.isEmpty(contentText)) {
                    contentText = DittoControllerSettings.getDefaultAlarmExpiredMessage(context);
                }
                break;

            case TYPE_TIMER:
                contentText = DittoPreferences.getTimerMessage(context);
                if (TextUtils.isEmpty(contentText))
                    contentText = DittoControllerSettings.getDefaultTimerExpiredMessage(context);
                break;
        }
        return contentText;
    }

    public static void sendDeviceDisconnectedNotification(Context context) {
        boolean showConnectionDevelopment = false;
        if (showConnectionDevelopment) {
            String contentText = context.getResources().getString(R.string.ditto_disconnected_message);
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(CONNECTION_STATUS_NOTIFICATION_ID,
                    NotificationBarUtils.getNotification(context, contentText, false, showConnectionDevelopment));
        }
    }

    public static void sendDeviceConnectedNotification(Context context) {
        boolean showConnectionDevelopment = false;
        if (showConnectionDevelopment) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String contentText = context.getResources().getString(R.string.ditto_connected_message);
            notificationManager.notify(CONNECTION_STATUS_NOTIFICATION_ID,
                    NotificationBarUtils.getNotification(context, contentText, false, true));
        }
    }

}
