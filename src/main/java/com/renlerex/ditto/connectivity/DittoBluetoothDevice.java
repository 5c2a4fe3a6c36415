/*
 * Wraps one Bluetooth LE peripheral: it tracks a four-value connection state, runs a background
 * ConnectThread that opens or reuses a GATT connection with retries, and turns GATT callbacks into
 * gateway notifications and communication-handler calls. The gateway is held weakly, and every
 * notification to it is skipped if it has been collected. After a connection succeeds, service
 * discovery is requested. Once services are found, status reads are queued through the handler,
 * plus a full settings and timer sync when a preference flag is set. State reads and writes go
 * through synchronized accessors because the connect thread and the GATT callbacks run on
 * different threads.
 */
package com.renlerex.ditto.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.renlerex.ditto.BuildConfig;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.connectivity.services.DittoDataRequest;
import com.renlerex.ditto.connectivity.services.request.DittoServiceRequestFactory;
import com.renlerex.ditto.connectivity.utils.ConnectivityBTUtils;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.log.LogTagConstants;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.utils.SleepUtils;

import java.lang.ref.WeakReference;

/**
 * A class which represents a bluetooth device of interest as far as Ditto application is concerned.
 * The class implements the callbacks to handle the connection, services discovery and
 * characteristic operations .
 */
public class DittoBluetoothDevice {

    // Tags for logging
    private static final String TAG = DittoBluetoothDevice.class.getSimpleName();
    private static final String CONNECTION_TAG = LogTagConstants.CONNECTION_TAG;
    private static final String COMMUNICATION_TAG = LogTagConstants.COMMUNICATION_TAG;

    /**
     * Grace period after a connection during which missing services are not yet treated as failed;
     * areServicesDiscoveryExpired adds it to mConnectionSuccessTimestamp, so discovery counts as
     * expired once more than 15000 ms have passed since the last STATE_CONNECTED callback.
     */
    public static final int SERVICES_DISCOVERED_DELAY_MILLIS = 15 * 1000; // 15 secs

    private BluetoothDevice mDevice;
    /**
     * Set by connectGatt in createConnection and replaced by the Gatt given in the STATE_CONNECTED
     * callback; while it is non-null, later attempts reuse it through connect() instead of
     * creating a new one.
     */
    private BluetoothGatt mGatt;

    /**
     * Read and written through the synchronized getConnectionState and setConnectionState below,
     * which share this object's monitor with the other synchronized methods.
     */
    public DittoConnectionState mDittoConnectionState;
    private ConnectThread mConnectionThread;
    private DittoCommunicationHandler mDittoCommunicationHandler;
    /**
     * Wall-clock time of the most recent STATE_CONNECTED callback; it stays 0 until the first
     * connection.
     */
    private long mConnectionSuccessTimestamp;

    private Context mContext;
    /**
     * Weak so this device does not keep the gateway alive; each call to it first checks get() for
     * null.
     */
    private WeakReference<CentralConnectionGateway> mGateway;
    /**
     * Signal strength supplied at construction; Integer.MIN_VALUE when the four-argument
     * constructor is used.
     */
    private int mRssi;
    /**
     * Volatile because startConnectionThread sets it on the caller's thread while ConnectThread
     * clears it in its finally block; while it is true, no second connect thread is started.
     */
    private volatile boolean isConnectionThreadAlive = false;


