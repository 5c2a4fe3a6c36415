package com.renlerex.ditto.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.model.Contact;
import com.renlerex.ditto.model.DittoTimer;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.model.NotificationObject;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.utils.ConversionUtils;

/**
 * Maps model objects to and from table rows. Enums are stored by ordinal, so reordering or
 * inserting constants in VibrationType, TimerType or NotificationCategory changes what existing
 * rows decode to.
 */
class ContentValuesHelper
{

	public static ContentValues getContentValues(@NonNull Contact contact) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("display_name", contact.getDisplayName());
		contentValues.put("contact_email", contact.getEmailsJson());
		contentValues.put("contact_number", contact.getNumbersJson());
		contentValues.put("provider_id", contact.getProviderId());
		contentValues.put("provider_lookup_id", contact.getLookupKey());
		contentValues.put("contact_metadata", contact.getMetadata());
		// Without a vibration type the column is left out, so an update keeps the stored value.
		if (contact.getVibrationType() != null) {
			contentValues.put("contact_vibration_type", contact.getVibrationType()
			                                                   .ordinal());
		}
		return contentValues;
	}

	/**
	 * Writes only the fields refreshed from the device's contacts, so provider ids, metadata and
	 * the chosen vibration survive a sync.
	 */
	public static ContentValues getUpdateContactFromDevice(@NonNull Contact contact) {
		ContentValues contentValues = new ContentValues(3);
		contentValues.put("display_name", contact.getDisplayName());
		contentValues.put("contact_email", contact.getEmailsJson());
		contentValues.put("contact_number", contact.getNumbersJson());
		return contentValues;
	}

	public static ContentValues getContentValues(@NonNull DittoTimer timer) {
		ContentValues contentValues = new ContentValues(5);
		contentValues.put("timer_start_time", timer.getStartTime());
		contentValues.put("timer_expiry_time", timer.getExpiryTime());
		contentValues.put("timer_type", timer.getTimerType()
		                                     .ordinal());
		contentValues.put("timer_metadata", timer.getMetaData());
		contentValues.put("timer_snooze_time", timer.getSnoozeTime());
		return contentValues;
	}

	public static ContentValues getContentValuesForContactVibrationType(int vibrationType) {
		ContentValues contentValues = new ContentValues(1);
		contentValues.put("contact_vibration_type", vibrationType);
		return contentValues;
	}

	public static Contact getContact(@NonNull Cursor cursor) {
		Contact c = new Contact();
		c.setDisplayName(getCursorColumnStrVal(cursor, "display_name"));
		c.setLookupKey(getCursorColumnStrVal(cursor, "provider_lookup_id"));
		c.setProviderId(getCursorColumnStrVal(cursor, "provider_id"));
		// Rows decoded here are always marked as favourites.
		c.shouldSetAsFavourite(true);
		c.addEmails(ConversionUtils.getListFromJsonArrayString(getCursorColumnStrVal(cursor, "contact_email")));
		c.addNumbers(ConversionUtils.getListFromJsonArrayString(getCursorColumnStrVal(cursor, "contact_number")));
		c.setMetaData(getCursorColumnStrVal(cursor, "contact_metadata"));
		int typePos = getCursorColumnIntVal(cursor, "contact_vibration_type");
		// -1 means no vibration type; any other value must be a valid ordinal or the array lookup
		// throws.
		if (typePos == -1) {
			c.setVibrationtype(null);
		}
		else {
			c.setVibrationtype(VibrationType.values()[typePos]);
		}

		return c;
	}

	public static DittoTimer getTimer(@NonNull Cursor cursor) {
		DittoTimer timer = new DittoTimer();
		timer.setStartTime(getCursorColumnLongVal(cursor, "timer_start_time"));
		timer.setExpiryTime(getCursorColumnLongVal(cursor, "timer_expiry_time"));
		int pos = getCursorColumnIntVal(cursor, "timer_type");
		// The stored ordinal must be within TimerType.values(), otherwise this throws
		// ArrayIndexOutOfBoundsException.
		timer.setTimerType(TimerUtils.TimerType.values()[pos]);
		timer.setMetaData(getCursorColumnStrVal(cursor, "timer_metadata"));
		timer.setSnoozeTime(getCursorColumnIntVal(cursor, "timer_snooze_time"));
		return timer;
	}

	public static ContentValues getContentValuesForTimerMetadata(@NonNull String metadata) {
		ContentValues contentValues = new ContentValues(1);
		contentValues.put("timer_metadata", metadata);
		return contentValues;
	}

	public static NotificationObject getNotification(@NonNull Cursor cursor) {
		NotificationObject n = new NotificationObject();
		// Each enum column must hold a valid ordinal; an out-of-range value throws here rather
		// than yielding null.
		NotificationCategory category = NotificationCategory.values()[getCursorColumnIntVal(cursor, "notification_category_type")];
		n.setCategory(category);
		n.setDefaultVibType(VibrationType.values()[getCursorColumnIntVal(cursor, "notification_default_vibration")]);
		n.setCurrentVibType(VibrationType.values()[getCursorColumnIntVal(cursor, "notification_user_set_vibration")]);
		n.setDefaultEnabled(intToBoolean(getCursorColumnIntVal(cursor, "notification_enabled_by_default_on_install")));
		n.setEnabled(intToBoolean(getCursorColumnIntVal(cursor, "notification_enabled")));
		n.setExtraData(getCursorColumnStrVal(cursor, "notification_extra_data"));
		return n;
	}

	/**
	 * getColumnIndex returns -1 for a missing column, so column names must match the schema
	 * exactly.
	 */
	private static String getCursorColumnStrVal(@NonNull Cursor cursor, @NonNull String columnName) {
		return cursor.getString(cursor.getColumnIndex(columnName));
	}

	private static int getCursorColumnIntVal(@NonNull Cursor cursor, @NonNull String columnName) {
		return cursor.getInt(cursor.getColumnIndex(columnName));
	}

	private static long getCursorColumnLongVal(@NonNull Cursor cursor, @NonNull String columnName) {
		return cursor.getLong(cursor.getColumnIndex(columnName));
	}


	/**
	 * Only exactly 1 is true; 0, 2 or -1 all read as false.
	 */
	public static boolean intToBoolean(int integer) {
		return integer == 1;
	}

	static ContentValues getContentValues(@NonNull NotificationObject notificationObject) {
		ContentValues contentVal = new ContentValues(6);
		contentVal.put("notification_category_type", notificationObject.getCategory()
		                                                               .ordinal());
		contentVal.put("notification_default_vibration", notificationObject.getDefVibType()
		                                                                   .ordinal());
		// Booleans are put directly and read back through intToBoolean, so they must land as 1 or
		// 0.
		contentVal.put("notification_enabled_by_default_on_install", notificationObject.isDefaultEnabled());
		contentVal.put("notification_user_set_vibration", notificationObject.getVibType()
		                                                                    .ordinal());
		contentVal.put("notification_enabled", notificationObject.isEnabled());
		contentVal.put("notification_extra_data", notificationObject.getExtraData());
		return contentVal;
	}
}
