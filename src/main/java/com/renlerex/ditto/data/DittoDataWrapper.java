/*
 * Static data-access layer over one lazily opened writable SQLite database shared by every method,
 * holding favorite contacts, notification-category settings and timers. Each operation selects
 * rows with a SQLDataConstants query string, passing either a contact lookup key or an enum
 * ordinal as a string, and leaves row conversion to ContentValuesHelper. Saving a contact or timer
 * queries first and then updates the matching row or inserts a new one. Notification reads give
 * null or false for a category with no row, which initDatabase prevents by seeding the table. The
 * contact and timer methods other than getSavedTimers return null or false for a null Context; the
 * notification methods and getSavedTimers do not check it.
 */
package com.renlerex.ditto.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.renlerex.ditto.data.SQLDataConstants.FavoriteContactsTable;
import com.renlerex.ditto.data.SQLDataConstants.NotificationCategoryTable;
import com.renlerex.ditto.data.SQLDataConstants.TimerInfoTable;
import com.renlerex.ditto.device.DittoControllerSettings;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.Contact;
import com.renlerex.ditto.model.DittoTimer;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.model.NotificationCategoryFactory;
import com.renlerex.ditto.model.NotificationObject;
import com.renlerex.ditto.timer.TimerUtils;

import java.util.ArrayList;
import java.util.List;

public class DittoDataWrapper
{

	private static final String TAG = DittoDataWrapper.class.getSimpleName();
	/**
	 * Opened once on first use and never closed here; every query and write in this class goes
	 * through this one handle.
	 */
	private static SQLiteDatabase sDatabase;

	/**
	 * Synchronized so two threads cannot both see null and open separate helpers. Only the first
	 * caller's context builds the helper, and getWritableDatabase creates or upgrades the schema
	 * through DittoSQLiteOpenHelper when needed.
	 */
	private static synchronized SQLiteDatabase getDittoDatabase(Context context) {
		if (sDatabase == null) {
			DittoSQLiteOpenHelper openHelper = new DittoSQLiteOpenHelper(context);
			sDatabase = openHelper.getWritableDatabase();
		}
		return sDatabase;
	}

