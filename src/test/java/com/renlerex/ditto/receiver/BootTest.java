/*
 * Checks what the app does around a phone restart and an app update. After ACTION_BOOT_COMPLETED,
 * each stored timer still in the future must be re-armed with AlarmManager, expired ones must
 * leave storage, and DittoService must be started. Destroying the service with the device
 * connected must not lead to a new connection. A database at schema version 3 with no timer table
 * must still store an alarm. Each test builds its own Host, seeds state through TimerUtils and
 * DittoPreferences, and reads the outcome through Robolectric shadows.
 */
package com.renlerex.ditto.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.renlerex.ditto.Host;
import com.renlerex.ditto.StandInDitto;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.timer.TimerUtils.TimerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /** The DittoService alarms AlarmManager holds, by timer type ordinal. */
    private static Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms(AlarmManager alarmManager) {
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only alarms aimed at DittoService are kept, so alarms the app schedules for other
            // components cannot change the counts the tests assert.
            if (intent.getComponent().getClassName().equals(DittoService.class.getName())) {
                // Keyed by the timer type extra: an intent without it lands under -1, and two
                // alarms for one type keep only the one seen last.
                alarms.put(intent.getIntExtra(DittoService.EXTRA_TIMER_TYPE, -1), alarm);
            }
        }
        return alarms;
    }

    @Test
    public void bootReArmsRunningTimersDropsExpiredOnesAndStartsTheService() {
        Host host = new Host(true);
        long now = System.currentTimeMillis();
        TimerUtils.setTimer(host.app, TimerType.TYPE_TIMER, now, now + 600000, null, 0);
        // The last argument is read back as getSnoozeTime after the reboot, so 2 here must survive
        // it.
        TimerUtils.setTimer(host.app, TimerType.TYPE_ALARM_1, now, now + 3600000, null, 2);
        // This slot started two hours ago and expired a minute ago, so boot must drop it; that is
        // why three stored timers lead to two alarms below.
        TimerUtils.setTimer(host.app, TimerType.TYPE_ALARM_0, now - 7200000, now - 60000, null, 0);
        DittoPreferences.setTimerMessage(host.app, "Tea");
        // The phone restarts: its alarms are gone, the stored timers are not.
        AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling every scheduled alarm means the asserts below can only see alarms the boot
        // receiver set itself, not ones setTimer left behind.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the broadcast reach its receiver before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms = alarms(alarmManager);
        assertEquals(2, alarms.size());
        // The trigger time equals the stored expiry to the millisecond, so the receiver reuses the
        // saved absolute time and does not recompute a delay.
        assertEquals(now + 600000, alarms.get(TimerType.TYPE_TIMER.ordinal()).triggerAtTime);
        assertEquals(now + 3600000, alarms.get(TimerType.TYPE_ALARM_1.ordinal()).triggerAtTime);
        // Storage shrinks from three timers to two: the expired one is removed, not merely left
        // unscheduled.
        assertEquals(2, TimerUtils.getSavedTimers(host.app).size());
        assertEquals(2, TimerUtils.getSavedTimer(host.app, TimerType.TYPE_ALARM_1).getSnoozeTime());
        boolean started = false;
        // Any started service counts; the |= keeps started true once a DittoService intent has
        // been seen.
        for (Intent service : shadowOf(host.app).getAllStartedServices()) {
            started |= new ComponentName(host.app, DittoService.class).equals(service.getComponent());
        }
        assertTrue(started);

        // With no screen of the app open, the re-armed alarms fire into the status bar; the
        // snoozing alarm's has its Cancel.
        host.run();
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.values()) {
            // Each re-armed alarm is fired by handing its saved intent to the Host, as
            // AlarmManager would.
            host.deliver(shadowOf(scheduled.operation).getSavedIntent());
        }
        host.run();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 105 carries "Tea", the message stored before the reboot, so the message
        // outlives the restart.
        assertEquals("Tea", shadowOf(shadowOf(notifications).getNotification(105)).getContentText());
        // The alarm stored with snooze 2 posts notification 103 with exactly one action.
        assertEquals(1, shadowOf(notifications).getNotification(103).actions.length);
    }

    @Test
    public void phoneSwitchedOffWithTheDittoConnectedStopsTheServiceWithoutReconnecting() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = host.startConnected("C0:11:22:33:44:55");
        // The phone switches off: the service is destroyed, its gateway releases the device and
        // makes no new connection attempt.
        host.service(DittoService.class).onDestroy();
        // Any connection attempt the Host records is waited on here, so a reconnection after
        // onDestroy would show up in the check below.
        host.awaitConnectAttempts();
        assertFalse(ditto.connected());
    }

    @Test
    public void appUpdatedFromAVersion3DatabaseOpensItAndStoresAlarms() {
        // This first Host creates the database file that the test then rewrites.
        Host host = new Host(true);
        // The data as the version before the timers left it: no timer table, schema version 3.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(host.app.getDatabasePath("sm_ditto_database.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // With the timer table gone and the version set to 3, the next open meets the data as an
        // upgrade from version 3.
        old.execSQL("DROP TABLE timer_info_table");
        old.setVersion(3);
        // Closed so that the second Host opens the file on its own.
        old.close();

        // A new Host reopens the database at version 3, so the app's upgrade path runs before any
        // timer is written.
        host = new Host(true);
        long now = System.currentTimeMillis();
        TimerUtils.setTimer(host.app, TimerType.TYPE_ALARM_1, now, now + 3600000, null, 2);
        // Reading the snooze time back shows the alarm was both stored and read in the upgraded
        // database.
        assertEquals(2, TimerUtils.getSavedTimer(host.app, TimerType.TYPE_ALARM_1).getSnoozeTime());
    }
}
