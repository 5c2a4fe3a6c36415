/*
 * Turns the result of a characteristic read into app state. The bytes are rendered as hex text, or
 * as characters for the serial number, and dispatched by characteristic UUID; revision reads are
 * further dispatched by the command type of the request that caused them. Battery reads become a
 * filtered level sent to the connection gateway and the notification bar. Revision reads are cut
 * into version fields and a revision hash, which is either compared with the stored hash to
 * trigger a property sync or saved. The device is held weakly, so gateway and device calls are
 * skipped once it is gone.
 */
package com.renlerex.ditto.connectivity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.connectivity.services.DittoDataRequest;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.log.LogTagConstants;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.ui.utils.NotificationBarUtils;

import java.lang.ref.WeakReference;

/*
Parse the characteristic values read from the services.
*/
public class DittoDataParser {
    private static final String TAG = LogTagConstants.COMMUNICATION_TAG;
    public static final int HEXADECIMAL_RADIX = 16;
    private final WeakReference<DittoBluetoothDevice> mDevice;
    private final Context mContext;

    // Runnable to issue a battery request to the device
    private final Runnable mReadBatteryRunnable = new Runnable() {
        @Override
        public void run() {
            LogHelper.logD(TAG, "Issuing delayed battery request");
            DittoService dittoService = DittoService.getInstance();
            if (dittoService != null) {
                dittoService.getBattery();
            }
        }
    };

    DittoDataParser(Context context, DittoBluetoothDevice device) {
        mDevice = new WeakReference<>(device);
        mContext = context.getApplicationContext();
    }

    public DittoBluetoothDevice getDevice() {
        return mDevice.get();
    }

    public CentralConnectionGateway getCentralConnectionGateway() {
        DittoBluetoothDevice device = getDevice();
        return device != null ? device.getConnectionGateway() : null;
    }

