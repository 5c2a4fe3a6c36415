/*
 * Static helpers that turn service events into user-facing results: timer and alarm expiries
 * become notification-bar alerts or status types, battery percentages become warning or low
 * statuses, and incoming phone notifications become a vibration request for the Ditto device or
 * null. The notification path reads the category from the intent and checks the global vibrate
 * setting and the per-category enabled flag. It then picks a vibration type from the category
 * default, which a favourite contact's own pattern may replace. Connection changes are forwarded
 * to the notification bar. The class keeps no mutable state; its fields are constants and its
 * methods are static.
 */
package com.renlerex.ditto.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renlerex.ditto.connectivity.services.DittoDataRequest;
import com.renlerex.ditto.connectivity.services.request.DittoServiceRequestFactory;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.device.DittoControllerSettings;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.Contact;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.model.NotificationObject;
import com.renlerex.ditto.notification.DittoNotificationManager;
import com.renlerex.ditto.service.ServiceMessageConstants.DittoStatusType;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.utils.ContactUtils;
import com.renlerex.ditto.ui.utils.NotificationBarUtils;
import com.renlerex.ditto.utils.DeviceUtils;

import java.util.ArrayList;

public class ServiceUtils {

    private static final String TAG = ServiceUtils.class.getSimpleName();

    /**
     * Exclusive upper bound of the battery band reported as a warning; 50 itself gets no status.
     */
    private static final int BATTERY_WARNING_LEVEL = 50;
    /**
     * Inclusive ceiling of the low-battery band; values above it but below the warning level count
     * as warnings.
     */
    private static final int BATTERY_LOW_LEVEL = 20;

    /**
     * The int is used as an index into TimerType.values(), so it must be a valid ordinal or the
     * lookup throws ArrayIndexOutOfBoundsException. Alarm slots and the countdown timer raise
     * their own notification-bar alerts; TYPE_DO_NOT_DISTURB and any other type do nothing here.
     */
    public static void onTimerExpired(Context context, int timerType) {
        TimerUtils.TimerType type = TimerUtils.TimerType.values()[timerType];
        switch (type) {
            case TYPE_ALARM_0:
            case TYPE_ALARM_1:
            case TYPE_ALARM_2:
                NotificationBarUtils.onAlarmExpired(context, type);
                break;
            case TYPE_TIMER:
                NotificationBarUtils.onCountdownTimerExpired(context);
                break;
        }
    }

    /**
     * Starts from ALARM_EXPIRED, so a TimerType not listed in the switch also reports an alarm
     * expiry. The three alarm slots share that status, while the countdown and do-not-disturb
     * timers get their own; for example, the ordinal of TYPE_TIMER yields TIMER_EXPIRED.
     */
    public static DittoStatusType getStatusType(int timerType) {
        TimerUtils.TimerType type = TimerUtils.TimerType.values()[timerType];
        DittoStatusType dittoStatusType = DittoStatusType.ALARM_EXPIRED;

        switch (type) {
            case TYPE_ALARM_0:
            case TYPE_ALARM_1:
            case TYPE_ALARM_2:
                dittoStatusType = DittoStatusType.ALARM_EXPIRED;
                break;
            case TYPE_TIMER:
                dittoStatusType = DittoStatusType.TIMER_EXPIRED;
                break;
            case TYPE_DO_NOT_DISTURB:
                dittoStatusType = DittoStatusType.DND_TIMER_EXPIRED;
                break;
        }

        return dittoStatusType;
    }

    /**
     * Returns null when no battery status applies. For example, 35 gives BATTERY_WARNING, 20 and 10
     * give BATTERY_LOW and 80 gives null.
     */
    public static DittoStatusType getStatusTypeForBattery(int battery) {
        DittoStatusType dittoStatusType = null;

        // The warning band runs from 21 to 49, exclusive at both thresholds. Any value at or below
        // 20, including a negative one, falls to BATTERY_LOW.
        if (battery > BATTERY_LOW_LEVEL && battery < BATTERY_WARNING_LEVEL) {
            dittoStatusType = DittoStatusType.BATTERY_WARNING;
        } else if (battery <= BATTERY_LOW_LEVEL) {
            dittoStatusType = DittoStatusType.BATTERY_LOW;
        }

        return dittoStatusType;
    }

