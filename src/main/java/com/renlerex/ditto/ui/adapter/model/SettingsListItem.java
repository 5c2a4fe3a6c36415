/*
 * Row model for the settings list, made of an action constant from SettingOptions, the string
 * resource ID of the row label, and a flag for whether the row has a chevron.
 */
package com.renlerex.ditto.ui.adapter.model;

public class SettingsListItem {
    public SettingOptions options;
    public int optionTextId;
    public boolean hasChevron;

    public SettingsListItem(SettingOptions options, int optionTextId, boolean hasChevron) {
        this.options = options;
        this.optionTextId = optionTextId;
        this.hasChevron = hasChevron;
    }

    /**
     * Identifies which settings action a row stands for; the label text comes separately through
     * optionTextId.
     */
    public enum SettingOptions {
        SETTING_BATTERY,
        SETTING_DEVICE_INFO,
        SETTING_FORGET_DEVICE,
        SETTING_DEVELOPER_OPTION,
        SETTING_REGISTER_DITTO,
        SETTING_RESET_DEFAULT,
        SETTING_ENABLE_NOTIFICATION,
        SETTING_RESET_DEFAULT_VIBRATION_PATTERN,
        SETTING_RESET_DEFAULT_NOTIFICATIONS,
        SETTING_RESET_FACTORY,
        SETTING_DO_NOT_DISTURB,
        SETTING_UPDATE
    }
}