    /**
     * Non-success statuses are ignored. The three UUID checks are independent, and revision and
     * serial reads also need a current request while battery reads do not.
     */
    public void parseDittoData(BluetoothGatt dittoGatt, BluetoothGattCharacteristic characteristic, int status, DittoDataRequest currentRequest) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LogHelper.logD(TAG, "Successfully read the characteristic");
            if (characteristic.getUuid().equals(DittoBLEConstants.UUID_BATTERY_CHARACTERISTIC)) {
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data)
                        stringBuilder.append(String.format("%02X ", byteChar));
                    LogHelper.logD(TAG, "Battery is " + stringBuilder.toString());
                    notifyBattery(stringBuilder.toString());
                }
            }
            if (characteristic.getUuid().equals(
                    DittoBLEConstants.UUID_REVISION_CHARACTERISTIC) && currentRequest != null) {
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data)
                        stringBuilder.append(String.format("%02X ", byteChar));
                    // Other command types leave a revision read unused. SAVE_REVISION_HASH both
                    // stores the hash and reports device info, so the saved value is the one
                    // isDittoInSync later compares against.
                    switch (currentRequest.getCommandType()) {
                        case SYNC_FIRMWARE:
                            LogHelper.logD(TAG, "Revision is " + stringBuilder.toString());
                            extractRevisionAndSync(stringBuilder.toString());
                            break;
                        case SAVE_REVISION_HASH:
                            extractHashAndSave(stringBuilder.toString());
                            extractAndNotifyDeviceInfo(stringBuilder.toString());
                            break;
                        case GET_FW_INFO:
                            LogHelper.logD(TAG, "Revision is " + stringBuilder.toString());
                            extractAndNotifyDeviceInfo(stringBuilder.toString());
                            break;
                    }
                }
            }
            if (characteristic.getUuid().equals(
                    DittoBLEConstants.UUID_SERIAL_CHARACTERISTIC) && currentRequest != null) {
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data) {
                        // Each byte is cast straight to a char with no charset decoding.
                        stringBuilder.append(Character.toString((char)byteChar));
                    }
                    LogHelper.logD(TAG, "Storing serial number: " + stringBuilder.toString());
                    DittoPreferences.setSerialNumber(mContext, stringBuilder.toString());
                }
            }
        }
    }

    private void extractHashAndSave(String deviceInfo) {
        LogHelper.logD(TAG, "Revision is " + deviceInfo);
        String hash = getDeviceHash(deviceInfo);
        LogHelper.logD(TAG, "Saving revision hash to " + hash);
        //Save the hash in the shared preferences
        DittoPreferences.setDeviceRevisionInfo(mContext, hash);
    }

    private void notifyBattery(String batteryHex) {
        try {
            LogHelper.logD(TAG, "Current Battery in hex:" + batteryHex +":");
            // The whole trimmed string is parsed as one hex number, so "5A " gives 90. A
            // multi-byte value such as "5A 01" contains a space and throws NumberFormatException,
            // which is logged and skips both the gateway and the notification.
            int batteryLevel = Integer.parseInt(batteryHex.trim(), HEXADECIMAL_RADIX);

            // Runs before the gateway call so listeners see the filtered level rather than a raw
            // zero.
            batteryLevel = filterErroneousBatteryValues(batteryLevel);

            final CentralConnectionGateway connectionGateway = getCentralConnectionGateway();
            if (connectionGateway != null) {
                connectionGateway.onBatteryChanged(getDevice(), batteryLevel);
            }
            // show or hide the notification if it's near to level of low battery or greater
            NotificationBarUtils.onBatteryReported(mContext, batteryLevel);

        } catch (NumberFormatException e) {
            LogHelper.logD(TAG, "Could not parse the battery in integer from hex string - "
                    + batteryHex);
        }
    }

    /**
     * Identify a common error case for battery values and filter out samples that are driving the
     * battery chart down to zero erroneously.
     * When the Ditto connection is dropped (OTA update, disconnect by user), usually the numbers
     * received from the battery indicate normal values. When reconnecting, it's possible that the
     * first value(s) are zero, resulting in a graph that drops to zero and back up again.
     * To keep the graphs nice and clean, try to identify this case and don't use zero values if the
     * previous value was greater than zero.
     * @param batteryLevel the battery level reported by the device
     * @return the filtered battery level
     */
    private int filterErroneousBatteryValues(int batteryLevel) {
        // Preferences here are read and written through the application context from
        // DittoApplication, not through mContext.
        Context context = DittoApplication.getAppContext();
        int lastKnownBattery = DittoPreferences.getLastKnownBatteryLevel(context);

        // Example: with 80 stored, a reported 0 returns 80 and leaves the stored value and
        // timestamp untouched. A reported 0 with 0 stored is accepted, and any nonzero reading
        // replaces the stored value.
        if (batteryLevel == 0 && lastKnownBattery > 0) {
            LogHelper.logD(TAG, "Last known battery [" + lastKnownBattery +
                    "], current battery [0]. Using last known value.");
            // keep lastKnownBattery as is
        } else {
            // store current battery level for future comparison
            DittoPreferences.setLastKnownBatteryLevel(context, batteryLevel);
            // store current timestamp for 'time since' display
            long now = System.currentTimeMillis();
            DittoPreferences.setLastKnownBatteryTimestamp(context, now);
            lastKnownBattery = batteryLevel;
        }
        return lastKnownBattery;
    }

    public void extractAndNotifyDeviceInfo(String deviceInfo) {
        try {
            // The offsets assume the three-character "XX " layout built in parseDittoData, so byte
            // n starts at 3n. Major is byte 2, minor byte 3, soft device byte 4 and bootloader
            // byte 5, and the label spans bytes 6 and 7 with their separating space. Input shorter
            // than twelve bytes, which isDittoInSync also needs, throws
            // StringIndexOutOfBoundsException; this catch does not handle it, so it propagates to
            // the caller.
            int deviceVersionMajor = Integer.parseInt(deviceInfo.substring(6, 8), HEXADECIMAL_RADIX);
            int deviceVersionMinor = Integer.parseInt(deviceInfo.substring(9, 11), HEXADECIMAL_RADIX);
            int bootLoaderVersion = Integer.parseInt(deviceInfo.substring(15, 17), HEXADECIMAL_RADIX);

            int softDeviceVersion = Integer.parseInt(deviceInfo.substring(12, 14), HEXADECIMAL_RADIX);
            String softDeviceReleaseVersionLabel = deviceInfo.substring(18, 23);
            LogHelper.logD(TAG, "DeviceVersion : " + deviceVersionMajor + "." + deviceVersionMinor);
            LogHelper.logD(TAG, "Soft device release label : " + softDeviceReleaseVersionLabel);

            final CentralConnectionGateway centralConnectionGateway = getCentralConnectionGateway();
            if(centralConnectionGateway != null) {
                centralConnectionGateway.onDeviceInfoReceived(getDevice(), deviceVersionMajor,
                        deviceVersionMinor, softDeviceVersion, softDeviceReleaseVersionLabel,
                        bootLoaderVersion, isDittoInSync(deviceInfo));
            }
        } catch (NumberFormatException e) {
            LogHelper.logD(TAG, "Could not parse the info in integer from hex string - "
                    + deviceInfo);
        }
    }
    /**
     * The NumberFormatException catch does not cover the comparison; a short string fails with
     * StringIndexOutOfBoundsException from getDeviceHash instead.
     */
    public void extractRevisionAndSync(String deviceInfo) {
        try {
            // Check whether the Ditto is synced
            boolean isSynced = isDittoInSync(deviceInfo);
            if(isSynced) {
                LogHelper.logD(TAG, "Ditto properties are already in sync");
            } else {
                LogHelper.logD(TAG, "The current hash is different, sync properties");
                DittoBluetoothDevice dittoDevice = getDevice();
                if(dittoDevice != null) {
                    LogHelper.logD(TAG, "Syncing device properties");
                    // Only an out-of-sync hash triggers syncDeviceProperties; the new hash is not
                    // saved here.
                    dittoDevice.syncDeviceProperties();
                }
            }
        } catch (NumberFormatException e) {
            LogHelper.logD(TAG, "Could not parse the info in integer from hex string - "
                    + deviceInfo);
        }
    }

    /**
     * Compares the stored hash text with the 11-character hash cut from the current revision
     * string; both are in the spaced hex form.
     */
    public boolean isDittoInSync(String deviceInfo) {
        //Get the Old Hash
        String oldHash = DittoPreferences.getDeviceRevisionInfo(mContext);
        String currentHash = getDeviceHash(deviceInfo);
        LogHelper.logD(TAG, "Old hash " + oldHash);
        LogHelper.logD(TAG, "Current hash " + currentHash);
        if(oldHash.equals(currentHash)) {
            LogHelper.logD(TAG, "The current hash is same as the old hash");
            return true;
        } else {
            LogHelper.logD(TAG, "Revision is NOT in sync");
            return false;
        }
    }

    private String getDeviceHash(String deviceInfo) {
        // Characters 24 to 34 are bytes 8 through 11 in the "XX " layout, kept with their spaces;
        // revision data shorter than twelve bytes throws StringIndexOutOfBoundsException.
        return deviceInfo.substring(24, 35);
    }
}