    /**
     * Gatt callback object to handle the gatt operations
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt,
                                            int status,
                                            int newState) {
            // Every state change goes to handleConnectionChange; the status code is not looked at
            // here.
            handleConnectionChange(gatt, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The handler gets the discovery result before any request is queued, and the optional
            // test vibration is queued ahead of the device-data requests in getDeviceData.
            mDittoCommunicationHandler.onServicesDiscovered(gatt, status);
            if (DittoPreferences.isSendVibrateWhenConnected(mContext)) {
                DittoDataRequest request =
                        DittoServiceRequestFactory.getVibrationRequest(mContext,
                                NotificationCategory.NOTIFICATION_TYPE_TEST);
                sendServiceRequest(request);
            }
            getDeviceData();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            mDittoCommunicationHandler.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // The handler sees every write result first; OTA outcomes are then also reported to
            // the gateway. Status codes other than GATT_SUCCESS and GATT_FAILURE reach only the
            // handler.
            mDittoCommunicationHandler.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogHelper.logD(COMMUNICATION_TAG, "Characteristic write status: " + status);
                if (characteristic.getUuid().equals(DittoBLEConstants.UUID_OTA_CHARACTERISTIC)) {
                    CentralConnectionGateway gateway = mGateway.get();
                    if (gateway != null) {
                        gateway.onUpgradeDeviceOTAwrite(DittoBluetoothDevice.this);
                    }
                }
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                if (characteristic.getUuid().equals(DittoBLEConstants.UUID_OTA_CHARACTERISTIC)) {
                    CentralConnectionGateway gateway = mGateway.get();
                    if (gateway != null) {
                        gateway.onUpgradeDeviceOTAWriteFailure(DittoBluetoothDevice.this);
                    }
                }
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt,
                                             int status) {
            LogHelper.logD(COMMUNICATION_TAG, "onReliableWriteCompleted write status: " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            mDittoCommunicationHandler.onCharacteristicChanged(gatt, characteristic);
            LogHelper.logD(COMMUNICATION_TAG, "onCharacteristic Changed " + characteristic.toString());

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogHelper.logD(COMMUNICATION_TAG, "onDescriptor Write " + status);
        }
    };


    /**
     * Connection states for this class
     */
    public static enum DittoConnectionState {
        /**
         * NONE is never assigned by this class itself; it can only arrive through the constructor
         * argument or a direct setConnectionState call.
         */
        NONE, CONNECTING, CONNECTED, DISCONNECTED
    }

    /**
     * ConnectThread to connect to the GATT object on the connected device. This thread launches
     * the connection steps on the device.
     */
    public class ConnectThread extends Thread {
        /**
         * Set by cancel() from another thread and checked once per retry iteration;
         * cancelConnectionThread also interrupts, so a thread that is sleeping stops at once.
         */
        boolean mCanceled;
        boolean mAutoConnect;
        /**
         * Supplies preSleepInMs, retryCount and sleepInMs, and is handed back to the gateway if
         * the attempts end without a connection.
         */
        ConnectionConfiguration mConfig;

        ConnectThread(boolean autoConnect, ConnectionConfiguration config) {
            mAutoConnect = autoConnect;
            mConfig = config;
        }

        @Override
        public void run() {
            try {
                if (mDevice == null) {
                    LogHelper.logD(CONNECTION_TAG, "ERROR: Device is null, cannot connect");
                    return;
                }
                // This sleep can be interrupted as well, which ends the thread through the catch
                // below.
                if (mConfig.preSleepInMs() > 0) {
                    LogHelper.logD(TAG, "Sleepng before starting communication attempts");
                    SleepUtils.sleepInMillisWithException(mConfig.preSleepInMs());
                }
                // An attempt is skipped, but still counted, while the state is CONNECTED, and only
                // real attempts are followed by a sleep. For example retryCount 3 and sleepInMs
                // 5000 give at most three createConnection calls about five seconds apart; a
                // retryCount of 0 makes none and goes straight to the failure check.
                for (int i = 0; i < mConfig.retryCount(); i++) {
                    if (mCanceled) {
                        LogHelper.logD(CONNECTION_TAG, "Cancelled connection thread");
                        return;
                    }
                    if (getConnectionState() != DittoConnectionState.CONNECTED) {
                        LogHelper.logD(CONNECTION_TAG, "Trying to reconnect: reconnection attempt: " + i);
                        createConnection();
                        LogHelper.logD(CONNECTION_TAG, "Sleeping for " + mConfig.sleepInMs() + " ms");
                        SleepUtils.sleepInMillisWithException(mConfig.sleepInMs());
                    }
                }
            } catch (InterruptedException e) {
                // Reached when cancelConnectionThread interrupts a sleep, for example after
                // handleConnectionChange sees STATE_CONNECTED.
                LogHelper.logD(CONNECTION_TAG, "Connect thread is interrupted, is Cancelled is " + mCanceled);
            } finally {
                // Runs on every exit, including the null-device return and interruption: if the
                // state is not CONNECTED it becomes DISCONNECTED and the gateway hears
                // onErrorInConnecting. The flag is cleared last so startConnectionThread can
                // launch a new thread afterwards.
                sendErrorInConnectingIfFailure(mConfig);
                LogHelper.logD(CONNECTION_TAG, "Connect thread finally called. State " + getConnectionState());
                isConnectionThreadAlive = false;
            }
        }

