/*
 * Wraps the serial-number GATT service: the constructor finds the serial characteristic, and
 * readSerial starts a read of it through the caller's BluetoothGatt, returning whether the read
 * was started.
 */
package com.renlerex.ditto.connectivity.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.renlerex.ditto.connectivity.DittoBLEConstants;
import com.renlerex.ditto.log.LogHelper;

import java.util.List;
import java.util.UUID;

public class DittoSerialService extends DittoBLEService {
    private static final String TAG = DittoSerialService.class.getSimpleName();


    /**
     * Null until initCharacteristics finds a match, and stays null if the service lacks it.
     */
    private BluetoothGattCharacteristic mSerialCharacteristic;

    public DittoSerialService(BluetoothGattService service) {
        super(service);
        LogHelper.logD(TAG, "Found serial service");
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
        List<BluetoothGattCharacteristic> gattCharacteristics = getCharacteristics();
        // Stops at the first matching characteristic, so a duplicate UUID later in the list is
        // ignored.
        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
            UUID charUUID = gattCharacteristic.getUuid();
            if (charUUID.compareTo(DittoBLEConstants.UUID_SERIAL_CHARACTERISTIC) == 0) {
                mSerialCharacteristic = gattCharacteristic;
                LogHelper.logD(TAG, "Found serial characteristic");
                break;
            }
        }
    }

    @Override
    public boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        return false;
    }

    public boolean readSerial(@NonNull BluetoothGatt gatt) {
        boolean status = false;
        // Returns false without calling gatt when the characteristic is missing. Otherwise it
        // returns what readCharacteristic reports, which is whether the request was started, not
        // the value read.
        if(mSerialCharacteristic == null) {
            LogHelper.logD(TAG, "Characteristic not found: Serial number");
        } else {
            LogHelper.logD(TAG, "Getting serial number from ditto");
            status = gatt.readCharacteristic(mSerialCharacteristic);
        }
        return status;
    }

    @Override
    public boolean areCharacteristicsDiscovered() {
        // Only the serial characteristic is needed for this service to count as ready.
        return mSerialCharacteristic != null;
    }
}
