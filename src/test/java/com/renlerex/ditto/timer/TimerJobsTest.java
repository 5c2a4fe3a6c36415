/*
 * Drives the alarm, countdown timer and do-not-disturb screens end to end with a StandInDitto
 * connected through Host. Each user action is checked three ways: the DittoService alarm
 * AlarmManager holds, the timer stored through TimerUtils, and the bytes last written to the
 * device's TIMER channel. The helpers open a Home row by setting type, click and then run the Host
 * so queued work settles, and find a scheduled alarm by its expiry action and type extra. They
 * fire an alarm by delivering its saved intent and decode a packet's first four bytes as seconds.
 * Rings are simulated through the TelephonyManager shadow and counted as VIBRATE writes, which is
 * how do-not-disturb's effect on forwarded calls is measured.
 */
package com.renlerex.ditto.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.renlerex.ditto.Host;
import com.renlerex.ditto.R;
import com.renlerex.ditto.StandInDitto;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.timer.TimerUtils.TimerType;
import com.renlerex.ditto.ui.adapter.AdapterDataFactory.ControllerSettingType;
import com.renlerex.ditto.ui.adapter.model.MainListAdapterItem;
import com.renlerex.ditto.ui.adapter.model.SettingsListItem;
import com.renlerex.ditto.ui.utils.Constants;
import com.renlerex.ditto.ui.widget.NumberPicker;
import com.renlerex.ditto.ui.widget.TimePicker;
import com.renlerex.ditto.utils.TimeConversionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;
import java.util.List;

