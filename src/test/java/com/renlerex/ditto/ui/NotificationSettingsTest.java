/*
 * Covers Home > Notifications and Home > Apps, and supplies the helpers the other UI tests import:
 * start, openFromHome, laidOut and last. Tests open a screen from Home, lay its RecyclerView out
 * so every row exists, and read the rows back through rows(). They then tap switches and vibration
 * options. Each change is checked both in the stored settings, through DittoPreferences and
 * DittoDataWrapper, and in the packets the StandInDitto received.
 */
package com.renlerex.ditto.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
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
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.notification.NotificationForwardingTest;
import com.renlerex.ditto.ui.adapter.AdapterDataFactory.ControllerSettingType;
import com.renlerex.ditto.ui.adapter.model.MainListAdapterItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Home > Notifications and Home > Apps, with the stand-in device connected. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    /**
     * Package-private so the other tests in this package share one connected start at the same
     * address.
     */
    static StandInDitto start(Host host) throws InterruptedException {
        return host.startConnected("C0:11:22:33:44:55");
    }

    /** Taps the Home row of that setting. */
    public static void openFromHome(Host host, ControllerSettingType type) {
        // Clicks every row whose item has the requested setting type, with a null view; if none
        // matches, only host.run() happens.
        ListView rows = host.current().findViewById(R.id.master_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((MainListAdapterItem) rows.getAdapter().getItem(i)).settingType == type) {
                rows.performItemClick(null, i, i);
            }
        }
        host.run();
    }

    /** Lays the list out tall enough for every row. */
    static <T extends View> T laidOut(T list) {
        // Exact 1000 by 20000 pixel specs leave room for all rows, so the list binds every child
        // and getChildAt reaches any row, not only those a phone screen would show.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    /**
     * Returns the most recent packet written to that characteristic; with none written, get(-1)
     * throws.
     */
    static byte[] last(StandInDitto ditto, java.util.UUID characteristic) {
        List<byte[]> packets = ditto.writesTo(characteristic);
        return packets.get(packets.size() - 1);
    }

    /** Each row's title and its pattern, or "Off". */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts as Off when its off text is visible; otherwise the pattern view's
            // private mVibType field is read by reflection, and its string form, such as
            // VIBRATION_TYPE_TRIPLE, follows the title.
            boolean off = row.findViewById(R.id.notification_option_text_view).getVisibility() == View.VISIBLE;
            rows.add(((TextView) row.findViewById(R.id.notification_option_text)).getText() + " " + (off ? "Off"
                    : ReflectionHelpers.getField(row.findViewById(R.id.notification_option_pattern_view), "mVibType")));
        }
        return rows;
    }

    @Test
    public void notificationsScreenSendsEnablesAndPatterns() throws Exception {
        Host host = new Host(true);
        StandInDitto ditto = start(host);
        openFromHome(host, ControllerSettingType.SETTING_NOTIFICATION);
        Activity activity = host.current();
        RecyclerView list = laidOut((RecyclerView) activity.findViewById(R.id.notification_options));
        // Seven category rows in a fixed order: four show a pattern and three start Off.
        assertEquals(Arrays.asList("Calls VIBRATION_TYPE_TRIPLE", "Texts VIBRATION_TYPE_DOUBLE", "Emails Off",
                "Tether VIBRATION_TYPE_QUAD", "Calendar Off", "Clock Off", "Timer VIBRATION_TYPE_FAST_FIVE"), rows(list));

        // Master switch: off leaves only the alarm and tether bits, on brings calls and texts back.
        Switch master = activity.findViewById(R.id.notification_toggle_button);
        master.performClick();
        host.run();
        assertFalse(DittoPreferences.isNotificationSettingActive(host.app));
        // The master switch changes only the first byte of the enables packet, 0x20 when off and
        // 0x26 when back on; the second and third bytes stay 0x02 and 30.
        assertArrayEquals(new byte[] {0x20, 0x02, 30}, last(ditto, StandInDitto.ENABLES));
        master.performClick();
        host.run();
        assertArrayEquals(new byte[] {0x26, 0x02, 30}, last(ditto, StandInDitto.ENABLES));

        // Emails: choosing FAST_FIVE stores it and sends the pattern list; the switch sends enables.
        list.getChildAt(2).performClick();
        host.run();
        assertEquals("Emails", ((TextView) activity.findViewById(R.id.vibration_settings_toggle_text)).getText());
        ((ListView) activity.findViewById(R.id.vibration_settings_options)).performItemClick(null, 4, 4);
        host.run();
        assertEquals(VibrationType.VIBRATION_TYPE_FAST_FIVE,
                DittoDataWrapper.getNotificationVibrationType(host.app, NotificationCategory.NOTIFICATION_TYPE_EMAIL));
        // Checks the four bytes at offsets 8 to 11 of the latest PATTERNS packet.
        assertArrayEquals(new byte[] {3, 1, 0x70, 0x55}, Arrays.copyOfRange(last(ditto, StandInDitto.PATTERNS), 8, 12));
        ((Switch) activity.findViewById(R.id.vibration_settings_toggle_button)).performClick();
        host.run();
        assertTrue(DittoDataWrapper.isNotificationEnabled(host.app, NotificationCategory.NOTIFICATION_TYPE_EMAIL));
        // Enabling emails moves the first enables byte from 0x26 to 0x2E.
        assertArrayEquals(new byte[] {0x2E, 0x02, 30}, last(ditto, StandInDitto.ENABLES));
    }

    @Test
    public void appsScreenListsAppsAToZAndOpensTheirVibrationSettings() throws Exception {
        Host host = new Host(true);
        start(host);
        openFromHome(host, ControllerSettingType.SETTING_APPS);
        Activity activity = host.current();
        RecyclerView list = laidOut((RecyclerView) activity.findViewById(R.id.notification_options));
        // No app is featured in this build, so there is no header: all apps A-Z, each with its row.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.notification_option_text)).getText().toString());
        }
        List<String> sorted = new ArrayList<>(titles);
        // The sort ignores case, so a lowercase title such as ntouch falls among the N names
        // instead of after every capitalised one.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, titles);
        assertEquals(Arrays.asList("Airbnb", "Amazon"), titles.subList(0, 2));
        // ntouch shows its FAST_FIVE pattern, so it does not start Off.
        assertEquals("ntouch VIBRATION_TYPE_FAST_FIVE", rows(list).get(titles.indexOf("ntouch")));

        list.getChildAt(titles.indexOf("WhatsApp")).performClick();
        host.run();
        assertEquals("WhatsApp", ((TextView) activity.findViewById(R.id.vibration_settings_toggle_text)).getText());
        ((Switch) activity.findViewById(R.id.vibration_settings_toggle_button)).performClick();
        ((ListView) activity.findViewById(R.id.vibration_settings_options)).performItemClick(null, 3, 3);
        host.run();
        assertTrue(DittoDataWrapper.isNotificationEnabled(host.app, NotificationCategory.NOTIFICATION_TYPE_WHATSAPP));
        assertEquals(VibrationType.VIBRATION_TYPE_QUAD,
                DittoDataWrapper.getNotificationVibrationType(host.app, NotificationCategory.NOTIFICATION_TYPE_WHATSAPP));
    }
}
