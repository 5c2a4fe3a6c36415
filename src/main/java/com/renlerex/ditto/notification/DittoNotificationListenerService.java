/*
 * Receives posted status-bar notifications, keeps those whose package has a processor that accepts
 * them, and passes each to DittoNotificationManager under the processor's category. The RankingMap
 * callback saves the map, then either forwards at once or, for processors that ask for a delay,
 * posts a per-package handler message. When that message fires, the handler re-reads the active
 * notifications with the saved map and forwards the one the processor extracts. Two call packages
 * get extra filtering of status messages and a throttled Firebase count, with the throttle
 * timestamps kept in static fields.
 */
package com.renlerex.ditto.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.notification.processor.NotificationProcessor;
import com.renlerex.ditto.utils.DeviceUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Notification listener service that is responsible for receiving and processing
 * the notifications from various apps
 */
public class DittoNotificationListenerService extends NotificationListenerService {
	private static final String TAG = DittoNotificationListenerService.class.getSimpleName();
	/**
	 * Maps each handler message code to one package name, and getHandlerMessageType reads it
	 * backwards. Each package therefore has its own code, so a delayed message for one package
	 * never cancels another's.
	 */
	private static final SparseArray<String> HANDLER_MESSAGE_TYPES = new SparseArray<>();

	private final static int HANDLER_MESSAGE_GMAIL = 100;
	private final static int HANDLER_MESSAGE_DEFAULT_EMAIL = 101;
	private final static int HANDLER_MESSAGE_DEFAULT_SAMSUNG_EMAIL = 102;
	private final static int HANDLER_MESSAGE_OUTLOOK = 103;
	private final static int HANDLER_MESSAGE_WHATSAPP = 104;
	private final static int HANDLER_MESSAGE_UBER = 105;
	private final static int HANDLER_MESSAGE_KIKCHAT = 106;
	private final static int HANDLER_MESSAGE_FACEBOOK = 107;
	private final static int HANDLER_MESSAGE_MMS = 108;
	private final static int HANDLER_MESSAGE_INBOX = 109;
	private final static int HANDLER_MESSAGE_YAHOO = 110;
	private final static int HANDLER_MESSAGE_AOL = 111;
	/**
	 * Wait in milliseconds before the handler re-reads active notifications; a newer delayed post
	 * for the same package within this window replaces the pending message.
	 */
	private static final long HANDLER_MESSAGE_DELAY = 500;

	/**
	 * Source-only annotation that lets lint flag any int other than REPORT_PURPLE or REPORT_NTOUCH
	 * passed as a report type; it has no effect at run time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({REPORT_PURPLE, REPORT_NTOUCH})
	@interface ReportType {

	}

	private static final int REPORT_PURPLE = 0;
	private static final int REPORT_NTOUCH = 1;

	/**
	 * Minimum gap between two Firebase reports of the same kind. With a report at t, a
	 * notification at t plus 4000 ms is still forwarded but not counted; one at t plus 10000 ms is
	 * counted and moves the mark.
	 */
	private static final long CONSECUTIVE_PURPLE_NOTIFICATIONS_DELTA_MILLIS = 10 * 1000L; // 10 seconds
	/**
	 * Static, so the throttle holds across instances of this service in one process; starting at
	 * zero lets the first report always pass.
	 */
	private static long lastReportedPurpleNotificationTime = 0L;
	private static long lastReportedPurpleMissedCallTime = 0L;

	private static final long CONSECUTIVE_NTOUCH_NOTIFICATIONS_DELTA_MILLIS = 10 * 1000L; // 10 seconds
	private static long lastReportedNtouchNotificationTime = 0L;
	private static long lastReportedNtouchMissedCallTime = 0L;

