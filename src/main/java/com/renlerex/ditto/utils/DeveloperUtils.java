/*
 * Builds the rows of a developer options list, each a DevListItem made of a title and subtitle
 * from string resources plus the option it triggers. The rows come in a fixed order, and only the
 * firmware sync row varies: its subtitle follows the SyncState the caller passes. Each call builds
 * a new list, so the caller can change it without affecting later calls.
 */
package com.renlerex.ditto.utils;

import android.content.Context;

import com.renlerex.ditto.R;
import com.renlerex.ditto.ui.adapter.model.DevListItem;

import java.util.ArrayList;

public class DeveloperUtils {
    /**
     * Whether a firmware revision sync is needed. Each state selects a different subtitle for the
     * single sync row.
     */
    public enum SyncState {
        CHECKING_SYNC_STATE, SYNC_NOT_REQUIRED, SYNC_REQUIRED
    }
    public static final String TAG = DeveloperUtils.class.getSimpleName();

    /**
     * syncState must not be null, because a switch on a null enum throws NullPointerException
     * after the first thirteen rows are built. For any of the three states the list has fifteen
     * rows, with the sync row at index 13 and the fallback row at index 14.
     */
    public static ArrayList<DevListItem> getDeveloperOptions(Context context, final SyncState syncState) {
        ArrayList<DevListItem> devOptionList = new ArrayList<>();

        // Service rows come first: forced upgrade, contact support, firmware repair, then the
        // SEND_OTA row whose subtitle is the DFU mode text.
        devOptionList.add(
                new DevListItem(context.getResources().getString(R.string.ditto_force_upgrade),
                        context.getResources().getString(R.string.ditto_force_upgrade_text),
                        DevListItem.DeveloperOptions.DEV_FORCE_UPGRADE));

        devOptionList.add(
                new DevListItem(context.getResources().getString(R.string.ditto_contact_support),
                        context.getResources().getString(R.string.ditto_contact_support_text),
                        DevListItem.DeveloperOptions.DEV_CONTACT_SUPPORT));

        devOptionList.add(
                new DevListItem(context.getResources().getString(R.string.ditto_repair_fw),
                        context.getResources().getString(R.string.ditto_repair_firmware_text),
                        DevListItem.DeveloperOptions.DEV_REPAIR_FW));

        devOptionList.add(
                new DevListItem(context.getResources().getString(R.string.ditto_send_ota),
                        context.getResources().getString(R.string.ditto_to_dfu_mode),
                        DevListItem.DeveloperOptions.SEND_OTA));

        // Rows for specific bundled versions follow in ascending order from 54 to 122, one row per
        // DeveloperOptions constant.
        devOptionList.add(
                new DevListItem(context.getResources().getString(R.string.ditto_upgrade_54),
                        context.getResources().getString(R.string.ditto_upgrade_text_54),
                        DevListItem.DeveloperOptions.DEV_UPGRADE_54));

        devOptionList.add(
                new DevListItem(context.getResources().getString(R.string.ditto_upgrade_65),
                        context.getResources().getString(R.string.ditto_upgrade_text_65),
                        DevListItem.DeveloperOptions.DEV_UPGRADE_65));
        devOptionList.add(
                new DevListItem(context.getResources().getString(R.string.ditto_upgrade_68),
                        context.getResources().getString(R.string.ditto_upgrade_text_68),
                        DevListItem.DeveloperOptions.DEV_UPGRADE_68));

        devOptionList.add(
                new DevListItem(context.getResources().getString(R.string.ditto_upgrade_73),
                        context.getResources().getString(R.string.ditto_upgrade_text_73),
                        DevListItem.DeveloperOptions.DEV_UPGRADE_73));

        devOptionList.add(
                new DevListItem(context.getResources().getString(R.string.ditto_upgrade_79),
                        context.getResources().getString(R.string.ditto_upgrade_text_79),
                        DevListItem.DeveloperOptions.DEV_UPGRADE_79));

        devOptionList.add(
                new DevListItem(context.getResources().getString(R.string.ditto_upgrade_99),
                        context.getResources().getString(R.string.ditto_upgrade_text_99),
                        DevListItem.DeveloperOptions.DEV_UPGRADE_99));

        devOptionList.add(
                new DevListItem(context.getResources().getString(R.string.ditto_upgrade_115),
                        context.getResources().getString(R.string.ditto_upgrade_text_115),
                        DevListItem.DeveloperOptions.DEV_UPGRADE_115));

        devOptionList.add(
                new DevListItem(context.getResources().getString(R.string.ditto_upgrade_122),
                        context.getResources().getString(R.string.ditto_upgrade_text_122),
                        DevListItem.DeveloperOptions.DEV_UPGRADE_122));

        // The crash row sits after the version rows and before the sync row.
        devOptionList.add(
                new DevListItem(context.getResources().getString(R.string.ditto_crash_app),
                        context.getResources().getString(R.string.ditto_crash_app_text),
                        DevListItem.DeveloperOptions.DEV_CRASH_APP));

        // Exactly one sync row is added for each state, so the three cases differ only in the
        // subtitle resource. The default branch cannot be reached with the three current
        // constants.
        switch (syncState) {
            case CHECKING_SYNC_STATE:
                devOptionList.add(
                        new DevListItem(context.getResources().getString(R.string.ditto_sync),
                                context.getResources().getString(
                                        R.string.ditto_sync_checking),
                                DevListItem.DeveloperOptions.DEV_FW_REVISION_SYNC));
                break;
            case SYNC_REQUIRED:
                devOptionList.add(
                        new DevListItem(context.getResources().getString(R.string.ditto_sync),
                                context.getResources().getString(
                                        R.string.ditto_sync_required),
                                DevListItem.DeveloperOptions.DEV_FW_REVISION_SYNC));
                break;
            case SYNC_NOT_REQUIRED:
                devOptionList.add(
                        new DevListItem(context.getResources().getString(R.string.ditto_sync),
                                context.getResources().getString(
                                        R.string.ditto_sync_not_needed),
                                DevListItem.DeveloperOptions.DEV_FW_REVISION_SYNC));
                break;
            default:
                break;
        }

        // The fallback upgrade row is appended last, whatever the sync state.
        devOptionList.add(
                new DevListItem(context.getResources().getString(R.string.ditto_upgrade_fallback),
                        context.getResources().getString(R.string.ditto_upgrade_fallback_text),
                        DevListItem.DeveloperOptions.DEV_UPGRADE_FALLBACK_65));

        return devOptionList;
    }
}