/**
 * Alarms, the countdown timer and do-not-disturb from Home's rows and Settings, with the stand-in
 * device connected: the phone's alarms as AlarmManager holds them, the device's as it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerJobsTest {

    private static final String ADDRESS = "C0:11:22:33:44:55";

    private static void openHomeRow(Host host, ControllerSettingType type) {
        ListView list = host.current().findViewById(R.id.master_list);
        // Every row of the matching type is clicked; if none matches, nothing opens. The cast
        // expects every row to be a MainListAdapterItem.
        for (int i = 0; i < list.getCount(); i++) {
            if (((MainListAdapterItem) list.getItemAtPosition(i)).settingType == type) {
                list.performItemClick(null, i, i);
            }
        }
        // Running once after the loop lets the opened screen become host.current().
        host.run();
    }

    private static void click(Host host, View view) {
        view.performClick();
        host.run();
    }

    /** The DittoService alarm AlarmManager holds for that timer type, or null. */
    private static ShadowAlarmManager.ScheduledAlarm scheduled(Host host, TimerType type) {
        AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Both the expiry action and the type extra must match, so other DittoService alarms
            // are ignored; the first match is returned.
            if (DittoService.INTENT_ACTION_TIMER_EXPIRED.equals(intent.getAction())
                    && intent.getIntExtra(DittoService.EXTRA_TIMER_TYPE, -1) == type.ordinal()) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm fires: AlarmManager hands its intent to DittoService. */
    private static void fire(Host host, TimerType type) {
        // Expects an alarm to be scheduled for the type: with none, scheduled returns null and
        // this line throws.
        host.deliver(shadowOf(scheduled(host, type).operation).getSavedIntent());
        host.run();
    }

    private static byte[] lastTimerPacket(StandInDitto ditto) {
        List<byte[]> packets = ditto.writesTo(StandInDitto.TIMER);
        // The last write is the device's latest state, since later writes replace earlier ones.
        return packets.get(packets.size() - 1);
    }

    /** The packet's seconds are those left until the expiry. */
    private static void assertSecondsTo(long expiry, byte[] packet) {
        // Little-endian: bytes 0x10, 0x0E, 0, 0 give 0x0E10 = 3600 seconds. Masking with 0xFF
        // stops negative bytes from sign-extending.
        long seconds = (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8 | (packet[2] & 0xFF) << 16 | (packet[3] & 0xFF) << 24;
        // A 3-second tolerance covers the time between the write and this check.
        assertEquals((expiry - System.currentTimeMillis()) / 1000.0, seconds, 3);
    }

    /** The user spins one wheel of the picker to that value. */
    private static void spin(TimePicker picker, int wheel, int value) {
        // Sets the wheel child through setValueInternal with the value and true, rather than
        // through the picker's setCurrentHour and setCurrentMinute as the alarm test does.
        ReflectionHelpers.callInstanceMethod(picker.getChildAt(wheel), "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    /** The phone rings; returns the vibration packets the device got for it. */
    private static int ring(Host host, StandInDitto ditto) {
        // Counting before the ring means only the writes this ring causes are returned.
        int before = ditto.writesTo(StandInDitto.VIBRATE).size();
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing followed by idle is one incoming call, with the number set only while it rings.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        // Advancing 500 ms lets the app handle the call state before the writes are counted again.
        host.advance(500);
        return ditto.writesTo(StandInDitto.VIBRATE).size() - before;
    }

    @Test
    public void alarmSlotsSetToggleFireAndCancelEachTheirOwnAlarm() throws Exception {
        Host host = new Host(true);
        // Slot 0 last rang yesterday, five minutes from now.
        long yesterday = System.currentTimeMillis() + 300000 - 86400000L;
        DittoPreferences.setAlarmLastSetTime(host.app, TimerType.TYPE_ALARM_0, String.valueOf(yesterday));
        StandInDitto ditto = host.startConnected(ADDRESS);
        openHomeRow(host, ControllerSettingType.SETTING_ALARM);
        Activity home = host.current();
        // With the default firmware the third slot and the repeat row are shown, unlike the
        // older-firmware test below.
        assertEquals(View.VISIBLE, home.findViewById(R.id.alarm_2).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.repeat_container).getVisibility());
        // Snooze is switched on before any slot is set, which is what gives the later
        // notifications their Cancel action.
        click(host, home.findViewById(R.id.snooze_toggle));

        // The toggle sets slot 0 for its time today, with its repeat window from that time.
        View toggle = home.findViewById(R.id.alarm_0).findViewById(R.id.alarm_toggle);
        // Toggling slot 0 on reuses its stored time moved to today: yesterday + 86,400,000 ms =
        // now + 5 minutes.
        click(host, toggle);
        long expiry = TimerUtils.getExpiryTime(host.app, TimerType.TYPE_ALARM_0);
        // As doubles: longs pick assertEquals(float...), whose step at these millis is 131 s.
        assertEquals((double) (yesterday + 86400000L), expiry, 60000);
        assertEquals(expiry, scheduled(host, TimerType.TYPE_ALARM_0).triggerAtTime);
        // The repeat window ends ALARM_REPEAT_TIME_MILLIS after the expiry.
        assertEquals(expiry + Constants.ALARM_REPEAT_TIME_MILLIS,
                DittoPreferences.getAlarmEndRepeatTime(host.app, TimerType.TYPE_ALARM_0));
        byte[] packet = lastTimerPacket(ditto);
        assertSecondsTo(expiry, packet);
        // Snooze minutes, slot, alarm: the device repeats after ALARM_REPEAT_TIME_MILLIS.
        assertEquals(Constants.ALARM_REPEAT_TIME_MILLIS, packet[4] * 60000L);
        // Byte 5 is the slot, 0 here, and byte 6 the trailing value the cancel packets end with as
        // well.
        assertArrayEquals(new byte[] {0, 5}, new byte[] {packet[5], packet[6]});
        // A second click on the same toggle switches the slot off.
        click(host, toggle);
        assertNull(scheduled(host, TimerType.TYPE_ALARM_0));
        assertNull(TimerUtils.getSavedTimer(host.app, TimerType.TYPE_ALARM_0));
        // The off packet has zero seconds and no snooze byte, so it is six bytes against the seven
        // of the set packet.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 5}, lastTimerPacket(ditto));

        // Slots 0 and 1 set in their details, with a message each.
        Calendar time = Calendar.getInstance();
        // Five minutes ahead keeps both alarms in the future, so each fires within minutes, not
        // tomorrow.
        time.add(Calendar.MINUTE, 5);
        for (int slot : new int[] {R.id.alarm_0, R.id.alarm_1}) {
            click(host, home.findViewById(slot));
            TimePicker picker = home.findViewById(R.id.time_picker);
            picker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
            picker.setCurrentMinute(time.get(Calendar.MINUTE));
            ((EditText) home.findViewById(R.id.alarm_message)).setText(slot == R.id.alarm_0 ? "Wake" : "Pills");
            // Saving closes the slot's details, so the next loop pass can open the other slot from
            // Home.
            click(host, home.findViewById(R.id.save_button));
        }
        expiry = TimerUtils.getExpiryTime(host.app, TimerType.TYPE_ALARM_1);
        assertEquals(expiry, scheduled(host, TimerType.TYPE_ALARM_1).triggerAtTime);
        // The last packet carries slot byte 1, as slot 1 was saved after slot 0.
        assertEquals(1, lastTimerPacket(ditto)[5]);
        assertTrue(((Switch) home.findViewById(R.id.alarm_1).findViewById(R.id.alarm_toggle)).isChecked());

        // Both ring: the dialog in the app, and (snooze on) a notification each with Cancel.
        fire(host, TimerType.TYPE_ALARM_0);
        fire(host, TimerType.TYPE_ALARM_1);
        // Slot 1 fired last, so the latest dialog shows its message.
        assertEquals("Pills", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 102 holds slot 0's "Wake"; slot 1's goes to 103.
        Notification first = shadowOf(notifications).getNotification(102);
        assertEquals("Wake", shadowOf(first).getContentText());
        // Tapping the first action is done by delivering its saved intent to the Host.
        host.deliver(shadowOf(first.actions[0].actionIntent).getSavedIntent());
        host.run();
        // Only slot 0's notification goes; slot 1's stays.
        assertNull(shadowOf(notifications).getNotification(102));
        assertNotNull(shadowOf(notifications).getNotification(103));
        // Cancelling from the notification sends slot 0's off packet to the device.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 5}, lastTimerPacket(ditto));
        // Slot 0's repeat window is cleared to 0, while slot 1 keeps its own.
        assertEquals(0, DittoPreferences.getAlarmEndRepeatTime(host.app, TimerType.TYPE_ALARM_0));
        assertEquals(expiry + Constants.ALARM_REPEAT_TIME_MILLIS,
                DittoPreferences.getAlarmEndRepeatTime(host.app, TimerType.TYPE_ALARM_1));
    }

    @Test
    public void olderFirmwareShowsOneSlotAndGetsTheShortAlarmPacket() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = new StandInDitto(ADDRESS);
        // The firmware minor is set before connecting, so the app sees the older version from the
        // start.
        ditto.firmwareMinor = 228;
        host.startConnected(ditto);
        openHomeRow(host, ControllerSettingType.SETTING_ALARM);
        Activity home = host.current();
        assertEquals(View.GONE, home.findViewById(R.id.alarm_1).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.alarm_2).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.repeat_container).getVisibility());
        // In place of the hidden slots the screen shows an update message.
        assertEquals(View.VISIBLE, home.findViewById(R.id.update_message).getVisibility());
        click(host, home.findViewById(R.id.alarm_0).findViewById(R.id.alarm_toggle));
        byte[] packet = lastTimerPacket(ditto);
        // Older firmware gets six bytes, against the seven the same toggle sends in the first
        // test.
        assertEquals(6, packet.length);
        // The short packet still starts with the seconds left.
        assertSecondsTo(TimerUtils.getExpiryTime(host.app, TimerType.TYPE_ALARM_0), packet);
    }

    @Test
    public void timerCountsDownCancelsAndShowsItsEnd() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = host.startConnected(ADDRESS);
        openHomeRow(host, ControllerSettingType.SETTING_TIMER);
        Activity home = host.current();
        ((NumberPicker) home.findViewById(R.id.hour_selector)).setValue(1);
        ((NumberPicker) home.findViewById(R.id.minutes_selector)).setValue(30);
        ((EditText) home.findViewById(R.id.timer_message)).setText("Tea");
        View button = home.findViewById(R.id.start_button);
        click(host, button);
        // Two seconds pass so the countdown display has ticked before it is read.
        host.advance(2000);
        long expiry = TimerUtils.getExpiryTime(host.app, TimerType.TYPE_TIMER);
        // 1 hour 30 minutes is 90 minutes; 5 seconds of tolerance covers the advance and the
        // clicks.
        assertEquals((double) (System.currentTimeMillis() + 90 * 60000L), expiry, 5000);
        assertEquals(expiry, scheduled(host, TimerType.TYPE_TIMER).triggerAtTime);
        byte[] packet = lastTimerPacket(ditto);
        assertSecondsTo(expiry, packet);
        // Unlike the alarm packet, bytes 4 and 5 are the same pair the timer's off packet below
        // ends with.
        assertArrayEquals(new byte[] {1, 5}, new byte[] {packet[4], packet[5]});
        TextView countdown = home.findViewById(R.id.timer_display);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // Only the prefix is checked, as the last seconds digit depends on timing; the message
        // shows the full text if it fails.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().startsWith(" 01  :  29  :  5"));

        // The same button stops a running timer.
        click(host, button);
        assertNull(scheduled(host, TimerType.TYPE_TIMER));
        assertNull(TimerUtils.getSavedTimer(host.app, TimerType.TYPE_TIMER));
        // The off packet is all zero seconds followed by the timer's pair.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 5}, lastTimerPacket(ditto));
        assertEquals(View.GONE, countdown.getVisibility());

        // A one-minute timer runs out: AlarmManager fires as the countdown ends.
        ((NumberPicker) home.findViewById(R.id.hour_selector)).setValue(0);
        ((NumberPicker) home.findViewById(R.id.minutes_selector)).setValue(1);
        click(host, button);
        // The alarm fires before the countdown has run out on screen.
        fire(host, TimerType.TYPE_TIMER);
        // Advancing 61 seconds takes the one-minute countdown past its end.
        host.advance(61000);
        // The dialog still shows "Tea": the message field kept its text from the first start.
        assertEquals("Tea", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.GONE, countdown.getVisibility());
        // The timer leaves storage once it has rung.
        assertNull(TimerUtils.getSavedTimer(host.app, TimerType.TYPE_TIMER));
    }

    @Test
    public void doNotDisturbManualAndScheduledSilenceForwardedCalls() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = host.startConnected(ADDRESS);
        // Before any do-not-disturb, one ring makes one vibration write.
        assertEquals(1, ring(host, ditto));
        ((AppCompatActivity) host.current()).getSupportActionBar().getCustomView().findViewById(R.id.menu_button).performClick();
        // Running the Host lets the menu button open Settings before it is read as the current
        // screen.
        host.run();
        Activity settings = host.current();
        ListView list = settings.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // The instanceof check skips rows of other kinds, and the options field picks the
            // do-not-disturb row.
            if (item instanceof SettingsListItem
                    && ((SettingsListItem) item).options == SettingsListItem.SettingOptions.SETTING_DO_NOT_DISTURB) {
                list.performItemClick(null, i, i);
            }
        }
        // Running once after the loop lets the do-not-disturb screen build its views.
        host.run();

        // Manual: 30 minutes, written to the device; calls do not vibrate until it is cancelled.
        ((NumberPicker) settings.findViewById(R.id.hour_selector)).setValue(0);
        ((NumberPicker) settings.findViewById(R.id.minutes_selector)).setValue(30);
        View button = settings.findViewById(R.id.img_button);
        // Starts manual do-not-disturb for 30 minutes.
        click(host, button);
        long expiry = TimerUtils.getExpiryTime(host.app, TimerType.TYPE_DO_NOT_DISTURB);
        assertEquals(expiry, scheduled(host, TimerType.TYPE_DO_NOT_DISTURB).triggerAtTime);
        byte[] packet = lastTimerPacket(ditto);
        assertSecondsTo(expiry, packet);
        // Byte 4 tells do-not-disturb apart, as 0 marked the alarm slot and 1 the timer in their
        // packets.
        assertEquals(2, packet[4]);
        // While it is in force, a ring makes no vibration write.
        assertEquals(0, ring(host, ditto));
        click(host, button);
        assertNull(scheduled(host, TimerType.TYPE_DO_NOT_DISTURB));
        // Its off packet starts with 1, unlike the timer's and alarm's, so it is compared whole.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 2, 5}, lastTimerPacket(ditto));
        // After cancelling, rings vibrate again.
        assertEquals(1, ring(host, ditto));

        // Scheduled: switched on, from an hour ago to an hour from now.
        click(host, settings.findViewById(R.id.controller));
        click(host, settings.findViewById(R.id.scheduled_dnd_layout));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        TimePicker picker = settings.findViewById(R.id.time_picker);
        // Wheel 0 takes the hour and wheel 1 the minute; (hour + 23) % 24 is an hour ago, so 0
        // becomes 23.
        spin(picker, 0, (hour + 23) % 24);
        spin(picker, 1, minute);
        // Switches the picker to the end time, so the next spins set the end.
        click(host, settings.findViewById(R.id.end_time));
        spin(picker, 0, (hour + 1) % 24);
        spin(picker, 1, minute);
        // Going back stores the end time in the " HH:MM" form checked below.
        settings.onBackPressed();
        host.run();
        assertEquals(String.format(" %02d:%02d", (hour + 1) % 24, minute), DittoPreferences.getScheduledDndEndTime(host.app));
        // The start time shows on the screen in twelve-hour form.
        assertEquals(TimeConversionUtils.getTime12HourFormat((hour + 23) % 24, minute),
                ((TextView) settings.findViewById(R.id.scheduled_start_time)).getText().toString());
        // The window from an hour ago to an hour ahead holds now, so the ring makes no vibration
        // write.
        assertEquals(0, ring(host, ditto));
    }
}