	static {
		HANDLER_MESSAGE_TYPES.put(HANDLER_MESSAGE_GMAIL, NotificationCategory.PACKAGE_NAME_GMAIL);
		HANDLER_MESSAGE_TYPES.put(HANDLER_MESSAGE_DEFAULT_EMAIL, NotificationCategory.PACKAGE_NAME_DEFAULT_EMAIL);
		HANDLER_MESSAGE_TYPES.put(HANDLER_MESSAGE_DEFAULT_SAMSUNG_EMAIL, NotificationCategory.PACKAGE_NAME_DEFAULT_EMAIL_SAMSUNG_S5);
		HANDLER_MESSAGE_TYPES.put(HANDLER_MESSAGE_OUTLOOK, NotificationCategory.PACKAGE_NAME_OUTLOOK);
		HANDLER_MESSAGE_TYPES.put(HANDLER_MESSAGE_WHATSAPP, NotificationCategory.PACKAGE_NAME_WHATSAPP);
		HANDLER_MESSAGE_TYPES.put(HANDLER_MESSAGE_UBER, NotificationCategory.PACKAGE_NAME_UBER);
		HANDLER_MESSAGE_TYPES.put(HANDLER_MESSAGE_KIKCHAT, NotificationCategory.PACKAGE_NAME_KIKCHAT);
		HANDLER_MESSAGE_TYPES.put(HANDLER_MESSAGE_FACEBOOK, NotificationCategory.PACKAGE_NAME_FACEBOOK);
		HANDLER_MESSAGE_TYPES.put(HANDLER_MESSAGE_MMS, NotificationCategory.PACKAGE_NAME_SAMSUNG_MMS);
		HANDLER_MESSAGE_TYPES.put(HANDLER_MESSAGE_INBOX, NotificationCategory.PACKAGE_NAME_INBOX);
		HANDLER_MESSAGE_TYPES.put(HANDLER_MESSAGE_YAHOO, NotificationCategory.PACKAGE_NAME_YAHOO);
		HANDLER_MESSAGE_TYPES.put(HANDLER_MESSAGE_AOL, NotificationCategory.PACKAGE_NAME_AOL);
	}

	/**
	 * Made with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that constructs the service. Each message names a package through its code. The handler asks
	 * that package's processor to pick a notification from the active list, then checks it again
	 * before forwarding.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			final String packageName = HANDLER_MESSAGE_TYPES.get(msg.what);

			if (NotificationCategory.isSupportedNotification(packageName)) {
				final NotificationProcessor processor = NotificationCategory.getProcessor(packageName);
				if (processor != null) {
					// Build valid notifications and notify
					final StatusBarNotification validNotification = processor.extractNotificationFromActiveNotifications(
							getApplicationContext(),
							packageName,
							getCurrentActiveNotifications()
					);
					if (validNotification != null &&
							processor.isValidNotification(
									getApplicationContext(),
									validNotification
							)
					) {
						sendNotification(validNotification);
					}
				}
			}
		}
	};

	/**
	 * Acts only below Lollipop, where it validates and forwards straight away with no delay path;
	 * on later versions posts are handled by the RankingMap overload.
	 */
	@Override
	public void onNotificationPosted(final StatusBarNotification sbn) {
		LogHelper.logD(TAG, "onNotificationPosted");
		if (!DeviceUtils.isAtleastLollipop()) {
			final String packageName = sbn.getPackageName();
			if (TextUtils.isEmpty(packageName)) {
				LogHelper.logD(
						TAG,
						"Package name of notification is empty, ignore notification"
				);
				return;
			}

			if (NotificationCategory.isSupportedNotification(packageName)) {
				LogHelper.logD(
						TAG,
						"This is a supported notification"
				);
				final NotificationProcessor processor = NotificationCategory.getProcessor(packageName);
				if (processor != null && processor.isValidNotification(this, sbn)) {
					sendNotification(sbn);
				}
			}
		}
	}

	/**
	 * Last ranking map from the system, written on each post and read later when a delayed message
	 * fires, so the handler uses the newest map.
	 */
	private RankingMap mRankingMap;

	@Override
	public void onNotificationPosted(final StatusBarNotification sbn, final RankingMap rankingMap) {
		// Stored before the package-name check, so even an ignored post refreshes the map.
		mRankingMap = rankingMap;

		final String packageName = sbn.getPackageName();
		LogHelper.logD(TAG, "onNotificationPosted with rankingMap, package: " + packageName);

		if (TextUtils.isEmpty(packageName)) {
			LogHelper.logD(
					TAG,
					"Package name of notification is empty, ignore notification"
			);
			return;
		}
		processLollipopNotification(sbn);
	}

