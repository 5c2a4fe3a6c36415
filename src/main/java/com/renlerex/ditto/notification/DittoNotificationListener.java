package com.renlerex.ditto.notification;

import android.os.Bundle;

import com.renlerex.ditto.model.NotificationCategory;

/**
 * Callbacks received upon a notification received from various apps
 */
public interface DittoNotificationListener {
	/**
	 * Receives the category and a bundle of category-specific extras, which may be empty.
	 */
	void onNotification(NotificationCategory type, Bundle bundle);
}
