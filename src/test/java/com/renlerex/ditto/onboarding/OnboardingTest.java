package com.renlerex.ditto.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.renlerex.ditto.Host;
import com.renlerex.ditto.R;
import com.renlerex.ditto.StandInDitto;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Arrays;

/**
 * A new user's onboarding, page by page, from the app's start, with stand-in devices. No firmware
 * is online, so the bundled ditto_fw_97 (0.97) is the newest available.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void noFirmwareOnline() {
        System.setProperty("ditto.firebase.database", mFolder.getRoot() + "/none.json");
    }

    @After
    public void clearDatabase() {
        System.clearProperty("ditto.firebase.database");
    }

    /** The page the pager shows. */
    private static Fragment page(Host host) {
        for (Fragment fragment : ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getUserVisibleHint()) {
                return fragment;
            }
        }
        return null;
    }

    private static View view(Host host, int id) {
        return page(host).getView().findViewById(id);
    }

    private static void click(Host host, int id) {
        view(host, id).performClick();
        host.run();
    }

    /** The current page's index, checked against the page indicator's highlighted dot. */
    private static int index(Host host) {
        Canvas canvas = new Canvas();
        host.current().findViewById(R.id.onboarding_page_indicator).draw(canvas);
        ShadowCanvas drawn = Shadow.extract(canvas);
        int lit = -1;
        for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
            if (drawn.getDrawnCircle(i).paint.getColor() == host.app.getColor(R.color.dot_color)) {
                lit = i;
            }
        }
        int index = ((OnboardingActivity) host.current()).getCurrentIndex();
        assertEquals(index, lit);
        return index;
    }

    /** A finger drags across the pager. */
    private static void swipe(Host host, float fromX, float toX) {
        View pager = host.current().findViewById(R.id.onboarding_viewpager);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 300, 0));
        host.advance(1000);
    }

    /** Waits (real time: the app scans from its own thread) for the app's scan, which then finds the device. */
    private static void advertise(Host host, StandInDitto ditto, int rssi) throws InterruptedException {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(scanner).getScanCallbacks().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ditto.advertise(rssi);
        host.run();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static int bars(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.ditto_device_item_rssi)).getDrawable()).getCreatedFromResId();
    }

    /** A fresh install: Splash, onboarding, Welcome's Start and Install battery's Continue. */
    private static Host toSelectDevice() {
        Host host = new Host(true);
        host.launch();
        host.advance(1500);
        click(host, R.id.welcome_frag_start_button);
        click(host, R.id.continue_button);
        return host;
    }

    @Test
    public void newUserGoesFromSplashThroughEveryPageToHome() throws Exception {
        Host host = new Host(true);
        host.launch();
        host.advance(1500);
        OnboardingActivity onboarding = (OnboardingActivity) host.current();
        assertEquals(0, index(host));
        // Welcome: play hides the play button, then the overlay; the purchase link opens the browser.
        click(host, R.id.play_button);
        assertEquals(ShadowVideoView.START, shadowOf((VideoView) view(host, R.id.video_view)).getCurrentVideoState());
        assertEquals(View.GONE, view(host, R.id.play_button).getVisibility());
        host.advance(500);
        assertEquals(View.GONE, view(host, R.id.overlay).getVisibility());
        view(host, R.id.purchase_link).performClick();
        Intent browser = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());
        host.run();
        click(host, R.id.welcome_frag_start_button);
        // Install battery: the battery video; swiping either way does not move the pages.
        assertEquals(1, index(host));
        assertEquals("android.resource://com.renlerex.ditto/" + R.raw.ditto_battery_assembly,
                shadowOf((VideoView) view(host, R.id.video_view)).getVideoURIString());
        swipe(host, 400, 20);
        swipe(host, 20, 400);
        assertEquals(1, index(host));
        // Select device: with Bluetooth off it asks to turn it on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        view(host, R.id.continue_button).performClick();
        Intent enable = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        host.run();
        assertEquals(2, index(host));
        assertEquals(host.app.getString(R.string.sel_dev_bt_off), ((TextView) view(host, R.id.sel_dev_fragment_text)).getText());
        shadowOf(adapter).setEnabled(true);
        shadowOf(onboarding).receiveResult(enable, Activity.RESULT_OK, null);
        host.run();
        // The scan lists the devices found, strongest first, with their signal bars.
        StandInDitto tried = new StandInDitto("C0:11:22:33:44:01");
        StandInDitto mine = new StandInDitto("C0:11:22:33:44:02");
        mine.firmwareMajor = 0;
        mine.firmwareMinor = 90;
        advertise(host, tried, -75);
        advertise(host, mine, -55);
        ListView list = (ListView) view(host, R.id.sel_dev_frag_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ditto", ((TextView) row(list, 0).findViewById(R.id.ditto_device_item_name)).getText());
        assertEquals(R.drawable.ic_signal_wifi_4_bar_black_24dp, bars(row(list, 0)));
        assertEquals(R.drawable.ic_signal_wifi_2_bar_black_24dp, bars(row(list, 1)));
        // Tapping a row selects it and shows Try and Proceed; Try makes that device vibrate.
        list.performItemClick(row(list, 1), 1, 1);
        host.run();
        assertEquals(View.VISIBLE, view(host, R.id.proceed_button).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.try_button).getVisibility());
        row(list, 1).findViewById(R.id.try_button).performClick();
        tried.awaitConnection(host);
        host.advance(1000);
        assertEquals(1, tried.writesTo(StandInDitto.VIBRATE).size());
        assertTrue(Arrays.equals(new byte[] {6}, tried.writesTo(StandInDitto.VIBRATE).get(0)));
        assertEquals(2, index(host));
        // Proceed with the other device: it connects, is stored, vibrates and the page moves on.
        list.performItemClick(row(list, 0), 0, 0);
        click(host, R.id.proceed_button);
        mine.awaitConnection(host);
        host.advance(1000);
        assertEquals(mine.device.getAddress(), DittoPreferences.getLastKnownAddress(host.app));
        assertTrue(Arrays.equals(new byte[] {6}, mine.writesTo(StandInDitto.VIBRATE).get(0)));
        // Check for updates: the device's 0.90 against the bundled 0.97, with Update and Skip.
        assertEquals(3, index(host));
        assertEquals(String.format(host.app.getString(R.string.ob_update_details), "0.90", "0.97")
                        + host.app.getString(R.string.ob_update_skip_firmware_optional),
                ((TextView) view(host, R.id.check_for_update_state)).getText().toString());
        assertEquals(View.VISIBLE, view(host, R.id.update_firmware_button).getVisibility());
        assertEquals(View.GONE, view(host, R.id.continue_button).getVisibility());
        click(host, R.id.skip_firmware_update_button);
        // Enable notifications: opens the listener settings and moves on once the app is enabled.
        assertEquals(4, index(host));
        view(host, R.id.enable_notification_button).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(host.app).peekNextStartedActivity().getAction());
        host.background();
        Settings.Secure.putString(host.app.getContentResolver(), "enabled_notification_listeners",
                "com.renlerex.ditto/.notification.DittoNotificationListenerService");
        host.foreground();
        host.advance(400);
        // Success: onboarding is done and Home opens, also on the next start.
        assertEquals(5, index(host));
        click(host, R.id.success_frag_button);
        assertEquals(HomeActivity.class, host.current().getClass());
        assertTrue(onboarding.isFinishing());
        assertTrue(DittoPreferences.isOnboardingDone(host.app));
        host.launch();
        host.advance(1500);
        assertEquals(HomeActivity.class, host.current().getClass());
    }

    @Test
    public void deviceInUpdateModeOffersRepair() throws Exception {
        Host host = toSelectDevice();
        StandInDitto broken = new StandInDitto("C0:11:22:33:44:03");
        broken.setDfuMode(true);
        advertise(host, broken, -60);
        // Found: the repair alert; No keeps the list, where the row says it is in update mode.
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.sel_dev_dfu_alert_message), shadowOf(found).getMessage());
        found.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        ListView list = (ListView) view(host, R.id.sel_dev_frag_list);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ditto_subtext).getVisibility());
        // Tapped: not selected but asked again; Yes opens the update screen for a repair.
        list.performItemClick(row(list, 0), 0, 0);
        host.run();
        assertEquals(View.GONE, view(host, R.id.proceed_button).getVisibility());
        AlertDialog tapped = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.dfu_device_select_alert), shadowOf(tapped).getMessage());
        tapped.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals(OnboardingUpdateActivity.class, host.current().getClass());
        assertTrue(host.current().getIntent().getBooleanExtra(OnboardingUpdateActivity.EXTRA_UPDATE_IS_REPAIR, false));
    }

    @Test
    public void updateOpensTheUpdateScreenOnlyWithADeviceConnected() throws Exception {
        Host host = toSelectDevice();
        StandInDitto ditto = new StandInDitto("C0:11:22:33:44:04");
        ditto.firmwareMajor = 0;
        ditto.firmwareMinor = 90;
        advertise(host, ditto, -60);
        ListView list = (ListView) view(host, R.id.sel_dev_frag_list);
        list.performItemClick(row(list, 0), 0, 0);
        click(host, R.id.proceed_button);
        ditto.awaitConnection(host);
        host.advance(1000);
        // Connected: the update screen, with the bundled firmware.
        view(host, R.id.update_firmware_button).performClick();
        Intent update = shadowOf(host.app).getNextStartedActivity();
        assertEquals(OnboardingUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra(OnboardingUpdateActivity.EXTRA_USE_BUNDLED_RESOURCE, false));
        // Bluetooth switched off: after waiting it says so and goes back a page.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.run();
        click(host, R.id.update_firmware_button);
        host.advance(5000);
        assertEquals("There is no device connected", ShadowToast.getTextOfLatestToast());
        assertEquals(2, index(host));
    }

    /** A page of the flow asks the pager to go straight to a page it has not made yet. */
    private static Fragment jumpTo(OnboardingConstants.PageType pageType) {
        Host host = new Host(true);
        host.launch();
        host.advance(1500);
        assertTrue(((OnboardingActivity) host.current()).setCurrentPage(pageType));
        host.advance(1000);
        return page(host);
    }

    @Test
    public void aJumpStraightToAPageShowsIt() {
        Fragment updates = jumpTo(OnboardingConstants.PageType.CHECK_FOR_UPDATES);
        assertEquals(View.VISIBLE, updates.getView().findViewById(R.id.check_for_update_state).getVisibility());
        Fragment notifications = jumpTo(OnboardingConstants.PageType.ENABLE_NOTIFICATION);
        assertEquals(View.VISIBLE, notifications.getView().findViewById(R.id.enable_notification_button).getVisibility());
    }

    @Test
    public void aDragBackPastItsStartSettlesOnThePage() {
        Host host = new Host(true);
        host.launch();
        host.advance(1500);
        // A page lets the user swipe on to the next one (the finger moves left).
        ((OnboardingActivity) host.current()).setRightSwipeEnabled(true);
        ViewPager pager = host.current().findViewById(R.id.onboarding_viewpager);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 300, 0));
        // The finger comes back past where it went down and lifts there.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 250, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 250, 300, 0));
        host.advance(1000);
        pager.computeScroll(); // a frame
        assertEquals(0, index(host));
        assertEquals(0, pager.getScrollX());
    }
}