	/**
	 * The validity check runs first; after that the post is forwarded now or scheduled for a
	 * delayed re-read. A package without a processor, or one that fails the check, is dropped with
	 * only a log line.
	 */
	private void processLollipopNotification(final StatusBarNotification sbn) {
		final String packageName = sbn.getPackageName();

		if (NotificationCategory.isSupportedNotification(packageName)) {
			LogHelper.logD(
					TAG,
					"This is a supported notification"
			);
			final NotificationProcessor processor = NotificationCategory.getProcessor(packageName);
			if (processor != null && processor.isValidNotification(this, sbn)) {
				final boolean processAfterDelay = processor.shouldProcessAfterDelay();
				if (processAfterDelay) {
					LogHelper.logD(TAG, "Processing the notification after delay");
					sendDelayedNotification(packageName);
				} else {
					LogHelper.logD(TAG, "No delay required, processing the notification");
					sendValidNotificationIfAvailable(packageName, sbn);
				}
			} else {
				LogHelper.logD(TAG, "Not a valid notification, so ignoring it");
			}
		}
	}

	private void sendValidNotificationIfAvailable(final String packageName, final StatusBarNotification sbn) {
		if (!TextUtils.isEmpty(packageName) && NotificationCategory.isSupportedNotification(packageName)) {
			final NotificationProcessor processor = NotificationCategory.getProcessor(packageName);

			if (processor != null && processor.isValidNotification(this, sbn)) {
				sendNotification(sbn);
			}
		}
	}

	/**
	 * Removes any message with the same code still waiting, then posts a fresh one 500 ms out. A
	 * burst of posts from one package therefore gives a single re-read 500 ms after the last post.
	 * The attached bundle is empty.
	 */
	private void sendDelayedNotification(final String packageName) {
		LogHelper.logD(TAG, "Resending message on handler");
		final Message message = Message.obtain();
		final int messageType = getHandlerMessageType(packageName);
		message.what = messageType;
		final Bundle bundle = new Bundle();
		message.setData(bundle);

		mHandler.removeMessages(messageType);
		mHandler.sendMessageDelayed(message, HANDLER_MESSAGE_DELAY);
	}

	/**
	 * Processors that support favourites forward the bundle from getSenderInfo; the others forward
	 * an empty bundle. The two call packages are filtered and counted first, and dropped when
	 * invalid. A call notification whose Notification object is null skips the filter and is still
	 * forwarded.
	 */
	private void sendNotification(final StatusBarNotification notificationObject) {
		final String packageName = notificationObject.getPackageName();
		LogHelper.logD(TAG, "Sending notification for: " + packageName);
		final NotificationProcessor processor = NotificationCategory.getProcessor(packageName);
		if (processor != null) {
			// Check whether the notification belongs to favorites...handle favorites differently
			if (processor.isFavoritesSupported()) {
				LogHelper.logD(TAG, "Favorites supported for this notification category");
				notifyNotificationManager(
						processor.getNotificationCategory(),
						processor.getSenderInfo(notificationObject)
				);
			} else {
				if (NotificationCategory.PACKAGE_NAME_P3_MOBILE.equals(packageName)) {
					final Notification notification = notificationObject.getNotification();
					// Returning here keeps a rejected status notification from reaching the
					// manager; counting has already happened inside the filter.
					if (notification != null && !handlePurpleNotification(notification)) return;
				}
				if (NotificationCategory.PACKAGE_NAME_NTOUCH.equals(packageName)) {
					final Notification notification = notificationObject.getNotification();
					if (notification != null && !handleNtouchNotification(notification)) return;
				}
				notifyNotificationManager(processor.getNotificationCategory());
			}
		}
	}

