/*
 * Sends Bluetooth LE requests to one device one at a time: requests wait in a queue ordered by
 * priority, and only one is in flight at a time. Service discovery builds the vibration, battery
 * and serial service wrappers, and the queue only starts once the battery and vibration wrappers
 * report their characteristics. Each read, write or descriptor-write callback posts a status to
 * the device's connection gateway, marks the current request executed and pulls the next one.
 * Requests that expect no acknowledgement are advanced as soon as they are sent. Read results go
 * to a DittoDataParser, and disconnect or clear empties the queue and resets the sync flag.
 */
package com.renlerex.ditto.connectivity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;

import com.renlerex.ditto.connectivity.services.DittoBatteryService;
import com.renlerex.ditto.connectivity.services.DittoDataRequest;
import com.renlerex.ditto.connectivity.services.DittoDataRequest.CommandGroupType;
import com.renlerex.ditto.connectivity.services.DittoDataRequest.CommandType;
import com.renlerex.ditto.connectivity.services.DittoDataRequest.RequestPriority;
import com.renlerex.ditto.connectivity.services.DittoSerialService;
import com.renlerex.ditto.connectivity.services.DittoVibrationService;
import com.renlerex.ditto.connectivity.services.request.DittoServiceRequestFactory;
import com.renlerex.ditto.connectivity.utils.ConnectivityBTUtils;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.log.LogTagConstants;
import com.renlerex.ditto.service.ServiceMessageConstants.DittoStatusType;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class DittoCommunicationHandler implements IDittoCommunicationHandler {

    private static final String TAG = LogTagConstants.COMMUNICATION_TAG;
    /**
     * Status code treated as a warning in the GATT callbacks; any other non-success status sends
     * no status update but still advances the queue.
     */
    private static final int BLE_COMMAND_FAILURE = 257;

    /**
     * Held weakly so the handler does not keep the device alive; every use goes through getDevice,
     * which returns null once the device is collected.
     */
    private final WeakReference<DittoBluetoothDevice> mDevice;
    private final Context mContext;
    private final DittoDataParser mParser;
    /**
     * Every access to this list in the class happens inside a synchronized block on
     * REQUEST_LIST_LOCK.
     */
    private final LinkedList<DittoDataRequest> mPendingRequests = new LinkedList<>();
    private final Object REQUEST_LIST_LOCK = new Object();

    /**
     * Acts as the one-at-a-time gate: a new request is taken from the queue only when this is null
     * or marked executed.
     */
    private DittoDataRequest mCurrentRequest; //The request that was last issued

    private DittoVibrationService mDittoVibrationService;
    private DittoBatteryService mDittoBatteryService;
    private DittoSerialService mDittoSerialService;

    /**
     * Written through setSyncInProgress, which here runs when a SYNC_FIRMWARE_START or
     * SYNC_FIRMWARE_END request without ack is sent. onDisconnected and clearPendingRequests reset
     * it directly without notifying the gateway.
     */
    private boolean mIsSyncInProgress;

    public DittoCommunicationHandler(Context context, DittoBluetoothDevice device) {
        mDevice = new WeakReference<>(device);
        // The application context is kept instead of the caller's context, so the handler does not
        // hold on to the caller's context.
        mContext = context.getApplicationContext();
        mParser = new DittoDataParser(mContext, device);
    }

    public DittoBluetoothDevice getDevice() {
        return mDevice.get();
    }

    public BluetoothGatt getDeviceGatt() {
        DittoBluetoothDevice device = getDevice();
        return device != null ? device.getBTGatt() : null;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        LogHelper.logD(TAG, "onServicesDiscovered: " + status);
        // On a failed discovery no service field is touched and the queue is not started.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> gattServices = ConnectivityBTUtils.getSupportedGattServices(gatt);
            // Each service is matched against all three UUIDs independently; a later service with
            // the same UUID replaces the earlier wrapper.
            for (final BluetoothGattService gattService : gattServices) {
                LogHelper.logD(TAG, "gattService " + gattService.getUuid().toString());
                if (isDittoVibrationService(gattService)) {
                    LogHelper.logD(TAG, "Found vibration service");
                    mDittoVibrationService = new DittoVibrationService(gattService);
                }
                if (isDittoBatteryService(gattService)) {
                    LogHelper.logD(TAG, "Found battery service");
                    mDittoBatteryService = new DittoBatteryService(gattService);
                }
                if (isDittoSerialService(gattService)) {
                    LogHelper.logD(TAG, "Found serial service");
                    mDittoSerialService = new DittoSerialService(gattService);
                }
            }
            // Only the battery and vibration wrappers are required, so a missing serial service
            // does not block the queue; requests queued before discovery have been waiting and
            // start here.
            if (areServicesDiscovered()) {
                LogHelper.logD(TAG, "Services are discovered, now starting the queue");
                executeQueueRequests();
            } else {
                LogHelper.logD(TAG, "ERROR: Services are not discovered, not starting the queue");
            }
        } else {
            LogHelper.logD(TAG, "FAILURE: onServicesDiscovered received: " + status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        LogHelper.logD(TAG, "onCharacteristicRead: " + status);
        // The order is status notification, then parsing, then advancing. A parser exception is
        // only logged, so the queue still moves on.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            notifyDeviceStatus(new Bundle(), DittoStatusType.STATUS_OK);
        } else if (status == BLE_COMMAND_FAILURE) {
            notifyDeviceStatus(new Bundle(), DittoStatusType.STATUS_WARNING);
        }
        // The parser uses mCurrentRequest to decide what a revision read means, so it must run
        // before the request is marked executed and replaced by the next one.
        try {
            // Parse Response, and then mark it as executed.
            mParser.parseDittoData(gatt, characteristic, status, mCurrentRequest);
        } catch (Exception e) {
            LogHelper.logD(TAG, "Exception while parsing the Ditto data " + e);
        }

        // mark the current request as executed and Execute the next pending Requests
        if (mCurrentRequest != null) {
            LogHelper.logD(TAG, "Setting current request as executed " + mCurrentRequest.getCommandType());
            mCurrentRequest.setExecuted();
        }
        // Advancing here releases the next request; without it the queue would wait until another
        // request is queued.
        executeQueueRequests();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        LogHelper.logD(TAG, "onCharacteristicWrite: " + status);
        // Writes have no payload to parse, so this path only reports status and advances the
        // queue.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            notifyDeviceStatus(new Bundle(), DittoStatusType.STATUS_OK);
        } else if (status == BLE_COMMAND_FAILURE) {
            notifyDeviceStatus(new Bundle(), DittoStatusType.STATUS_WARNING);
        }

        // mark the current request as executed and Execute the next pending Requests
        if (mCurrentRequest != null) {
            LogHelper.logD(TAG, "Setting current request as executed " + mCurrentRequest.getCommandType());
            mCurrentRequest.setExecuted();
        }
        executeQueueRequests();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        LogHelper.logD(TAG, " onCharacteristicChanged ");
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        LogHelper.logD(TAG, " onDescriptorWrite ");
        // A descriptor write completes the current request the same way a characteristic write
        // does.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            notifyDeviceStatus(new Bundle(), DittoStatusType.STATUS_OK);
        } else if (status == BLE_COMMAND_FAILURE) {
            notifyDeviceStatus(new Bundle(), DittoStatusType.STATUS_WARNING);
        }

        // mark the current request as executed and Execute the next pending Requests
        if (mCurrentRequest != null) {
            LogHelper.logD(TAG, "Setting characteristic change as executed " + mCurrentRequest.getRequestType());
            mCurrentRequest.setExecuted();
        }
        executeQueueRequests();
    }

    public void queueRequest(DittoDataRequest request) {
        LogHelper.logD(TAG, "Queuing the request type " + request.getCommandType());
        synchronized (REQUEST_LIST_LOCK) {
            // Any priority other than NORMAL counts as high. Example: with queue [H1, N1, N2], a
            // new high request H2 goes to index 1, giving [H1, H2, N1, N2], so high requests stay
            // first-in first-out among themselves and ahead of all normal ones.
            if (request.getRequestPriority() != RequestPriority.NORMAL) {
                boolean isQueued = false;
                LogHelper.logD(TAG, "Queuing high priority request, queue size: " + mPendingRequests.size());
                // Insert the high priority request before the first normal priority request.
                for (int i = 0, count = mPendingRequests.size(); i < count; i++) {
                    if (mPendingRequests.get(i).getRequestPriority() == RequestPriority.NORMAL) {
                        LogHelper.logD(TAG, "Inserting high priority request at index: " + i);
                        mPendingRequests.add(i, request);
                        isQueued = true;
                        break;
                    }
                }
                // If the high priority request doesn't have any normal priority request,
                // insert it at the end  by default.
                if (!isQueued) {
                    mPendingRequests.add(request);
                }
            } else {
                mPendingRequests.add(request);
            }
        }
        // If the Command can change the hash value of the supported revisions, Queue a command
        // to get the revision to store it
        if (request.isHashDependentCommand()) {
            queueGetHashCommand();
        }
        // Starts the queue if nothing is in flight; if a request is still awaiting its callback,
        // this only logs.
        executeQueueRequests();
    }

    private void queueGetHashCommand() {
        // Keeps at most one pending hash read behind the head by dropping an older one before the
        // fresh tail entry is added.
        removeCommandFromQueue(CommandType.SAVE_REVISION_HASH);
        LogHelper.logD(TAG, "Command can change the hash value, queuing command to get hash value");
        synchronized (REQUEST_LIST_LOCK) {
            mPendingRequests.add(DittoServiceRequestFactory.getSaveRevisionHash(mContext));
        }
    }

    private void removeCommandFromQueue(CommandType type) {
        synchronized (REQUEST_LIST_LOCK) {
            if (!mPendingRequests.isEmpty()) {
                // The scan starts at index 1, so the head entry is never removed, and only the
                // first match is removed.
                for (int i = 1; i < mPendingRequests.size(); i++) {
                    DittoDataRequest request = mPendingRequests.get(i);
                    if (request.getCommandType().equals(type)) {
                        mPendingRequests.remove(request);
                        LogHelper.logD(TAG, "Removing the already queued command" + type);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sends at most one request that waits for an acknowledgement. Requests that fail to send or
     * need no ack are marked executed, and the method recurses to the next one; this works because
     * Java monitors are reentrant. It does nothing before discovery, on an empty queue, or while
     * the current request is unfinished.
     */
    public void executeQueueRequests() {
        synchronized (REQUEST_LIST_LOCK) {
            if (!areServicesDiscovered()) {
                LogHelper.logD(TAG, "Services are NOT discovered yet");
            } else if (mPendingRequests.isEmpty()) {
                LogHelper.logD(TAG, "Queue is empty, no request to execute");
            } else if (mCurrentRequest == null || mCurrentRequest.isExecuted()) {
                // The request leaves the queue before it is sent, so a failed send is dropped
                // rather than retried.
                mCurrentRequest = mPendingRequests.removeFirst();
                BluetoothGatt gatt = getDeviceGatt();
                if (gatt != null) {
                    LogHelper.logD(TAG, "Executing Request " + mCurrentRequest.getCommandType());
                    checkCommandTypeAndNotifyStatus(mCurrentRequest);
                    // execute receives this handler and reports whether the request went out.
                    boolean isSent = mCurrentRequest.execute(this);
                    if (!isSent) {
                        notifyDeviceStatus(new Bundle(), DittoStatusType.STATUS_WARNING);
                        LogHelper.logD(TAG, "Error: Request was not sent " + mCurrentRequest.getCommandType());
                        mCurrentRequest.setExecuted();
                        executeQueueRequests();
                    } else {
                        // A request that waits for an ack stays current and unexecuted until a
                        // read, write or descriptor-write callback marks it, which holds back the
                        // queue until then.
                        if (!mCurrentRequest.waitForAck()) {
                            mCurrentRequest.setExecuted();
                            // Requests without an ack don't trigger a callback,
                            // so the syncInProgress flag is set here for firmware sync
                            if (mCurrentRequest.getCommandType().equals(
                                    CommandType.SYNC_FIRMWARE_START)) {
                                setSyncInProgress(true);
                            } else if (mCurrentRequest.getCommandType().equals(
                                    CommandType.SYNC_FIRMWARE_END)) {
                                setSyncInProgress(false);
                            }
                            LogHelper.logD(TAG,
                                    "Request won't get an ack from remote device, send next command");
                            executeQueueRequests();
                        }
                    }
                }
            } else {
                LogHelper.logD(TAG, "Current request is being executed");
            }
        }
    }

    /**
     * The RESET_DEFAULT group takes precedence over SET_OTA; every other request reports plain
     * BT_COMMUNICATING before it is sent.
     */
    private void checkCommandTypeAndNotifyStatus(DittoDataRequest dataRequest) {
        CommandGroupType commandGroupType = dataRequest.getCommandGroupType();
        CommandType commandType = dataRequest.getCommandType();
        LogHelper.logD(TAG, "Command type of Request = " + commandGroupType);
        DittoStatusType deviceStatusType = DittoStatusType.BT_COMMUNICATING;
        if (commandGroupType == CommandGroupType.RESET_DEFAULT) {
            deviceStatusType = DittoStatusType.BT_COMMUNICATING_RESET;
        } else if (commandType == CommandType.SET_OTA) {
            deviceStatusType = DittoStatusType.BT_COMMUNICATING_UPGRADE;
        }
        notifyDeviceStatus(new Bundle(), deviceStatusType);
    }

    private boolean isDittoVibrationService(BluetoothGattService gattService) {
        return gattService.getUuid().compareTo(DittoBLEConstants.UUID_DITTO_SERVICE) == 0;
    }

    private boolean isDittoBatteryService(BluetoothGattService gattService) {
        return gattService.getUuid().compareTo(DittoBLEConstants.UUID_DITTO_BATTERY_SERVICE) == 0;
    }

    private boolean isDittoSerialService(BluetoothGattService gattService) {
        return gattService.getUuid().compareTo(DittoBLEConstants.UUID_DITTO_SERIAL_SERVICE) == 0;
    }

    /**
     * Clearing the battery and vibration wrappers makes areServicesDiscovered false, so requests
     * queued afterwards wait for the next service discovery.
     */
    public void onDisconnected() {
        synchronized (REQUEST_LIST_LOCK) {
            mPendingRequests.clear();
        }
        mCurrentRequest = null;
        mIsSyncInProgress = false;
        mDittoVibrationService = null;
        mDittoBatteryService = null;
    }

    /**
     * Resolves the gateway from the device on each call instead of caching it.
     */
    private void notifyDeviceStatus(Bundle bundle, DittoStatusType deviceStatusType) {
        CentralConnectionGateway connectionGateway = getDevice().getConnectionGateway();
        connectionGateway.onDeviceStateChanged(bundle, deviceStatusType);
    }

    @Override
    public DittoVibrationService getVibrationService() {
        return mDittoVibrationService;
    }

    @Override
    public DittoBatteryService getBatteryService() {
        return mDittoBatteryService;
    }

    @Override
    public DittoSerialService getSerialService() {
        return mDittoSerialService;
    }

    /**
     * Unlike onDisconnected, this keeps the service wrappers, so a request queued afterwards is
     * sent at once.
     */
    public void clearPendingRequests() {
        synchronized (REQUEST_LIST_LOCK) {
            mPendingRequests.clear();
        }
        mCurrentRequest = null;
        mIsSyncInProgress = false;
    }

    public boolean isSyncInProgress() {
        return mIsSyncInProgress;
    }

    /**
     * Unlike the direct resets in onDisconnected and clearPendingRequests, this path reports the
     * new value to the connection gateway when one exists.
     */
    public void setSyncInProgress(boolean isInProgress) {
        mIsSyncInProgress = isInProgress;
        CentralConnectionGateway connectionGateway = getDevice().getConnectionGateway();
        if (connectionGateway != null) {
            connectionGateway.onDeviceSyncStatus(mIsSyncInProgress);
        }
    }

    /** @return Whether the data characteristics are available to communicate with the remote
     *          device */
    public boolean areServicesDiscovered() {
        // Both wrappers must exist and report their characteristics; the serial service is not
        // checked.
        return (mDittoBatteryService != null && mDittoBatteryService.areCharacteristicsDiscovered()
                && mDittoVibrationService != null && mDittoVibrationService
                .areCharacteristicsDiscovered());
    }
}