	/**
	 * Returns null for a null context and an empty list when the table has no rows.
	 */
	public static List<Contact> getFavouriteContacts(Context context) {
		List<Contact> contacts = null;
		if (context != null) {
			SQLiteDatabase db = getDittoDatabase(context);
			contacts = new ArrayList<>();

			// A null projection selects all columns, which getContact needs because it looks each
			// column up by name.
			Cursor cursor = db.query(FavoriteContactsTable.TABLE_NAME, null, null, null, null, null, null);

			try {
				if (cursor != null && cursor.moveToFirst()) {
					do {
						Contact contact = ContentValuesHelper.getContact(cursor);
						contacts.add(contact);
					} while (cursor.moveToNext());
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}
		return contacts;
	}

	/**
	 * The loop keeps the last matching row, so if several rows share a lookup key the last one
	 * wins; null when none match.
	 */
	public static Contact getFavouriteContact(Context context, String contactLookupId) {
		Contact contact = null;
		if (context != null) {
			SQLiteDatabase db = getDittoDatabase(context);
			String selection = FavoriteContactsTable.Query.SELECT_CONTACT_BY_LOOKUP_ID;
			String[] querySelectionArgs = {contactLookupId};

			Cursor cursor = db.query(FavoriteContactsTable.TABLE_NAME, null, selection, querySelectionArgs, null, null, null);

			try {
				if (cursor != null && cursor.moveToFirst()) {
					do {
						contact = ContentValuesHelper.getContact(cursor);
					} while (cursor.moveToNext());
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}
		return contact;
	}

	/**
	 * Seeds the notification-category table on first run and otherwise adds rows for categories
	 * that have none.
	 */
	public static void initDatabase(Context context) {
		initializeNotificationsCategory(context);
	}

	private static void initializeNotificationsCategory(Context context) {
		SQLiteDatabase db = getDittoDatabase(context);
		Cursor cursor = db.query(NotificationCategoryTable.TABLE_NAME, null, null, null, null, null, null);
		try {
			if (cursor != null) {
				// An empty table gets every default from
				// DittoControllerSettings.getDefNotifSettings; a non-empty one only gets rows for
				// missing categories, so stored user choices are not reset.
				if (cursor.getCount() == 0) {
					LogHelper.logD(TAG, "Pre-populating table first time when app is loading.");
					List<NotificationObject> list = DittoControllerSettings.getDefNotifSettings();
					for (NotificationObject notificationObject : list) {
						ContentValues contentValues = ContentValuesHelper.getContentValues(notificationObject);
						db.insert(NotificationCategoryTable.TABLE_NAME, null, contentValues);
					}
				}
				else {
					LogHelper.logD(TAG, "Updating the notification table if required");
					updateNotificationObjectsIfRequired(context);
				}
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Runs one query per category. A supported category with no row gets its default inserted, if
	 * DittoControllerSettings provides one; existing rows are left as they are, and unsupported
	 * categories are only logged.
	 */
	private static void updateNotificationObjectsIfRequired(Context context) {
		NotificationCategory categories[] = NotificationCategory.values();
		for (NotificationCategory category : categories) {
			if (NotificationCategoryFactory.isSupportedNotificationCategory(category)) {
				NotificationObject object = getNotificationObject(context, category);
				if (object == null) {
					object = DittoControllerSettings.getDefaultNotificationObject(category);
					if (object != null) {
						SQLiteDatabase db = getDittoDatabase(context);
						ContentValues contentValues = ContentValuesHelper.getContentValues(object);
						db.insert(NotificationCategoryTable.TABLE_NAME, null, contentValues);
						LogHelper.logD(TAG, "Inserted notification object for the category : " + category);
					}
				}
			}
			else {
				LogHelper.logD(TAG, "This category is not supported : " + category);
			}
		}

	}

	/**
	 * Returns rows in whatever order the query yields, since no ORDER BY is given; the list is
	 * empty, never null, when the table is empty.
	 */
	public static List<NotificationObject> getAllNotificationTypes(Context context) {
		SQLiteDatabase db = getDittoDatabase(context);
		List<NotificationObject> list = new ArrayList<>();
		Cursor cursor = db.query(NotificationCategoryTable.TABLE_NAME, null, null, null, null, null, null);

		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					NotificationObject notificationObject = ContentValuesHelper.getNotification(cursor);
					list.add(notificationObject);
				} while (cursor.moveToNext());
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	public static boolean setNotificationVibrationType(Context context, NotificationCategory category, VibrationType type) {
		SQLiteDatabase db = getDittoDatabase(context);

		String selection = NotificationCategoryTable.Query.SELECT_NOTIFICATION_BY_CATEGORY;
		// The category is matched by its ordinal as a string, the same encoding
		// ContentValuesHelper writes, so reordering NotificationCategory would point these updates
		// at other rows.
		String[] querySelectionArgs = {String.valueOf(category.ordinal())};
		ContentValues contentValues = new ContentValues();
		contentValues.put(NotificationCategoryTable.Columns.NOTIFICATION_USER_SET_VIB_TYPE, type.ordinal());

		// Returns true when at least one row changed and false when the category has no row.
		int rowAffected = db.update(NotificationCategoryTable.TABLE_NAME, contentValues, selection, querySelectionArgs);
		return rowAffected > 0;
	}

	public static boolean setNotificationEnabled(Context context, NotificationCategory category, boolean isEnabled) {
		SQLiteDatabase db = getDittoDatabase(context);

		String selection = NotificationCategoryTable.Query.SELECT_NOTIFICATION_BY_CATEGORY;
		String[] querySelectionArgs = {String.valueOf(category.ordinal())};
		ContentValues contentValues = new ContentValues();
		contentValues.put(NotificationCategoryTable.Columns.NOTIFICATION_ENABLED, isEnabled);

		int rowAffected = db.update(NotificationCategoryTable.TABLE_NAME, contentValues, selection, querySelectionArgs);
		return rowAffected > 0;
	}

	public static VibrationType getNotificationVibrationType(Context context, NotificationCategory category) {
		NotificationObject notificationObject = getNotificationObject(context, category);

		// A missing row gives null rather than a default vibration type.
		return notificationObject == null ? null : notificationObject.getVibType();
	}

	public static boolean isNotificationEnabled(Context context, NotificationCategory category) {
		NotificationObject notificationObject = getNotificationObject(context, category);

		// A missing row counts as disabled.
		return notificationObject != null && notificationObject.isEnabled();
	}

	public static NotificationObject getNotificationObject(Context context, NotificationCategory category) {
		SQLiteDatabase db = getDittoDatabase(context);

		String selection = NotificationCategoryTable.Query.SELECT_NOTIFICATION_BY_CATEGORY;
		String[] querySelectionArgs = {String.valueOf(category.ordinal())};

		Cursor cursor = db.query(NotificationCategoryTable.TABLE_NAME, null, selection, querySelectionArgs, null, null, null);

		try {
			if (cursor != null) {
				// Only the first matching row is converted; the cursor is closed in finally even
				// on this early return.
				if (cursor.moveToFirst()) {
					return ContentValuesHelper.getNotification(cursor);
				}
				LogHelper.logD(TAG, "Error fetching notification-category object for " + category);
			}
			return null;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Upserts by lookup key: an existing row with the same key is updated in place, otherwise a
	 * new row is inserted, so each key should appear at most once.
	 */
	public static boolean saveFavouriteContacts(Context context, Contact contact) {
		boolean isSaved = false;
		if (context != null) {
			SQLiteDatabase db = getDittoDatabase(context);
			String selection = FavoriteContactsTable.Query.SELECT_CONTACT_BY_LOOKUP_ID;
			String[] querySelectionArgs = {contact.getLookupKey()};

			ContentValues contentValues = ContentValuesHelper.getContentValues(contact);
			long affectedRows = 0;

			Cursor cursor = db.query(FavoriteContactsTable.TABLE_NAME, null, selection, querySelectionArgs, null, null, null);
			try {
				if (cursor != null) {
					if (cursor.moveToFirst()) {         // same contact already present in favorite
						affectedRows = db.update(FavoriteContactsTable.TABLE_NAME, contentValues, selection, querySelectionArgs);
					}
					else {      // new contact to be considered as favorite contact
						db.insert(FavoriteContactsTable.TABLE_NAME, null, contentValues);
					}
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			isSaved = affectedRows > 0;
		}
		return isSaved;
	}


	public static boolean deleteFromFavoriteContacts(Context context, Contact contact) {
		boolean success = true;
		if (context != null) {
			SQLiteDatabase db = getDittoDatabase(context);
			String selection = FavoriteContactsTable.Query.SELECT_CONTACT_BY_LOOKUP_ID;
			String[] querySelectionArgs = {contact.getLookupKey()};

			// Returns true only if at least one row was deleted, so an unknown lookup key gives
			// false.
			long val = db.delete(FavoriteContactsTable.TABLE_NAME, selection, querySelectionArgs);
			if (val <= 0) {
				success = false;
			}
		}
		else {
			success = false;
		}

		return success;
	}

	/**
	 * Deletes every row in the favorites table and does nothing for a null context.
	 */
	public static void deleteAllFavoriteContacts(Context context) {
		if (context != null) {
			SQLiteDatabase db = getDittoDatabase(context);
			db.delete(FavoriteContactsTable.TABLE_NAME, null, null);
		}
	}

	public static boolean modifyVibrationForSavedContact(Context context, String lookupKey, int vibrationType) {
		boolean isModified = false;
		if (context != null) {
			ContentValues contentValues = ContentValuesHelper.getContentValuesForContactVibrationType(vibrationType);
			String selection = FavoriteContactsTable.Query.SELECT_CONTACT_BY_LOOKUP_ID;
			String[] selectionArgs = {lookupKey};

			SQLiteDatabase db = getDittoDatabase(context);
			long val = 0;

			// The update runs only after the query finds a row with this key; when none exists
			// nothing is written and the method returns false.
			Cursor cursor = db.query(FavoriteContactsTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);

			try {
				if (cursor != null && cursor.moveToFirst()) {
					LogHelper.logD(TAG, "Modifying vibration type: ");
					val = db.update(FavoriteContactsTable.TABLE_NAME, contentValues, selection, selectionArgs);
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			isModified = val > 0;
		}

		return isModified;
	}

	/**
	 * Replaces only name, emails and numbers on the row found by contactLookUpKey, keeping the
	 * vibration type and metadata. Returns false when no row has that key.
	 */
	public static boolean updateContactAfterSync(Context context, String contactLookUpKey, Contact contact) {
		boolean isUpdated = false;
		if (context != null) {
			ContentValues contentValues = ContentValuesHelper.getUpdateContactFromDevice(contact);
			String selection = FavoriteContactsTable.Query.SELECT_CONTACT_BY_LOOKUP_ID;
			String[] selectionArgs = {contactLookUpKey};

			SQLiteDatabase db = getDittoDatabase(context);
			long val = 0;

			Cursor cursor = db.query(FavoriteContactsTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);

			try {
				if (cursor != null && cursor.moveToFirst()) {
					LogHelper.logD(TAG, "Modifying contact: " + contact.getDisplayName());
					LogHelper.logD(TAG, "Modified numbers: " + contact.getNumbers());
					LogHelper.logD(TAG, "Modified emails: " + contact.getEmails());
					val = db.update(FavoriteContactsTable.TABLE_NAME, contentValues, selection, selectionArgs);
				}
				else {
					LogHelper.logD(TAG, "No contact found with given lookup key");
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			isUpdated = val > 0;
		}

		return isUpdated;
	}

	/**
	 * Keeps one row per timer type: a row of the same type is updated in place, otherwise the
	 * timer is inserted.
	 */
	public static boolean addTimer(Context context, DittoTimer timer) {
		boolean isUpdated = false;
		if (context != null) {
			SQLiteDatabase db = getDittoDatabase(context);
			String selection = TimerInfoTable.Query.SELECT_TIMER_BY_TIMER_TYPE;
			String querySelectionArgs[] = {String.valueOf(timer.getTimerType()
			                                                   .ordinal())};

			ContentValues contentValues = ContentValuesHelper.getContentValues(timer);
			long val = 0;

			Cursor cursor = db.query(TimerInfoTable.TABLE_NAME, null, selection, querySelectionArgs, null, null, null);
			try {
				if (cursor != null) {
					if (cursor.moveToFirst()) {         // same timer type already present
						LogHelper.logD(TAG, "Updating timer");
						val = db.update(TimerInfoTable.TABLE_NAME, contentValues, selection, querySelectionArgs);
					}
					else {      // new timer to be added
						LogHelper.logD(TAG, "Inserting new timer");
						db.insert(TimerInfoTable.TABLE_NAME, null, contentValues);
					}
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			isUpdated = val > 0;
		}
		return isUpdated;
	}

	/**
	 * Expects at most one row per timer type; the first is returned and any extra is only logged.
	 */
	public static DittoTimer getSavedTimer(Context context, TimerUtils.TimerType timerType) {
		DittoTimer timer = null;
		if (context != null) {
			SQLiteDatabase db = getDittoDatabase(context);
			String selection = TimerInfoTable.Query.SELECT_TIMER_BY_TIMER_TYPE;
			String querySelectionArgs[] = {String.valueOf(timerType.ordinal())};

			Cursor cursor = db.query(TimerInfoTable.TABLE_NAME, null, selection, querySelectionArgs, null, null, null);

			try {
				if (cursor != null) {
					if (cursor.moveToFirst()) {     // get one timer of each type
						timer = ContentValuesHelper.getTimer(cursor);
					}
					// On an empty cursor moveToNext also returns false, so this log fires only
					// when two or more rows match.
					if (cursor.moveToNext()) {      // if more than 1 timer of same type found then error
						LogHelper.logD(TAG, "Error: Multiple timers of same type found");
					}
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return timer;
	}

	public static boolean deleteTimer(Context context, TimerUtils.TimerType timerType) {
		boolean isDeleted = true;
		if (context != null) {
			SQLiteDatabase db = getDittoDatabase(context);
			String selection = TimerInfoTable.Query.SELECT_TIMER_BY_TIMER_TYPE;
			String querySelectionArgs[] = {String.valueOf(timerType.ordinal())};

			// Returns true only if at least one row of this type was deleted.
			long val = db.delete(TimerInfoTable.TABLE_NAME, selection, querySelectionArgs);
			if (val <= 0) {
				isDeleted = false;
			}
		}
		else {
			isDeleted = false;
		}

		return isDeleted;
	}

	/**
	 * The context is annotated NonNull and not checked, unlike the per-type timer methods.
	 */
	public static List<DittoTimer> getSavedTimers(@NonNull Context context) {
		SQLiteDatabase db = getDittoDatabase(context);
		List<DittoTimer> list = new ArrayList<>();
		Cursor cursor = db.query(TimerInfoTable.TABLE_NAME, null, null, null, null, null, null);

		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					DittoTimer timer = ContentValuesHelper.getTimer(cursor);
					list.add(timer);
				} while (cursor.moveToNext());
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Changes only the metadata column of the timer row of this type. When no such row exists
	 * nothing is inserted and the method returns false.
	 */
	public static boolean addAlarmMetadata(Context context, String metadata, TimerUtils.TimerType timerType) {
		boolean isUpdated = false;
		if (context != null) {
			ContentValues contentValues = ContentValuesHelper.getContentValuesForTimerMetadata(metadata);
			String selection = TimerInfoTable.Query.SELECT_TIMER_BY_TIMER_TYPE;
			String selectionArgs[] = {String.valueOf(timerType.ordinal())};

			SQLiteDatabase db = getDittoDatabase(context);
			long val = 0;

			Cursor cursor = db.query(TimerInfoTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);

			try {
				if (cursor != null && cursor.moveToFirst()) {
					LogHelper.logD(TAG, "Adding metadata for alarm");
					val = db.update(TimerInfoTable.TABLE_NAME, contentValues, selection, selectionArgs);
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			isUpdated = val > 0;
		}

		return isUpdated;
	}
}