	/**
	 * Verify if it's a valid notification and trigger a report to Firebase.
	 *
	 * @param notification to base the valid check on
	 * @return true if it's identified as a valid notification
	 */
	private boolean handlePurpleNotification(@NonNull Notification notification) {
		// Notification.extras exists only from KitKat, so below it the notification counts as
		// valid and nothing is reported.
		boolean isValid = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			isValid = isValidPurpleNotification(notification);
			if (isValid) {
				final long now = System.currentTimeMillis();
				final CharSequence title = notification.tickerText;

				// The ticker text picks the counter: text containing "missed call" in any case
				// goes to the missed-call count, and anything else, including null, goes to the
				// general count. Each counter has its own 10 second throttle.
				if (title != null && title.toString().toLowerCase().contains("missed call")) {
					if (now - lastReportedPurpleMissedCallTime >= CONSECUTIVE_PURPLE_NOTIFICATIONS_DELTA_MILLIS) {
						lastReportedPurpleMissedCallTime = now;
						reportFirebaseVibration(getApplicationContext(), REPORT_PURPLE, true);
					}
				} else {
					if (now - lastReportedPurpleNotificationTime >= CONSECUTIVE_PURPLE_NOTIFICATIONS_DELTA_MILLIS) {
						lastReportedPurpleNotificationTime = now;
						reportFirebaseVibration(getApplicationContext(), REPORT_PURPLE, false);
					}
				}
			}
		}
		return isValid;
	}

	/**
	 * Verify if it's a valid notification and trigger a report to Firebase
	 *
	 * @param notification to base the valid check on
	 * @return true if it's identified as a valid notification
	 */
	private boolean handleNtouchNotification(@NonNull Notification notification) {
		// Same flow as handlePurpleNotification, but with the ntouch validity rules, timestamps
		// and Firebase root.
		boolean isValid = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			isValid = isValidNtouchNotification(notification);
			if (isValid) {
				final long now = System.currentTimeMillis();
				final CharSequence title = notification.tickerText;

				if (title != null && title.toString().toLowerCase().contains("missed call")) {
					if (now - lastReportedNtouchMissedCallTime >= CONSECUTIVE_NTOUCH_NOTIFICATIONS_DELTA_MILLIS) {
						lastReportedNtouchMissedCallTime = now;
						reportFirebaseVibration(getApplicationContext(), REPORT_NTOUCH, true);
					}
				} else {
					if (now - lastReportedNtouchNotificationTime >= CONSECUTIVE_NTOUCH_NOTIFICATIONS_DELTA_MILLIS) {
						lastReportedNtouchNotificationTime = now;
						reportFirebaseVibration(getApplicationContext(), REPORT_NTOUCH, false);
					}
				}
			}
		}
		return isValid;
	}

	/**
	 * Report vibration to be stored in Firebase
	 *
	 * @param context         to check the state
	 * @param reportType      used to handle tracking events.
	 * @param isMissedCallRep if false the rep type will be treated as a regular response status.
	 *                        If true, it will be treated as a missed call status.
	 */
	private void reportFirebaseVibration(
			@NonNull Context context,
			@ReportType int reportType,
			boolean isMissedCallRep
	) {
		// No report is made without a stored serial number, because it keys the device's node.
		String serialNumber = DittoPreferences.getSerialNumber(context);
		if (!TextUtils.isEmpty(serialNumber)) {
			String missedCallNodeName = isMissedCallRep ?
					"Missed" :
					"Vibrations";

			// Path layout: PurpleTracking or NtouchTracking, then the serial number, then Missed
			// or Vibrations, then the day key, which holds a count.
			final DatabaseReference database = FirebaseDatabase.getInstance().getReference();
			final DatabaseReference serialNumberNode =
					database.child(
							reportType == REPORT_PURPLE ?
									"PurpleTracking" :
									"NtouchTracking"
					).child(serialNumber);

			// Reads the device node once and writes the new count from the callback, so every
			// write follows a completed read.
			serialNumberNode.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					// Day key is an eight-digit year, month and day in GMT with US digits, so all
					// reports from one GMT day share a key whatever the phone's zone.
					final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
					dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
					String dateKey = dateFormat.format(new Date());

					// The first report for a device also writes Platform as Android and starts
					// that day's count at 1.
					if (!dataSnapshot.exists()) {
						serialNumberNode.child("Platform").setValue("Android");
						serialNumberNode.child(missedCallNodeName).child(dateKey).setValue(1);
					} else {
						final DataSnapshot dateNodeSnapshot = dataSnapshot.child(missedCallNodeName).child(dateKey);
						// An existing day entry goes up by one, for example 4 becomes 5; a new day
						// in an existing node starts at 1.
						final int totalResponses =
								dateNodeSnapshot.exists() ?
										dateNodeSnapshot.getValue(Integer.class) + 1 :
										1;
						serialNumberNode.child(missedCallNodeName).child(dateKey).setValue(totalResponses);
					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
				}
			});
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean isValidPurpleNotification(@NonNull final Notification notification) {
		// Returns false at once when the P3 mobile category is switched off in storage, so a
		// disabled category is neither forwarded nor counted.
		boolean notificationValid = false;

		final boolean notificationEnabled = DittoDataWrapper.isNotificationEnabled(
				DittoNotificationListenerService.this,
				NotificationCategory.NOTIFICATION_TYPE_P3_MOBILE
		);

		if (!notificationEnabled) {
			return false;
		}

		notificationValid = true;

		final Bundle data = notification.extras;

		if (data != null) {
			// Scans every extra and rejects the notification if any String value equals Online or
			// Offline, ignoring case. Non-string values are skipped, and missing extras leave it
			// valid.
			for (final String key : data.keySet()) {
				final Object providedValue = data.get(key);

				if (String.class.isInstance(providedValue)) {
					final String message = (String) providedValue;
					if ("Online".equalsIgnoreCase(message) ||
							"Offline".equalsIgnoreCase(message)) {
						notificationValid = false;
						break;
					}
				}
			}
		}
		return notificationValid;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean isValidNtouchNotification(@NonNull final Notification notification) {
		boolean notificationValid = false;

		boolean notificationEnabled = DittoDataWrapper.isNotificationEnabled(
				DittoNotificationListenerService.this,
				NotificationCategory.NOTIFICATION_TYPE_NTOUCH
		);

		if (!notificationEnabled) {
			return notificationValid;
		}

		notificationValid = true;

		final Bundle data = notification.extras;

		if (data != null) {
			for (final String key : data.keySet()) {
				final Object providedValue = data.get(key);
				if (String.class.isInstance(providedValue)) {
					// Each value is lowercased once, so the exact match on connected and the
					// substring checks all ignore case; a text such as "Trying to reconnect" is
					// rejected.
					final String message = ((String) providedValue).toLowerCase();
					if ("connected".equals(message) ||
							message.contains("please check network settings") ||
							message.contains("logged out") ||
							message.contains("new signmail") ||
							message.contains("trying to reconnect")
							) {
						notificationValid = false;
						break;
					}
				}
			}
		}
		return notificationValid;
	}

	/**
	 * Called only from the handler, which is fed only by the RankingMap callback. It asks for the
	 * active notifications under the saved map's ordered keys. A SecurityException is logged to
	 * analytics as an error event and gives null, as does a missing map.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private StatusBarNotification[] getCurrentActiveNotifications() {
		StatusBarNotification[] notifications = null;

		if (mRankingMap != null) {
			final String[] keyList = mRankingMap.getOrderedKeys();
			try {
				notifications = getActiveNotifications(keyList);
			} catch (SecurityException ex) {
				final Bundle bundle = new Bundle();
				bundle.putString(DittoAnalytics.ERROR, ex.toString());
				DittoAnalytics.logEvent(
						DittoAnalytics.ANALYTICS_EVENTS.EVENT_ERRORS,
						bundle
				);
			}
		}

		return notifications;
	}

	@Override
	public void onNotificationRemoved(final StatusBarNotification sbn) {
		LogHelper.logD(TAG, "onNotificationRemoved");
	}

	/**
	 * Both overloads pass this service as the context; the overload without a bundle sends a new
	 * empty Bundle rather than null.
	 */
	private void notifyNotificationManager(final NotificationCategory type, final Bundle bundle) {
		DittoNotificationManager.onNotificationReceived(this, type, bundle);
	}

	private void notifyNotificationManager(final NotificationCategory type) {
		DittoNotificationManager.onNotificationReceived(this, type, new Bundle());
	}

	/**
	 * Linear scan of the table. Returns -1 when the package is absent. Every stored value is a
	 * constant, so equals is never called on null.
	 */
	private int getHandlerMessageType(final String packageName) {
		final int size = HANDLER_MESSAGE_TYPES.size();
		for (int counter = 0; counter < size; counter++) {
			final int key = HANDLER_MESSAGE_TYPES.keyAt(counter);
			final String type = HANDLER_MESSAGE_TYPES.get(key);
			if (type.equals(packageName)) {
				return key;
			}
		}
		return -1;
	}
}
