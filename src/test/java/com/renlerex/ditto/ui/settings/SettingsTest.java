/*
 * Robolectric tests that launch the app through Host, reach Home with a connected device, open the
 * settings screen from the action-bar menu button and then tap rows, buttons and dialogs. Each
 * check looks at one of these: the fragment in the container, the activities started outside the
 * app, toasts, preferences, alarms, notifications or the writes StandInDitto records. After each
 * action the helpers drain the main looper with host.run() or host.advance(ms), so posted and
 * delayed work has landed before any assertion. The tests depend on the settings list order:
 * device info, battery, do not disturb, update, register, reset and forget, at positions 0 to 6.
 * Battery checks fire the battery alarm's PendingIntent directly and join the "GcmTask-" worker
 * threads before draining again.
 */
package com.renlerex.ditto.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.renlerex.ditto.Host;
import com.renlerex.ditto.R;
import com.renlerex.ditto.StandInDitto;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.model.Contact;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.onboarding.OnboardingActivity;
import com.renlerex.ditto.service.BatteryMonitorService;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.BaseActivity;
import com.renlerex.ditto.ui.DittoSettingActivity;
import com.renlerex.ditto.ui.HomeActivity;
import com.renlerex.ditto.ui.fragment.BatteryIndicatorFragment;
import com.renlerex.ditto.ui.fragment.DeveloperFragment;
import com.renlerex.ditto.ui.fragment.DeviceInfoFragment;
import com.renlerex.ditto.ui.fragment.DittoSettingFragment;
import com.renlerex.ditto.ui.fragment.DoNotDisturbFragment;
import com.renlerex.ditto.ui.fragment.UpdateFragment;
import com.renlerex.ditto.ui.utils.TetherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** The settings screens and the battery jobs, from the app's start with the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Every device in these tests uses this address, including the one written as the last-known
     * address in the away test.
     */
    private static final String ADDRESS = "C0:11:22:33:44:55";

    /** Home's menu button in the action bar opens the settings screen. */
    public static BaseActivity openSettings(Host host) {
        ((BaseActivity) host.current()).getSupportActionBar().getCustomView()
                .findViewById(R.id.menu_button).performClick();
        // The click only posts the activity start, so without this drain current() would still be
        // Home and the class check would fail.
        host.run();
        assertEquals(DittoSettingActivity.class, host.current().getClass());
        return (BaseActivity) host.current();
    }

    /**
     * A ListView creates child views only during layout, so it is measured and then laid out tall
     * (5000 px). Rows then exist as children, and while the list is unscrolled child index i is
     * adapter position i.
     */
    private static ListView laidOut(BaseActivity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    /** Taps a row of the list; what it starts outside the app is still to be read. */
    private static void tapRow(BaseActivity activity, int listId, int position) {
        ListView list = laidOut(activity, listId);
        // The row's position is also passed as its id, so listeners that read either value see the
        // same row.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    public static void openRow(Host host, BaseActivity settings, int position) {
        // Drains after the tap so the fragment transaction the row starts is committed before
        // callers look at shown().
        tapRow(settings, R.id.settings_list, position);
        host.run();
    }

    private static Fragment shown(BaseActivity activity) {
        // Whatever fragment currently fills the settings container; after back() this is the list
        // fragment again.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void back(Host host, BaseActivity activity) {
        // Drained afterwards so the pop of the back stack has completed before the next row is
        // tapped.
        activity.onBackPressed();
        host.run();
    }

    /** The next activity the app started outside itself (browser, mail), taken off the list. */
    private static Intent outside(Host host) {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the starts in order and return null once none is left.
        return shadowOf(host.app).getNextStartedActivity();
    }

    private static void assertView(Intent intent, String url) {
        // Checks only the action and the data string, so the test does not depend on any package
        // or flag the app sets.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** A mail app on the phone: an activity that takes mailto: links. */
    private static void installMailApp(Host host) {
        // Registering an activity with a SENDTO/mailto filter is what lets the app find a mail
        // handler; before this call the contact and send-logs buttons only toast.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ShadowPackageManager packageManager = shadowOf(host.app.getPackageManager());
        packageManager.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        packageManager.addIntentFilterForActivity(mail, filter);
    }

    private static AlertDialog confirm(Host host) {
        // Takes the latest dialog, requires it to be showing, presses the positive button and
        // gives the app 2 s of clock for the work it posts after confirming.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.advance(2000);
        return dialog;
    }

    private static ShadowAlarmManager.ScheduledAlarm batteryTask(Host host) {
        // Scans every scheduled alarm for the one whose PendingIntent targets
        // BatteryMonitorService, and fails the test if none was scheduled.
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent task = shadowOf(alarm.operation).getSavedIntent();
            if (task.getComponent().getClassName().equals(BatteryMonitorService.class.getName())) {
                return alarm;
            }
        }
        throw new AssertionError("no battery task scheduled");
    }

    /**
     * The device's battery is now at {@code level}, and the daily battery task, scheduled through
     * the GCM stand-in, comes due and reads it.
     */
    static void dailyBatteryRead(Host host, StandInDitto ditto, int level) throws Exception {
        // The level is set before the alarm fires so the read the task makes returns the new
        // value.
        ditto.setBattery(level);
        // Sending the PendingIntent runs the task immediately, whatever time the alarm is
        // scheduled for.
        batteryTask(host).operation.send();
        // This first drain starts the service on the main thread, which hands the read to its
        // worker thread.
        host.run();
        // The task runs on its own thread (as GCM runs it); then the main thread takes what it posted.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("GcmTask-")) {
                // Each join is bounded at 10 s so a stuck worker cannot hang the test; the
                // following run() delivers the results the worker posted to the main thread.
                thread.join(10000);
            }
        }
        host.run();
    }

    @Test
    public void settingsListShowsItsRowsAndOpensEach() throws Exception {
        // startConnected puts the app on Home with a StandInDitto at ADDRESS connected.
        Host host = new Host(true);
        host.startConnected(ADDRESS);
        BaseActivity settings = openSettings(host);
        ListView list = laidOut(settings, R.id.settings_list);
        List<String> titles = new ArrayList<>();
        // The loop stops one short of the adapter count, so the list's last item is not read as a
        // title; only the seven row titles are collected.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.ditto_settings_option_text)).getText().toString());
        }
        assertEquals(Arrays.asList("Device info", "Battery", "Do not disturb", "Update Ditto", "Register Ditto",
                "Reset to defaults", "Forget Ditto"), titles);
        // The battery indicator in row 1 is visible only while connected; the away test checks
        // that the same view is GONE.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.setting_battery_indicator).getVisibility());

        // Indexed by row number: rows 0 to 3 each open a fragment, and back() between them returns
        // to the list so the next tap lands on it.
        Class<?>[] screens = {DeviceInfoFragment.class, BatteryIndicatorFragment.class,
                DoNotDisturbFragment.class, UpdateFragment.class};
        for (int row = 0; row < screens.length; row++) {
            openRow(host, settings, row);
            assertEquals(screens[row], shown(settings).getClass());
            back(host, settings);
        }

        // Row 4 starts an outside activity and changes no fragment, so it is tapped without a
        // drain and read straight from outside().
        tapRow(settings, R.id.settings_list, 4);
        assertView(outside(host), "https://shop.vendor.example/pages/product-registration");
        // No YouTube app here: the videos link opens the channel in the browser.
        settings.findViewById(R.id.videos_container).performClick();
        assertView(outside(host), "https://www.youtube.com/channel/example-channel");
        settings.findViewById(R.id.faq_container).performClick();
        assertView(outside(host), "https://help.vendor.example/hc/en-us/categories/200402888-FAQ");
        // No mail handler exists yet, so the contact button can only toast.
        settings.findViewById(R.id.contact_container).performClick();
        assertEquals("No email app is installed", ShadowToast.getTextOfLatestToast());
        installMailApp(host);
        settings.findViewById(R.id.contact_container).performClick();
        Intent mail = outside(host);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto: URI the scheme-specific part is the bare address.
        assertEquals("support@vendor.example", mail.getData().getSchemeSpecificPart());
        settings.findViewById(R.id.fb_button).performClick();
        assertView(outside(host), "https://www.facebook.com/example-page/");
        settings.findViewById(R.id.twitter_button).performClick();
        assertView(outside(host), "https://twitter.com/example-page/");
        settings.findViewById(R.id.ig_button).performClick();
        assertView(outside(host), "https://www.instagram.com/example-page/");
    }

    @Test
    public void rowsThatNeedTheDeviceOnlyToastWhileItIsAway() throws Exception {
        // The phone knows a device that is out of range: Home opens, not connected.
        Host host = new Host(true);
        // Onboarding marked done and an address remembered, without startConnected, so Home opens
        // for a known device that never connects.
        DittoPreferences.setOnboardingDone(host.app, true);
        DittoPreferences.setLastKnownAddress(host.app, ADDRESS);
        host.launch();
        // Gives the launch 1.5 s of clock to reach Home before the menu button is used.
        host.advance(1500);
        BaseActivity settings = openSettings(host);
        ListView list = laidOut(settings, R.id.settings_list);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.setting_battery_indicator).getVisibility());
        // Rows 1, 2, 3 and 5 need the device: each tap leaves DittoSettingFragment in place and
        // only toasts, with reset (row 5) using its own message.
        for (int row : new int[] {1, 2, 3, 5}) {
            // Cleared before each tap so the latest toast belongs to this row and not to the
            // previous one.
            ShadowToast.reset();
            openRow(host, settings, row);
            assertEquals(DittoSettingFragment.class, shown(settings).getClass());
            assertEquals(row == 5 ? "Connect Ditto to reset its settings" : "Connect Ditto first",
                    ShadowToast.getTextOfLatestToast());
        }
        // Device info (row 0) opens even while away; it shows "Disconnected" and hides the block
        // of version fields.
        openRow(host, settings, 0);
        assertEquals("Disconnected", ((TextView) settings.findViewById(R.id.device_status)).getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.device_info_block).getVisibility());
    }

    @Test
    public void deviceInfoShowsTheDeviceVersionsAndSendsLogs() throws Exception {
        Host host = new Host(true);
        host.startConnected(ADDRESS);
        BaseActivity settings = openSettings(host);
        openRow(host, settings, 0);
        // The screen checks the connection again a second after it opens.
        host.advance(1000);
        assertEquals("Connected", ((TextView) settings.findViewById(R.id.device_status)).getText().toString());
        // The firmware, bootloader and soft-device values are the ones StandInDitto reports when a
        // test does not change them.
        assertEquals("1.229", ((TextView) settings.findViewById(R.id.device_version)).getText().toString());
        assertEquals("3", ((TextView) settings.findViewById(R.id.device_bootloader)).getText().toString());
        assertEquals("7", ((TextView) settings.findViewById(R.id.soft_device)).getText().toString());
        assertEquals("App version: 2.0.15", ((TextView) settings.findViewById(R.id.app_version)).getText().toString());

        settings.findViewById(R.id.send_logs_button).performClick();
        // With no mail handler installed the button toasts and starts nothing, so outside()
        // returns null.
        assertEquals("No app can send the logs", ShadowToast.getTextOfLatestToast());
        assertNull(outside(host));
        installMailApp(host);
        settings.findViewById(R.id.send_logs_button).performClick();
        Intent mail = outside(host);
        assertEquals("support@vendor.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Ditto bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1.229"));
        // The log travels as an EXTRA_STREAM URI whose path must be a non-empty gzip file.
        File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(log.getName().endsWith(".gz") && log.length() > 0);
    }

    @Test
    public void batteryScreenShowsTheReportedLevelAsAColouredRing() throws Exception {
        // A phone that knows the device, which reports 0 at first: its level is not known yet.
        Host host = new Host(true);
        StandInDitto ditto = new StandInDitto(ADDRESS);
        // Set directly, before connecting, so the very first report is 0, drawn as red with the
        // text "Unknown".
        ditto.battery = 0;
        host.startConnected(ditto);
        BaseActivity settings = openSettings(host);
        openRow(host, settings, 1);
        assertRing(settings, Color.RED, 0, "Unknown");
        back(host, settings);
        // The screen reads the level again each time it opens.
        ditto.setBattery(80);
        openRow(host, settings, 1);
        assertRing(settings, settings.getResources().getColor(R.color.item_selected_indicator_green), 80, "80%");
        // The daily task's reads also redraw the ring while the battery screen is open: 30 turns
        // it yellow and 20 turns it red.
        dailyBatteryRead(host, ditto, 30);
        assertRing(settings, Color.YELLOW, 30, "30%");
        dailyBatteryRead(host, ditto, 20);
        assertRing(settings, Color.RED, 20, "20%");
    }

    /** Draws the ring: the coloured arc from 12 o'clock covers the level, the text in the middle. */
    private static void assertRing(BaseActivity settings, int color, int level, String text) {
        View ring = settings.findViewById(R.id.battery_fragment_battery_indicator);
        // The ring is drawn into a bitmap of its own laid-out size so that the recording canvas
        // captures its draw calls.
        Canvas canvas = new Canvas(Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888));
        ring.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Arc 0 is the full 360-degree ring drawn behind the level.
        assertEquals(360f, drawn.getDrawnArc(0).sweepAngle, 0f);
        assertEquals(color, drawn.getDrawnArc(1).paint.getColor());
        // Arc 1 sweeps 3.6 degrees per percent; for example, 30% traces to a sweep of 108 degrees,
        // and 0% to none.
        assertEquals(level * 3.6f, drawn.getDrawnArc(1).sweepAngle, 0.01f);
        assertEquals(text, drawn.getDrawnTextEvent(0).text);
    }

    @Test
    public void homeShowsTheLowBatteryAlertAtMostOnceIn48Hours() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = host.startConnected(ADDRESS);
        dailyBatteryRead(host, ditto, 21);
        // At 21% no alert appears; at 20% one does, so 20 is the first level that triggers the
        // alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        dailyBatteryRead(host, ditto, 20);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Low battery", shadowOf(alert).getTitle().toString());
        assertEquals("Ditto's battery is at 20%. Would you like to buy a new one?", shadowOf(alert).getMessage().toString());
        // Dismissed with the negative button; that choice still starts the 48-hour quiet period.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run();
        dailyBatteryRead(host, ditto, 15);
        // A read at 15% within the 48 hours leaves the same dialog as the latest one, so no new
        // alert was built.
        assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
        // Two days later it shows again; with the app in front, no notification is posted.
        DittoPreferences.setLowBatteryAlertTime(host.app, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(49));
        dailyBatteryRead(host, ditto, 8);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != alert && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The app is in front, so the alert shows as a dialog and the notification manager holds
        // nothing.
        assertEquals(0, shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void dailyBatteryTaskPostsLowBatteryNotificationWhenAppIsNotInFront() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = host.startConnected(ADDRESS);
        // The battery task repeats once a day.
        assertEquals(TimeUnit.DAYS.toMillis(1), batteryTask(host).interval);
        Activity home = host.current();
        // Moves the app out of front, which is what makes the task post a notification instead of
        // showing the dialog.
        host.background();
        dailyBatteryRead(host, ditto, 8);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The low-battery notification is posted under id 2000.
        Notification low = shadowOf(notifications).getNotification(2000);
        assertEquals("Ditto battery is low", shadowOf(low).getContentTitle().toString());
        assertEquals("Ditto's battery is at 8%", shadowOf(low).getContentText().toString());
        // Tapped, it starts the app, which opens a new Home.
        low.contentIntent.send();
        host.run();
        assertEquals(HomeActivity.class, host.current().getClass());
        // assertNotSame proves the notification started a fresh Home rather than resuming the old
        // one.
        assertNotSame(home, host.current());
    }

    @Test
    public void resetDefaultsRestoresSettingsAndSyncsTheDevice() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = host.startConnected(ADDRESS);
        Context app = host.app;
        NotificationCategory ntouch = NotificationCategory.NOTIFICATION_TYPE_NTOUCH;
        // Each setting below is moved off its default first, so the reset has something visible to
        // restore.
        DittoDataWrapper.setNotificationEnabled(app, ntouch, false);
        DittoDataWrapper.setNotificationVibrationType(app, ntouch, VibrationType.VIBRATION_TYPE_SINGLE);
        Contact favourite = new Contact("1", "Ann");
        favourite.setLookupKey("ann");
        DittoDataWrapper.saveFavouriteContacts(app, favourite);
        TetherUtils.setPhoneTetherEnabled(app, true);
        long now = System.currentTimeMillis();
        // A ten-minute (600000 ms) countdown timer starting now, so it is still running when the
        // reset happens.
        TimerUtils.setTimer(app, TimerUtils.TimerType.TYPE_TIMER, now, now + 600000, null, 0);
        BaseActivity settings = openSettings(host);
        // Counting the writes before the reset lets the slice below hold only the writes the reset
        // itself sent.
        int sent = ditto.writes.size();

        openRow(host, settings, 5);
        assertEquals("Reset settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm(host);
        assertTrue(DittoDataWrapper.isNotificationEnabled(app, ntouch));
        // After the reset, the ntouch category is enabled again with FAST_FIVE vibration,
        // favourites are empty, tethering is off and the timer is stopped.
        assertEquals(VibrationType.VIBRATION_TYPE_FAST_FIVE, DittoDataWrapper.getNotificationVibrationType(app, ntouch));
        assertTrue(DittoDataWrapper.getFavouriteContacts(app).isEmpty());
        assertFalse(TetherUtils.isPhoneTetherEnabled(app));
        assertFalse(TimerUtils.isTimerRunning(app, TimerUtils.TimerType.TYPE_TIMER));
        List<StandInDitto.Write> after = ditto.writes.subList(sent, ditto.writes.size());
        List<UUID> writes = new ArrayList<>();
        for (StandInDitto.Write write : after) {
            writes.add(write.uuid);
        }
        // Patterns, enables, then cancels of the three alarms, DND (type 2) and the timer (type 1).
        assertEquals(Arrays.asList(StandInDitto.PATTERNS, StandInDitto.ENABLES, StandInDitto.TIMER, StandInDitto.TIMER,
                StandInDitto.TIMER, StandInDitto.TIMER, StandInDitto.TIMER), writes);
        // after.get(5) and after.get(6) are the last two TIMER writes; the byte at offset 4
        // carries the type that each cancel names.
        assertEquals(2, after.get(5).bytes[4]);
        assertEquals(1, after.get(6).bytes[4]);
    }

    @Test
    public void forgetDittoClearsTheDeviceAndRestartsOnboarding() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = host.startConnected(ADDRESS);
        BaseActivity settings = openSettings(host);
        // Row 6 asks for confirmation before anything is cleared, and confirm() presses its
        // positive button.
        openRow(host, settings, 6);
        assertEquals("Forget Ditto", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm(host);
        // Forgetting returns the app to onboarding, clears the remembered address and the
        // onboarding flag, and disconnects the device both on the device side and in DittoService.
        assertEquals(OnboardingActivity.class, host.current().getClass());
        assertNull(DittoPreferences.getLastKnownAddress(host.app));
        assertFalse(DittoPreferences.isOnboardingDone(host.app));
        assertFalse(ditto.connected());
        assertFalse(DittoService.getInstance().hasDittoConnected());
    }

    @Test
    public void developerScreenShowsItsRowsAndEachActs() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = host.startConnected(ADDRESS);
        BaseActivity settings = openSettings(host);
        // The developer screen is not a row of the settings list, so the test switches the
        // fragment in directly and then drains to commit it.
        settings.switchFragment(DeveloperFragment.getInstance(settings.getSupportFragmentManager(), null), true);
        host.run();
        ListView list = laidOut(settings, R.id.developer_activity_list);
        // The adapter has 15 items, but the loop below checks only the children that layout
        // actually created.
        assertEquals(15, list.getAdapter().getCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(((TextView) list.getChildAt(i).findViewById(R.id.dev_option_item_text)).getText().toString().isEmpty());
            assertFalse(((TextView) list.getChildAt(i).findViewById(R.id.dev_option_item_subtext)).getText().toString().isEmpty());
        }
        // The sync row shows the device's revision state once the screen has read it.
        assertEquals("In sync", ((TextView) list.getChildAt(13).findViewById(R.id.dev_option_item_subtext)).getText().toString());
        // Row 0: force upgrade is a switch that sets the preference.
        Switch force = (Switch) list.getChildAt(0).findViewById(R.id.force_update_toggle_button);
        force.performClick();
        assertTrue(DittoPreferences.isForceUpgradeEnabled(host.app));
        // Row 1: contact support builds the log mail.
        tapRow(settings, R.id.developer_activity_list, 1);
        assertEquals(Intent.ACTION_SENDTO, outside(host).getAction());
        // Row 2: repair only without a connected device.
        tapRow(settings, R.id.developer_activity_list, 2);
        // Repair refuses while a device is connected and only toasts.
        assertEquals("There is already a connected ditto, cannot repair...", ShadowToast.getTextOfLatestToast());
        // Row 12: the crash row crashes on purpose.
        try {
            // The crash row throws straight out of performItemClick, so the test catches it here
            // and checks its message.
            tapRow(settings, R.id.developer_activity_list, 12);
            throw new AssertionError("no crash");
        } catch (RuntimeException expected) {
            assertEquals("The app is crashed for analytics purpose", expected.getMessage());
        }
        // Row 13: a forced sync sends the patterns and enables again.
        int sent = ditto.writes.size();
        tapRow(settings, R.id.developer_activity_list, 13);
        // 2 s of clock let the forced sync send its writes; the first new write is to PATTERNS.
        host.advance(2000);
        assertEquals("Checking firmware revision sync status", ShadowToast.getTextOfLatestToast());
        assertEquals(StandInDitto.PATTERNS, ditto.writes.get(sent).uuid);
        // Row 11: an upgrade row opens the update screen with its bundled firmware.
        tapRow(settings, R.id.developer_activity_list, 11);
        host.run();
        // Row 11 opens the update screen with R.raw.ditto_fw_122 in the EXTRA_ARG_UPGRADE_FW
        // argument.
        assertEquals(R.raw.ditto_fw_122, shown(settings).getArguments().getInt("EXTRA_ARG_UPGRADE_FW"));
        back(host, settings);
        // Row 3: the OTA command sends the device to DFU mode.
        tapRow(settings, R.id.developer_activity_list, 3);
        // After 1 s the OTA characteristic has had exactly one write and the device is in DFU
        // mode.
        host.advance(1000);
        assertEquals(1, ditto.writesTo(StandInDitto.OTA).size());
        assertTrue(ditto.dfuMode);
    }
}
