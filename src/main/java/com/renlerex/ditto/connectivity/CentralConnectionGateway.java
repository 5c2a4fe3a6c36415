/*
 * Acts as the central-side hub between the service and nearby devices: it takes scan results from
 * a discovery manager, keeps a discovered list and a tracked list of device wrappers guarded by
 * one lock, starts connection attempts, and turns each device callback into a status update plus a
 * message sent through the owning service. It also runs the firmware upgrade in stages. An OTA
 * request is written to the connected device, and the disconnect that follows starts a DFU scan. A
 * found DFU device starts a DFU service for the current block, and DFU progress broadcasts then
 * start the next block, finish, or fail. Delayed handler tasks reconnect when a connection,
 * service discovery or DFU scan does not complete in time.
 */
package com.renlerex.ditto.connectivity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.connectivity.services.DittoDataRequest;
import com.renlerex.ditto.connectivity.services.request.DittoServiceRequestFactory;
import com.renlerex.ditto.connectivity.utils.ConnectivityBTUtils;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.log.LogTagConstants;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.service.ServiceMessageClientResultReceiver;
import com.renlerex.ditto.service.ServiceMessageConstants;
import com.renlerex.ditto.service.ServiceUtils;
import com.renlerex.ditto.upgrade.UpgradeRequest;
import com.renlerex.ditto.upgrade.UpgradeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Scan events arrive through the listener methods from the discovery manager built in the
 * constructor; device wrappers are built with this gateway passed in, and the other on...
 * callbacks take such a wrapper.
 */
public class CentralConnectionGateway implements CentralDiscoveryManager.PeripheralDiscoveryListener {
    private static final String TAG = CentralConnectionGateway.class.getSimpleName();

    /**
     * Kept false, so connectDevice releases every other tracked device before connecting a new
     * one; releaseDevice and getCurrentDittoDevice work on the first entry only.
     */
    private static final boolean ALLOW_MULTIPLE_SIMULTANEOUS_CONNECTIONS = false;

    private static final String UPGRADE_TAG = LogTagConstants.UPGRADE_TAG;
    private static final String CONNECTION_TAG = LogTagConstants.CONNECTION_TAG;
    private static final String COMMUNICATION_TAG = LogTagConstants.COMMUNICATION_TAG;

    /**
     * The application context is held, so keeping it in this long-lived object does not keep an
     * activity alive.
     */
    private final Context mContext;

    /**
     * Weak, so the gateway does not keep the service alive; getService can return null once it is
     * collected, and every caller checks for that.
     */
    private final WeakReference<DittoService> mDittoServiceWeakReference;
    /**
     * Created with new Handler(), so it posts to the looper of the thread that builds the gateway;
     * the expiry, validation and services-discovered tasks all run there.
     */
    private final Handler mHandler;

    /**
     * Scan results for the current discovery run, one entry per device; emptied when discovery
     * starts or stops and guarded by DEVICE_LIST_STATE_LOCK.
     */
    private final List<DittoBluetoothDevice> mDiscoveredDittoDevices = new ArrayList<>();
    /**
     * Wrappers this gateway connects and manages; callbacks from a wrapper not in this list are
     * ignored, and onConnected also releases it.
     */
    private final List<DittoBluetoothDevice> mTrackedDevices = new ArrayList<>();

    private final CentralDiscoveryManager mDiscoveryManager;

    /**
     * 300 * 1000 = 300000 ms, five minutes: how long mValidateConnectionStateTask waits after a
     * connect attempt before checking that something is connected.
     */
    private static final int CONNECTION_VALIDATION_DELAY_MILLIS = 300 * 1000;
    /**
     * The upgrade in progress, or null. Set by startUpgrade and startUpgradeWithDFU; cleared on
     * connection, on OTA write failure, on an unexpected disconnect during upgrade and on DFU scan
     * timeout. The backup flow never stores its request here.
     */
    private UpgradeRequest mCurrentUpgradeRequest;
    /**
     * Guards both device lists.
     */
    private final Object DEVICE_LIST_STATE_LOCK = new Object();
    /**
     * True from a successful OTA write (or startUpgradeWithDFU) until the DFU device is found, a
     * device connects or the upgrade is cancelled; onDisconnected and onDittoDeviceFound read it
     * to tell whether a disconnect or scan result belongs to the upgrade. Volatile so a write is
     * seen by any thread that reads it.
     */
    private volatile boolean mWaitingForDittoDfu = false;
    /**
     * Serialises the DFU match in onDittoDeviceFound with the timeout in mDiscoveryExpiryTask, so
     * a device found at the deadline cannot both start the DFU service and be cancelled.
     */
    private final Object UPGRADE_LOCK = new Object();

    public CentralConnectionGateway(DittoService dittoService) {
        mContext = DittoApplication.getAppContext();
        mDittoServiceWeakReference = new WeakReference<>(dittoService);
        // The discovery manager reports scan events back to this gateway through the
        // PeripheralDiscoveryListener methods.
        mDiscoveryManager = new CentralDiscoveryManager(this);
        // mDfuUpdateReceiver is a field initializer, so it already exists when this runs; DFU
        // broadcasts are heard from construction until teardown unregisters the receiver.
        registerDfuServiceListener();
        mHandler = new Handler();
    }

    public DittoService getService() {
        return mDittoServiceWeakReference != null ? mDittoServiceWeakReference.get() : null;
    }

    /*
    Discovery related functionality
     */
    public void startDiscovery() {
        // Results arrive in onDittoDeviceFound; onDiscoveryStart empties the previous list first.
        mDiscoveryManager.startDiscoverForDittos();
    }

    public void stopDiscovery() {
        // Stopping also empties the discovered list, so a later scan starts from nothing.
        mDiscoveryManager.stopDiscoveryForDittos();
        clearDiscoveryDevice();
    }