        /**
         * Cancel the connection thread
         */
        private void cancel() {
            LogHelper.logD(CONNECTION_TAG, "Cancel Connect thread");
            mCanceled = true;
        }

        /**
         * Method to actually create the gatt connection
         */
        private void createConnection() {
            LogHelper.logD(CONNECTION_TAG, "createConnection method called");
            // An existing Gatt keeps its callback registration and is simply asked to connect
            // again; the boolean from connect() is only logged.
            if (mGatt != null) {
                LogHelper.logD(CONNECTION_TAG, "mGatt object is not null, trying to connect over it");
                if (mGatt.connect()) {
                    LogHelper.logD(CONNECTION_TAG, "Connecting to the mGatt object");
                }
            } else {
                LogHelper.logD(CONNECTION_TAG, "mGatt object is null, trying to create gatt object");
                // The new Gatt is stored at once, so the next retry takes the connect() branch
                // even if no callback has arrived yet; mAutoConnect goes straight to connectGatt.
                mGatt = mDevice.connectGatt(mContext, mAutoConnect, mGattCallback);
                LogHelper.logD(CONNECTION_TAG, "Created mGatt object");
            }
        }

    }

    public DittoBluetoothDevice(Context context,
                                BluetoothDevice device,
                                CentralConnectionGateway gateway,
                                DittoConnectionState connectionState,
                                int rssi) {
        mDevice = device;
        mContext = context;
        mGateway = new WeakReference<>(gateway);
        mDittoConnectionState = connectionState;
        // One handler is created per device and kept for its whole life; disconnect and release
        // only notify it, they never replace it.
        mDittoCommunicationHandler = new DittoCommunicationHandler(context, this);
        mRssi = rssi;
    }

    public DittoBluetoothDevice(Context context,
                                BluetoothDevice device,
                                CentralConnectionGateway gateway,
                                DittoConnectionState connectionState) {

        // Delegates with Integer.MIN_VALUE as the signal strength.
        this(context, device, gateway, connectionState, Integer.MIN_VALUE);
    }

    /**
     * Handle the connection change, whether we are connected or disconnected. We should also
     * handle the state change if the connection state is connecting
     *
     * @param gatt     the gatt object on the device which is created during connection
     * @param newState the new connection state
     */
    private void handleConnectionChange(BluetoothGatt gatt, int newState) {
        LogHelper.logD(CONNECTION_TAG, "handleConnectionChange:" + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // CONNECTED is set before the connect thread is cancelled, so that thread's finally
            // block, which checks the state, does not report a connecting error.
            setConnectionState(DittoConnectionState.CONNECTED);
            cancelConnectionThread();
            LogHelper.logD(CONNECTION_TAG, "Connected to GATT server.");
            mGatt = gatt;
            // The gateway hears onConnected before discovery is requested; the timestamp taken
            // next is what areServicesDiscoveryExpired measures from.
            notifyDeviceConnected();
            // Attempts to discover services after successful connection.
            mConnectionSuccessTimestamp = System.currentTimeMillis();
            // The boolean only says whether discovery started; the result arrives later in
            // onServicesDiscovered.
            boolean foundServices = mGatt.discoverServices();
            LogHelper.logD(CONNECTION_TAG, "Attempting to start service discovery:" + foundServices);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            LogHelper.logD(CONNECTION_TAG, "Disconnected from GATT server.");
            // Only a CONNECTED device moves to DISCONNECTED here; a disconnect during CONNECTING
            // leaves the state to the connect thread's retries and its final failure check.
            notifyDisconnectedIfWasConnected();
        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
            // This may repeat the CONNECTING state and gateway notification already sent by
            // startConnectionThread.
            setConnectionState(DittoConnectionState.CONNECTING);
            notifyDeviceConnecting();
        }
    }

    /**
     * When a distress disconnection is detected, this function notifies the disconnection to
     * the Gateway
     */
    private synchronized void notifyDisconnectedIfWasConnected() {
        // Synchronized so check and change happen together; a repeated DISCONNECTED callback finds
        // the state already DISCONNECTED and notifies nothing.
        if (getConnectionState() == DittoConnectionState.CONNECTED) {
            setConnectionState(DittoConnectionState.DISCONNECTED);
            notifyDeviceDisconnected();
        }
    }

