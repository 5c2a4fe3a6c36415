/*
 * Runs Bluetooth LE scans again and again on a background thread and passes each device found to a
 * listener held through a weak reference. scanForDittos, startDiscoverForDittos and
 * startDiscoveryForDFU all lead to startDiscoveryThread. The thread it starts repeats a cycle: set
 * mIsDiscoveryOnGoing, start a scan, sleep SCAN_PERIOD_EXPIRY_IN_MS, stop the scan.
 * stopDiscoveryForDittos clears that flag and interrupts the thread, so the sleep ends at once.
 * When DeviceUtils.isAtleastLollipop() is true, scans go through BluetoothLeScanner with service
 * filters and one shared ScanCallback; otherwise startLeScan uses mLeScanCallback. Both paths end
 * in notifyDeviceDiscovered.
 */
package com.renlerex.ditto.connectivity;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.connectivity.utils.ConnectivityBTUtils;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.utils.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CentralDiscoveryManager {

    /**
     * 200 * 1000L is 200,000 ms, so each scan runs for 200 seconds before it is stopped and
     * started again; the L suffix makes the product a long.
     */
    private static final long SCAN_PERIOD_EXPIRY_IN_MS = 200 * 1000L;
    private static final String TAG = CentralDiscoveryManager.class.getSimpleName();
    private DiscoveryThread mDiscoveryThread;
    /**
     * Volatile because stopDiscoveryForDittos writes it on the caller's thread while the
     * DiscoveryThread loop reads it on its own thread.
     */
    private volatile boolean mIsDiscoveryOnGoing;
    ScanCallback mScanCallback;
    BluetoothAdapter mAdapter;
    /**
     * A weak reference, so this manager does not keep the listener alive; getListener can then
     * return null, and every caller checks for that.
     */
    WeakReference<PeripheralDiscoveryListener> mPeripheralDiscoveryListener;
    Context mContext;

    public interface PeripheralDiscoveryListener {
        void onDittoDeviceFound(final BluetoothDevice device, final int rssi);

        void onDiscoveryStart();

        void onDiscoveryFinished();

        void onDiscoveryCancelled();
    }

    CentralDiscoveryManager(PeripheralDiscoveryListener peripheralDiscoveryListener) {
        mPeripheralDiscoveryListener = new WeakReference<>(peripheralDiscoveryListener);
        mContext = DittoApplication.getAppContext();
        // The adapter may be null; startDiscovery, startDiscoverForDittos and stopDiscoveryScan
        // then do nothing.
        mAdapter = ConnectivityBTUtils.getBluetoothAdapter(mContext);
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            LogHelper.logD(TAG, "Device found in le scan " + device.getName());
            notifyDeviceDiscovered(device, rssi);
        }
    };

    public ScanCallback getScanCallback() {
        // Built lazily and only once, so stopScan gets the same callback instance that was passed
        // to startScan; the scanner uses that instance to find the scan to stop. Returns null
        // while mAdapter is null.
        if (mAdapter != null && mScanCallback == null) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (result != null) {
                        LogHelper.logD(TAG, "Scan result: " + result);
                        BluetoothDevice device = result.getDevice();
                        notifyDeviceDiscovered(device, result.getRssi());
                    }
                }
            };
        }
        return mScanCallback;
    }

    public void stopAndTearDown() {

    }

    public class DiscoveryConfig {

    }

    public void scanForDittos(final DiscoveryConfig discoveryConfig) {
        LogHelper.logD(TAG, "Requesting discovery for dittos");
        //The discovery thread restarts scanning every SCAN_PERIOD_EXPIRY_IN_MS,
        //till stopDiscoveryForDittos is called
        startDiscoveryThread();
    }

    /**
     * Check if discovery thread is alive
     */
    private boolean isDiscoveryThreadRunning() {
        return mDiscoveryThread != null && mDiscoveryThread.isAlive();
    }

    /**
     * Synchronized with stopDiscoveryForDittos, so checking and replacing mDiscoveryThread cannot
     * interleave with clearing it. A second call while the thread is alive only logs and does not
     * start a second loop.
     */
    public synchronized void startDiscoveryThread() {
        //Check if discovery is going on
        if (!isDiscoveryThreadRunning()) {
            if (mDiscoveryThread != null) {
                mDiscoveryThread.interrupt();
                LogHelper.logD(TAG, "Interrupting the already working Discovery thread" +
                        " and starting a new Thread");
            }
            LogHelper.logD(TAG, "Starting a new Discovery Thread");
            mDiscoveryThread = new DiscoveryThread();
            mDiscoveryThread.start();
        } else {
            LogHelper.logD(TAG, "Discovery thread is already running");
        }
    }

    public synchronized void stopDiscoveryForDittos() {
        //Ending the infinite loop in thread
        mIsDiscoveryOnGoing = false;
        LogHelper.logD(TAG, "Stop discovery thread called");
        // Setting the field to null lets the exiting thread's finally block see null and stop the
        // scan it started.
        if (mDiscoveryThread != null) {
            LogHelper.logD(TAG, "Interrupting discovery thread called");
            mDiscoveryThread.interrupt();
            mDiscoveryThread = null;
        }
    }

    public void startDiscovery() {
        LogHelper.logD(TAG, "Starting discovery");
        // With no adapter, onDiscoveryStart is not called either, so the listener gets no start
        // event for a scan that never ran.
        if (mAdapter != null) {
            if (getListener() != null) {
                getListener().onDiscoveryStart();
            }

            if (DeviceUtils.isAtleastLollipop()) {
                startScanWithScanner();
            } else {
                mAdapter.startLeScan(mLeScanCallback);
            }
        }
    }

    public void startDiscoveryForDFU() {
        // Runs the same scan as the normal path; the scanner's filters already include the DFU
        // service UUID.
        startDiscoverForDittos();
    }

    public void startDiscoverForDittos() {
        //Check if a Bluetooth adapter is available
        if (mAdapter != null) {
            // DiscoveryConfig is empty, and scanForDittos does not read it.
            scanForDittos(new DiscoveryConfig());
        } else {
            LogHelper.logD(TAG, "No bluetoth adapter. Cannot start discovery");
        }
    }

    private void notifyDeviceDiscovered(BluetoothDevice device, int rssi) {
        // Only the log is skipped for a null device; the null device is still passed to the
        // listener.
        if (device != null) {
            LogHelper.logD(TAG, "Device discovered in discovery manager " +
                    device.getName());
        }
        PeripheralDiscoveryListener listener = getListener();

        if (listener != null) {
            listener.onDittoDeviceFound(device, rssi);
        } else {
            LogHelper.logD(TAG, "Peripheral listener is null");
        }
    }

    private PeripheralDiscoveryListener getListener() {
        return mPeripheralDiscoveryListener.get();
    }

    public class DiscoveryThread extends Thread {

        @Override
        public void run() {
            LogHelper.logD(TAG, "The thread is running");
            try {
                //Setting the flag to true
                mIsDiscoveryOnGoing = true;
                // A do-while, so at least one full scan cycle runs. Each pass starts a scan, waits
                // 200 s and stops it. An interrupt during the sleep throws InterruptedException
                // and jumps past the loop.
                do {
                    LogHelper.logD(TAG, "Discovery Thread: Starting discovery");
                    startDiscovery();

                    Thread.sleep(SCAN_PERIOD_EXPIRY_IN_MS);
                    stopDiscoveryScan();

                } while (mIsDiscoveryOnGoing);

            } catch (InterruptedException e) {
                LogHelper.logD(TAG, "DiscoveryThread has been interrupted");
            } finally {
                LogHelper.logD(TAG, "Discovery Thread: Stopping discovery thread");
                // Runs on every exit, including an interrupt, so a scan started by this thread is
                // stopped, unless a newer thread has taken over the shared scan callback.
                if (mDiscoveryThread == null || mDiscoveryThread == this) {
                    stopDiscoveryScan();
                }
            }
        }
    }

    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    private void startScanWithScanner() {
        // getBluetoothLeScanner can return null, for example while Bluetooth is off; in that case
        // no scan starts and no error is raised.
        if (mAdapter != null && mAdapter.getBluetoothLeScanner() != null) {

            // Each filter matches one service UUID, and a result that matches any one filter is
            // reported. A device advertising either the Ditto service or the DFU service therefore
            // reaches onScanResult.
            ArrayList<ScanFilter> filters = new ArrayList<>();

            // ditto service
            ScanFilter filterNormalService = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(DittoBLEConstants.UUID_DITTO_SERVICE))
                    .build();
            filters.add(filterNormalService);

            // dfu service
            ScanFilter filterDfuService = new ScanFilter.Builder().
                    setServiceUuid(new ParcelUuid(DittoBLEConstants.UUID_DITTO_DFU_SERVICE)).
                    build();
            filters.add(filterDfuService);

            // Default settings: only the filters narrow the results.
            ScanSettings settings = new ScanSettings.Builder().build();
            mAdapter.getBluetoothLeScanner().startScan(filters, settings,
                    getScanCallback());
        }
    }

    private void stopDiscoveryScan() {
        if (mAdapter != null) {
            // Uses the same test as startDiscovery, so the stop goes to the same API that started
            // the scan.
            if (DeviceUtils.isAtleastLollipop()) {
                LogHelper.logD(TAG, "Stopping LE scan - Lollipop");
                stopScannerDiscovery();
            } else {
                LogHelper.logD(TAG, "Stopping LE scan - Kitkat");
                mAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    private void stopScannerDiscovery() {
        if (mAdapter != null && mAdapter.getBluetoothLeScanner() != null) {
            mAdapter.getBluetoothLeScanner().stopScan(getScanCallback());
        }
    }

}