    /**
     * Starts the upgrade by asking the connected device to switch to OTA mode.
     */
    public void startUpgrade(UpgradeRequest upgradeRequest) {
        // The request is stored before anything is sent so the OTA write callbacks and the later
        // disconnect can find it. A special request starts at the bootloader block and a
        // soft-device request at the soft-device block; otherwise the block state is left as the
        // request already has it.
        mCurrentUpgradeRequest = upgradeRequest;
        if (upgradeRequest.isSpecialUpgradeRequest()) {
            setCurrentSpecialUpgradeState(UpgradeRequest.UpgradeBlockState.UPGRADE_SPECIAL_BOOTLOADER_REQUEST);
        } else if (upgradeRequest.isFlashSoftDevice()) {
            setCurrentSpecialUpgradeState(UpgradeRequest.UpgradeBlockState.UPGRADE_SOFTDEVICE_REQUEST);
        }

        // ask the device to switch to upgrade (OTA) mode
        DittoDataRequest dittoDataRequest = DittoServiceRequestFactory.getOTARequest(mContext);
        // Goes to the first connected device only; with none connected the request is dropped with
        // a log and no failure reaches the caller, so mCurrentUpgradeRequest stays set.
        sendServiceRequest(dittoDataRequest);
    }


    /**
     * Continues the upgrade by scanning for the device in DFU mode.
     */
    public void startUpgradeWithDFU(UpgradeRequest upgradeRequest) {
        // Used again for each later block: it re-arms the waiting flag and repeats the
        // release-and-scan step of startDiscoveryForUpgrade, which releases the tracked device and
        // starts the DFU scan with a timeout.
        mCurrentUpgradeRequest = upgradeRequest;
        mWaitingForDittoDfu = true;
        //first start disconnect, then we will start scanning for the device with dfu address
        startDiscoveryForUpgrade();
    }

