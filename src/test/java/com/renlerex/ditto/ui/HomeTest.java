/*
 * Checks Home with a connected StandInDitto at a fixed address. It covers the seven rows, the
 * first six each opening their own fragment, the Vibrate now packet, the overlay and error flow
 * when the device cannot be reached, and the menu button's pressed tint. Most tests start through
 * host.startConnected. The overlay test instead marks onboarding done and stores the address
 * before host.launch, so the app tries to connect on its own.
 */
package com.renlerex.ditto.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renlerex.ditto.Host;
import com.renlerex.ditto.R;
import com.renlerex.ditto.StandInDitto;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.ui.fragment.AlarmFragment;
import com.renlerex.ditto.ui.fragment.FavoritesFragment;
import com.renlerex.ditto.ui.fragment.NotificationFragment;
import com.renlerex.ditto.ui.fragment.OtherAppsNotificationFragment;
import com.renlerex.ditto.ui.fragment.TetherFragment;
import com.renlerex.ditto.ui.fragment.TimerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home: its rows, "Vibrate now", and the overlay that offers to connect. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Address given to startConnected and stored as the last known device in the overlay test.
     */
    private static final String ADDRESS = "C0:11:22:33:44:55";

    @Test
    public void rowsShowAndEachOpensItsScreen() throws Exception {
        Host host = new Host(true);
        host.startConnected(ADDRESS);
        FragmentActivity home = (FragmentActivity) host.current();
        ListView rows = home.findViewById(R.id.master_list);
        // Seven rows, with Vibrate now the last at index 6.
        assertEquals(7, rows.getCount());
        assertEquals(home.getString(R.string.master_controller_vibrate_now_setting),
                ((TextView) rows.getChildAt(6).findViewById(R.id.controller_option_maintext)).getText().toString());
        Class<?>[] screens = {NotificationFragment.class, OtherAppsNotificationFragment.class,
                FavoritesFragment.class, TetherFragment.class, AlarmFragment.class, TimerFragment.class};
        // screens holds the fragments for rows 0 to 5 in order; each pass taps a row, checks the
        // fragment in fragment_container, then pops back to Home.
        for (int i = 0; i < screens.length; i++) {
            // Looked up again on each pass, since returning from a screen may rebuild the Home
            // view.
            rows = home.findViewById(R.id.master_list);
            rows.performItemClick(rows.getChildAt(i), i, i);
            host.run();
            Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(screens[i], shown.getClass());
            home.getSupportFragmentManager().popBackStack();
            host.run();
        }
    }

    @Test
    public void vibrateNowSendsTheTriplePattern() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = host.startConnected(ADDRESS);
        ListView rows = host.current().findViewById(R.id.master_list);
        // Taps the test control on row 6; the first VIBRATE write must be exactly the three bytes
        // asserted below.
        rows.getChildAt(6).findViewById(R.id.controller_option_test).performClick();
        host.run();
        assertArrayEquals(new byte[] {0x10, 0x11, 0x01}, ditto.writesTo(StandInDitto.VIBRATE).get(0));
    }

    @Test
    public void disconnectedOverlayOffersToConnectAndAFailedUserConnectShowsItsError() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = new StandInDitto(ADDRESS);
        // With away set the device cannot be reached; onboarding done and a stored address let
        // launch go straight to Home and try that address.
        ditto.away = true;
        DittoPreferences.setOnboardingDone(host.app, true);
        DittoPreferences.setLastKnownAddress(host.app, ADDRESS);
        host.launch();
        host.advance(1500);
        // The app's own attempt fails (two tries, 5 s apart): the overlay offers to connect, no error shown.
        host.awaitConnectAttempts();
        View home = host.current().findViewById(R.id.fragment_container);
        TextView bar = home.findViewById(R.id.connection_state_text);
        assertEquals(View.VISIBLE, home.findViewById(R.id.overlay_view).getVisibility());
        assertEquals(host.app.getString(R.string.tap_to_connect), bar.getText().toString());
        // No dialog appears after the app's own failed attempts; only a user-started attempt
        // raises one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The user's attempt fails too: its error dialog shows.
        home.findViewById(R.id.bottom_bar).performClick();
        host.run();
        assertEquals(host.app.getString(R.string.connecting_text), bar.getText().toString());
        host.awaitConnectAttempts();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(host.app.getString(R.string.error_in_connecting_message), shadowOf(error).getMessage().toString());

        // In range again, a tap connects and the overlay goes.
        ditto.away = false;
        // Back in range, the tap connects; the overlay hides and the earlier error dialog is
        // dismissed.
        home.findViewById(R.id.bottom_bar).performClick();
        ditto.awaitConnection(host);
        host.advance(1000);
        assertTrue(DittoService.getInstance().hasDittoConnected());
        assertEquals(View.GONE, home.findViewById(R.id.overlay_view).getVisibility());
        assertFalse(error.isShowing());
    }

    @Test
    public void aPressOnTheMenuButtonThatIsCancelledDropsItsTint() throws Exception {
        Host host = new Host(true);
        host.startConnected(ADDRESS);
        ImageButton menu = ((AppCompatActivity) host.current()).getSupportActionBar().getCustomView()
                .findViewById(R.id.menu_button);
        // obtain takes down time, event time, action, x, y and meta state; a down at (10, 10) sets
        // the pressed color filter.
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertNotNull(menu.getColorFilter());
        // A scrolling parent takes the gesture over.
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        assertNull(menu.getColorFilter());
    }
}
