/*
 * Converts the app's model objects to and from SQLite rows: the ContentValues builders feed
 * inserts and updates in DittoDataWrapper, and getContact, getTimer and getNotification read the
 * cursor's current row back into a model object. Enum fields are stored as their ordinal and read
 * back by indexing values(), so the order of constants in VibrationType, TimerUtils.TimerType and
 * NotificationCategory must stay fixed once rows exist. Booleans go in through ContentValues.put
 * and come back as integers through intToBoolean. Columns are found by name through three private
 * getters, so a cursor must carry every column its reader asks for.
 */
package com.renlerex.ditto.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.renlerex.ditto.data.SQLDataConstants.FavoriteContactsTable;
import com.renlerex.ditto.data.SQLDataConstants.NotificationCategoryTable;
import com.renlerex.ditto.data.SQLDataConstants.TimerInfoTable;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.model.Contact;
import com.renlerex.ditto.model.DittoTimer;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.model.NotificationObject;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.utils.ConversionUtils;

class ContentValuesHelper
{

	/**
	 * Builds the full favorite-contact row. The vibration type is put only when set, so an update
	 * built from these values leaves a stored vibration type untouched instead of overwriting it.
	 */
	public static ContentValues getContentValues(@NonNull Contact contact) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(FavoriteContactsTable.Columns.CONTACT_DISPLAY_NAME, contact.getDisplayName());
		// Emails and numbers are stored as JSON array strings from Contact, and getContact parses
		// them back with ConversionUtils.getListFromJsonArrayString.
		contentValues.put(FavoriteContactsTable.Columns.CONTACT_EMAIL, contact.getEmailsJson());
		contentValues.put(FavoriteContactsTable.Columns.CONTACT_NUMBER, contact.getNumbersJson());
		contentValues.put(FavoriteContactsTable.Columns.CONTACTS_PROVIDER_ID, contact.getProviderId());
		contentValues.put(FavoriteContactsTable.Columns.CONTACTS_PROVIDER_LOOKUP_ID, contact.getLookupKey());
		contentValues.put(FavoriteContactsTable.Columns.CONTACT_METADATA, contact.getMetadata());
		if (contact.getVibrationType() != null) {
			contentValues.put(FavoriteContactsTable.Columns.CONTACT_VIBRATION_TYPE, contact.getVibrationType()
			                                                   .ordinal());
		}
		return contentValues;
	}

	/**
	 * Holds only name, emails and numbers, so an update with these values keeps the stored lookup
	 * key, provider id, metadata and vibration type.
	 */
	public static ContentValues getUpdateContactFromDevice(@NonNull Contact contact) {
		ContentValues contentValues = new ContentValues(3);
		contentValues.put(FavoriteContactsTable.Columns.CONTACT_DISPLAY_NAME, contact.getDisplayName());
		contentValues.put(FavoriteContactsTable.Columns.CONTACT_EMAIL, contact.getEmailsJson());
		contentValues.put(FavoriteContactsTable.Columns.CONTACT_NUMBER, contact.getNumbersJson());
		return contentValues;
	}

	public static ContentValues getContentValues(@NonNull DittoTimer timer) {
		ContentValues contentValues = new ContentValues(5);
		contentValues.put(TimerInfoTable.Columns.TIMER_START_TIME, timer.getStartTime());
		contentValues.put(TimerInfoTable.Columns.TIMER_EXPIRY_TIME, timer.getExpiryTime());
		// The timer type is stored as its ordinal, the same value DittoDataWrapper passes as a
		// string argument when it selects timers by type.
		contentValues.put(TimerInfoTable.Columns.TIMER_TYPE, timer.getTimerType()
		                                     .ordinal());
		contentValues.put(TimerInfoTable.Columns.TIMER_METADATA, timer.getMetaData());
		contentValues.put(TimerInfoTable.Columns.TIMER_SNOOZE_TIME, timer.getSnoozeTime());
		return contentValues;
	}

	/**
	 * Takes a raw int rather than the enum: getContact reads -1 back as no vibration type and any
	 * other value as an index into VibrationType.values().
	 */
	public static ContentValues getContentValuesForContactVibrationType(int vibrationType) {
		ContentValues contentValues = new ContentValues(1);
		contentValues.put(FavoriteContactsTable.Columns.CONTACT_VIBRATION_TYPE, vibrationType);
		return contentValues;
	}

	/**
	 * Reads the row the caller has already positioned the cursor on; it does not move the cursor.
	 * Every row in this table is a favorite, so the result is always flagged as one.
	 */
	public static Contact getContact(@NonNull Cursor cursor) {
		Contact contact = new Contact();
		contact.setDisplayName(getCursorColumnStrVal(cursor, FavoriteContactsTable.Columns.CONTACT_DISPLAY_NAME));
		contact.setLookupKey(getCursorColumnStrVal(cursor, FavoriteContactsTable.Columns.CONTACTS_PROVIDER_LOOKUP_ID));
		contact.setProviderId(getCursorColumnStrVal(cursor, FavoriteContactsTable.Columns.CONTACTS_PROVIDER_ID));
		contact.shouldSetAsFavourite(true);
		contact.addEmails(ConversionUtils.getListFromJsonArrayString(getCursorColumnStrVal(cursor, FavoriteContactsTable.Columns.CONTACT_EMAIL)));
		contact.addNumbers(ConversionUtils.getListFromJsonArrayString(getCursorColumnStrVal(cursor, FavoriteContactsTable.Columns.CONTACT_NUMBER)));
		contact.setMetaData(getCursorColumnStrVal(cursor, FavoriteContactsTable.Columns.CONTACT_METADATA));
		int typePos = getCursorColumnIntVal(cursor, FavoriteContactsTable.Columns.CONTACT_VIBRATION_TYPE);
		// A stored -1 becomes a null vibration type; any other value indexes values(), so 2 gives
		// the third constant, and a value past the last constant throws
		// ArrayIndexOutOfBoundsException.
		if (typePos == -1) {
			contact.setVibrationtype(null);
		}
		else {
			contact.setVibrationtype(VibrationType.values()[typePos]);
		}

		return contact;
	}

	public static DittoTimer getTimer(@NonNull Cursor cursor) {
		DittoTimer timer = new DittoTimer();
		timer.setStartTime(getCursorColumnLongVal(cursor, TimerInfoTable.Columns.TIMER_START_TIME));
		timer.setExpiryTime(getCursorColumnLongVal(cursor, TimerInfoTable.Columns.TIMER_EXPIRY_TIME));
		int pos = getCursorColumnIntVal(cursor, TimerInfoTable.Columns.TIMER_TYPE);
		// Unlike the contact reader, this has no -1 case, so the stored type must be a valid
		// TimerType ordinal.
		timer.setTimerType(TimerUtils.TimerType.values()[pos]);
		timer.setMetaData(getCursorColumnStrVal(cursor, TimerInfoTable.Columns.TIMER_METADATA));
		// Snooze time is read as an int, while start and expiry times are read as longs.
		timer.setSnoozeTime(getCursorColumnIntVal(cursor, TimerInfoTable.Columns.TIMER_SNOOZE_TIME));
		return timer;
	}

	public static ContentValues getContentValuesForTimerMetadata(@NonNull String metadata) {
		ContentValues contentValues = new ContentValues(1);
		contentValues.put(TimerInfoTable.Columns.TIMER_METADATA, metadata);
		return contentValues;
	}

	public static NotificationObject getNotification(@NonNull Cursor cursor) {
		NotificationObject notificationObject = new NotificationObject();
		// Category, default vibration and user-set vibration are all rebuilt by ordinal, matching
		// what getContentValues(NotificationObject) writes.
		NotificationCategory category = NotificationCategory.values()[getCursorColumnIntVal(cursor, NotificationCategoryTable.Columns.NOTIFICATION_CATEGORY_TYPE)];
		notificationObject.setCategory(category);
		notificationObject.setDefaultVibType(VibrationType.values()[getCursorColumnIntVal(cursor, NotificationCategoryTable.Columns.NOTIFICATION_DEFAULT_VIB_TYPE)]);
		notificationObject.setCurrentVibType(VibrationType.values()[getCursorColumnIntVal(cursor, NotificationCategoryTable.Columns.NOTIFICATION_USER_SET_VIB_TYPE)]);
		// The enabled flags were written as booleans and come back as integers, which intToBoolean
		// turns back into booleans.
		notificationObject.setDefaultEnabled(intToBoolean(getCursorColumnIntVal(cursor, NotificationCategoryTable.Columns.NOTIFICATION_ENABLED_DEF_STATE)));
		notificationObject.setEnabled(intToBoolean(getCursorColumnIntVal(cursor, NotificationCategoryTable.Columns.NOTIFICATION_ENABLED)));
		notificationObject.setExtraData(getCursorColumnStrVal(cursor, NotificationCategoryTable.Columns.NOTIFICATION_EXTRA));
		return notificationObject;
	}

	/**
	 * Cursor.getColumnIndex returns -1 for a column the cursor lacks, so a projection that omits a
	 * needed column fails here rather than returning a default.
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
	 * Only 1 maps to true; 0, -1 and 2 all give false.
	 */
	public static boolean intToBoolean(int integer) {
		return integer == 1;
	}

	/**
	 * Counterpart of getNotification: the three enums are stored as ordinals and the two flags
	 * through put(Boolean), so both methods must agree on columns and encodings.
	 */
	static ContentValues getContentValues(@NonNull NotificationObject notificationObject) {
		ContentValues contentVal = new ContentValues(6);
		contentVal.put(NotificationCategoryTable.Columns.NOTIFICATION_CATEGORY_TYPE, notificationObject.getCategory()
		                                                               .ordinal());
		contentVal.put(NotificationCategoryTable.Columns.NOTIFICATION_DEFAULT_VIB_TYPE, notificationObject.getDefVibType()
		                                                                   .ordinal());
		contentVal.put(NotificationCategoryTable.Columns.NOTIFICATION_ENABLED_DEF_STATE, notificationObject.isDefaultEnabled());
		contentVal.put(NotificationCategoryTable.Columns.NOTIFICATION_USER_SET_VIB_TYPE, notificationObject.getVibType()
		                                                                    .ordinal());
		contentVal.put(NotificationCategoryTable.Columns.NOTIFICATION_ENABLED, notificationObject.isEnabled());
		contentVal.put(NotificationCategoryTable.Columns.NOTIFICATION_EXTRA, notificationObject.getExtraData());
		return contentVal;
	}
}
