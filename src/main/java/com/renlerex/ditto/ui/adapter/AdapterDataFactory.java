/*
 * Builds the item lists that the app's list adapters display: the controller option rows,
 * notification categories split into top-level, other-app and featured-app groups, and the
 * settings menu. Each method creates a new ArrayList on every call and reads the current enabled
 * states from DittoControllerSettings or NotificationCategoryFactory at that moment, so a list
 * reflects settings only as of when it was built and must be rebuilt to show later changes. The
 * notification lists are filtered from NotificationCategory.values() and then sorted, either by
 * category index or by localized title.
 */
package com.renlerex.ditto.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;

import com.renlerex.ditto.R;
import com.renlerex.ditto.device.DittoControllerSettings;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.model.NotificationCategoryFactory;
import com.renlerex.ditto.ui.adapter.model.MainListAdapterItem;
import com.renlerex.ditto.ui.adapter.model.NotificationListItem;
import com.renlerex.ditto.ui.adapter.model.SettingsListItem;
import com.renlerex.ditto.upgrade.UpgradeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdapterDataFactory {

    /**
     * Identifies what a controller row stands for; ControllerOptionsAdapter switches on it to give
     * SETTING_VIBRATE_NOW a test button instead of an indicator and to show a countdown for
     * SETTING_TIMER and SETTING_DO_NOT_DISTURB.
     */
    public enum ControllerSettingType {
        SETTING_NOTIFICATION,
        SETTING_APPS,
        SETTING_FAVORITES,
        SETTING_TETHER,
        SETTING_ALARM,
        SETTING_TIMER,
        SETTING_DO_NOT_DISTURB,
        SETTING_VIBRATE_NOW,
    }


    /**
     * Each row's on/off state is read once, here, from DittoControllerSettings, so a settings
     * change shows only after this list is rebuilt and handed to the adapter again.
     */
    public static List<MainListAdapterItem> getControllerOptions(@NonNull Context context) {

        List<MainListAdapterItem> controllerOptions = new ArrayList<MainListAdapterItem>();

        MainListAdapterItem notificationOptions = new MainListAdapterItem(
                ControllerSettingType.SETTING_NOTIFICATION,
                R.string.master_controller_notification_setting,
                -1,
                R.drawable.notification_icon,
                DittoControllerSettings.isNotificationSettingActive(context),
                false
        );

        MainListAdapterItem appOptions = new MainListAdapterItem(
                ControllerSettingType.SETTING_APPS,
                R.string.master_controller_notification_apps,
                -1,
                R.drawable.app_icon,
                DittoControllerSettings.isAnyAppNotificationSettingActive(context),
                false
        );

        MainListAdapterItem favoritesOptions = new MainListAdapterItem(
                ControllerSettingType.SETTING_FAVORITES,
                R.string.master_controller_favorites_option,
                -1,
                R.drawable.favourites_icon,
                DittoControllerSettings.isFavouritesActive(context),
                false
        );

        MainListAdapterItem tetherOptions = new MainListAdapterItem(
                ControllerSettingType.SETTING_TETHER,
                R.string.master_controller_tether_setting,
                -1,
                R.drawable.tether_icon,
                DittoControllerSettings.isTetherSettingActive(context),
                false
        );

        MainListAdapterItem alarmOptions = new MainListAdapterItem(
                ControllerSettingType.SETTING_ALARM,
                R.string.master_controller_alarm_setting,
                -1,
                R.drawable.alarms_icon,
                DittoControllerSettings.isAnyAlarmSettingActive(context),
                false
        );

        MainListAdapterItem timerOptions = new MainListAdapterItem(
                ControllerSettingType.SETTING_TIMER,
                R.string.master_controller_timer_setting,
                -1,
                R.drawable.timer_icon,
                DittoControllerSettings.isTimerSettingActive(context),
                false
        );

        // Vibrate now is always built with a literal false state; ControllerOptionsAdapter hides
        // its indicator and shows a test button, so this row works as an action rather than a
        // toggle.
        MainListAdapterItem vibrateNowOptions = new MainListAdapterItem(
                ControllerSettingType.SETTING_VIBRATE_NOW,
                R.string.master_controller_vibrate_now_setting,
                -1,
                R.drawable.vibrate_icon,
                false,
                false
        );

        // The add order is the display order, since nothing here sorts this list.
        controllerOptions.add(notificationOptions);
        controllerOptions.add(appOptions);
        controllerOptions.add(favoritesOptions);
        controllerOptions.add(tetherOptions);
        controllerOptions.add(alarmOptions);
        controllerOptions.add(timerOptions);
        controllerOptions.add(vibrateNowOptions);


        return controllerOptions;
    }

    /**
     * Only categories that report themselves as top-level are kept, each paired with its current
     * enabled state from NotificationCategoryFactory.
     */
    public static List<NotificationListItem> getNotificationOptions(@NonNull Context context) {
        List<NotificationListItem> result = new ArrayList<>();
        for (NotificationCategory category : NotificationCategory.values()) {
            if (category.isTopLevelCategory()) {
                NotificationListItem item = new NotificationListItem(category,
                        category.getTitleResId(),
                        NotificationCategoryFactory.isNotificationEnabled(context, category)

                );
                result.add(item);
            }
        }
        Collections.sort(result, new Comparator<NotificationListItem>() {
            @Override
            public int compare(NotificationListItem lhs, NotificationListItem rhs) {
                // Ascending by category index: with lhs index 4 and rhs index 2 the result is 2,
                // which is positive, so the index-2 item sorts first.
                return lhs.category.getIndex() - rhs.category.getIndex();
            }
        });
        return result;
    }

    /**
     * Keeps enabled app categories that are not featured; getFeaturedOtherAppsNotificationOptions
     * keeps the featured ones under the same other two tests, so the two lists never share a
     * category.
     */
    public static List<NotificationListItem> getOtherAppsNotificationOptions(@NonNull final Context context) {
        List<NotificationListItem> result = new ArrayList<>();
        for (NotificationCategory category : NotificationCategory.values()) {
            // Add only if it's defined in the NotificationCategory enum && should be shown
            if (category.isEnabled() && category.isApp() && !category.isFeatured()) {
                NotificationListItem item = new NotificationListItem(category,
                        category.getTitleResId(),
                        NotificationCategoryFactory.isNotificationEnabled(context, category));
                result.add(item);
            }
        }
        Collections.sort(result, new Comparator<NotificationListItem>() {
            @Override
            public int compare(NotificationListItem lhs, NotificationListItem rhs) {
                // Titles are resolved through the context on every comparison, so the order
                // follows the current locale's strings rather than enum order.
                String lhsTitle = context.getString(lhs.category.getTitleResId());
                String rhsTitle = context.getString(rhs.category.getTitleResId());
                // Case is ignored, so "apple" sorts before "Banana"; a plain compareTo would put
                // "Banana" first because uppercase letters come before lowercase ones.
                return lhsTitle.compareToIgnoreCase(rhsTitle);
            }
        });
        return result;
    }

    public static List<NotificationListItem> getFeaturedOtherAppsNotificationOptions(@NonNull final Context context) {
        List<NotificationListItem> result = new ArrayList<>();
        for (NotificationCategory category : NotificationCategory.values()) {
            // Add only if it's defined in the NotificationCategory enum && should be shown && Featured
            if (category.isEnabled() && category.isApp() && category.isFeatured()) {
                NotificationListItem item = new NotificationListItem(category,
                        category.getTitleResId(),
                        NotificationCategoryFactory.isNotificationEnabled(context, category));
                result.add(item);
            }
        }

        Collections.sort(result, new Comparator<NotificationListItem>() {
            @Override
            public int compare(NotificationListItem lhs, NotificationListItem rhs) {
                String lhsTitle = context.getString(lhs.category.getTitleResId());
                String rhsTitle = context.getString(rhs.category.getTitleResId());
                return lhsTitle.compareToIgnoreCase(rhsTitle);
            }
        });
        return result;
    }

    /**
     * Returns the settings menu rows in a fixed order; unlike the other builders it needs no
     * Context, because it reads no stored preferences.
     */
    public static List<SettingsListItem> getDittoSettingOptions() {
        List<SettingsListItem> result = new ArrayList<>();
        SettingsListItem deviceItem = new SettingsListItem(SettingsListItem.SettingOptions.SETTING_DEVICE_INFO,
                R.string.setting_device_info,
                true);
        result.add(deviceItem);
        SettingsListItem batteryItem = new SettingsListItem(SettingsListItem.SettingOptions.SETTING_BATTERY,
                R.string.setting_device_battery,
                false);
        result.add(batteryItem);
        SettingsListItem dndItem = new SettingsListItem(SettingsListItem.SettingOptions.SETTING_DO_NOT_DISTURB,
                R.string.dnd_header,
                true);
        result.add(dndItem);
        // The update row's title is picked when the list is built, from
        // UpgradeUtils.isUpdateAvailable(), so it switches to the update-available text only after
        // the list is rebuilt.
        SettingsListItem updateItem = new SettingsListItem(SettingsListItem.SettingOptions.SETTING_UPDATE,
                UpgradeUtils.isUpdateAvailable() ?
                        R.string.update_available_for_ditto :
                        R.string.master_controller_update_setting,
                true);
        result.add(updateItem);
        SettingsListItem registerItem = new SettingsListItem(SettingsListItem.SettingOptions.SETTING_REGISTER_DITTO,
                R.string.setting_register_ditto,
                true);
        result.add(registerItem);
        SettingsListItem resetItem = new SettingsListItem(SettingsListItem.SettingOptions.SETTING_RESET_DEFAULT,
                R.string.setting_reset_default,
                false);
        result.add(resetItem);
        SettingsListItem forgetDevice = new SettingsListItem(SettingsListItem.SettingOptions.SETTING_FORGET_DEVICE,
                R.string.setting_forget_device,
                false);
        result.add(forgetDevice);

        boolean showDeveloperOption = false;
        if (showDeveloperOption) {
            SettingsListItem devOptions = new SettingsListItem(SettingsListItem.SettingOptions.SETTING_DEVELOPER_OPTION,
                    R.string.setting_developer_options,
                    true);
            result.add(devOptions);
        }
        return result;
    }

    /**
     * Passes the category's own subtitle straight through.
     */
    public static String getVibrationSubtitle(NotificationCategory category) {
        return category.getSubtitle();
    }
}
