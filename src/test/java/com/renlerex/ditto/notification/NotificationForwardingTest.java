/*
 * Drives the app end to end under Robolectric: each test starts a Host connected to a StandInDitto
 * and sets categories through DittoDataWrapper. It then feeds in posted notifications or a
 * Firebase messaging intent and checks the vibrate packets the device received. post builds a
 * StatusBarNotification, registers it as active on the listener's shadow and calls
 * onNotificationPosted directly. vibrations decodes only the packets written since an index the
 * caller recorded before acting, so writes made earlier, such as while connecting, are left out.
 * The helpers are package-level statics so NotificationRulesTest reuses them.
 */
package com.renlerex.ditto.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.NotificationListenerService.Ranking;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;

import com.renlerex.ditto.Host;
import com.renlerex.ditto.StandInDitto;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.service.MessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Phone notifications and Firebase messages, from the app's start with the stand-in device
 * connected, to the vibrations the device gets.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationForwardingTest {

    /**
     * Static counter for notification ids; it is pre-incremented in post, so ids start at 1, and
     * it is never reset, so each post in the run gets a distinct id.
     */
    private static int sId;

    static Notification notification(Host host, String title, String text) {
        return new Notification.Builder(host.app).setContentTitle(title).setContentText(text).build();
    }

    /** The system posts a notification of that app to the app's listener, then the app runs. */
    static void post(Host host, String pkg, Notification notification) {
        DittoNotificationListenerService listener = host.service(DittoNotificationListenerService.class);
        // Uses the same name for package and op package, with no tag and the current time as post
        // time; the fresh id keeps each notification's key distinct from those already active.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, ++sId, null, 10000, 0, 0,
                notification, Process.myUserHandle(), System.currentTimeMillis());
        // Adding it to the shadow's active list first means getActiveNotifications below already
        // includes the new notification.
        shadowOf(listener).addActiveNotification(sbn);
        List<Ranking> rankings = new ArrayList<>();
        for (StatusBarNotification active : listener.getActiveNotifications()) {
            Ranking ranking = new Ranking();
            // Ranking has no public setter for its key, so mKey is set by reflection; the
            // resulting RankingMap holds one entry per active notification key, the new one
            // included.
            ReflectionHelpers.setField(ranking, "mKey", active.getKey());
            rankings.add(ranking);
        }
        listener.onNotificationPosted(sbn, new RankingMap(rankings.toArray(new Ranking[0])));
        host.run();
    }

    static void post(Host host, String pkg, String title, String text) {
        post(host, pkg, notification(host, title, text));
    }

    /** The pattern codes of the vibrate packets the device got from index {@code from} on. */
    static List<Integer> vibrations(StandInDitto ditto, int from) {
        List<Integer> codes = new ArrayList<>();
        List<byte[]> packets = ditto.writesTo(StandInDitto.VIBRATE);
        // subList throws if from is larger than the number of writes, so from must be a count
        // taken earlier from the same device.
        for (byte[] packet : packets.subList(from, packets.size())) {
            // Fails the test on any vibrate packet whose third byte is not 1.
            assertEquals(1, packet[2]);
            // The code is little-endian from the first two bytes, masked with 0xFF so bytes of
            // 0x80 and up do not sign-extend; bytes 0x10, 0x11 give 0x10 | 0x11 << 8 = 0x1110.
            codes.add((packet[0] & 0xFF) | (packet[1] & 0xFF) << 8);
        }
        return codes;
    }

    static StandInDitto start(Host host) throws InterruptedException {
        return host.startConnected("C0:11:22:33:44:55");
    }

    @Test
    public void appNotificationsVibrateTheirCategoryPattern() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = start(host);
        DittoDataWrapper.setNotificationEnabled(host.app, NotificationCategory.NOTIFICATION_TYPE_INSTAGRAM, true);
        DittoDataWrapper.setNotificationVibrationType(host.app, NotificationCategory.NOTIFICATION_TYPE_INSTAGRAM,
                VibrationType.VIBRATION_TYPE_TRIPLE);
        DittoDataWrapper.setNotificationEnabled(host.app, NotificationCategory.NOTIFICATION_TYPE_WHATSAPP, true);
        // Taken after the settings are stored, so only vibrations caused by the posts below are
        // counted.
        int from = ditto.writesTo(StandInDitto.VIBRATE).size();

        post(host, "com.instagram.android", "Ann", "liked your photo");
        assertEquals(Arrays.asList(0x1110), vibrations(ditto, from));
        // WhatsApp waits out its debounce; its missed-call notice is dropped.
        post(host, "com.whatsapp", "Bob", "hi");
        // Still one code: WhatsApp's "hi" has not vibrated yet, while Instagram's 0x1110 already
        // has.
        assertEquals(1, vibrations(ditto, from).size());
        host.advance(600);
        post(host, "com.whatsapp", "Missed voice call", "Bob");
        host.advance(600);
        // Twitter's category is off.
        post(host, "com.twitter.android", "Cy", "New tweet");
        // Only two codes in all: the 0x1100 is WhatsApp's "hi" once its wait ended, and the
        // missed-call notice and the Twitter post add nothing.
        assertEquals(Arrays.asList(0x1110, 0x1100), vibrations(ditto, from));
    }

    @Test
    public void firebaseMessageVibratesFastFive() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = start(host);
        int from = ditto.writesTo(StandInDitto.VIBRATE).size();
        host.deliver(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(host.app, MessagingService.class));
        // The message is handled on the messaging worker thread.
        for (int i = 0; i < 100 && vibrations(ditto, from).isEmpty(); i++) {
            Thread.sleep(20);
            host.run();
        }
        assertEquals(Arrays.asList(0x5570), vibrations(ditto, from));
    }

    @Test
    public void purpleAndNtouchVibrationsAreCountedPerSerialAndDay() throws Exception {
        // Creating and then deleting a temp file gives a unique path with no file on it, so
        // whatever the test later reads there was written during the test.
        File database = File.createTempFile("tracking", ".json");
        database.delete();
        // setProperty returns the previous value, which the finally block puts back, or clears the
        // property if there was none, so the override does not leak into other tests.
        String property = System.setProperty("ditto.firebase.database", database.getPath());
        try {
            countsPerSerialAndDay(database);
        } finally {
            if (property == null) {
                System.clearProperty("ditto.firebase.database");
            } else {
                System.setProperty("ditto.firebase.database", property);
            }
        }
    }

    private void countsPerSerialAndDay(File database) throws Exception {
        // Both static times are zeroed first so a value left from earlier in the same process does
        // not change what this test counts.
        ReflectionHelpers.setStaticField(DittoNotificationListenerService.class, "lastReportedPurpleNotificationTime", 0L);
        ReflectionHelpers.setStaticField(DittoNotificationListenerService.class, "lastReportedNtouchNotificationTime", 0L);
        Host host = new Host(true);
        StandInDitto ditto = start(host);
        DittoDataWrapper.setNotificationEnabled(host.app, NotificationCategory.NOTIFICATION_TYPE_P3_MOBILE, true);
        int from = ditto.writesTo(StandInDitto.VIBRATE).size();

        post(host, "us.purple.purplevrs", "Purple", "Incoming call from Ann");
        post(host, "us.purple.purplevrs", "Purple", "Online");
        post(host, "com.sorenson.mvrs.android", "ntouch", "Call from Bob");
        // Each app gets one call notice and one status notice; each node is expected to count just
        // one vibration, and only the two calls vibrate.
        post(host, "com.sorenson.mvrs.android", "ntouch", "Logged out");
        host.run();

        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Vibration counts are keyed by the day in GMT as yyyyMMdd, so the expected key is built
        // the same way.
        day.setTimeZone(TimeZone.getTimeZone("gmt"));
        JSONObject tree = new JSONObject(new String(Files.readAllBytes(database.toPath()), "UTF-8"));
        for (String node : new String[] {"PurpleTracking", "NtouchTracking"}) {
            // Both tracking nodes are expected under the same serial key DT0001, each with
            // Platform set to Android.
            JSONObject serial = tree.getJSONObject(node).getJSONObject("DT0001");
            assertEquals("Android", serial.getString("Platform"));
            assertEquals(1, serial.getJSONObject("Vibrations").getInt(day.format(new Date())));
        }
        assertEquals(Arrays.asList(0x1100, 0x5570), vibrations(ditto, from));
    }
}
