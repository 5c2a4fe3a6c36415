/*
 * Wraps the main Ditto GATT service: the constructor sorts its characteristics into public fields
 * by UUID, writeCharacteristic sends bytes to whichever of those fields the caller passes, and
 * readRevision starts a read of the revision characteristic. areCharacteristicsDiscovered tells
 * callers whether the six characteristics needed for commands were all present, so it should be
 * checked before writes that pass these fields.
 */
package com.renlerex.ditto.connectivity.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.renlerex.ditto.connectivity.DittoBLEConstants;
import com.renlerex.ditto.log.LogHelper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DittoVibrationService extends DittoBLEService {
    private static final String TAG = DittoVibrationService.class.getSimpleName();

    /* For Ditto Communication peripherals */
    public BluetoothGattCharacteristic mBatteryLevelCharacteristic;
    /**
     * Each field stays null when the service lacks that UUID; callers read the fields directly to
     * choose a target for writeCharacteristic.
     */
    public BluetoothGattCharacteristic mEnablesCharacteristic;
    public BluetoothGattCharacteristic mHotlistCharacteristic;
    public BluetoothGattCharacteristic mOtaCharacteristic;
    public BluetoothGattCharacteristic mPatternCharacteristic;
    public BluetoothGattCharacteristic mRevisionCharacteristic;
    public BluetoothGattCharacteristic mTimerCharacteristic;
    public BluetoothGattCharacteristic mVibrationCharacteristic;


    public DittoVibrationService(BluetoothGattService service) {
        super(service);
        // Called after super() so getCharacteristics can use the stored service.
        initCharacteristics();
    }

    @Override
    public String getServiceName() {
        return null;
    }

    @Override
    public UUID getServiceUUID() {
        return null;
    }

    @Override
    public void initCharacteristics() {

        /**
         * vibration service characteristics
         */
        List<BluetoothGattCharacteristic> gattCharacteristics = getCharacteristics();
        // The loop does not break, so every characteristic is checked and a repeated UUID
        // overwrites the earlier match. Characteristics with unknown UUIDs are ignored.
        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
            UUID charUUID = gattCharacteristic.getUuid();
            if (charUUID.compareTo(DittoBLEConstants.UUID_BATTERY_CHARACTERISTIC) == 0) {
                mBatteryLevelCharacteristic = gattCharacteristic;

            } else if (charUUID.compareTo(DittoBLEConstants.UUID_ENABLES_CHARACTERISTIC) == 0) {
                mEnablesCharacteristic = gattCharacteristic;

            } else if (charUUID.compareTo(DittoBLEConstants.UUID_HOTLIST_CHARACTERISTIC) == 0) {
                mHotlistCharacteristic = gattCharacteristic;

            } else if (charUUID.compareTo(DittoBLEConstants.UUID_OTA_CHARACTERISTIC) == 0) {
                mOtaCharacteristic = gattCharacteristic;

            } else if (charUUID.compareTo(DittoBLEConstants.UUID_PATTERN_CHARACTERISTIC) == 0) {
                mPatternCharacteristic = gattCharacteristic;

            } else if (charUUID.compareTo(DittoBLEConstants.UUID_REVISION_CHARACTERISTIC) == 0) {
                mRevisionCharacteristic = gattCharacteristic;

            } else if (charUUID.compareTo(DittoBLEConstants.UUID_TEST_CHARACTERISTIC) == 0) {
                // The test characteristic UUID is the one bound to mVibrationCharacteristic.
                mVibrationCharacteristic = gattCharacteristic;
                LogHelper.logD(TAG, "mVibrationCharacteristic found");

            } else if (charUUID.compareTo(DittoBLEConstants.UUID_TIMER_CHARACTERISTIC) == 0) {
                mTimerCharacteristic = gattCharacteristic;

            }
        }
    }

    @Override
    public boolean writeCharacteristic(BluetoothGatt gatt,
                                       BluetoothGattCharacteristic characteristic, byte[] data) {

        // Logged before the null check, so a null characteristic is logged as null.
        LogHelper.logD(TAG, "Write data: " + characteristic + "  ::  " + Arrays.toString(data));

        boolean status = false;
        // A null characteristic, such as a field that was never discovered, yields false without a
        // write.
        if(characteristic == null) {
            LogHelper.logD(TAG, "Characteristic not found");
        } else {
            characteristic.setValue(data);
            // OTA and test writes use write-without-response, so the peripheral sends no
            // acknowledgement. Every other characteristic uses the default write type, which waits
            // for one.
            if (    (characteristic.getUuid().compareTo(DittoBLEConstants.UUID_OTA_CHARACTERISTIC) == 0) ||
                    (characteristic.getUuid().compareTo(DittoBLEConstants.UUID_TEST_CHARACTERISTIC) == 0)) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            } else {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
            // Returns whether the write was started; completion is reported later through the GATT
            // callback.
            status = gatt.writeCharacteristic(characteristic);
        }
        return status;
    }

    public boolean readRevision(BluetoothGatt gatt) {
        boolean status = false;
        // Returns false when the revision characteristic was not found, without calling gatt.
        if(mRevisionCharacteristic == null) {
            LogHelper.logD(TAG, "Characteristic not found: Revision characteristic");
        } else {
            LogHelper.logD(TAG, "Getting revision from ditto " + mRevisionCharacteristic.getUuid());
            status = gatt.readCharacteristic(mRevisionCharacteristic);
        }
        return status;
    }

    @Override
    public boolean areCharacteristicsDiscovered() {
        // Battery level and hotlist are not required; for example, a service missing only the
        // hotlist still counts as discovered, but one missing the timer does not.
        return mVibrationCharacteristic != null &&
                mRevisionCharacteristic != null &&
                mTimerCharacteristic != null &&
                mOtaCharacteristic != null &&
                mEnablesCharacteristic != null &&
                mPatternCharacteristic != null;
    }
}
