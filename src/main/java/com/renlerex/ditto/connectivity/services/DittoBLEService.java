/*
 * Base for wrappers around one discovered GATT service. The constructor stores the service, and
 * each subclass scans its characteristics through getCharacteristics in initCharacteristics. Each
 * subclass then reports through areCharacteristicsDiscovered whether the characteristics it needs
 * were found.
 */
package com.renlerex.ditto.connectivity.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

public abstract class DittoBLEService {
    private static final String TAG = DittoBLEService.class.getSimpleName();

    /**
     * Set once by the constructor and read by getCharacteristics.
     */
    BluetoothGattService mBluetoothGattService;

    public DittoBLEService(BluetoothGattService service) {
        mBluetoothGattService = service;
    }

    public abstract String getServiceName();

    public abstract UUID getServiceUUID();

    List<BluetoothGattCharacteristic> getCharacteristics() {
        return mBluetoothGattService.getCharacteristics();
    }

    public abstract void initCharacteristics();

    public abstract boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data);

    public abstract boolean areCharacteristicsDiscovered();
}
