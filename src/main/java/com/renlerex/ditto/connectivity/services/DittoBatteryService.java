/*
 * Wraps the battery GATT service: the constructor locates the battery-level characteristic, after
 * which readBattery requests a single read and setBatteryNotification subscribes to changes, both
 * through the caller's BluetoothGatt. Results arrive asynchronously through the GATT callback, so
 * the boolean returns only say whether the request was started.
 */
package com.renlerex.ditto.connectivity.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.renlerex.ditto.connectivity.DittoBLEConstants;
import com.renlerex.ditto.log.LogHelper;

import java.util.List;
import java.util.UUID;

public class DittoBatteryService extends DittoBLEService {
    private static final String TAG = DittoBatteryService.class.getSimpleName();


    public BluetoothGattCharacteristic mBatteryLevelCharacteristic;


    public DittoBatteryService(BluetoothGattService service) {
        super(service);
        LogHelper.logD(TAG, "Found battery level service");

        // Runs after super() so the stored service is available; a service without the battery
        // characteristic leaves the field null.
        initCharacteristics();
    }

    @Override
    public UUID getServiceUUID() {
        return null;
    }

    @Override
    public String getServiceName() {
        return null;
    }

    @Override
    public void initCharacteristics() {
        /**
         * Battery service characteristics
         */
        List<BluetoothGattCharacteristic> gattCharacteristics = getCharacteristics();
        // There is no break, so if several characteristics match, the last one wins.
        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
            UUID charUUID = gattCharacteristic.getUuid();
            if (charUUID.compareTo(DittoBLEConstants.UUID_BATTERY_CHARACTERISTIC) == 0) {
                mBatteryLevelCharacteristic = gattCharacteristic;
                LogHelper.logD(TAG, "Found battery level characteristic");
            }
        }
    }

    @Override
    public boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        return false;
    }

    public boolean readBattery(BluetoothGatt gatt) {
        boolean status = false;
        // Returns false without touching gatt when the characteristic was not found.
        if(mBatteryLevelCharacteristic == null) {
            LogHelper.logD(TAG, "Characteristic not found: Battery level");
        } else {
            LogHelper.logD(TAG, "Getting battery from ditto");
            status =  gatt.readCharacteristic(mBatteryLevelCharacteristic);
        }
        return status;
    }

    public boolean setBatteryNotification(BluetoothGatt gatt) {
        // Enabling notification locally is not enough; writing ENABLE_NOTIFICATION_VALUE to the
        // client characteristic configuration descriptor asks the peripheral to send
        // notifications. The characteristic must have been found first, since it is not checked
        // for null here.
        gatt.setCharacteristicNotification(mBatteryLevelCharacteristic, true);
        BluetoothGattDescriptor descriptor = mBatteryLevelCharacteristic.getDescriptor(UUID.fromString(DittoBLEConstants.CLIENT_CHARACTERISTIC_CONFIG));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    @Override
    public boolean areCharacteristicsDiscovered() {
        return mBatteryLevelCharacteristic != null;
    }
}
