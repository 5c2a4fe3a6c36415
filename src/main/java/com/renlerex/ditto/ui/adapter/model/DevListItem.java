/*
 * Holds the title, secondary text and action constant for one row of a developer-options list.
 * DeveloperOptions lists the possible row actions, so a row's action is identified by devOptions
 * rather than by its displayed strings. The fields are public and mutable, and only the
 * constructor assigns them.
 */
package com.renlerex.ditto.ui.adapter.model;

public class DevListItem {
    public String title;
    public String subText;
    public DeveloperOptions devOptions;

    public DevListItem(String title, String subText, DeveloperOptions devOptions) {
        this.title = title;
        this.subText = subText;
        this.devOptions = devOptions;
    }

    public enum DeveloperOptions {
        DEV_ENABLE_NOTIFICATION,
        DEV_VIBRATE_THREE,
        DEV_VIBRATE_THREE_REPEAT_TWO,
        DEV_UPGRADE_122,
        DEV_UPGRADE_115,
        DEV_UPGRADE_99,
        DEV_UPGRADE_73,
        DEV_UPGRADE_79,
        DEV_UPGRADE_65,
        DEV_UPGRADE_68,
        DEV_UPGRADE_54,
        DEV_UPGRADE_FALLBACK_65,
        DEV_FW_REVISION_SYNC,
        DEV_CRASH_APP,
        DEV_FORCE_UPGRADE,
        DEV_FORCE_SOFT_DEVICE_UPGRADE,
        DEV_CONTACT_SUPPORT,
        DEV_REPAIR_FW,
        SEND_OTA
    }
}
