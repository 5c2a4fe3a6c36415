/*
 * Drives the Favourites screen and Home's contacts sync through Robolectric, with phone contacts
 * served from a SQLite-backed ContentProvider registered under the contacts authority. Each test
 * seeds three contacts through contacts() and starts a connected Host. It then alternates UI
 * actions with host.run(), host.advance() or await(), so queued work finishes before anything is
 * asserted. Favourites are read back through ContactUtils, stored vibration choices through
 * DittoDataWrapper, and the device's enable packets through the StandInDitto's writes. The
 * laidOut, last and openFromHome helpers come from NotificationSettingsTest.
 */
package com.renlerex.ditto.ui;

import static com.renlerex.ditto.ui.NotificationSettingsTest.last;
import static com.renlerex.ditto.ui.NotificationSettingsTest.laidOut;
import static com.renlerex.ditto.ui.NotificationSettingsTest.openFromHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.renlerex.ditto.Host;
import com.renlerex.ditto.R;
import com.renlerex.ditto.StandInDitto;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.device.DittoControllerSettings;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.model.Contact;
import com.renlerex.ditto.ui.adapter.AdapterDataFactory.ControllerSettingType;
import com.renlerex.ditto.ui.utils.ContactFetcher;
import com.renlerex.ditto.ui.utils.ContactUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Home > Favourites with the phone's contacts, and the contacts sync on Home. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /** The phone's contacts provider: a table per URI's last segment (contacts, phones, emails). */
    public static class Contacts extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database; the field is package-private so
         * the sync test can rename and delete rows directly, outside the app.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE contacts (_id TEXT, lookup TEXT, display_name TEXT)");
            db.execSQL("CREATE TABLE phones (contact_id TEXT, data1 TEXT)");
            db.execSQL("CREATE TABLE emails (contact_id TEXT, data1 TEXT)");
            return true;
        }

        /**
         * Inserts one contact row with lookup key "key" plus the id, so Ann gets key1, and exactly
         * one phone row; no email rows are ever added.
         */
        void add(String id, String name, String number) {
            db.execSQL("INSERT INTO contacts VALUES (?, ?, ?)", new Object[] {id, "key" + id, name});
            db.execSQL("INSERT INTO phones VALUES (?, ?)", new Object[] {id, number});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uses the URI's last path segment as the table name and passes projection, selection,
            // arguments and sort order straight to SQLite with no grouping; a URI ending in
            // anything but contacts, phones or emails names no table and the query fails.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Writes through the provider change nothing; the tests alter contacts only through
            // db.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private static Contacts contacts() {
        // Registering under ContactsContract.AUTHORITY makes the app's contacts queries reach this
        // provider; ids 1 to 3 give lookup keys key1 to key3.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contacts.add("1", "Ann", "555-0101");
        contacts.add("2", "Bob", "555-0202");
        contacts.add("3", "Cy", "555-0303");
        return contacts;
    }

    /** Runs the app, and lets its background work go on in real time, until the condition holds. */
    private static void await(Host host, BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times, 25 ms apart, so a condition gets about 5 seconds of real time
        // before the final assert fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            host.run();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> favourites(Host host) {
        List<String> names = new ArrayList<>();
        for (Contact contact : ContactUtils.getFavoriteContacts(host.app)) {
            // Formats each favourite as its name plus the string form of its numbers, which the
            // assertions expect as Ann [555-0101].
            names.add(contact.getDisplayName() + " " + contact.getNumbers());
        }
        return names;
    }

    private static RecyclerView favouritesList(Host host) throws InterruptedException {
        RecyclerView list = host.current().findViewById(R.id.favorite_contacts_list);
        // The adapter is attached only after loading, so the wait comes first; laying out
        // afterwards is what lets getChildAt return rows.
        await(host, () -> list.getAdapter() != null);
        return laidOut(list);
    }

    private static void confirm(Host host, String message) {
        // Always acts on the most recent dialog, so it must follow the action that raised it; the
        // positive button confirms and host.run() lets the result settle.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    @Test
    public void favouritesScreenAddsChoosesAndDeletesFavourites() throws Exception {
        contacts();
        Host host = new Host(true);
        StandInDitto ditto = NotificationSettingsTest.start(host);
        openFromHome(host, ControllerSettingType.SETTING_FAVORITES);
        Activity activity = host.current();
        // Waits for the list to be ready before the screen's controls are touched.
        favouritesList(host);
        activity.findViewById(R.id.overlay_view).performClick();

        // The switch with no favourites warns, then turns favourites-only off again.
        activity.findViewById(R.id.favorites_toggle_button).performClick();
        host.run();
        confirm(host, host.app.getString(R.string.ditto_favorite_alert_message));
        // The switch and the stored setting both end unchecked, and the latest enables packet
        // carries 0x02 in its second byte; turning favourites-only on later shows 0x03 there.
        assertFalse(((Switch) activity.findViewById(R.id.favorites_toggle_button)).isChecked());
        assertFalse(DittoControllerSettings.isFavouritesActive(host.app));
        assertEquals(0x02, last(ditto, StandInDitto.ENABLES)[1]);

        // Add: the phone's contacts, with search; a tap adds, a second tap removes.
        activity.findViewById(R.id.add_favorites_layout).performClick();
        host.run();
        // The contacts list appears only after the add screen loads, so the wait covers both the
        // view and its adapter.
        await(host, () -> activity.findViewById(R.id.contacts_list) != null
                && ((ListView) activity.findViewById(R.id.contacts_list)).getAdapter() != null);
        ListView contacts = activity.findViewById(R.id.contacts_list);
        EditText search = activity.findViewById(R.id.search_contacts);
        search.setText("b");
        // Typing b narrows the three contacts to Bob alone; clearing the search brings all three
        // back.
        await(host, () -> contacts.getAdapter().getCount() == 1);
        assertEquals("Bob", ((Contact) contacts.getAdapter().getItem(0)).getDisplayName());
        search.setText("");
        await(host, () -> contacts.getAdapter().getCount() == 3);
        // Laying out first makes children 0 and 1 exist; the three clicks on row 0 add Ann, remove
        // her and add her again, and the click on row 1 then adds Bob.
        laidOut(contacts);
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        await(host, () -> favourites(host).equals(Arrays.asList("Ann [555-0101]")));
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        await(host, () -> favourites(host).isEmpty());
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        contacts.performItemClick(contacts.getChildAt(1), 1, 1);
        await(host, () -> favourites(host).size() == 2);

        // A favourite opens its own vibration choice.
        activity.onBackPressed();
        host.run();
        // Row 0 is Ann, whose name then heads the vibration screen.
        favouritesList(host).getChildAt(0).performClick();
        host.run();
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.vibration_settings_toggle_text)).getText());
        ((ListView) activity.findViewById(R.id.vibration_settings_options)).performItemClick(null, 3, 3);
        assertEquals(VibrationType.VIBRATION_TYPE_QUAD,
                DittoDataWrapper.getFavouriteContact(host.app, "key1").getVibrationType());
        activity.onBackPressed();
        host.run();

        // Long-press deletes one; the switch turns favourites-only on.
        favouritesList(host).getChildAt(1).performLongClick();
        host.run();
        confirm(host, "Delete Bob from favorites?");
        assertEquals(Arrays.asList("Ann [555-0101]"), favourites(host));
        Switch favouritesOnly = activity.findViewById(R.id.favorites_toggle_button);
        favouritesOnly.performClick();
        host.run();
        assertTrue(DittoControllerSettings.isFavouritesActive(host.app));
        assertEquals(0x03, last(ditto, StandInDitto.ENABLES)[1]);

        // Edit mode: mark Ann, delete; with none left favourites-only turns off.
        TextView edit = ((AppCompatActivity) activity).getSupportActionBar().getCustomView().findViewById(R.id.edit_cancel_button);
        edit.performClick();
        // The clock is advanced 600 ms before the row check boxes are touched.
        host.advance(600);
        favouritesList(host).getChildAt(0).findViewById(R.id.check_box).performClick();
        ((AppCompatActivity) activity).getSupportActionBar().getCustomView().findViewById(R.id.delete_button).performClick();
        host.run();
        confirm(host, "Delete Ann from favorites?");
        assertTrue(favourites(host).isEmpty());
        // Removing the last favourite also turns favourites-only off, both on the switch and in
        // the stored setting.
        assertFalse(favouritesOnly.isChecked());
        assertFalse(DittoControllerSettings.isFavouritesActive(host.app));
    }

    @Test
    public void homeContactsSyncRefreshesFavouritesAndDropsGoneContacts() throws Exception {
        Contacts phone = contacts();
        Host host = new Host(true);
        NotificationSettingsTest.start(host);
        // Every fetched contact is re-fetched by its lookup key and stored as a favourite, so all
        // three start as favourites.
        for (Contact contact : new ContactFetcher(host.app).fetchAll()) {
            ContactUtils.addToFavoriteContacts(host.app, new ContactFetcher(host.app).getContactByLookupKey(contact.getLookupKey()));
        }
        // Ann gets a new name and number, and Bob's contact row is deleted while his phone row
        // stays.
        phone.db.execSQL("UPDATE contacts SET display_name = 'Ann Lee' WHERE _id = '1'");
        phone.db.execSQL("UPDATE phones SET data1 = '555-0111' WHERE contact_id = '1'");
        phone.db.execSQL("DELETE FROM contacts WHERE _id = '2'");

        // Back on Home with the device connected, Home syncs the favourites with the contacts.
        host.background();
        // Going to the background and back returns Home to the foreground with the device
        // connected; the expected list has Ann's new name and number, Cy unchanged and Bob gone.
        host.foreground();
        await(host, () -> favourites(host).equals(Arrays.asList("Ann Lee [555-0111]", "Cy [555-0303]")));
    }

    @Test
    public void leavingRightAfterAChangeKeepsIt() throws Exception {
        contacts();
        Host host = new Host(true);
        NotificationSettingsTest.start(host);
        openFromHome(host, ControllerSettingType.SETTING_FAVORITES);
        Activity activity = host.current();
        favouritesList(host);

        // Ann is chosen while the app's background work is still busy, and the user goes back at once.
        activity.findViewById(R.id.add_favorites_layout).performClick();
        host.run();
        await(host, () -> activity.findViewById(R.id.contacts_list) != null
                && ((ListView) activity.findViewById(R.id.contacts_list)).getAdapter() != null);
        ListView contacts = laidOut((ListView) activity.findViewById(R.id.contacts_list));
        // A task waiting on this latch occupies AsyncTask's serial executor, so any AsyncTask work
        // the tap queues behind it cannot run until countDown.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
        });
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        // The screen is left while the queued work is still held back; once it is released, Ann
        // must still end up saved.
        activity.onBackPressed();
        host.run();
        busy.countDown();
        await(host, () -> favourites(host).equals(Arrays.asList("Ann [555-0101]")));

        // Edit mode: the user deletes Ann and goes back at once, before the list leaves edit mode.
        activity.onBackPressed();
        host.run();
        // Bob is added straight through ContactUtils by lookup key key2, so the reopened list
        // holds Ann and Bob.
        ContactUtils.addToFavoriteContacts(host.app, new ContactFetcher(host.app).getContactByLookupKey("key2"));
        openFromHome(host, ControllerSettingType.SETTING_FAVORITES);
        favouritesList(host);
        ((AppCompatActivity) activity).getSupportActionBar().getCustomView().findViewById(R.id.edit_cancel_button).performClick();
        host.advance(600);
        favouritesList(host).getChildAt(0).findViewById(R.id.check_box).performClick();
        ((AppCompatActivity) activity).getSupportActionBar().getCustomView().findViewById(R.id.delete_button).performClick();
        host.run();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Ann from favorites?", shadowOf(alert).getMessage().toString());
        // Confirming and pressing back with no host.run() between them makes the deletion and the
        // exit happen before the list leaves edit mode; only Bob may remain.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.onBackPressed();
        host.advance(600);
        assertEquals(Arrays.asList("Bob [555-0202]"), favourites(host));
    }
}
