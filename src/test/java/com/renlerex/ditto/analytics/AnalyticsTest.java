package com.renlerex.ditto.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.renlerex.ditto.Host;
import com.renlerex.ditto.R;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.ui.BaseActivity;
import com.renlerex.ditto.ui.NotificationSettingsTest;
import com.renlerex.ditto.ui.adapter.AdapterDataFactory.ControllerSettingType;
import com.renlerex.ditto.ui.settings.SettingsTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Analytics from the app's start: the events the screens log reach Facebook's app-events logger,
 * seen through the SDK's own APP_EVENTS log of each event it creates. DittoAnalytics builds its
 * default payload once per sandbox, so this class takes a sandbox of its own (instrumented
 * packages are part of the sandbox's key), where every app starts on a phone with an ANDROID_ID.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsTest.Phone.class, instrumentedPackages = "com.renlerex.ditto.analytics")
public class AnalyticsTest {

    /** The app on a phone, which has its secure ANDROID_ID (Robolectric leaves it unset). */
    public static class Phone extends DittoApplication {
        @Override
        public void onCreate() {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e3a1c9b7d2f4e60");
            super.onCreate();
        }
    }

    /** The app events the SDK created under that name, as its log shows them. */
    private static List<JSONObject> createdAppEvents(String name) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            if (item.msg.startsWith("Created app event")) {
                JSONObject event = new JSONObject(item.msg.substring(item.msg.indexOf('{'), item.msg.lastIndexOf('}') + 1));
                if (name.equals(event.getString("_eventName"))) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    /** From now on the SDK logs each app event it creates. */
    private static void logAppEvents() {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    @After
    public void stopLoggingAppEvents() {
        FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookSdk.setIsDebugEnabled(false);
    }

    @Test
    public void appStartSetsUpAnalyticsAndScreenEventsReachTheAppEventsLogger() throws Exception {
        Host host = new Host(true);
        host.startConnected("C0:11:22:33:44:55");
        assertTrue(FacebookSdk.isInitialized());
        // Flurry (stand-in) captures uncaught exceptions from the start.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("com.flurry.android.FlurryAgent"));

        logAppEvents();
        BaseActivity settings = SettingsTest.openSettings(host);
        SettingsTest.openRow(host, settings, 0);
        List<JSONObject> events = createdAppEvents("Viewed ditto device info");
        assertEquals(1, events.size());
        JSONObject event = events.get(0);
        assertEquals("Android", event.getString("Operating System"));
        assertEquals("2.0.15", event.getString("App Version"));
        assertEquals("5e3a1c9b7d2f4e60", event.getString("UUID"));
        assertEquals("Robolectric robolectric", event.getString("Device Identifier"));
        assertEquals("1.229", event.getString("Firmware Version"));
        assertEquals("7", event.getString("SoftDevice Version"));
    }

    @Test
    public void switchingAllNotificationsOffLogsItsEvent() throws Exception {
        Host host = new Host(true);
        host.startConnected("C0:11:22:33:44:55");
        logAppEvents();
        NotificationSettingsTest.openFromHome(host, ControllerSettingType.SETTING_NOTIFICATION);
        host.current().findViewById(R.id.notification_toggle_button).performClick();
        host.run();
        assertEquals(1, createdAppEvents("Toggled notifications - all").size());
    }
}
