/*
 * Robolectric tests of the firmware check, download, update and repair. Before each test a JSON
 * record naming ditto_fw_125.zip at version 1.25 and a zip holding one hex entry are written to a
 * temporary folder, and system properties point the app's database and storage at them. The tests
 * then drive the settings Update screen, the daily FirmwareDownloadService alarm, the onboarding
 * update and the DFU repair flows. They check the ViewFlipper child shown, the cached
 * firmware_update.hex, notifications, dialogs and StandInDitto's writes. Downloads and transfers
 * run on worker threads, so await() polls a condition while draining the main looper.
 */
package com.renlerex.ditto.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.firebase.database.FirebaseDatabase;
import com.renlerex.ditto.Host;
import com.renlerex.ditto.R;
import com.renlerex.ditto.StandInDitto;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.onboarding.OnboardingActivity;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.service.FirmwareDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Firmware check, download, update and repair, from the app's start, with a newer firmware (1.25)
 * in the database and storage stand-ins and the stand-in Ditto at 1.229.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    private static final String ADDRESS = "C0:11:22:33:44:55";
    /**
     * The intent extra under which the started DFU transfer carries the path of the image it
     * flashes.
     */
    private static final String FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";
    /**
     * The content of the zip's single entry; a successful download must reproduce it byte for byte
     * in the cache file.
     */
    private static final byte[] HEX = ":10000000000102030405060708090A0B0C0D0E0F78\n:00000001FF\n".getBytes();
    /** The children of the update screens' ViewFlipper. */
    private static final int NO_UPDATE = 1, UPDATE_AVAILABLE = 2, UPDATING = 3, UPDATE_FAILED = 4;

    /**
     * The folder and everything written into it are deleted after each test.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    /**
     * The zip the storage folder serves; tests overwrite it to make the download fail.
     */
    private File mFirmwareZip;
    private Host mHost;

    @Before
    public void newerFirmwareOnline() throws IOException {
        File database = mTemp.newFile("database.json");
        Files.write(database.toPath(),
                "{\"latestFirmware\": {\"fileName\": \"ditto_fw_125.zip\", \"version\": 1.25}}".getBytes());
        File storage = mTemp.newFolder("storage");
        mFirmwareZip = new File(storage, "ditto_fw_125.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mFirmwareZip));
        zip.putNextEntry(new ZipEntry("ditto_fw_125.hex"));
        zip.write(HEX);
        zip.close();
        System.setProperty("ditto.firebase.database", database.getPath());
        System.setProperty("ditto.firebase.storage", storage.getPath());
        // Update data in DittoDevice is cleared before each test, so nothing checked or downloaded
        // earlier carries over.
        DittoDevice.clearUpdateData();
        mHost = new Host(true);
    }

    @After
    public void forgetDeviceVersion() {
        // The device version is reset after each test, for the same reason.
        DittoDevice.setDeviceVersion(null);
    }

    @Test
    public void checkComparesTheRecordWithTheDevice() throws Exception {
        mHost.startConnected(ADDRESS);
        // Once connected, the service has read the record and holds version 1.25.
        assertEquals(1.25, DittoService.getInstance().getFirmwareDetails().getVersion(), 0);
        Activity settings = openSettings();
        // Before the Update screen has checked, row 3 shows the generic update title; after a
        // check that finds an update, it shows update_available_for_ditto.
        assertEquals(string(R.string.master_controller_update_setting), updateRowTitle(settings));
        assertEquals(UPDATE_AVAILABLE, openUpdate(settings).getDisplayedChild());
        assertEquals("Current version: 1.229", text(settings, R.id.update_current_version));
        assertEquals("New version: 1.25", text(settings, R.id.update_new_version));
        settings.onBackPressed();
        mHost.run();
        assertEquals(string(R.string.update_available_for_ditto), updateRowTitle(settings));

        // The record now names the device's own version.
        FirebaseDatabase.getInstance().getReference("latestFirmware/version").setValue(1.229);
        mHost.run();
        assertEquals(1.229, DittoService.getInstance().getFirmwareDetails().getVersion(), 0);
        assertEquals(NO_UPDATE, openUpdate(settings).getDisplayedChild());
    }

    @Test
    public void noNetworkOrNoRecordMeansNoUpdate() throws Exception {
        mHost.startConnected(ADDRESS);
        ConnectivityManager connectivity = (ConnectivityManager) mHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored once the no-network case has been
        // checked.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity settings = openSettings();
        assertEquals(NO_UPDATE, openUpdate(settings).getDisplayedChild());
        settings.onBackPressed();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Removing the whole record leaves the firmware details invalid, which also ends in
        // NO_UPDATE.
        FirebaseDatabase.getInstance().getReference("latestFirmware").setValue(null);
        mHost.run();
        assertFalse(DittoService.getInstance().getFirmwareDetails().isValid());
        assertEquals(NO_UPDATE, openUpdate(settings).getDisplayedChild());
    }

    @Test
    public void downloadRunsDailyInTheBackgroundAndNotifies() throws Exception {
        mHost.startConnected(ADDRESS);
        ScheduledAlarm daily = firmwareTask();
        // The download task repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        mHost.background();
        runTask(daily);
        // The cache file equals HEX, so the download unpacks the hex entry out of the zip rather
        // than keeping the zip.
        assertArrayEquals(HEX, Files.readAllBytes(downloaded().toPath()));
        assertEquals(1.25, DittoPreferences.getLastDownloadedFirmwareVersion(mHost.app), 0);
        NotificationManager notifications = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The new-firmware notification is posted under id 2001.
        assertEquals(string(R.string.new_firmware_available_title),
                shadowOf(shadowOf(notifications).getNotification(2001)).getContentTitle());
    }

    @Test
    public void downloadFailuresEndInNoUpdate() throws Exception {
        mHost.startConnected(ADDRESS);
        Activity settings = openSettings();
        // First failure: a file of 256 KiB plus one byte, all zeros.
        Files.write(mFirmwareZip.toPath(), new byte[256 * 1024 + 1]);
        assertEquals(NO_UPDATE, openUpdate(settings).getDisplayedChild());
        settings.onBackPressed();
        // Second failure: content that is not a zip at all.
        Files.write(mFirmwareZip.toPath(), "not a zip".getBytes());
        assertEquals(NO_UPDATE, openUpdate(settings).getDisplayedChild());
        runTask(firmwareTask());
        // A failed daily run leaves no cache file, so no update is reported.
        assertFalse(downloaded().exists());
        assertFalse(UpgradeUtils.isUpdateAvailable());
    }

    @Test
    public void versionComparisons() throws IOException {
        UpgradeUtils.FileDetails online = new UpgradeUtils.FileDetails();
        online.fwVersion = "1.25";
        DittoDevice.setDeviceVersion("1.229");
        // The one-argument form compares the online record with the device: 1.25 against 1.229
        // gives true.
        assertTrue(UpgradeUtils.isUpdateAvailable(online));
        // The no-argument form needs both a recorded downloaded version and the cache file: it is
        // false with neither, still false with only the version, and true once the file exists.
        assertFalse(UpgradeUtils.isUpdateAvailable());
        DittoPreferences.setLastDownloadedFirmwareVersion(mHost.app, 1.25);
        assertFalse(UpgradeUtils.isUpdateAvailable());
        assertTrue(downloaded().createNewFile());
        assertTrue(UpgradeUtils.isUpdateAvailable());
        // Under 0.01 apart counts as the same version for the downloaded file, not for the screens.
        DittoDevice.setDeviceVersion("1.245");
        // 1.25 - 1.245 = 0.005, which is under 0.01, so the downloaded file no longer counts as
        // newer while the online comparison still does.
        assertFalse(UpgradeUtils.isUpdateAvailable());
        assertTrue(UpgradeUtils.isUpdateAvailable(online));
        DittoDevice.setDeviceVersion("1.25");
        assertFalse(UpgradeUtils.isUpdateAvailable(online));
        // An unparseable version and a null record both give false.
        online.fwVersion = "-";
        assertFalse(UpgradeUtils.isUpdateAvailable(online));
        assertFalse(UpgradeUtils.isUpdateAvailable(null));
    }

    @Test
    public void updateFromSettingsFlashesTheDownloadAndResyncs() throws Exception {
        StandInDitto ditto = mHost.startConnected(ADDRESS);
        Activity settings = openSettings();
        ViewFlipper screen = openUpdate(settings);
        settings.findViewById(R.id.update_button).performClick();
        mHost.run();
        // Pressing update shows UPDATING and sends one write to OTA, which puts the device into
        // DFU mode.
        assertEquals(UPDATING, screen.getDisplayedChild());
        assertEquals(1, ditto.writesTo(StandInDitto.OTA).size());
        settings.onBackPressed();
        mHost.run();
        assertEquals(string(R.string.please_wait_for_update), ShadowToast.getTextOfLatestToast());
        // Back is refused while the update runs: it toasts please_wait_for_update and the activity
        // does not finish.
        assertFalse(settings.isFinishing());

        // The DFU transfer flashes the downloaded cache file.
        assertEquals(downloaded().getPath(), dfuStarted(ditto).getStringExtra(FILE_PATH));
        ditto.setDfuMode(false);
        // PATTERNS writes are counted before the transfer so the resync after reconnecting shows
        // up as exactly one more.
        int patterns = ditto.writesTo(StandInDitto.PATTERNS).size();
        await(() -> "100%".equals(text(settings, R.id.progress_label)));
        ditto.awaitConnection(mHost);
        // 6 s of clock after reconnecting let the app resync and show the success dialog.
        mHost.advance(6000);
        assertEquals(patterns + 1, ditto.writesTo(StandInDitto.PATTERNS).size());
        assertEquals(string(R.string.update_success_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void updateFromOnboardingShowsAFailedTransfer() throws Exception {
        OnboardingActivity onboarding = onboardingSelectPage();
        StandInDitto ditto = new StandInDitto(ADDRESS);
        advertise(ditto);
        ListView devices = (ListView) onboarding.findViewById(R.id.sel_dev_frag_list);
        // performItemClick with a null view picks the first listed device, the one just
        // advertised.
        devices.performItemClick(null, 0, 0);
        onboarding.findViewById(R.id.proceed_button).performClick();
        ditto.awaitConnection(mHost);
        // The onboarding check finishes when its status text names the online version 1.25.
        await(() -> text(onboarding, R.id.check_for_update_state).contains("1.25"));
        onboarding.findViewById(R.id.update_firmware_button).performClick();
        // 600 ms let the update activity open; it becomes the current activity.
        mHost.advance(600);
        Activity update = mHost.current();
        assertEquals("New version: 1.25", text(update, R.id.progress_new_version));

        // The system clears the app's cache before the transfer reads the file.
        assertTrue(new File(dfuStarted(ditto).getStringExtra(FILE_PATH)).delete());
        // Without its file the transfer fails, the flipper turns to UPDATE_FAILED and the failure
        // dialog appears.
        await(() -> flipper(update).getDisplayedChild() == UPDATE_FAILED);
        assertEquals(string(R.string.update_failure_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void repairFromOnboardingsDfuAlertFlashesTheDownload() throws Exception {
        StandInDitto ditto = new StandInDitto(ADDRESS);
        Activity repair = openRepair(ditto);
        // The repair flashes two images in turn: first the one ending in ditto_fw_special.hex,
        // then the downloaded cache file.
        assertTrue(dfuStarted(ditto).getStringExtra(FILE_PATH).endsWith("ditto_fw_special.hex"));
        assertEquals(downloaded().getPath(), dfuStarted(ditto).getStringExtra(FILE_PATH));
        ditto.setDfuMode(false);
        // Each of the two images reaches 100%: the second one's completion ends the repair.
        await(() -> string(R.string.update_ditto_upload_complete).equals(text(repair, R.id.update_status)));
        assertEquals("100%", text(repair, R.id.update_ditto_upload_percent_text));
        assertEquals(string(R.string.update_success_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // OK: back on the device page, which scans anew and lists the repaired Ditto to proceed with.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mHost.run();
        mHost.advance(500);
        OnboardingActivity onboarding = (OnboardingActivity) mHost.current();
        ListView devices = (ListView) onboarding.findViewById(R.id.sel_dev_frag_list);
        // The device page starts with an empty list and shows the repaired device only after it
        // advertises again; connecting then stores its address.
        assertEquals(0, devices.getAdapter().getCount());
        advertise(ditto);
        assertEquals(1, devices.getAdapter().getCount());
        devices.performItemClick(null, 0, 0);
        onboarding.findViewById(R.id.proceed_button).performClick();
        ditto.awaitConnection(mHost);
        assertEquals(ADDRESS, DittoPreferences.getLastKnownAddress(mHost.app));
    }

    @Test
    public void repairWithoutARecordFlashesTheBundledImage() throws Exception {
        FirebaseDatabase.getInstance().getReference("latestFirmware").setValue(null);
        Activity repair = openRepair(new StandInDitto(ADDRESS));
        // Without a record, the repair screen shows 0.97 as the version it flashes and the service
        // reports an upgrade in progress.
        assertEquals("0.97", text(repair, R.id.update_ditto_firmware_online));
        assertTrue(DittoService.getInstance().isUpgradeInProgress());
    }

    @Test
    public void anUpdateOneHundredthNewerIsDownloadedAndOffered() throws Exception {
        // 0.57 against a device at 0.56 is exactly 0.01 apart, which is not under 0.01, so the
        // download still counts as newer.
        FirebaseDatabase.getInstance().getReference("latestFirmware/version").setValue(0.57);
        StandInDitto ditto = new StandInDitto(ADDRESS);
        ditto.firmwareMajor = 0;
        ditto.firmwareMinor = 56;
        mHost.startConnected(ditto);
        runTask(firmwareTask());
        assertArrayEquals(HEX, Files.readAllBytes(downloaded().toPath()));
        assertEquals(string(R.string.update_available_for_ditto), updateRowTitle(openSettings()));
    }

    private Activity openSettings() {
        ((AppCompatActivity) mHost.current()).getSupportActionBar().getCustomView()
                .findViewById(R.id.menu_button).performClick();
        // The click posts the settings start, so the drain is needed before current() returns the
        // settings activity.
        mHost.run();
        return mHost.current();
    }

    private String updateRowTitle(Activity settings) {
        ListView list = settings.findViewById(R.id.settings_list);
        list.measure(0, 0);
        // Layout creates the row views; row 3 is the Update row whose title is read.
        list.layout(0, 0, 1000, 3000);
        return text(list.getChildAt(3), R.id.ditto_settings_option_text);
    }

    /** Settings > Update, then waits until the screen has checked for an update. */
    private ViewFlipper openUpdate(Activity settings) throws InterruptedException {
        // Drains pending work first, so a back press made before this call has completed before
        // the row is clicked.
        mHost.run();
        ListView list = settings.findViewById(R.id.settings_list);
        // A null view is enough here, since only the position and id reach the list's listener.
        list.performItemClick(null, 3, 3);
        mHost.run();
        // Returns only after the flipper has left child 0, the checking state.
        await(() -> flipper(settings).getDisplayedChild() != 0);
        return flipper(settings);
    }

    private static ViewFlipper flipper(Activity activity) {
        View view = activity.findViewById(R.id.current_version);
        // Walks up the parents of current_version until it reaches the ViewFlipper that holds the
        // update states.
        while (!(view instanceof ViewFlipper)) {
            view = (View) view.getParent();
        }
        return (ViewFlipper) view;
    }

    private OnboardingActivity onboardingSelectPage() {
        mHost.launch();
        mHost.advance(1500);
        OnboardingActivity onboarding = (OnboardingActivity) mHost.current();
        // Two showNext calls move onboarding ahead two pages, onto the device selection page that
        // scans.
        onboarding.showNext();
        onboarding.showNext();
        mHost.run();
        return onboarding;
    }

    /** From a fresh install, onboarding finds the Ditto in DFU mode and the user repairs it. */
    private Activity openRepair(StandInDitto ditto) throws InterruptedException {
        onboardingSelectPage();
        // In DFU mode the advertised device makes onboarding show a dialog; its positive button
        // starts the repair, and 600 ms later the repair screen is current.
        ditto.setDfuMode(true);
        advertise(ditto);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mHost.run();
        mHost.advance(600);
        return mHost.current();
    }

    private ScheduledAlarm firmwareTask() {
        AlarmManager alarms = (AlarmManager) mHost.app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Matches the alarm whose PendingIntent targets FirmwareDownloadService, and fails the
            // test if no such alarm exists.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(FirmwareDownloadService.class.getName())) {
                return alarm;
            }
        }
        throw new AssertionError("no firmware download task");
    }

    /** The alarm goes off; the task runs on its worker thread until it stops its service. */
    private void runTask(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        mHost.run();
        // The running service instance is fetched so the test can wait until it has stopped
        // itself, which marks the end of the task.
        FirmwareDownloadService service = mHost.service(FirmwareDownloadService.class);
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Whether the app's scan thread has started its scan. */
    private boolean scanning() {
        BluetoothManager bluetooth = (BluetoothManager) mHost.app.getSystemService(Context.BLUETOOTH_SERVICE);
        // Scanning counts as started once the LE scanner holds at least one callback.
        return !shadowOf(bluetooth.getAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    private void advertise(StandInDitto ditto) throws InterruptedException {
        // Waits for the scan first; an advertisement sent before any callback is registered would
        // reach no one.
        await(this::scanning);
        ditto.advertise(-50);
        mHost.run();
    }

    /**
     * Once the app scans for the device in DFU mode, the device shows up; returns the DFU transfer
     * the app starts for it (not yet run).
     */
    private Intent dfuStarted(StandInDitto ditto) throws InterruptedException {
        // The device advertises only once the upgrade is starting and a scan is running.
        await(() -> DittoService.getInstance().isUpgradeStarting() && scanning());
        ditto.advertise(-50);
        // peekNextStartedService leaves the intent in place instead of removing it, and the
        // transfer it names has not run yet.
        return shadowOf(mHost.app).peekNextStartedService();
    }

    /** Runs the app (its worker threads run by themselves) until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about 5 s, draining the main looper each time; the final
        // assertion fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            mHost.run();
        }
        assertTrue(condition.getAsBoolean());
    }

    private File downloaded() {
        // The path of the cache file that downloads write and transfers read.
        return new File(mHost.app.getCacheDir(), "firmware_update.hex");
    }

    private String string(int id) {
        return mHost.app.getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