    private void notifyDeviceDisconnected() {
        CentralConnectionGateway gateway = mGateway.get();
        if (gateway != null) {
            gateway.onDisconnected(this);
        }
        // The gateway is told first, then the communication handler.
        if (mDittoCommunicationHandler != null) {
            mDittoCommunicationHandler.onDisconnected();
        }
    }

    private void notifyDeviceConnected() {
        CentralConnectionGateway gateway = mGateway.get();
        if (gateway != null) {
            gateway.onConnected(this);
        }
    }

    private void notifyErrorInConnecting(ConnectionConfiguration configuration) {
        CentralConnectionGateway gateway = mGateway.get();
        if (gateway != null) {
            gateway.onErrorInConnecting(this, configuration);
        }
    }

    private void notifyDeviceConnecting() {
        CentralConnectionGateway gateway = mGateway.get();
        if (gateway != null) {
            gateway.onDeviceConnecting(this);
        }
    }

    /**
     * May return null once the gateway has been collected.
     */
    CentralConnectionGateway getConnectionGateway() {
        return mGateway.get();
    }

    /**
     * This function can be used to start the connection to the Ditto device
     */
    public void connectDevice(boolean autoConnect, ConnectionConfiguration config) {
        // The same check is repeated inside the synchronized startConnectionThread, so a
        // connection that completes between the two calls still stops the start.
        if (shouldInitConnection()) {
            startConnectionThread(autoConnect, config);
        }
    }

    private boolean shouldInitConnection() {
        // False when Bluetooth is off or the state is CONNECTED; NONE, CONNECTING and DISCONNECTED
        // all allow a start.
        boolean shouldInitConnection = false;
        if (!ConnectivityBTUtils.isBluetoothOn(mContext)) {
            LogHelper.logD(CONNECTION_TAG, "Bluetooth is NOT ON. Not connecting to Ditto device");
        } else if (getConnectionState().equals(DittoConnectionState.CONNECTED)) {
            LogHelper.logD(CONNECTION_TAG, "Already connected");
        } else {
            shouldInitConnection = true;
        }
        return shouldInitConnection;
    }

    private synchronized void startConnectionThread(boolean autoConnect, ConnectionConfiguration config) {
        if (shouldInitConnection()) {
            // State and notification change even when a thread is already running, so a repeated
            // call re-announces CONNECTING without starting another thread.
            setConnectionState(DittoConnectionState.CONNECTING);
            notifyDeviceConnecting();
            if (!isConnectionThreadAlive) {
                LogHelper.logD(CONNECTION_TAG, "Connection thread not alive, starting it");
                // The flag is raised before the new thread starts; cancelConnectionThread stops
                // the previous thread object if it is still alive.
                isConnectionThreadAlive = true;
                cancelConnectionThread();
                mConnectionThread = new ConnectThread(autoConnect, config);
                mConnectionThread.start();
            } else {
                LogHelper.logD(CONNECTION_TAG, " Connection Thread already running");
            }
        }
    }

    /**
     * Acts only on a thread that is still alive: the cancel flag stops it at its next loop check,
     * and the interrupt ends a sleep at once.
     */
    private void cancelConnectionThread() {
        if (mConnectionThread != null) {
            LogHelper.logD(CONNECTION_TAG, "Cancelling connection thread if alive");
            if (mConnectionThread.isAlive()) {
                LogHelper.logD(CONNECTION_TAG, "Cancelling connection thread, as it is alive");
                mConnectionThread.cancel();
                mConnectionThread.interrupt();
            }
        }
    }

    /**
     * Synchronized with the state accessors, so a STATE_CONNECTED callback lands either before the
     * check or after the change to DISCONNECTED, never between them.
     */
    private synchronized void sendErrorInConnectingIfFailure(ConnectionConfiguration configuration) {
        if (getConnectionState() != DittoConnectionState.CONNECTED) {
            LogHelper.logD(CONNECTION_TAG, "Reconnection attempts exhausted, sending error in connecting error");
            setConnectionState(DittoConnectionState.DISCONNECTED);
            notifyErrorInConnecting(configuration);
        }
    }

    public String getDeviceAddress() {
        return mDevice.getAddress();
    }

    /**
     * BluetoothDevice.getName can return null when the name is not known.
     */
    public String getDeviceName() {
        return mDevice.getName();
    }

    public synchronized DittoConnectionState getConnectionState() {
        return mDittoConnectionState;
    }

