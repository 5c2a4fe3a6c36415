/*
 * Fans each incoming notification out to two places: every registered in-process listener, then
 * DittoService through a started intent that carries the category and the original bundle.
 * Listeners live in one static list shared by the whole process, so a registration lasts until
 * unregister is called. The class also holds the time of the last received SMS, which
 * HangoutsNotificationProcessor reads to decide whether a Hangouts notification is really that
 * SMS.
 */
package com.renlerex.ditto.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.service.DittoService;

import java.util.ArrayList;
import java.util.List;

public class DittoNotificationManager {

    private static final String TAG = DittoNotificationManager.class.getSimpleName();

    /**
     * Static and unsynchronised. register skips a listener that is already present by equals, so
     * each listener is called at most once per notification.
     */
    private static final List<DittoNotificationListener> sListeners = new ArrayList<DittoNotificationListener>();

    public static String EXTRA_PHONE_NUMBER = "com.renlerex.ditto.notification.DittoNotificationManager.EXTRA_PHONE_NUMBER";
    public static String EXTRA_EMAIL = "com.renlerex.ditto.notification.DittoNotificationManager.EXTRA_EMAIL";
    public static String EXTRA_NAME = "com.renlerex.ditto.notification.DittoNotificationManager.EXTRA_NAME";
    public static String EXTRA_CONTACT_LOOKUP_KEY_ARRAY = "com.renlerex.ditto.notification.DittoNotificationManager.EXTRA_CONTACT_LOOKUP_KEY_ARRAY";

    /**
     * Stays 0 until it is set, so a reader that compares it with the current time sees a very
     * large gap before the first SMS.
     */
    private static long sLastSmsReceivedTime = 0;

    public static void register(DittoNotificationListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void unregister(DittoNotificationListener listener) {
        sListeners.remove(listener);
    }

    public static void onNotificationReceived(Context context, NotificationCategory type, Bundle data) {
        LogHelper.logD(TAG, "onNotificationReceived: type:" + type + " Bundle:" + data);

        // Listeners run synchronously on the caller's thread, and only then is the service
        // started.
        notifyListeners(type, data);
        notifyDittoService(context, type, data);
    }

    private static void notifyListeners(NotificationCategory type, Bundle data) {
        for (DittoNotificationListener listener : sListeners) {
            listener.onNotification(type, data);
        }
    }

    private static void notifyDittoService(Context context, NotificationCategory type, Bundle data) {
        Intent intent = new Intent(context, DittoService.class);
        // DittoService receives the type and bundle under its own action and key names.
        intent.setAction(DittoService.INTENT_ACTION_NOTIFICATION_RECEIVED);

        Bundle intentExtras = new Bundle();
        // The category enum goes in as a Serializable, so the receiver must read it back with
        // getSerializable and a cast.
        intentExtras.putSerializable(DittoService.EXTRA_INTENT_NOTIFICATION_TYPE, type);
        intentExtras.putBundle(DittoService.EXTRA_INTENT_NOTIFICATION_BUNDLE, data);
        intent.putExtras(intentExtras);

        context.startService(intent);
    }

    public static void setLastSmsReceivedTime(long lastSmsReceivedTime) {
        DittoNotificationManager.sLastSmsReceivedTime = lastSmsReceivedTime;
    }

    public static long getLastSmsReceivedTime() {
        return sLastSmsReceivedTime;
    }
}
