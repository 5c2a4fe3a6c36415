/*
 * Defines the GATT events a connection passes to its communication handler (service discovery,
 * characteristic read, write and change, descriptor write) and the getters for the service
 * wrappers built during discovery.
 */
package com.renlerex.ditto.connectivity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.renlerex.ditto.connectivity.services.DittoBatteryService;
import com.renlerex.ditto.connectivity.services.DittoSerialService;
import com.renlerex.ditto.connectivity.services.DittoVibrationService;

public interface IDittoCommunicationHandler {
    void onServicesDiscovered(BluetoothGatt gatt, int status);
    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    /**
     * In DittoCommunicationHandler these getters return null until a service with the matching
     * UUID has been discovered.
     */
    DittoVibrationService getVibrationService();
    DittoBatteryService getBatteryService();

    DittoSerialService getSerialService();
}
