/*
 * Mutable row model that pairs a notification category with the string resource ID of its label
 * and an enabled flag.
 */
package com.renlerex.ditto.ui.adapter.model;

import com.renlerex.ditto.model.NotificationCategory;

public class NotificationListItem {

    public NotificationCategory category;
    public int optionTextId;
    public boolean isEnabled;

    public NotificationListItem(NotificationCategory category, int optionTextId, boolean isEnabled) {
        this.category = category;
        this.optionTextId = optionTextId;
        this.isEnabled = isEnabled;
    }
}
