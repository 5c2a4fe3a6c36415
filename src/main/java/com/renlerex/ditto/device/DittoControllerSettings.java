/*
 * Static helpers answer whether device features are on: the master notification switch, per-app
 * notification categories, tether, the alarm slots, the timer and do-not-disturb. They do this by
 * passing each question to the preference store, the category factory or the timer utilities, and
 * they also build default notification records. The class holds no state of its own, so every
 * answer is read fresh from the helpers it calls. canDittoVibrate combines the master switch with
 * the manual and scheduled do-not-disturb checks. The default records copy each
 * NotificationCategory's own default vibration type and enabled flag.
 */
package com.renlerex.ditto.device;

import android.content.Context;
import android.support.annotation.NonNull;

import com.renlerex.ditto.R;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.model.NotificationCategoryFactory;
import com.renlerex.ditto.model.NotificationObject;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.utils.TetherUtils;

import java.util.ArrayList;
import java.util.List;

public class DittoControllerSettings{



    public static boolean isNotificationSettingActive(Context context) {
        return DittoPreferences.isNotificationSettingActive(context);
    }

    /**
     * Walks the categories in declaration order and looks only at app categories. It stops at the
     * first enabled one, so later categories are never queried. The result is false when no app
     * category is enabled or when no category is an app category.
     */
    public static boolean isAnyAppNotificationSettingActive(@NonNull Context context) {
        boolean isAnyAppSettingActive = false;

        for (NotificationCategory category : NotificationCategory.values()) {
            if (category.isApp()) {
                if(NotificationCategoryFactory.isNotificationEnabled(context,category)) {
                    isAnyAppSettingActive = true;
                    break;
                }
            }
        }

        return isAnyAppSettingActive;
    }

    /**
     * Hard-coded to true, with no preference lookup behind it.
     */
    public static boolean isDefaultNotificationsActive() {
        return true;
    }

    /**
     * Vibration needs the master switch on, no running do-not-disturb timer and no scheduled
     * do-not-disturb. For example, switch on and a do-not-disturb timer running gives false. The
     * && short-circuits, so the two do-not-disturb checks are never made while the switch is off.
     */
    public static boolean canDittoVibrate(Context context) {
        boolean canVibrate = isNotificationSettingActive(context);
        // Not on DND mode
        canVibrate = canVibrate && !isDndSettingActive(context);
        // Not on Scheduled DND mode
        canVibrate = canVibrate && !isScheduledDndSettingActive(context);

        return canVibrate;
    }

    /**
     * True when either the stored tether category is enabled or the phone-side tether check
     * reports it enabled, so turning off only one of them leaves this true.
     */
    public static boolean isTetherSettingActive(@NonNull Context context) {
        return DittoDataWrapper.isNotificationEnabled(context, NotificationCategory.NOTIFICATION_TYPE_TETHER) ||
                TetherUtils.isPhoneTetherEnabled(context);

    }

    public static boolean isAlarmSettingActive(@NonNull Context context,@NonNull TimerUtils.TimerType type) {
        return TimerUtils.isTimerRunning(context, type);
    }

    /**
     * Checks only the three alarm slots 0, 1 and 2. The timer and do-not-disturb timer types are
     * not part of this answer.
     */
    public static boolean isAnyAlarmSettingActive(@NonNull Context context) {
        return (TimerUtils.isTimerRunning(context, TimerUtils.TimerType.TYPE_ALARM_0)
                || TimerUtils.isTimerRunning(context, TimerUtils.TimerType.TYPE_ALARM_1)
                || TimerUtils.isTimerRunning(context, TimerUtils.TimerType.TYPE_ALARM_2));
    }

    public static boolean isTimerSettingActive(Context context) {
        return TimerUtils.isTimerRunning(context, TimerUtils.TimerType.TYPE_TIMER);
    }

    public static boolean isDndSettingActive(Context context){
        return TimerUtils.isTimerRunning(context, TimerUtils.TimerType.TYPE_DO_NOT_DISTURB);
    }


    public static boolean isScheduledDndSettingActive(Context context){
        return TimerUtils.isScheduledDndRunning(context);
    }

    public static boolean activateNotificationSetting(Context context,boolean active) {
        return DittoPreferences.activateNotificationSetting(context, active);
    }

    public static boolean activateFavourites(Context context,boolean active) {
        return DittoPreferences.activateFavourites(context,active);
    }

    public static boolean isFavouritesActive(Context context) {
        // Hands getFavoritesDefaultMode() (false) to the preference lookup as the default value.
        return DittoPreferences.isFavouritesActive(context, getFavoritesDefaultMode());
    }

    public static String getDefaultTimerExpiredMessage(Context context) {
        return context.getResources().getString(R.string.timer_default_message);
    }

    public static String getDefaultAlarmExpiredMessage(Context context) {
        return context.getResources().getString(R.string.alarm_expired_message);
    }

    public static boolean getFavoritesDefaultMode() {
        return false;
    }

    /**
     * Builds a fresh list with one record per category, skipping TEST and ALARM. Current vibration
     * type and enabled flag start equal to the defaults, and extra data starts as an empty string.
     */
    public static List<NotificationObject> getDefNotifSettings() {
        List<NotificationObject> defaultsList = new ArrayList<>();
        for (NotificationCategory category : NotificationCategory.values()) {
            switch (category) {
                case NOTIFICATION_TYPE_TEST:
                case NOTIFICATION_TYPE_ALARM:
                    // Ignore
                    break;
                default:
                    NotificationObject notificationObject = new NotificationObject();
                    notificationObject.setCategory(category);
                    notificationObject.setDefaultVibType(category.getDefaultVibrationType());
                    notificationObject.setDefaultEnabled(category.isDefaultEnabled());
                    notificationObject.setCurrentVibType(category.getDefaultVibrationType());
                    notificationObject.setEnabled(category.isDefaultEnabled());
                    notificationObject.setExtraData("");
                    defaultsList.add(notificationObject);
                    break;
            }
        }
        return defaultsList;
    }

    /**
     * Fills the same fields as getDefNotifSettings, but for a single category. It also accepts
     * TEST and ALARM, which that list leaves out.
     */
    public static NotificationObject getDefaultNotificationObject(NotificationCategory category) {
        NotificationObject notificationObject = new NotificationObject();
        notificationObject.setCategory(category);
        notificationObject.setDefaultVibType(category.getDefaultVibrationType());
        notificationObject.setDefaultEnabled(category.isDefaultEnabled());
        notificationObject.setCurrentVibType(category.getDefaultVibrationType());
        notificationObject.setEnabled(category.isDefaultEnabled());
        notificationObject.setExtraData("");
        return notificationObject;
    }


}
