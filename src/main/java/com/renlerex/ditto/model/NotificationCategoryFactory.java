/*
 * Static entry point to per-category notification settings stored through DittoDataWrapper. A null
 * Context comes back as false or null without reaching storage. The enabled check treats the
 * tether category as on whenever phone tethering is on, even if its own stored flag is off.
 */
package com.renlerex.ditto.model;

import android.content.Context;

import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.ui.utils.TetherUtils;

/**
 * Factory to manage Ditto notifications
 */
public class NotificationCategoryFactory {

	public static boolean setNotificationVibrationType(
			final Context context,
			final NotificationCategory type,
			final VibrationType vibrationType
	) {
		// With a null context the && stops before storage is touched and returns false, the same
		// result a failed write gives.
		return context != null && DittoDataWrapper.setNotificationVibrationType(
				context,
				type,
				vibrationType
		);
	}

	public static VibrationType getNotificationVibrationType(
			final Context context,
			final NotificationCategory type
	) {
		return context != null ? DittoDataWrapper.getNotificationVibrationType(context, type) : null;
	}

	public static boolean setNotificationEnabled(
			final Context context,
			final NotificationCategory type,
			final boolean value
	) {
		return context != null && DittoDataWrapper.setNotificationEnabled(context, type, value);
	}

	public static boolean isNotificationEnabled(
			final Context context,
			final NotificationCategory type
	) {
		boolean notificationEnabled = false;

		if (context != null) {
			// Tether relay counts as enabled if either source says so: a stored false with phone
			// tethering on gives true.
			if (type != NotificationCategory.NOTIFICATION_TYPE_TETHER) {
				notificationEnabled = DittoDataWrapper.isNotificationEnabled(context, type);
			} else {
				boolean shouldEnableTetherRelay = DittoDataWrapper.isNotificationEnabled(
						context,
						type
				) ||
						TetherUtils.isPhoneTetherEnabled(context);
				notificationEnabled = shouldEnableTetherRelay;
			}
		}

		return notificationEnabled;
	}

	public static boolean isSupportedNotificationCategory(
			final NotificationCategory type
	) {
		return type.isSupported();
	}
}
