/*
 * Opens Home > Tether on a connected StandInDitto. It checks that the Ditto tether switch and the
 * delay list send enables packets, while the phone tether switch and taps on the header row only
 * change stored settings.
 */
package com.renlerex.ditto.ui;

import static com.renlerex.ditto.ui.NotificationSettingsTest.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.Switch;

import com.renlerex.ditto.Host;
import com.renlerex.ditto.R;
import com.renlerex.ditto.StandInDitto;
import com.renlerex.ditto.ui.adapter.AdapterDataFactory.ControllerSettingType;
import com.renlerex.ditto.ui.utils.TetherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home > Tether with the stand-in device connected. */
@RunWith(RobolectricTestRunner.class)
public class TetherTest {

    @Test
    public void tetherSwitchesAndDelaysReachTheDeviceOrAreStored() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = NotificationSettingsTest.start(host);
        NotificationSettingsTest.openFromHome(host, ControllerSettingType.SETTING_TETHER);
        Activity activity = host.current();
        Switch dittoTether = activity.findViewById(R.id.tether_ditto_toggle_button);
        // The Ditto tether switch starts checked.
        assertTrue(dittoTether.isChecked());

        dittoTether.performClick();
        host.run();
        // Turning it off sends 0x00 as the second byte; turning it back on and picking the
        // 4-minute row sends 0x02 with a third byte of 240, which needs the byte cast because 240
        // is outside Java's byte range.
        assertArrayEquals(new byte[] {0x26, 0x00, 30}, last(ditto, StandInDitto.ENABLES));
        dittoTether.performClick();
        host.run();
        // Row 0 is the header with the switches; row 4 is 4 minutes.
        ((ListView) activity.findViewById(R.id.delay_list)).performItemClick(null, 4, 4);
        host.run();
        assertArrayEquals(new byte[] {0x26, 0x02, (byte) 240}, last(ditto, StandInDitto.ENABLES));

        // The count taken before the phone switch is tapped shows that the tap sends nothing to
        // the device.
        int sent = ditto.writesTo(StandInDitto.ENABLES).size();
        ((Switch) activity.findViewById(R.id.tether_phone_toggle_button)).performClick();
        host.run();
        assertTrue(TetherUtils.isPhoneTetherEnabled(host.app));
        assertEquals(sent, ditto.writesTo(StandInDitto.ENABLES).size());
    }

    @Test
    public void tappingTheHeaderRowKeepsTheChosenDelay() throws Exception {
        Host host = new Host(true);
        NotificationSettingsTest.start(host);
        NotificationSettingsTest.openFromHome(host, ControllerSettingType.SETTING_TETHER);
        ListView delays = host.current().findViewById(R.id.delay_list);
        // Position 2 picks ONE_MINUTE, and the tap on the header row that follows must leave it
        // unchanged.
        delays.performItemClick(null, 2, 2);
        // Row 0 is the header with the switches, outside them it is a tap on the list.
        delays.performItemClick(null, 0, 0);
        host.run();
        assertEquals(TetherUtils.PreferredDelays.ONE_MINUTE, TetherUtils.getPreferredDelay(host.app));
    }
}
