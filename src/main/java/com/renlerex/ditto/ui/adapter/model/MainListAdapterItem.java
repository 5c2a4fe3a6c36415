/*
 * Immutable description of one row in the main settings list. It holds the setting the row stands
 * for, string resource IDs for its main and sub text, an icon resource ID, and flags for whether
 * the row is enabled and has a subtitle.
 */
package com.renlerex.ditto.ui.adapter.model;

import android.support.annotation.NonNull;

import com.renlerex.ditto.ui.adapter.AdapterDataFactory;

public class MainListAdapterItem {

    public final AdapterDataFactory.ControllerSettingType settingType;
    public final int mainTextId;
    public final int subTextId;
    public final int iconResourceId;
    public final boolean isEnabled;
    public final boolean hasSubtitle;

    public MainListAdapterItem(@NonNull AdapterDataFactory.ControllerSettingType settingType, int mainTextId, int subTextId,
        int iconResourceId, boolean isEnabled, boolean hasSubtitle) {

        this.settingType = settingType;
        this.mainTextId = mainTextId;
        this.subTextId = subTextId;
        this.iconResourceId = iconResourceId;
        this.isEnabled = isEnabled;
        this.hasSubtitle = hasSubtitle;
    }
}