    /**
     * Handles one scan result. While an upgrade waits for its DFU device, a matching device ends
     * the scan and starts the DFU service for the current block, and it is not added to the
     * discovered list. Any other named device replaces its older entry in the discovered list, so
     * the RSSI is refreshed, and is reported to the service as DEVICE_DISCOVERED with the device
     * and RSSI.
     */
    @Override
    public void onDittoDeviceFound(final BluetoothDevice device, int rssi) {
        // Devices without a name are ignored
        if (TextUtils.isEmpty(device.getName())) {
            // A device with an empty or null name is dropped before the upgrade check too, so a
            // nameless DFU device is never matched.
            LogHelper.logD(CONNECTION_TAG, "Device name is empty, ignoring the device");
            return;
        }

        synchronized (UPGRADE_LOCK) {
            // All three must hold: a request exists, the waiting flag was set by the OTA write or
            // startUpgradeWithDFU, and the request itself reports that it waits for the DFU
            // device.
            if(mCurrentUpgradeRequest != null) { // Is upgrade request initiated
                boolean isWaitingForDfuAfterDisconnection = mCurrentUpgradeRequest.isWaitingForDFUDevice();
                if (mWaitingForDittoDfu && isWaitingForDfuAfterDisconnection) { //And a Scanning is started for it
                    LogHelper.logD(UPGRADE_TAG, "Discovered device with name " + device.getName());
                    LogHelper.logD(UPGRADE_TAG, "Discovered device with address " + device.getAddress());
                    if (ConnectivityBTUtils.isDittoDfuDevice(device)) {
                        LogHelper.logD(UPGRADE_TAG, "Upgrade for Ditto in progress, ditto found " + device.getName());
                        // The scan is stopped and the 25001 ms expiry task removed before the DFU
                        // service starts, so the timeout cannot cancel an upgrade that already
                        // found its device.
                        stopDiscovery(); // Stop scanning and continue with upgrade
                        mHandler.removeCallbacks(mDiscoveryExpiryTask);
                        setCurrentUpgradeState(UpgradeRequest.UpgradeState.DEVICE_DFU_DISCOVERED);
                        // The found device is stored on the request, then one DFU service start
                        // follows, chosen bootloader first, then soft device, then main firmware;
                        // each branch first records the matching START block state, which the DFU
                        // receiver later uses to pick the next block.
                        mCurrentUpgradeRequest.setDevice(device);

                        // If the bootloader needs updates, flash that first
                        if(mCurrentUpgradeRequest.isSpecialBootloaderRequest()) {
                            LogHelper.logD(UPGRADE_TAG, "Flashing the special application now");
                            setCurrentSpecialUpgradeState(UpgradeRequest.UpgradeBlockState.UPGRADE_SPECIAL_BOOTLOADER_START);
                            UpgradeUtils.startDfuServiceForBootloader(mContext, mCurrentUpgradeRequest);
                        } else if (mCurrentUpgradeRequest.isSoftDeviceRequest()) {
                            setCurrentSpecialUpgradeState(UpgradeRequest.UpgradeBlockState.UPGRADE_SOFTDEVICE_START);
                            UpgradeUtils.startDfuServiceForSoftDeviceUpdate(mContext,mCurrentUpgradeRequest);
                        } else {
                            // just flash the main firmware
                            setCurrentSpecialUpgradeState(UpgradeRequest.UpgradeBlockState.UPGRADE_FW_START);
                            UpgradeUtils.startDfuService(mContext, mCurrentUpgradeRequest);
                        }
                        // Cleared after the DFU service starts so further scan results take the
                        // normal path; the return keeps the DFU device out of the discovered list.
                        mWaitingForDittoDfu = false;
                        return;
                    }
                }
            }
        }

        // A fresh wrapper is built for every scan result to carry the latest RSSI; it only goes
        // into the discovered list and is never tracked or connected.
        DittoBluetoothDevice bleDevice = new DittoBluetoothDevice(mContext, device,this, DittoBluetoothDevice.DittoConnectionState.NONE, rssi);

        synchronized (DEVICE_LIST_STATE_LOCK) {
            //If already exists in the list, and we get new rssi values
            for (DittoBluetoothDevice discoveredDevice : mDiscoveredDittoDevices) {
                // The removal inside the for-each is followed at once by break, so the iterator is
                // never advanced after the list changes.
                if (discoveredDevice.equals(bleDevice)) {
                    mDiscoveredDittoDevices.remove(discoveredDevice);
                    break;
                }
            }

            LogHelper.logD(CONNECTION_TAG, "On Ditto device discovered " + device.getAddress() + " [rssi] = " + rssi);
            // After the removal, the contains check in addDiscoveredDevice passes, so the new
            // entry with the latest RSSI replaces the old one.
            addDiscoveredDevice(bleDevice);
        }

        // The message carries the raw BluetoothDevice and RSSI, not the wrapper.
        Bundle extras = new Bundle();

        extras.putParcelable(ServiceMessageConstants.KEY_BT_DITTO_DEVICE, device);
        extras.putInt(ServiceMessageConstants.KEY_BT_DITTO_DEVICE_RSSI, rssi);

        sendServiceMessage(new ServiceMessageClientResultReceiver.ServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage.MessageType.DEVICE_DISCOVERED, extras));
    }

    /**
     * Both setters log and do nothing without a current request; for example the backup flow's DFU
     * completion reaches setCurrentUpgradeState with none stored.
     */
    private void setCurrentUpgradeState(UpgradeRequest.UpgradeState updateState) {
        if(mCurrentUpgradeRequest == null) {
            LogHelper.logD(TAG, "ERROR: There is some error as the upgrade request is null. Cannot set state " + updateState);
            return;
        }
        LogHelper.logD(TAG, "Setting upgrade state to " + updateState);
        mCurrentUpgradeRequest.setUpgradeState(updateState);
    }

    /**
     * The block state set here is what the DFU receiver reads through getUpgradeBlockState and
     * getNextUpgradeBlockState to choose its next step.
     */
    private void setCurrentSpecialUpgradeState(UpgradeRequest.UpgradeBlockState updateState) {
        if(mCurrentUpgradeRequest == null) {
            LogHelper.logD(TAG, "ERROR: There is some error as the upgrade request is null. Cannot set special state " + updateState);
            return;
        }
        LogHelper.logD(TAG, "Setting upgrade special state to " + updateState);
        mCurrentUpgradeRequest.setSpecialUpgradeState(updateState);
    }

    @Override
    public void onDiscoveryStart() {
        LogHelper.logD(CONNECTION_TAG, "Discovery Started");
        // Each new scan starts with an empty list, so entries from an earlier run don't linger.
        clearDiscoveryDevice();
    }

    private void clearDiscoveryDevice() {
        synchronized (DEVICE_LIST_STATE_LOCK) {
            LogHelper.logD(CONNECTION_TAG, "Cleared ditto discovery list");
            mDiscoveredDittoDevices.clear();
        }
    }

    /**
     * Only logged; the discovered list is kept until the next start or stopDiscovery, and an
     * upgrade scan that ends here is left to mDiscoveryExpiryTask.
     */
    @Override
    public void onDiscoveryFinished() {
        LogHelper.logD(CONNECTION_TAG, "Discovery Finished");
    }

    @Override
    public void onDiscoveryCancelled() {
        LogHelper.logD(CONNECTION_TAG, "Discovery Cancelled");
    }

    /**
     * This is connection related method which is used to tell the central manager to
     * proceed with the connection to the Bluetooth device
     */
    public void connectDevice(BluetoothDevice device, ConnectionConfiguration connectionConfiguration) {
        // An already connected device is left alone. Otherwise every other tracked device is
        // released, since multiple connections are off; the existing wrapper for this device is
        // reused or a new one tracked; its queued commands are cleared; and a connect starts with
        // the five-minute validation queued.
        if (isDeviceConnected(device)) {
            LogHelper.logD(CONNECTION_TAG, "Device is already connected");
        } else {
            if (!mTrackedDevices.isEmpty()) {
                LogHelper.logD(CONNECTION_TAG, "Tracked device already present, releasing");
                if (!ALLOW_MULTIPLE_SIMULTANEOUS_CONNECTIONS) {
                    releaseOtherDevices(device);
                }
            }
            LogHelper.logD(CONNECTION_TAG, "Connecting a device");
            updateConnectionStateNotification();
            DittoBluetoothDevice dittoDevice = getTrackedDittoBTDevice(device);
            // Commands queued for an earlier connection of a reused wrapper are not carried into
            // the new one.
            dittoDevice.clearPendingCommandsIfAny();
            connectDeviceWithValidation(connectionConfiguration, dittoDevice);
        }
    }

    private void connectDeviceWithValidation(ConnectionConfiguration connectionConfiguration, DittoBluetoothDevice dittoDevice) {
        // connectDevice is called with true and the configuration; validateConnection then
        // replaces any pending validation task, so only the latest attempt is checked.
        dittoDevice.connectDevice(true, connectionConfiguration);
        validateConnection();
    }

    public DittoBluetoothDevice getTrackedDittoBTDevice(BluetoothDevice device) {
        synchronized (DEVICE_LIST_STATE_LOCK) {
            for (DittoBluetoothDevice deviceModel : mTrackedDevices) {
                // BluetoothDevice.equals compares hardware addresses, so repeated lookups of the
                // same device map to one wrapper.
                if (deviceModel.getBTDevice().equals(device)) {
                    LogHelper.logD(TAG, "BluetoothDevice is being tracked by manager, " +
                            "not created another DittoBluetoothDevice object");
                    return deviceModel;
                }
            }

            // A device not yet tracked gets a wrapper in state NONE and joins the tracked list, so
            // its later callbacks pass the membership checks.
            DittoBluetoothDevice newDevice = new DittoBluetoothDevice(mContext, device, this, DittoBluetoothDevice.DittoConnectionState.NONE);
            mTrackedDevices.add(newDevice);
            return newDevice;
        }
    }

    /**
     * A connection ends any upgrade: the request and waiting flag are cleared before the tracking
     * check, even when the device turns out to be untracked.
     */
    public void onConnected(DittoBluetoothDevice device) {
        DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_CONNECTED_TO_DITTO);

        mWaitingForDittoDfu = false;
        mCurrentUpgradeRequest = null; //clear it

        updateConnectionStateNotification();

        LogHelper.logD(CONNECTION_TAG, "Device got connected. Address - " + device.getDeviceAddress() + " Name - "
                + device.getDeviceName());

        // A wrapper outside mTrackedDevices is released so that a connection the gateway does not
        // manage is closed.
        if (!mTrackedDevices.contains(device)) {
            /*This will be forcefully disconnect the device as some how it is connect
        but this is not being tracked by the service*/
            device.release();
            LogHelper.logD(CONNECTION_TAG, "ALERT: This device is not being tracked, ignore the notification");
            updateConnectionStateNotification();
            return;
        }

        // The five-minute validation is cancelled because the connection succeeded, and the
        // 16-second services-discovered check is queued in its place.
        removeValidateConnectionTask();
        validateServiceDiscovered();
        onDeviceStateChanged(new Bundle(), ServiceMessageConstants.DittoStatusType.STATUS_OK);
        // Saved as the last known address; the reconnect paths in this class call
        // connectLastKnownDitto on the service.
        DittoPreferences.setLastKnownAddress(mContext, device.getDeviceAddress());
        Bundle extras = new Bundle();
        extras.putParcelable(ServiceMessageConstants.KEY_BT_DITTO_DEVICE, device.getBTDevice());
        sendServiceMessage(new ServiceMessageClientResultReceiver.ServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage.MessageType.DEVICE_CONNECTED, extras));
    }

    /**
     * For a tracked device, announces DEVICE_DISCONNECTED and resets DittoDevice, then takes one
     * of three paths: an upgrade waiting for its DFU device starts the DFU scan; any other upgrade
     * still in progress is dropped and reported as a failure; otherwise the same wrapper is
     * reconnected at once with a new validation task.
     */
    public void onDisconnected(DittoBluetoothDevice device) {
        DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_DISCONNECTED_FROM_DITTO);
        updateConnectionStateNotification();

        if (!mTrackedDevices.contains(device)) {
            LogHelper.logD(CONNECTION_TAG, "ALERT: This device is not being tracked, ignore the notification");
            return;
        }

        LogHelper.logD(CONNECTION_TAG, "Removing connected device from list as disconnected");
        Bundle extras = new Bundle();
        extras.putParcelable(ServiceMessageConstants.KEY_BT_DITTO_DEVICE, device.getBTDevice());
        sendServiceMessage(new ServiceMessageClientResultReceiver.ServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage.MessageType.DEVICE_DISCONNECTED, extras));
        DittoDevice.onDeviceDisconnected();
        // The waiting flag is set by onUpgradeDeviceOTAwrite, so this branch handles the
        // disconnect that follows a successful OTA write.
        if (mWaitingForDittoDfu && mCurrentUpgradeRequest != null &&
                (mCurrentUpgradeRequest.isNormalUpgradeRequest() || mCurrentUpgradeRequest.isSpecialUpgradeRequest())) {
            startDiscoveryForUpgrade();
        } else if (isUpgradeInProgress()) {
            mCurrentUpgradeRequest = null;
            onDeviceStateChanged(null, ServiceMessageConstants.DittoStatusType.STATUS_WARNING);
            sendServiceMessage(new ServiceMessageClientResultReceiver.ServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage.MessageType.DEVICE_DFU_UPGRADE_FAILURE_ERROR, new Bundle()));
            LogHelper.logD(TAG, "Upgrade was in progress but it should not, setting null");
        } else {
            //Connect device which was reported as disconnect
            onDeviceStateChanged(new Bundle(), ServiceMessageConstants.DittoStatusType.STATUS_DISCONNECTED);
            // The wrapper stays in mTrackedDevices; if it never connects, the five-minute
            // validation releases it and asks the service to reconnect the last known device.
            connectDeviceWithValidation(new ConnectionConfiguration(false), device);
        }
    }

    /**
     * The status and DEVICE_DISCOVERY_STARTED state are set, one 25001 ms expiry task replaces any
     * earlier one, the first tracked device is released, and only then does the DFU scan begin.
     * releaseDevice removes the wrapper before releasing it, so any later callback from it is
     * ignored.
     */
    private void startDiscoveryForUpgrade() {
        onDeviceStateChanged(null, ServiceMessageConstants.DittoStatusType.BT_COMMUNICATING_UPGRADE);
        LogHelper.logD(UPGRADE_TAG, "Device disconnected, scan for DFU");
        setCurrentUpgradeState(UpgradeRequest.UpgradeState.DEVICE_DISCOVERY_STARTED);
        mHandler.removeCallbacks(mDiscoveryExpiryTask);
        mHandler.postDelayed(mDiscoveryExpiryTask, 25001L);
        releaseDevice();
        mDiscoveryManager.startDiscoveryForDFU();
    }

    /**
     * With no request this clears the waiting flag and reports a warning; otherwise it marks
     * OTA_REQUEST_SUCCESS and sets the waiting flag, so the disconnect that follows makes
     * onDisconnected start the DFU scan instead of a reconnect.
     */
    public void onUpgradeDeviceOTAwrite(DittoBluetoothDevice device) {
        try {
            if(mCurrentUpgradeRequest == null) {
                LogHelper.logD(TAG, "ERROR: Write OTA success but upgrade request is null. This should never happen.");
                mWaitingForDittoDfu = false;
                onDeviceStateChanged(null, ServiceMessageConstants.DittoStatusType.STATUS_WARNING);
            } else {
                LogHelper.logD(UPGRADE_TAG, "Wait for Disconnect from the Ditto, as update is going to happen");
                setCurrentUpgradeState(UpgradeRequest.UpgradeState.OTA_REQUEST_SUCCESS);
                mWaitingForDittoDfu = true;
                onDeviceStateChanged(null, ServiceMessageConstants.DittoStatusType.BT_COMMUNICATING_UPGRADE);
            }

        } catch (Exception e) {
            LogHelper.logD(UPGRADE_TAG, "Exception in copying the DFU firmware file");
        }
    }

    /**
     * Ends the upgrade: request and flag are cleared so the next disconnect takes the normal
     * reconnect path, and DEVICE_DFU_UPGRADE_FAILURE_ERROR is sent. Without a request it only
     * logs.
     */
    public void onUpgradeDeviceOTAWriteFailure(DittoBluetoothDevice device) {
        try {
            if (mCurrentUpgradeRequest == null) {
                LogHelper.logD(TAG, "ERROR: Write OTA error and upgrade request is null. This should never happen.");
                return;
            }

            LogHelper.logD(TAG, "ERROR: OTA write has failed. Sending error to the upper layer.");

            mCurrentUpgradeRequest = null;
            mWaitingForDittoDfu = false;
            onDeviceStateChanged(null, ServiceMessageConstants.DittoStatusType.STATUS_WARNING);
            sendServiceMessage(new ServiceMessageClientResultReceiver.ServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage.MessageType.DEVICE_DFU_UPGRADE_FAILURE_ERROR, new Bundle()));
        } catch (Exception e) {
            LogHelper.logD(UPGRADE_TAG, "Exception in copying the DFU firmware file");
        }
    }

    /**
     * Flashes the bundled firmware resource to the last known device through the DFU service
     * directly, with no scan. The request stays local, so on completion the DFU receiver finds no
     * current request and takes its finish path, and a failure goes straight to its failure path.
     */
    public void onUpgradeDeviceBackupFlow() {
        LogHelper.logD(UPGRADE_TAG, "Starting Ditto backup upgrade flow");
        try {
            //close the device
            releaseDevice();
            UpgradeUtils.FileDetails fileDetails = UpgradeUtils.getUpdateFileDetails(mContext, R.raw.ditto_test_fw);
            BluetoothDevice device = ConnectivityBTUtils.getLastKnownBTDevice(mContext);
            UpgradeRequest upgradeRequest = new UpgradeRequest(device, fileDetails);
            UpgradeUtils.startDfuService(mContext, upgradeRequest);
        } catch (Exception e) {
            LogHelper.logD(UPGRADE_TAG, "Exception in copying the DFU firmware file");
        }
    }

    /**
     * Reports BT_ERROR_CONNECTING and passes on whether the attempt was user-initiated, taken from
     * the configuration; the wrapper stays tracked.
     */
    public void onErrorInConnecting(DittoBluetoothDevice device,
                                    ConnectionConfiguration connectionConfiguration) {
        updateConnectionStateNotification();

        if (!mTrackedDevices.contains(device)) {
            LogHelper.logD(CONNECTION_TAG, "ALERT: This device is not being tracked, ignore the notification");
            return;
        }

        onDeviceStateChanged(new Bundle(), ServiceMessageConstants.DittoStatusType.BT_ERROR_CONNECTING);
        Bundle extras = new Bundle();
        extras.putParcelable(ServiceMessageConstants.KEY_BT_DITTO_DEVICE, device.getBTDevice());
        extras.putBoolean(ServiceMessageConstants.KEY_IS_USER_INIT, connectionConfiguration.isUserInitiated());
        sendServiceMessage(new ServiceMessageClientResultReceiver.ServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage.MessageType.DEVICE_ERROR_IN_CONNECTING, extras));
    }

    public void onDeviceConnecting(DittoBluetoothDevice device) {
        // The notification refresh runs before the tracking check, so it also happens for
        // untracked wrappers; only tracked ones produce BT_CONNECTING and DEVICE_CONNECTING.
        updateConnectionStateNotification();

        if (!mTrackedDevices.contains(device)) {
            LogHelper.logD(CONNECTION_TAG, "ALERT: This device is not being tracked, ignore the notification");
            return;
        }

        onDeviceStateChanged(new Bundle(), ServiceMessageConstants.DittoStatusType.BT_CONNECTING);
        Bundle extras = new Bundle();
        extras.putParcelable(ServiceMessageConstants.KEY_BT_DITTO_DEVICE, device.getBTDevice());
        sendServiceMessage(new ServiceMessageClientResultReceiver.ServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage.MessageType.DEVICE_CONNECTING, extras));
    }


    /**
     * The level is stored in DittoDevice, mapped to a status type by ServiceUtils, sent as a
     * DEVICE_MESSAGE tagged with the BATTERY ordinal, and also handed to the service singleton.
     */
    public void onBatteryChanged(DittoBluetoothDevice device, int battery) {
        if (!mTrackedDevices.contains(device)) {
            LogHelper.logD(COMMUNICATION_TAG, "ALERT: This device is not being tracked, ignore the notification");
            return;
        }

        LogHelper.logD(COMMUNICATION_TAG, "The device battery is " + battery);
        DittoDevice.setBattery(battery);
        ServiceMessageConstants.DittoStatusType statusType = ServiceUtils.getStatusTypeForBattery(battery);
        onDeviceStateChanged(new Bundle(), statusType);
        Bundle extras = new Bundle();
        extras.putParcelable(ServiceMessageConstants.KEY_BT_DITTO_DEVICE, device.getBTDevice());
        extras.putInt(ServiceMessageConstants.KEY_DEVICE_MESSAGE_TYPE, ServiceMessageConstants.DeviceMessageType.BATTERY.ordinal());
        sendServiceMessage(new ServiceMessageClientResultReceiver.ServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage.MessageType.DEVICE_MESSAGE, extras));

        // Internally update service with current battery percentage.
        DittoService.getInstance().onBatteryChanged(battery);
    }

    public void onDeviceInfoReceived(DittoBluetoothDevice device, int majorVersion, int minorVersion,
                                     int softDeviceMajorValue, String softDeviceAtomicVersionString,
                                     int bootLoaderVersion, boolean isDittoInSync) {
        if (!mTrackedDevices.contains(device)) {
            LogHelper.logD(COMMUNICATION_TAG, "ALERT: This device is not being tracked, ignore the notification");
            return;
        }
        // The version string is the device_version_format resource filled with the major then
        // minor version; it and the bootloader version go to both DittoDevice and preferences,
        // while the soft-device values go only to DittoDevice.
        String deviceVersion = String.format(mContext.getResources().getString(R.string.device_version_format),
                majorVersion, minorVersion);

        DittoDevice.setDeviceVersion(deviceVersion);
        DittoDevice.setSoftDeviceVersionCode(softDeviceAtomicVersionString);
        DittoDevice.setSoftDeviceMainVersion(softDeviceMajorValue);
        DittoDevice.setBootloaderVersion(String.valueOf(bootLoaderVersion));

        // Update in preferences
        DittoPreferences.setLastKnownDeviceVersion(mContext, deviceVersion);
        DittoPreferences.setLastKnownBootLoaderVersion(mContext, String.valueOf(bootLoaderVersion));

        Bundle extras = new Bundle();
        extras.putParcelable(ServiceMessageConstants.KEY_BT_DITTO_DEVICE, device.getBTDevice());
        extras.putBoolean(ServiceMessageConstants.KEY_IS_DITTO_IN_SYNC,isDittoInSync);

        sendServiceMessage(new ServiceMessageClientResultReceiver.ServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage.MessageType.DEVICE_MESSAGE, extras));
    }

    /**
     * Forwards the sync flag with no tracking check.
     */
    public void onDeviceSyncStatus(boolean isSyncInProgress) {
        Bundle extras = new Bundle();
        extras.putBoolean(ServiceMessageConstants.KEY_SYNC_STATUS, isSyncInProgress);
        sendServiceMessage(new ServiceMessageClientResultReceiver.ServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage.MessageType.DEVICE_SYNC_STATUS, extras));
    }

    /**
     * Every status change in this class passes through here: the service's status is updated and
     * DEVICE_STATE_CHANGE is broadcast. A null status is ignored; a null extra bundle becomes
     * empty, so receivers get a bundle under KEY_DITTO_STATUS_EXTRA_DATA.
     */
    public void onDeviceStateChanged(Bundle extraData, ServiceMessageConstants.DittoStatusType status) {
        if (status == null) {
            return;
        }
        Bundle extras = new Bundle();
        LogHelper.logD(TAG, "onDeviceStateChanged , Status type to be updated " + status);

        DittoService service = getService();
        if (service != null) {
            service.setStatusType(status);
        }

        if (extraData == null) {
            extraData = new Bundle();
        }

        // The status travels as its ordinal, so receivers map it back by position and the enum's
        // order must stay stable.
        extras.putInt(ServiceMessageConstants.KEY_DITTO_STATUS, status.ordinal());
        extras.putBundle(ServiceMessageConstants.KEY_DITTO_STATUS_EXTRA_DATA, extraData);
        sendServiceMessage(new ServiceMessageClientResultReceiver.ServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage.MessageType.DEVICE_STATE_CHANGE, extras));
    }

    /**
     * Finds the tracked wrapper by address string under the lock and asks it outside the lock; an
     * untracked device counts as not connected.
     */
    public boolean isDeviceConnected(BluetoothDevice bluetoothDevice) {
        DittoBluetoothDevice device = null;
        synchronized (DEVICE_LIST_STATE_LOCK) {
            for (DittoBluetoothDevice dittoBluetoothDevice : mTrackedDevices) {
                if (dittoBluetoothDevice.getDeviceAddress().equals(bluetoothDevice.getAddress())) {
                    device = dittoBluetoothDevice;
                    break;
                }
            }
        }

        return device != null && device.isConnected();
    }

    public boolean isAnyDeviceConnected() {
        return getConnectedDevices().size() > 0;
    }

    public void sendServiceRequest(DittoDataRequest dittoDataRequest) {
        // Only the first connected device receives requests.
        DittoBluetoothDevice currentDevice = getCurrentDittoDevice();
        if (currentDevice != null) {
            currentDevice.sendServiceRequest(dittoDataRequest);
        } else {
            LogHelper.logD(COMMUNICATION_TAG, "No device currently connected");
        }
    }

    /*
        Sync data to the device
     */
    public void syncDeviceData() {
        DittoBluetoothDevice currentDevice = getCurrentDittoDevice();
        if (currentDevice != null) {
            currentDevice.syncDeviceProperties();
        } else {
            LogHelper.logD(COMMUNICATION_TAG, "No device currently connected");
        }
    }

    /**
     * Messages are dropped with a log once the service has been collected.
     */
    public void sendServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage message) {
        DittoService service = getService();
        if (service != null) {
            service.sendServiceMessage(message);
        } else {
            LogHelper.logD(COMMUNICATION_TAG, "Service is null");
        }
    }

    /**
     * The first connected tracked device, or null when none is connected.
     */
    public DittoBluetoothDevice getCurrentDittoDevice() {
        List<DittoBluetoothDevice> connectedDevices = getConnectedDevices();
        return connectedDevices.isEmpty() ? null : connectedDevices.get(0);
    }

    /**
     * Keeps the list free of equal entries; the caller holds DEVICE_LIST_STATE_LOCK.
     */
    private void addDiscoveredDevice(DittoBluetoothDevice bluetoothDevice) {
        if (!mDiscoveredDittoDevices.contains(bluetoothDevice)) {
            mDiscoveredDittoDevices.add(bluetoothDevice);
        }
    }

    /**
     * Copies the tracked list under the lock and filters the copy outside it, so isConnected is
     * not called while the lock is held; equal wrappers appear once, and the caller gets a new
     * list it may keep.
     */
    private List<DittoBluetoothDevice> getConnectedDevices() {
        List<DittoBluetoothDevice> copyOfDiscoveredList;
        synchronized (DEVICE_LIST_STATE_LOCK) {
            copyOfDiscoveredList = new ArrayList<>(mTrackedDevices);
        }

        List<DittoBluetoothDevice> connectedList = new ArrayList<>();
        for (DittoBluetoothDevice device : copyOfDiscoveredList) {
            if (device.isConnected() && !connectedList.contains(device)) {
                connectedList.add(device);
            }
        }

        return connectedList;
    }

    public void releaseDevice() {
        LogHelper.logD(TAG, "Releasing device: Central Gateway");
        synchronized (DEVICE_LIST_STATE_LOCK) {
            // Only the first tracked wrapper is released; it is removed before release so its
            // later callbacks fail the membership checks.
            if (!mTrackedDevices.isEmpty()) {
                DittoBluetoothDevice device = mTrackedDevices.get(0);
                if (device != null) {
                    mTrackedDevices.remove(device);
                    device.release();
                }
            }
        }
        updateConnectionStateNotification();
    }

    /**
     * Each wrapper is removed through the iterator before it is released, which empties the list
     * without a ConcurrentModificationException and makes callbacks from released wrappers be
     * ignored.
     */
    public void releaseAllDevices() {
        synchronized (DEVICE_LIST_STATE_LOCK) {
            LogHelper.logD(TAG, "Releasing device: Central Gateway");
            Iterator<DittoBluetoothDevice> deviceIterator = mTrackedDevices.iterator();
            if (!mTrackedDevices.isEmpty()) {
                while (deviceIterator.hasNext()) {
                    DittoBluetoothDevice device = deviceIterator.next();
                    LogHelper.logD(TAG, "Releasing device: " + device.getBTDevice().getAddress());
                    deviceIterator.remove();
                    device.release();
                }
            }
        }
        updateConnectionStateNotification();
    }

    /**
     * Keeps only wrappers whose BluetoothDevice equals currentDevice; here each other wrapper is
     * released before it is removed.
     */
    public void releaseOtherDevices(BluetoothDevice currentDevice) {
        synchronized (DEVICE_LIST_STATE_LOCK) {
            if (!mTrackedDevices.isEmpty()) {
                LogHelper.logD(TAG, "Releasing device: Central Gateway");
                Iterator<DittoBluetoothDevice> deviceIterator = mTrackedDevices.iterator();
                if (!mTrackedDevices.isEmpty()) {
                    while (deviceIterator.hasNext()) {
                        DittoBluetoothDevice device = deviceIterator.next();
                        if (!device.getBTDevice().equals(currentDevice)) {
                            LogHelper.logD(TAG, "Releasing device: " + device.getBTDevice().getAddress());
                            device.release();
                            deviceIterator.remove();
                        }
                    }
                }
            }
        }
        updateConnectionStateNotification();
    }

    /**
     * Order: stop DFU broadcasts, stop scanning, release every tracked device, then empty both
     * lists.
     */
    public void teardown() {
        unRegisterDfuServiceListener();
        LogHelper.logD(CONNECTION_TAG, "Central connection gateway teardown");
        mDiscoveryManager.stopAndTearDown();
        releaseAllDevices();
        synchronized (DEVICE_LIST_STATE_LOCK) {
            mTrackedDevices.clear();
        }
        clearDiscoveryDevice();
    }

    /**
     * Reports the final upgrade result, true on finish and false on failure, as
     * ONGOING_UPDATE_STATUS.
     */
    private void sendUpdateStatus(boolean updateSuccess) {
        Bundle extras = new Bundle();
        extras.putBoolean(ServiceMessageConstants.KEY_DITTO_UPDATE_STATUS, updateSuccess);
        ServiceMessageClientResultReceiver.ServiceMessage serviceMessage =
                new ServiceMessageClientResultReceiver.ServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage.MessageType.ONGOING_UPDATE_STATUS, extras);
        sendServiceMessage(serviceMessage);
    }

    /**
     * LocalBroadcastManager delivers only broadcasts sent inside this app process, and delivers
     * them on the main thread.
     */
    public void registerDfuServiceListener() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
    }

    public void unRegisterDfuServiceListener() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.unregisterReceiver(mDfuUpdateReceiver);
    }

    /**
     * Subscribes to the DFU library's progress, error and log actions; onReceive acts on progress
     * only.
     */
    private static IntentFilter makeDfuUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        return intentFilter;
    }

    /**
     * Drives the block sequence of an upgrade from the progress extra; a missing extra reads as 0
     * and falls to the ignored default.
     */
    private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                switch (progress) {
                    case -6:
                        // Flashing of the current block has completed. The backup flow keeps no
                        // request, so its completion takes the default branch.
                        UpgradeRequest.UpgradeBlockState specialUpgradeState = mCurrentUpgradeRequest != null ?
                                mCurrentUpgradeRequest.getNextUpgradeBlockState() : UpgradeRequest.UpgradeBlockState.UPGRADE_NONE;
                        // A finished block asks the request for its next block state: a firmware
                        // or soft-device request means another block remains, so after a pause
                        // startUpgradeWithDFU scans for the DFU device again; any other value
                        // finishes the upgrade.
                        switch (specialUpgradeState) {
                            case UPGRADE_FW_REQUEST:
                            case UPGRADE_SOFTDEVICE_REQUEST:
                                LogHelper.logD(UPGRADE_TAG, "The special application flashing was success");
                                setCurrentSpecialUpgradeState(specialUpgradeState);
                                // The 3 * 1000 = 3000 ms sleep blocks the receiver's thread before
                                // the new scan; an interrupt skips the restart and only logs.
                                try {
                                    //start the upgrade again for the next block
                                    Thread.sleep(3 * 1000);
                                    startUpgradeWithDFU(mCurrentUpgradeRequest);
                                } catch (InterruptedException e) {
                                    LogHelper.logD(UPGRADE_TAG, "Interrupted exception while sleeping in DfuUpdate receiver");
                                }
                                break;
                            // Finish: status OK, UPGRADE_DONE, preferences flagged for a data sync
                            // on the next connection, success reported, and the service asked to
                            // reconnect the last known device.
                            default:
                                onDeviceStateChanged(null, ServiceMessageConstants.DittoStatusType.STATUS_OK);
                                setCurrentUpgradeState(UpgradeRequest.UpgradeState.UPGRADE_DONE);
                                //post firmware update. send a message to sync all the preferences
                                DittoPreferences.syncDataOnConnection(mContext, true);
                                DittoPreferences.syncDeviceDataForce(mContext, false);
                                sendUpdateStatus(true);
                                DittoService dittoService = getService();
                                if (dittoService != null) {
                                    dittoService.connectLastKnownDitto(false);
                                }
                                break;
                        }
                        break;
                    case -7:
                        // Flashing has failed
                        Bundle bundle = new Bundle();
                        bundle.putString(DittoAnalytics.ERROR, "Firmware update failed");
                        DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_ERRORS, bundle);
                        // If the soft device flashing failed, move on to the firmware
                        UpgradeRequest.UpgradeBlockState upgradeBlockState = mCurrentUpgradeRequest != null ?
                                mCurrentUpgradeRequest.getUpgradeBlockState() : null;
                        // A failed block normally ends the upgrade, except a failed soft-device
                        // block whose next block is firmware: the firmware is then still flashed
                        // after the same pause.
                        if (upgradeBlockState != null && upgradeBlockState.equals(UpgradeRequest.UpgradeBlockState.UPGRADE_SOFTDEVICE_START)) {
                            specialUpgradeState = mCurrentUpgradeRequest.getNextUpgradeBlockState();
                            switch (specialUpgradeState) {
                                case UPGRADE_FW_REQUEST:
                                    LogHelper.logD(UPGRADE_TAG, "The soft device flashing was failure, moving to next step");
                                    setCurrentSpecialUpgradeState(specialUpgradeState);
                                    try {
                                        //start the upgrade again for the next block
                                        Thread.sleep(3 * 1000);
                                        startUpgradeWithDFU(mCurrentUpgradeRequest);
                                        // Returning here keeps the failure handling below from
                                        // running for a step that continues.
                                        return;
                                    } catch (InterruptedException e) {
                                        LogHelper.logD(UPGRADE_TAG, "Interrupted exception while sleeping in DfuUpdate receiver");
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Reached for every other failure, or if the sleep was interrupted: the
                        // upgrade is marked failed, reported, and the last known device
                        // reconnected; mCurrentUpgradeRequest is cleared when that reconnect
                        // reaches onConnected.
                        onDeviceStateChanged(null, ServiceMessageConstants.DittoStatusType.STATUS_WARNING);
                        setCurrentUpgradeState(UpgradeRequest.UpgradeState.UPGRADE_FAILED);
                        sendUpdateStatus(false);
                        DittoService dittoService = getService();
                        if (dittoService != null) {
                            dittoService.connectLastKnownDitto(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Both answers come from the request; with none stored they are false.
     */
    public boolean isUpgradeInProgress() {
        return mCurrentUpgradeRequest != null && mCurrentUpgradeRequest.isUpgradeInProcess();
    }

    public boolean isUpgradeCreatingEnv() {
        return mCurrentUpgradeRequest != null && mCurrentUpgradeRequest.isUpgradeCreatingEnv();
    }

    /**
     * Posted 25001 ms after a DFU scan starts and removed when the DFU device is found. It cancels
     * only if the request itself reports a discovery timeout, then clears the upgrade, stops
     * scanning and reports DEVICE_DFU_UPGRADE_TIMEOUT.
     */
    private final Runnable mDiscoveryExpiryTask = new Runnable() {
        @Override
        public void run() {
            synchronized (UPGRADE_LOCK) {
                if (mCurrentUpgradeRequest != null && mCurrentUpgradeRequest.isDiscoveryTimeout()) {
                    LogHelper.logD(TAG, "Discovery timed out. Cancelling upgrade.");
                    //cancel the upgrade and stop discovery
                    mCurrentUpgradeRequest = null;
                    mWaitingForDittoDfu = false;
                    if (mDiscoveryManager != null) {
                        LogHelper.logD(TAG, "Stopping discovery if running.");
                        mDiscoveryManager.stopDiscoveryForDittos();
                    }
                    onDeviceStateChanged(null, ServiceMessageConstants.DittoStatusType.STATUS_WARNING);
                    sendServiceMessage(new ServiceMessageClientResultReceiver.ServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage.MessageType.DEVICE_DFU_UPGRADE_TIMEOUT, new Bundle()));
                }
            }
        }
    };

    public void validateConnection() {
        // Remove-then-queue keeps at most one validation task pending, and each connect attempt
        // restarts the five-minute window.
        removeValidateConnectionTask();
        queueValidateConnectionTask();
    }

    /**
     * Runs five minutes after the latest connect attempt unless onConnected removed it; with
     * nothing connected it drops the first tracked wrapper and asks the service to reconnect the
     * last known device.
     */
    private final Runnable mValidateConnectionStateTask = new Runnable() {
        @Override
        public void run() {
            if (isAnyDeviceConnected()) {
                LogHelper.logD(TAG, "ditto is already connected");
            } else {
                releaseDevice();
                DittoService dittoService = getService();
                if (dittoService != null) {
                    dittoService.connectLastKnownDitto(false);
                }
            }
        }
    };

    private void queueValidateConnectionTask() {
        if (mHandler != null) {
            LogHelper.logD(TAG, "Queue validation connection task: " + CONNECTION_VALIDATION_DELAY_MILLIS);
            mHandler.postDelayed(mValidateConnectionStateTask, CONNECTION_VALIDATION_DELAY_MILLIS);
        }
    }

    public void removeValidateConnectionTask() {
        if (mHandler != null) {
            LogHelper.logD(TAG, "Remove validation connection task");
            mHandler.removeCallbacks(mValidateConnectionStateTask);
        }
    }

    /**
     * Runs 16 seconds after a connection; if the connected wrapper reports its service discovery
     * as expired, it is released and the last known device reconnected. With no connected device
     * it only logs.
     */
    private final Runnable mServicesDiscoveredRunnable = new Runnable() {
        @Override
        public void run() {
            DittoBluetoothDevice device = getCurrentDittoDevice();
            if (device != null) {
                if (device.areServicesDiscoveryExpired()) {
                    LogHelper.logD(TAG, "Services are NOT discovered, releasing device and reconnecting");
                    releaseDevice();
                    DittoService dittoService = getService();
                    if (dittoService != null) {
                        dittoService.connectLastKnownDitto(false);
                    }
                }
            } else {
                LogHelper.logD(TAG, "No Connected ditto device");
            }
        }
    };

    public void validateServiceDiscovered() {
        // Same remove-then-queue pattern, so one check is pending per connection.
        removeValidateServiceDiscovered();
        queueValidateServiceDiscovered();
    }

    /**
     * False when nothing is connected.
     */
    public boolean isSyncInProgress() {
        DittoBluetoothDevice device = getCurrentDittoDevice();
        return device == null ? false : device.isSyncInProgress();
    }

    private void queueValidateServiceDiscovered() {
        if (mHandler != null) {
            LogHelper.logD(TAG, "Queuing services discovered task: ");
            // 8000 * 2 = 16000 ms after onConnected.
            mHandler.postDelayed(mServicesDiscoveredRunnable, 8000 * 2);
        }
    }

    public void removeValidateServiceDiscovered() {
        if (mHandler != null) {
            LogHelper.logD(TAG, "Remove services discovered task");
            mHandler.removeCallbacks(mServicesDiscoveredRunnable);
        }
    }

    /**
     * This send the notification to UI, as to whether device is connected or not
     */
    private void updateConnectionStateNotification() {
        // Asks the service to push the connection state notification; nothing happens once the
        // service is gone.
        DittoService service = getService();
        if (service != null) {
            service.sendConnectionStatusNotification();
        }
    }
}