    public synchronized void setConnectionState(DittoConnectionState connectionState) {
        LogHelper.logD(CONNECTION_TAG, "Setting connection state " + connectionState);
        mDittoConnectionState = connectionState;
    }

    public BluetoothDevice getBTDevice() {
        return mDevice;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * Two wrappers are equal when they wrap equal BluetoothDevice objects, so connection state and
     * signal strength play no part; hashCode uses the same device to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o instanceof DittoBluetoothDevice) {
            BluetoothDevice other = ((DittoBluetoothDevice) o).getBTDevice();
            isEqual = mDevice.equals(other);
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        return mDevice.hashCode();
    }

    public boolean isConnected() {
        return getConnectionState() == DittoConnectionState.CONNECTED;
    }

    public boolean isConnecting() {
        return getConnectionState() == DittoConnectionState.CONNECTING;
    }

    /**
     * Keeps the Gatt, so a later attempt reconnects through connect(); the state is left for the
     * DISCONNECTED callback to change, while the handler is told at once.
     */
    public void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
        mDittoCommunicationHandler.onDisconnected();
    }

    /**
     * Unlike disconnect(), this closes and discards the Gatt, so the next connection calls
     * connectGatt again. Close errors are logged to analytics rather than thrown. Closing
     * unregisters the callback, so no DISCONNECTED callback follows: the state is set here.
     */
    public void release() {
        LogHelper.logD(TAG, "Releasing Ditto device");
        cancelConnectionThread();
        if (mGatt != null) {
            try {
                mGatt.disconnect();
                mGatt.close();
            } catch (Exception ex) {
                Bundle bundle = new Bundle();
                bundle.putString(DittoAnalytics.ERROR, ex.toString());
                DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_ERRORS, bundle);
            }
            // Cleared even after a failed close, so this device never reuses a Gatt it has tried
            // to close.
            mGatt = null;
        }
        setConnectionState(DittoConnectionState.DISCONNECTED);
        mDittoCommunicationHandler.onDisconnected();
    }

    /**
     * Null before the first attempt and after release().
     */
    BluetoothGatt getBTGatt() {
        return mGatt;
    }

    /**
     * Requests made while not CONNECTED are dropped with a log line and not kept, which is why the
     * first requests are queued from onServicesDiscovered, after the state is CONNECTED.
     */
    public void sendServiceRequest(DittoDataRequest request) {
        if (isConnected()) {
            mDittoCommunicationHandler.queueRequest(request);
        } else {
            LogHelper.logD(COMMUNICATION_TAG, "The Ditto device is not connected");
        }
    }

    /**
     * Battery and firmware reads are queued on every discovery, the serial number only while none
     * is stored. The sync flag is cleared before the full sync runs, so the sync happens once for
     * each time the flag is set.
     */
    private void getDeviceData() {
        LogHelper.logD(COMMUNICATION_TAG, "Syncing the application properties here");
        //Send the request to get the battery status
        DittoDataRequest request = DittoServiceRequestFactory.getBatteryRequest(mContext);
        sendServiceRequest(request);
        request = DittoServiceRequestFactory.getFirmwareRevisionRequest(mContext);
        sendServiceRequest(request);
        //Get the serial number if it is not downloaded earlier
        if (TextUtils.isEmpty(DittoPreferences.getSerialNumber(mContext))) {
            request = DittoServiceRequestFactory.getSerialNumberRequest(mContext);
            sendServiceRequest(request);
        }
        //Check if the sync is required or not
        if (DittoPreferences.isSyncDataOnConnection(mContext)) {
            DittoPreferences.syncDataOnConnection(mContext, false);
            syncDeviceProperties();
        }
    }

    /**
     * Requests are queued in this order: start marker, pattern, enables and tether, running
     * timers, end marker, then revision hash, so the timer requests sit between the two markers.
     */
    public void syncDeviceProperties() {
        LogHelper.logD(COMMUNICATION_TAG, "Syncing the application properties here");
        //Send the start sync marker
        DittoDataRequest request = DittoServiceRequestFactory.getStartSyncMarker(mContext);
        sendServiceRequest(request);
        //Send the settings requests: vibration pattern, enables and tether settings
        request = DittoServiceRequestFactory.getSetPatternRequest(mContext);
        sendServiceRequest(request);
        request = DittoServiceRequestFactory.getEnablesAndTetherRequest(mContext);
        sendServiceRequest(request);
        //Set the timer details here
        syncTimerDetails();
        //Send the end sync marker
        request = DittoServiceRequestFactory.getEndSyncMarker(mContext);
        sendServiceRequest(request);
        request = DittoServiceRequestFactory.getSaveRevisionHash(mContext);
        sendServiceRequest(request);
    }

    /**
     * Queues one request per running timer, checking three alarms, do-not-disturb and the general
     * timer in turn; a stopped timer queues nothing. The snooze setting is read once: each alarm
     * carries BuildConfig.ALARM_SNOOZE_MINUTES when it is on and 0 when it is off.
     */
    private void syncTimerDetails() {
        DittoDataRequest request;
        boolean isSnoozeEnabled = DittoPreferences.isAlarmSnoozeEnabled(mContext);
        if (TimerUtils.isTimerRunning(mContext, TimerUtils.TimerType.TYPE_ALARM_0)) {
            long expiryTime = TimerUtils.getExpiryTime(mContext, TimerUtils.TimerType.TYPE_ALARM_0);
            request = DittoServiceRequestFactory.
                    getDittoAlarmRequest(mContext, TimerUtils.TimerType.TYPE_ALARM_0, expiryTime,
                            isSnoozeEnabled ? BuildConfig.ALARM_SNOOZE_MINUTES : 0);
            sendServiceRequest(request);
        }
        if (TimerUtils.isTimerRunning(mContext, TimerUtils.TimerType.TYPE_ALARM_1)) {
            long expiryTime = TimerUtils.getExpiryTime(mContext, TimerUtils.TimerType.TYPE_ALARM_1);
            request = DittoServiceRequestFactory.
                    getDittoAlarmRequest(mContext, TimerUtils.TimerType.TYPE_ALARM_1, expiryTime,
                            isSnoozeEnabled ? BuildConfig.ALARM_SNOOZE_MINUTES : 0);
            sendServiceRequest(request);
        }

        if (TimerUtils.isTimerRunning(mContext, TimerUtils.TimerType.TYPE_ALARM_2)) {
            long expiryTime = TimerUtils.getExpiryTime(mContext, TimerUtils.TimerType.TYPE_ALARM_2);
            request = DittoServiceRequestFactory.
                    getDittoAlarmRequest(mContext, TimerUtils.TimerType.TYPE_ALARM_2, expiryTime,
                            isSnoozeEnabled ? BuildConfig.ALARM_SNOOZE_MINUTES : 0);
            sendServiceRequest(request);
        }

        if (TimerUtils.isTimerRunning(mContext, TimerUtils.TimerType.TYPE_DO_NOT_DISTURB)) {
            long expiryTime = TimerUtils.getExpiryTime(mContext, TimerUtils.TimerType.TYPE_DO_NOT_DISTURB);
            request = DittoServiceRequestFactory.getDittoDNDRequest(mContext, expiryTime);
            sendServiceRequest(request);
        }

        if (TimerUtils.isTimerRunning(mContext, TimerUtils.TimerType.TYPE_TIMER)) {
            long expiryTime = TimerUtils.getExpiryTime(mContext, TimerUtils.TimerType.TYPE_TIMER);
            request = DittoServiceRequestFactory.getDittoTimerRequest(mContext, expiryTime);
            sendServiceRequest(request);
        }
    }

    public void clearPendingCommandsIfAny() {
        if (mDittoCommunicationHandler != null) {
            mDittoCommunicationHandler.clearPendingRequests();
        }
    }

    public boolean isSyncInProgress() {
        // False when there is no handler.
        return mDittoCommunicationHandler != null ? mDittoCommunicationHandler.isSyncInProgress() : false;
    }

    /**
     * True only when the handler reports services not discovered and the grace period has passed;
     * for example, after a connection at 1000 ms this turns true from 16001 ms on.
     */
    public boolean areServicesDiscoveryExpired() {
        if (mDittoCommunicationHandler != null) {
            boolean servicesDiscovered = mDittoCommunicationHandler.areServicesDiscovered();
            if (!servicesDiscovered) {
                if (mConnectionSuccessTimestamp + SERVICES_DISCOVERED_DELAY_MILLIS < System.currentTimeMillis()) {
                    LogHelper.logD(TAG, "The services discovery has timed-out");
                    return true;
                }
            }
        }
        return false;
    }
}
