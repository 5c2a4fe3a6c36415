/*
 * Tests the app's link to the wearable using StandInDitto, which records every packet the app
 * writes. Each test builds a new Host with Bluetooth LE, usually starts the app connected to the
 * device at ADDRESS, and then drops the link, toggles Bluetooth, sets timers, turns on the tether
 * or rings the phone. It then checks the recorded writes, DittoService's state, the action bar
 * colour or the phone's vibrator. Host.run must follow each change so that broadcasts and posted
 * callbacks reach the app on the main looper.
 */
package com.renlerex.ditto.connectivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.renlerex.ditto.Host;
import com.renlerex.ditto.R;
import com.renlerex.ditto.StandInDitto;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.service.ServiceMessageClientResultReceiver;
import com.renlerex.ditto.service.ServiceMessageConstants.DittoStatusType;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.timer.TimerUtils.TimerType;
import com.renlerex.ditto.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * startConnected saves this as the last known address, so the app connects to it at start.
     */
    private static final String ADDRESS = "C0:11:22:33:44:55";

    @Test
    public void connectsToKnownDeviceAtStartAndReadsItsData() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = host.startConnected(ADDRESS);
        assertEquals(HomeActivity.class, host.current().getClass());
        assertTrue(DittoService.getInstance().hasDittoConnected());
        // The values come from StandInDitto's defaults: battery 80, and revision bytes 2 and 3 set
        // to 1 and 229, which give "1.229"; the serial is "DT0001".
        assertEquals(80, DittoDevice.getBatteryLevel());
        assertEquals("1.229", DittoDevice.getDittoVersion());
        assertEquals("DT0001", DittoPreferences.getSerialNumber(host.app));
        // The sync after discovery: the pattern list, then the enables.
        assertEquals(40, ditto.writesTo(StandInDitto.PATTERNS).get(0).length);
        assertEquals(3, ditto.writesTo(StandInDitto.ENABLES).get(0).length);
    }

    @Test
    public void reconnectsAfterADropAndWhenBluetoothTurnsOnShowingTheStateInTheActionBar() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = host.startConnected(ADDRESS);
        List<DittoStatusType> reported = new ArrayList<>();
        // The receiver's handler is on the main looper, so each report arrives when Host.run idles
        // that looper, not while the service is still sending.
        DittoService.getInstance().addServiceMessageListener(
                new ServiceMessageClientResultReceiver(new Handler(Looper.getMainLooper()), "test") {
                    @Override
                    public void onServiceMessage(ServiceMessage message) {
                        if (message.getMessageType() == ServiceMessage.MessageType.DEVICE_STATE_CHANGE) {
                            // The bundle's int is used as the index into DittoStatusType's values.
                            reported.add(DittoStatusType.values()[message.getMessageBundle().getInt("KEY_DITTO_STATUS")]);
                        }
                    }
                });
        View status = ((AppCompatActivity) host.current()).getSupportActionBar().getCustomView()
                .findViewById(R.id.status_container);
        // Counted before the drop so the check after reconnecting can prove nothing was written
        // again.
        int patterns = ditto.writesTo(StandInDitto.PATTERNS).size();

        // Out of range: the drop is reported, and the app keeps trying.
        ditto.away = true;
        // While away is set, the app's reconnect attempts get no answer, so the app stays in the
        // connecting state.
        ditto.drop();
        host.run();
        assertEquals(DittoStatusType.BT_CONNECTING, reported.get(reported.size() - 1));
        assertTrue(reported.contains(DittoStatusType.STATUS_DISCONNECTED));
        assertEquals(color(host, R.color.actionbar_status_orange), ((ColorDrawable) status.getBackground()).getColor());
        // Back in range: the next try connects; the device is in sync, so nothing is rewritten.
        ditto.away = false;
        // With away cleared, the app's next attempt is answered; this waits up to 15 s of real
        // time for it.
        ditto.awaitConnection(host);
        // One more second for service discovery and the reads to finish.
        host.advance(1000);
        assertTrue(DittoService.getInstance().hasDittoConnected());
        assertEquals(DittoStatusType.STATUS_OK, reported.get(reported.size() - 1));
        assertEquals(color(host, R.color.actionbar_status_green), ((ColorDrawable) status.getBackground()).getColor());
        assertEquals(patterns, ditto.writesTo(StandInDitto.PATTERNS).size());

        // Turns the adapter off and sends STATE_OFF; the app must have dropped the link by the end
        // of the run inside the helper.
        bluetooth(host, false);
        assertFalse(DittoService.getInstance().hasDittoConnected());
        bluetooth(host, true);
        ditto.awaitConnection(host);
        host.advance(1000);
        assertTrue(DittoService.getInstance().hasDittoConnected());
    }

    @Test
    public void dueSyncWritesPatternsEnablesThenRunningAlarmDndAndCountdown() throws Exception {
        Host host = new Host(true);
        // Timers saved by earlier tests would add packets to the sync.
        for (TimerType type : TimerType.values()) {
            TimerUtils.deleteTimer(host.app, type);
        }
        long now = System.currentTimeMillis();
        // Countdown ends in 600 s, do-not-disturb in 1,800 s, alarm 1 in 3,600 s.
        TimerUtils.setTimer(host.app, TimerType.TYPE_TIMER, now, now + 600_000, null, 0);
        TimerUtils.setTimer(host.app, TimerType.TYPE_DO_NOT_DISTURB, now, now + 1_800_000, null, 0);
        TimerUtils.setTimer(host.app, TimerType.TYPE_ALARM_1, now, now + 3_600_000, null, 2);
        StandInDitto ditto = host.startConnected(ADDRESS);
        List<StandInDitto.Write> sync = new ArrayList<>();
        // VIBRATE writes are left out, so only the sync packets are counted.
        for (StandInDitto.Write write : ditto.writes) {
            if (!write.uuid.equals(StandInDitto.VIBRATE)) {
                sync.add(write);
            }
        }
        // Five packets: patterns, enables, and one packet for each of the three timers.
        assertEquals(5, sync.size());
        assertEquals(StandInDitto.PATTERNS, sync.get(0).uuid);
        assertEquals(StandInDitto.ENABLES, sync.get(1).uuid);
        // alarm 1: [seconds][snooze off][index 1][05], then DND [seconds][2][05], countdown [seconds][1][05]
        assertEquals(StandInDitto.TIMER, sync.get(2).uuid);
        assertArrayEquals(new byte[] {0, 1, 5}, tail(sync.get(2).bytes, 3));
        // Four bytes of seconds and three tail bytes; the countdown packet below has two tail
        // bytes, so six.
        assertEquals(7, sync.get(2).bytes.length);
        assertArrayEquals(new byte[] {2, 5}, tail(sync.get(3).bytes, 2));
        assertArrayEquals(new byte[] {1, 5}, tail(sync.get(4).bytes, 2));
        assertEquals(6, sync.get(4).bytes.length);
        // The first four bytes, read little-endian, are the seconds left; the timer was set 600 s
        // ahead, and the time the start takes lowers the value by a few seconds.
        int countdown = ByteBuffer.wrap(sync.get(4).bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertTrue(countdown > 590 && countdown <= 600);
    }

    @Test
    public void phoneTetherVibratesThePhoneWhenTheDeviceStaysAwayForTheChosenDelay() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = host.startConnected(ADDRESS);
        // Home, Tether row: phone tether on, delay 1 minute.
        ListView rows = host.current().findViewById(R.id.master_list);
        rows.performItemClick(null, 3, 3);
        host.run();
        host.current().findViewById(R.id.tether_phone_toggle_button).performClick();
        ListView delays = host.current().findViewById(R.id.delay_list);
        delays.performItemClick(null, 2, 2);
        host.run();
        // The shadow keeps the last pattern vibrated, so null means the phone never vibrated.
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);

        // A drop that the device comes straight back from does not vibrate.
        ditto.drop();
        // Recorder answers the app's reconnect on the main looper while away is false.
        ditto.awaitConnection(host);
        host.awaitConnectAttempts();
        // 61 s is past the one-minute delay, so a vibration would have happened by now.
        host.advance(61_000);
        assertNull(shadowOf(vibrator).getPattern());

        // A drop where it stays away: the delay runs from the app's last failed attempt to
        // reconnect (each attempt's outcome sets it again), which ends in real time.
        ditto.away = true;
        ditto.drop();
        // Joins each connect thread for up to 15 s, then runs what the threads posted.
        host.awaitConnectAttempts();
        host.advance(59_000);
        assertNull(shadowOf(vibrator).getPattern());
        // 59,000 + 1,000 ms reaches the 60,000 ms delay, so the tether pattern plays.
        host.advance(1_000);
        assertArrayEquals(DittoDataWrapper.getNotificationVibrationType(host.app,
                NotificationCategory.NOTIFICATION_TYPE_TETHER).getVibrationPattern(), shadowOf(vibrator).getPattern());
    }

    @Test
    public void ringingCallWritesThePhonePatternUnlessFiltered() throws Exception {
        Host host = new Host(true);
        // The database outlives a test in this JVM: calls on, no do-not-disturb.
        DittoDataWrapper.setNotificationEnabled(host.app, NotificationCategory.NOTIFICATION_TYPE_CALL, true);
        // A running do-not-disturb timer could hold back the call's vibration.
        TimerUtils.deleteTimer(host.app, TimerType.TYPE_DO_NOT_DISTURB);
        StandInDitto ditto = host.startConnected(ADDRESS);
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        ring(host, telephony);
        List<byte[]> vibrations = ditto.writesTo(StandInDitto.VIBRATE);
        assertEquals(1, vibrations.size());
        // The phone record of the pattern list: [01 01][pattern]; the call vibrates it once.
        byte[] patterns = ditto.writesTo(StandInDitto.PATTERNS).get(0);
        assertArrayEquals(new byte[] {patterns[2], patterns[3], 1}, vibrations.get(0));

        // Favourites only, and the caller is none of them; then notifications switched off.
        DittoPreferences.activateFavourites(host.app, true);
        ring(host, telephony);
        DittoPreferences.activateFavourites(host.app, false);
        DittoPreferences.activateNotificationSetting(host.app, false);
        ring(host, telephony);
        assertEquals(1, ditto.writesTo(StandInDitto.VIBRATE).size());
    }

    /**
     * Setting the state to idle first makes each call a fresh change to ringing, even when the
     * last state was already ringing.
     */
    private static void ring(Host host, TelephonyManager telephony) {
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        host.run();
    }

    private static void bluetooth(Host host, boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // The broadcast reaches the app's receivers when Host.run idles the main looper.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        host.run();
    }

    private static int color(Host host, int id) {
        return host.app.getResources().getColor(id);
    }

    /**
     * Returns the last n bytes; an n larger than the array throws.
     */
    private static byte[] tail(byte[] bytes, int n) {
        return Arrays.copyOfRange(bytes, bytes.length - n, bytes.length);
    }
}