    /**
     * Returns null whenever nothing should vibrate: settings forbid vibration, the category is
     * disabled, a favourites filter rejects the sender, or the category has no matching case.
     * Every path that does produce a result builds it through DittoServiceRequestFactory with the
     * chosen VibrationType.
     */
    public static DittoDataRequest getDataRequestFromNotification(Context context, Intent intent) {
        DittoDataRequest request = null;
        LogHelper.logD(TAG, "Handling incoming notification. Extras " + intent.getExtras());

        // The category arrives as a serializable enum extra; getSerializableExtra returns null
        // when the extra is absent.
        NotificationCategory type =
                (NotificationCategory) intent.getSerializableExtra(DittoService.EXTRA_INTENT_NOTIFICATION_TYPE);

        // When canDittoVibrate is false, only system clock notifications get past this check;
        // every other category returns null.
        if (!DittoControllerSettings.canDittoVibrate(context) && type != NotificationCategory.NOTIFICATION_TYPE_SYSTEM_CLOCK) {
            LogHelper.logD(TAG, "Currently the ditto is not supposed to vibrate due to user settings");
        } else {

            // A missing NotificationObject counts as enabled; only an object that exists and
            // reports disabled stops the request. This check applies to system clock notifications
            // as well.
            NotificationObject categoryObject = DittoDataWrapper.getNotificationObject(context, type);
            if (categoryObject != null && !categoryObject.isEnabled()) {
                LogHelper.logD(TAG, "This notification category is disabled. Ditto would not vibrate. Notification Category " + type);
            } else {
                VibrationType vibrateType;
                Contact favContact;

                // Inside the cases, a break nested in an if leaves the whole switch, so those
                // early exits return with request still null.
                switch (type) {
                    case NOTIFICATION_TYPE_TEXT: {
                        Bundle notificationBundle =
                                intent.getBundleExtra(DittoService.EXTRA_INTENT_NOTIFICATION_BUNDLE);
                        String incomingNumber = notificationBundle.getString(DittoNotificationManager.EXTRA_PHONE_NUMBER);
                        // The category default is read first so that a favourite contact's own
                        // pattern can replace it. When favourites are off, this default is used
                        // whatever the sender.
                        vibrateType = DittoDataWrapper.getNotificationVibrationType(context, type);

                        if (DittoControllerSettings.isFavouritesActive(context)) {
                            // The lookup uses the raw incoming number from the bundle. A sender
                            // not found among favourites ends the switch with no request.
                            favContact = ContactUtils.getFavoriteContactByNumber(context, incomingNumber);
                            LogHelper.logD(TAG, "Favorites is enabled");
                            if (favContact == null) {
                                LogHelper.logD(TAG, "Number is not favorite, do not send the notification " + incomingNumber);
                                break;
                            } else {
                                LogHelper.logD(TAG, "Number is favorite, send notification " + incomingNumber);

                                // A null contact pattern keeps the category default. For example,
                                // a favourite with no custom vibration still vibrates with the
                                // text category's type.
                                VibrationType contactVibrationType = favContact.getVibrationType();
                                if (contactVibrationType != null) {
                                    LogHelper.logD(TAG, "Contact has custom vibration set. Using it.");
                                    vibrateType = contactVibrationType;
                                }
                            }
                        }
                        request = DittoServiceRequestFactory.getVibrationRequest(context, vibrateType, 1);
                        break;
                    }
                    // Same flow as the text case, applied to incoming calls with the call
                    // category's default vibration and the caller's number.
                    case NOTIFICATION_TYPE_CALL: {
                        Bundle notificationBundle =
                                intent.getBundleExtra(DittoService.EXTRA_INTENT_NOTIFICATION_BUNDLE);
                        String incomingNumber = notificationBundle.getString(DittoNotificationManager.EXTRA_PHONE_NUMBER);
                        vibrateType = DittoDataWrapper.getNotificationVibrationType(context, type);

                        if (DittoControllerSettings.isFavouritesActive(context)) {
                            favContact = ContactUtils.getFavoriteContactByNumber(context, incomingNumber);
                            LogHelper.logD(TAG, "Favorites is enabled");
                            if (favContact == null) {
                                LogHelper.logD(TAG, "Number is not favorite, do not send the notification " + incomingNumber);
                                break;
                            } else {
                                LogHelper.logD(TAG, "Number is favorite, send notification " + incomingNumber);
                                VibrationType contactVibrationType = favContact.getVibrationType();
                                if (contactVibrationType != null) {
                                    LogHelper.logD(TAG, "Contact has custom vibration set. Using it.");
                                    vibrateType = contactVibrationType;
                                }
                            }
                        }
                        request = DittoServiceRequestFactory.getVibrationRequest(context, vibrateType, 1);
                        break;
                    }
                    case NOTIFICATION_TYPE_WHATSAPP:
                        Bundle notificationBundle =
                                intent.getBundleExtra(DittoService.EXTRA_INTENT_NOTIFICATION_BUNDLE);

                        // With the flag below false, WhatsApp behaves like the generic apps
                        // further down: an active favourites filter sends nothing, otherwise the
                        // category default is sent.
                        vibrateType = DittoDataWrapper.getNotificationVibrationType(context, type);
                        // Contact-based favorites are switched off for WhatsApp
                        boolean useContactBasedVibrations = false;

                        if (!useContactBasedVibrations) {
                            if (DittoControllerSettings.isFavouritesActive(context)) {
                                LogHelper.logD(TAG, "Favorites are active, not sending uber notifications");
                                break;
                            }
                        }

                        // When the flag is true, the sender is resolved from the bundle, filtered
                        // against favourites and given any contact override, as texts and calls
                        // are.
                        if (useContactBasedVibrations) {
                            favContact = getFavoriteContactFromWhatsAppBundle(context, notificationBundle);
                            if (DittoControllerSettings.isFavouritesActive(context)) {
                                LogHelper.logD(TAG, "Favorites is enabled");
                                if (favContact == null) {
                                    LogHelper.logD(TAG, "Number is not favorite, do not send the notification ");
                                    break;
                                } else {
                                    LogHelper.logD(TAG, "Number is favorite, send notification ");
                                }
                            }
                            // In that flow the override applies whenever a contact was found, even
                            // with favourites filtering off. Texts and calls, by contrast, look up
                            // contacts only while favourites are active.
                            if (favContact != null) {
                                VibrationType contactVibrationType = favContact.getVibrationType();
                                if (contactVibrationType != null) {
                                    LogHelper.logD(TAG, "Contact has custom vibration set. Using it.");
                                    vibrateType = contactVibrationType;
                                }
                            }
                        }

                        request = DittoServiceRequestFactory.getVibrationRequest(context, vibrateType, 1);
                        break;
                    case NOTIFICATION_TYPE_UBER:
                    case NOTIFICATION_TYPE_INNO_CAPTION:
                    case NOTIFICATION_TYPE_DRAFT_KINGS:
                    case NOTIFICATION_TYPE_FANDUEL:
                    case NOTIFICATION_TYPE_SKYPE:
                    case NOTIFICATION_TYPE_HANGOUTS:
                    case NOTIFICATION_TYPE_BUMBLE:
                    case NOTIFICATION_TYPE_TWITTER:
                    case NOTIFICATION_TYPE_KIKCHAT:
                    case NOTIFICATION_TYPE_SLACK:
                    case NOTIFICATION_TYPE_WECHAT:
                    case NOTIFICATION_TYPE_FACEBOOK:
                    case NOTIFICATION_TYPE_FB_MESSENGER:
                    case NOTIFICATION_TYPE_EMAIL:
                    case NOTIFICATION_TYPE_INSTAGRAM:
                    case NOTIFICATION_TYPE_GLIDE:
                    case NOTIFICATION_TYPE_TINDER:
                    case NOTIFICATION_TYPE_SNAPCHAT:
                    case NOTIFICATION_TYPE_HINGE:
                    case NOTIFICATION_TYPE_COFFEE_MEETS_BAGEL:
                    case NOTIFICATION_TYPE_IFTTT:
                    case NOTIFICATION_TYPE_BBM:
                    case NOTIFICATION_TYPE_GOOGLE_VOICE:
                    case NOTIFICATION_TYPE_GOOGLE_KEEP:
                    case NOTIFICATION_TYPE_TEXTME:
                    case NOTIFICATION_TYPE_LINKEDIN:
                    case NOTIFICATION_TYPE_LYFT:
                    case NOTIFICATION_TYPE_VENMO:
                    case NOTIFICATION_TYPE_KAKAOTALK:
                    case NOTIFICATION_TYPE_PINTEREST:
                    case NOTIFICATION_TYPE_AIRBNB:
                    case NOTIFICATION_TYPE_EBAY:
                    case NOTIFICATION_TYPE_YELP:
                    case NOTIFICATION_TYPE_AMAZON:
                    case NOTIFICATION_TYPE_YOUTUBE:
                    case NOTIFICATION_TYPE_TIGERTEXT:
                    case NOTIFICATION_TYPE_LINE:
                    case NOTIFICATION_TYPE_GROUPON:
                    case NOTIFICATION_TYPE_TEXTNOW:
                    case NOTIFICATION_TYPE_OKCUPID:
                    case NOTIFICATION_TYPE_TUMBLR:
                    case NOTIFICATION_TYPE_PANDORA:
                    case NOTIFICATION_TYPE_PAYPAL:
                    case NOTIFICATION_TYPE_GROUPME:
                    case NOTIFICATION_TYPE_SOUNDCLOUD:
                    case NOTIFICATION_TYPE_P3_MOBILE:
                    case NOTIFICATION_TYPE_CNN:
                    case NOTIFICATION_TYPE_HUFFPOST:
                    case NOTIFICATION_TYPE_YAHOO_NEWS:
                    case NOTIFICATION_TYPE_NEW_YORK_TIMES:
                    case NOTIFICATION_TYPE_GOOGLE_NEWS:
                    case NOTIFICATION_TYPE_FOX_NEWS:
                    case NOTIFICATION_TYPE_FANDANGO:
                    case NOTIFICATION_TYPE_KAYAK:
                    case NOTIFICATION_TYPE_TEXTFREE:
                    case NOTIFICATION_TYPE_VINE:
                    case NOTIFICATION_TYPE_SIGNAL:
                    case NOTIFICATION_TYPE_VIBER:
                    case NOTIFICATION_TYPE_HAMILTON_CAPTEL:
                    case NOTIFICATION_TYPE_LEADING2LEAN:
                    case NOTIFICATION_TYPE_NTOUCH:
                    {
                        // These categories have no contact lookup, so an active favourites filter
                        // suppresses all of them. Otherwise each one uses its own category default
                        // vibration.
                        if (DittoControllerSettings.isFavouritesActive(context)) {
                            LogHelper.logD(TAG, "Favorites are active, not sending notification for id " + type);
                            break;
                        } else {
                            vibrateType = DittoDataWrapper.getNotificationVibrationType(context, type);
                            request = DittoServiceRequestFactory.getVibrationRequest(context, vibrateType, 1);
                        }

                        break;
                    }
                    // Clock and calendar events skip the favourites check entirely. Once past the
                    // earlier settings and enabled checks, they always produce a request with
                    // their category vibration.
                    case NOTIFICATION_TYPE_SYSTEM_CLOCK:
                    case NOTIFICATION_TYPE_CALENDAR:
                        vibrateType = DittoDataWrapper.getNotificationVibrationType(context, type);
                        request = DittoServiceRequestFactory.getVibrationRequest(context, vibrateType, 1);
                        break;
                    // Any category without a case returns null.
                    default:
                        break;
                }
            }
        }

        return request;
    }

