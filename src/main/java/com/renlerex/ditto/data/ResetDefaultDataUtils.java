/*
 * Restores the app to factory defaults. It resets per-category notification settings from the
 * default list supplied by DittoControllerSettings, deletes saved favourite contacts and clears
 * stored preferences. It also cancels the alarm, do-not-disturb and timer schedules and turns
 * phone tethering off. resetToFactoryDefaults is the public entry point, and each of the two
 * private helpers walks the same default list, one writing each category's default vibration type
 * and the other its default enabled state.
 */
package com.renlerex.ditto.data;

import android.content.Context;

import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoControllerSettings;
import com.renlerex.ditto.model.NotificationObject;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.utils.TetherUtils;

import java.util.List;

public class ResetDefaultDataUtils {
    private static final String TAG = ResetDefaultDataUtils.class.getSimpleName();

    /**
     * For each default NotificationObject, writes its default vibration type back under its
     * category, replacing whatever the user had chosen.
     */
    private static void updateVibrationPatternsToDefault(Context context) {
        List<NotificationObject> notifications = DittoControllerSettings.getDefNotifSettings();
        for (NotificationObject notificationObject : notifications) {
            DittoDataWrapper.setNotificationVibrationType(context,
                    notificationObject.getCategory(), notificationObject.getDefVibType());
        }
    }

    /**
     * Restores each category's enabled flag from its default, then clears the stored notification
     * setting and the favourites mode preference.
     */
    private static void updateNotificationsModeToDefault(Context context) {
        List<NotificationObject> notifications = DittoControllerSettings.getDefNotifSettings();

        for (NotificationObject notificationObject : notifications) {
            DittoDataWrapper.setNotificationEnabled(context, notificationObject.getCategory(),
                    notificationObject.isDefaultEnabled());
        }

        DittoPreferences.clearNotificationSetting(context);
        DittoPreferences.clearFavouritesMode(context);
    }

    /**
     * Each of the three alarm slots is cleared by separate calls for its message, its scheduled
     * timer and its last set time, so a new alarm type would need a call in each of those groups.
     */
    public static void resetToFactoryDefaults(Context context) {
        updateVibrationPatternsToDefault(context);
        updateNotificationsModeToDefault(context);
        DittoDataWrapper.deleteAllFavoriteContacts(context);
        DittoPreferences.clearPreferredDelay(context);
        DittoPreferences.clearTimerMessage(context);
        DittoPreferences.clearAlarmMessage(context, TimerUtils.TimerType.TYPE_ALARM_0);
        DittoPreferences.clearAlarmMessage(context, TimerUtils.TimerType.TYPE_ALARM_1);
        DittoPreferences.clearAlarmMessage(context, TimerUtils.TimerType.TYPE_ALARM_2);
        // Cancelling the scheduled timers is a separate step from clearing their stored messages
        // and times, so both are needed to leave no alarm, timer or do-not-disturb pending.
        TimerUtils.cancelTimer(context, TimerUtils.TimerType.TYPE_ALARM_0);
        TimerUtils.cancelTimer(context, TimerUtils.TimerType.TYPE_ALARM_1);
        TimerUtils.cancelTimer(context, TimerUtils.TimerType.TYPE_ALARM_2);
        TimerUtils.cancelTimer(context, TimerUtils.TimerType.TYPE_DO_NOT_DISTURB);
        TimerUtils.cancelTimer(context, TimerUtils.TimerType.TYPE_TIMER);
        // The scheduled do-not-disturb window is cleared as start time, end time and mode
        // together.
        DittoPreferences.clearScheduledDndEndTime(context);
        DittoPreferences.clearScheduledDndStartTime(context);
        DittoPreferences.clearScheduledDndMode(context);
        DittoPreferences.clearDeviceTitle(context);
        DittoPreferences.clearAlarmLastSetTime(context, TimerUtils.TimerType.TYPE_ALARM_0);
        DittoPreferences.clearAlarmLastSetTime(context, TimerUtils.TimerType.TYPE_ALARM_1);
        DittoPreferences.clearAlarmLastSetTime(context, TimerUtils.TimerType.TYPE_ALARM_2);
        DittoPreferences.clearDndDefaultTime(context);
        DittoPreferences.clearTimerDefaultTime(context);
        TetherUtils.setPhoneTetherEnabled(context, false);
    }

}
