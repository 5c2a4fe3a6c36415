/*
 * Checks which notifications and calls turn into vibrations, each case measured as the list of
 * vibrate packet codes written to the StandInDitto since just before the action. vibrate posts
 * through NotificationForwardingTest's helpers and then advances the host 600 ms. ring drives the
 * shadow TelephonyManager through ringing and back to idle. Both return only the new codes. start
 * must run first, since it sets the mHost and mDitto fields every helper reads. Settings change
 * between cases within one test, so each assertion depends on the state the lines above it left
 * behind.
 */
package com.renlerex.ditto.notification;

import static com.renlerex.ditto.notification.NotificationForwardingTest.notification;
import static com.renlerex.ditto.notification.NotificationForwardingTest.post;
import static com.renlerex.ditto.notification.NotificationForwardingTest.vibrations;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.telephony.TelephonyManager;

import com.renlerex.ditto.Host;
import com.renlerex.ditto.StandInDitto;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.model.Contact;
import com.renlerex.ditto.model.DittoTimer;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.utils.ContactUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The rules that decide whether a forwarded notification vibrates: DittoService's filters and the
 * processors' drop rules, each case read from the vibrations the stand-in device gets.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

    /**
     * Set by start at the beginning of each test and read by every helper.
     */
    private Host mHost;
    private StandInDitto mDitto;

    /** What a post of that app's notification makes the device vibrate. */
    private List<Integer> vibrate(String pkg, Notification notification) {
        int from = mDitto.writesTo(StandInDitto.VIBRATE).size();
        post(mHost, pkg, notification);
        // Advancing 600 ms covers a 500 ms debounce, so a delayed vibration is already written
        // when the codes are read.
        mHost.advance(600);
        return vibrations(mDitto, from);
    }

    private List<Integer> vibrate(String pkg, String title, String text) {
        return vibrate(pkg, notification(mHost, title, text));
    }

    private List<Integer> ring(String number) {
        int from = mDitto.writesTo(StandInDitto.VIBRATE).size();
        TelephonyManager telephony = mHost.app.getSystemService(TelephonyManager.class);
        // Ringing and then idle, with a run after each, leaves the call state idle again, so the
        // next ring is a fresh transition.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        mHost.run();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        mHost.run();
        return vibrations(mDitto, from);
    }

    /**
     * Formats the local time shifted by the given minutes as 24-hour HH:mm; at 14:05,
     * clockTime(-60) gives "13:05". Calendar carries past midnight, so at 23:30 clockTime(60)
     * gives "00:30".
     */
    private static String clockTime(int minutesFromNow) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutesFromNow);
        return String.format(Locale.US, "%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    private void start() throws InterruptedException {
        mHost = new Host(true);
        mDitto = NotificationForwardingTest.start(mHost);
    }

    @Test
    public void masterSwitchDndCategoryAndFavouritesDecideWhatVibrates() throws Exception {
        start();
        DittoDataWrapper.setNotificationEnabled(mHost.app, NotificationCategory.NOTIFICATION_TYPE_INSTAGRAM, true);
        DittoDataWrapper.setNotificationEnabled(mHost.app, NotificationCategory.NOTIFICATION_TYPE_SYSTEM_CLOCK, true);
        List<Integer> instagram = Collections.singletonList(0x1100);
        // Instagram and the clock have no vibration type set in this test, and both are expected
        // to give 0x1100.
        List<Integer> clock = Collections.singletonList(0x1100);
        List<Integer> none = Collections.emptyList();
        assertEquals(instagram, vibrate("com.instagram.android", "Ann", "liked"));

        // Master switch off, manual DND and scheduled DND stop all but the clock's alarms.
        DittoPreferences.activateNotificationSetting(mHost.app, false);
        assertEquals(none, vibrate("com.instagram.android", "Ann", "liked"));
        assertEquals(clock, vibrate("com.google.android.deskclock", "Alarm", "7:00 AM"));
        DittoPreferences.activateNotificationSetting(mHost.app, true);
        DittoDataWrapper.addTimer(mHost.app, new DittoTimer(TimerUtils.TimerType.TYPE_DO_NOT_DISTURB,
                System.currentTimeMillis(), System.currentTimeMillis() + 3600000L, "", 0));
        assertEquals(none, vibrate("com.instagram.android", "Ann", "liked"));
        assertEquals(clock, vibrate("com.google.android.deskclock", "Alarm", "7:00 AM"));
        // Removed before the scheduled window is tried, so only that window decides the next
        // results.
        DittoDataWrapper.deleteTimer(mHost.app, TimerUtils.TimerType.TYPE_DO_NOT_DISTURB);
        DittoPreferences.setScheduledDndActive(mHost.app, true);
        // A window from an hour ago to an hour ahead contains now, so Instagram is silenced.
        DittoPreferences.setScheduledDndStartTime(mHost.app, clockTime(-60));
        DittoPreferences.setScheduledDndEndTime(mHost.app, clockTime(60));
        assertEquals(none, vibrate("com.instagram.android", "Ann", "liked"));
        // Moving the window to start an hour from now puts the present outside it, so Instagram
        // vibrates again.
        DittoPreferences.setScheduledDndStartTime(mHost.app, clockTime(60));
        DittoPreferences.setScheduledDndEndTime(mHost.app, clockTime(120));
        assertEquals(instagram, vibrate("com.instagram.android", "Ann", "liked"));

        // A category switched off.
        DittoDataWrapper.setNotificationEnabled(mHost.app, NotificationCategory.NOTIFICATION_TYPE_INSTAGRAM, false);
        assertEquals(none, vibrate("com.instagram.android", "Ann", "liked"));

        // Favourites only: calls and texts from favourites (in the favourite's own pattern if it
        // has one), the clock and the calendar; no other calls, texts or apps.
        DittoDataWrapper.setNotificationEnabled(mHost.app, NotificationCategory.NOTIFICATION_TYPE_INSTAGRAM, true);
        DittoDataWrapper.setNotificationEnabled(mHost.app, NotificationCategory.NOTIFICATION_TYPE_WHATSAPP, true);
        DittoDataWrapper.setNotificationEnabled(mHost.app, NotificationCategory.NOTIFICATION_TYPE_CALENDAR, true);
        Contact ann = new Contact("1", "Ann");
        ann.setLookupKey("key1");
        ann.addNumber("555-0101");
        ContactUtils.addToFavoriteContacts(mHost.app, ann);
        // Ann is stored as a favourite by lookup key key1 with her own QUAD pattern and number
        // 555-0101, which the calls and texts below match.
        ContactUtils.addVibrationTypeForContact(mHost.app, "key1", VibrationType.VIBRATION_TYPE_QUAD);
        // Before favourites-only is on, a call from a number that is not a favourite still
        // vibrates, as 0x1110.
        assertEquals(Arrays.asList(0x1110), ring("555-0199"));
        DittoPreferences.activateFavourites(mHost.app, true);
        // With favourites-only on, Ann's call uses her own pattern, 0x1111, instead of 0x1110.
        assertEquals(Arrays.asList(0x1111), ring("555-0101"));
        assertEquals(none, ring("555-0199"));
        // A text matches Ann through the number in its title and also gets her pattern.
        assertEquals(Arrays.asList(0x1111), vibrate("com.android.mms", "555-0101", "See you"));
        assertEquals(none, vibrate("com.android.mms", "555-0199", "Hello"));
        assertEquals(none, vibrate("com.instagram.android", "Ann", "liked"));
        assertEquals(none, vibrate("com.whatsapp", "Ann", "hi"));
        assertEquals(Arrays.asList(0x1110), vibrate("com.google.android.calendar", "Meeting", "10:00"));
        assertEquals(clock, vibrate("com.google.android.deskclock", "Alarm", "7:00 AM"));
    }

    @Test
    public void processorsDropStatusNoticesAndDebounceBursts() throws Exception {
        start();
        // Enables the categories whose drop rules and debounce are exercised below.
        for (NotificationCategory category : new NotificationCategory[] {NotificationCategory.NOTIFICATION_TYPE_SYSTEM_CLOCK,
                NotificationCategory.NOTIFICATION_TYPE_FB_MESSENGER, NotificationCategory.NOTIFICATION_TYPE_FACEBOOK,
                NotificationCategory.NOTIFICATION_TYPE_UBER, NotificationCategory.NOTIFICATION_TYPE_P3_MOBILE}) {
            DittoDataWrapper.setNotificationEnabled(mHost.app, category, true);
        }
        List<Integer> none = Collections.emptyList();
        // Expected code for every notice in this test that does vibrate.
        List<Integer> dbl = Collections.singletonList(0x1100);

        // Clock: timer, snooze and upcoming-alarm notices are dropped, alarms are not.
        assertEquals(none, vibrate("com.google.android.deskclock", "Timer", "Time's up"));
        assertEquals(none, vibrate("com.sec.android.app.clockpackage", "Alarm Snoozing", "7:10 AM"));
        assertEquals(none, vibrate("com.google.android.deskclock", "Upcoming alarm", "7:00 AM"));
        assertEquals(none, vibrate("com.google.android.deskclock", "Alarm", "Snoozing until 7:10 AM"));
        assertEquals(dbl, vibrate("com.google.android.deskclock", "Alarm", "7:00 AM"));

        // Messenger: chat heads and untitled notices are dropped.
        assertEquals(none, vibrate("com.facebook.orca", "Chat heads active", "Tap to open"));
        assertEquals(none, vibrate("com.facebook.orca", null, "Ann"));
        assertEquals(dbl, vibrate("com.facebook.orca", "Ann", "Hi"));

        // Facebook: ongoing notices are dropped.
        assertEquals(dbl, vibrate("com.facebook.katana", "Ann", "commented"));
        Notification ongoing = notification(mHost, "Uploading", "1 photo");
        // The flag is set on the built Notification, so it changes only that notice, which
        // otherwise matches a vibrating post.
        ongoing.flags |= Notification.FLAG_ONGOING_EVENT;
        assertEquals(none, vibrate("com.facebook.katana", ongoing));

        // Purple and nTouch status notices.
        assertEquals(none, vibrate("us.purple.purplevrs", "Purple", "Offline"));
        assertEquals(none, vibrate("com.sorenson.mvrs.android", "ntouch", "Connected"));
        assertEquals(none, vibrate("com.sorenson.mvrs.android", "ntouch", "Please check network settings"));

        // Uber waits 500 ms after the last of a burst, then vibrates once.
        int from = mDitto.writesTo(StandInDitto.VIBRATE).size();
        post(mHost, "com.ubercab", "Uber", "Driver is 3 min away");
        mHost.advance(300);
        post(mHost, "com.ubercab", "Uber", "Driver is 2 min away");
        mHost.advance(300);
        post(mHost, "com.ubercab", "Uber", "Driver is arriving");
        // Posts arrive at 0, 300 and 600 ms; here it is 1000 ms, only 400 ms after the last one,
        // so nothing has vibrated. The wait restarts with each post even though 1000 ms have
        // passed since the first.
        mHost.advance(400);
        assertEquals(none, vibrations(mDitto, from));
        mHost.advance(200);
        // At 1200 ms, 600 ms after the last post, the burst gives a single vibration.
        assertEquals(dbl, vibrations(mDitto, from));
    }
}
