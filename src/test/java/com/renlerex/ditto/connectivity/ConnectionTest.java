package com.renlerex.ditto.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlerex.ditto.Host;
import com.renlerex.ditto.StandInDitto;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void connectsToKnownDeviceAtStartAndReadsItsData() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = host.startConnected("C0:11:22:33:44:55");
        assertEquals(HomeActivity.class, host.current().getClass());
        assertTrue(DittoService.getInstance().hasDittoConnected());
        assertEquals(80, DittoDevice.getBatteryLevel());
        assertEquals("1.229", DittoDevice.getDittoVersion());
        assertEquals("DT0001", DittoPreferences.getSerialNumber(host.app));
        // The sync after discovery: the pattern list, then the enables.
        assertEquals(40, ditto.writesTo(StandInDitto.PATTERNS).get(0).length);
        assertEquals(3, ditto.writesTo(StandInDitto.ENABLES).get(0).length);
    }
}