    /**
     * Chooses between the connected and disconnected notification-bar messages from the flag
     * alone; no other state is consulted.
     */
    public static void sendConnectionStatusNotification(Context context, boolean isConnected) {
        if (isConnected) {
            NotificationBarUtils.sendDeviceConnectedNotification(context);
        } else {
            NotificationBarUtils.sendDeviceDisconnectedNotification(context);
        }
    }

    /**
     * Resolves the WhatsApp sender to a favourite contact. Before KitKat the bundle's name string
     * is matched by contact name; on later versions only the first entry of the lookup-key list is
     * used. An empty name, a null or empty list, or an empty first key yields null without
     * querying contacts.
     */
    private static Contact getFavoriteContactFromWhatsAppBundle(Context context, Bundle whatsAppNotificationBundle) {

        Contact favContact = null;
        if (DeviceUtils.isPreKitkat()) {
            LogHelper.logD(TAG, "Retrieving favorite contact via contact name");
            String contactName = whatsAppNotificationBundle.getString(DittoNotificationManager.EXTRA_NAME);

            if (!TextUtils.isEmpty(contactName)) {
                favContact = ContactUtils.getFavoriteContactByName(context, contactName);
            }
        } else {
            LogHelper.logD(TAG, "Retrieving favorite contact via look up key");
            ArrayList<String> lookUpKeyArrayList =
                    whatsAppNotificationBundle.getStringArrayList(DittoNotificationManager.EXTRA_CONTACT_LOOKUP_KEY_ARRAY);

            if (lookUpKeyArrayList != null && !lookUpKeyArrayList.isEmpty()) {
                String lookUpKey = lookUpKeyArrayList.get(0);

                if (!TextUtils.isEmpty(lookUpKey)) {
                    favContact = ContactUtils.getFavoriteContactByLookUpKey(context, lookUpKey);
                }
            }
        }

        LogHelper.logD(TAG, "Favorite contact:" + favContact);
        return favContact;
    }
}
