/*
 * Pairs a Bluetooth device with an rssi value, both held in public final fields set once by the
 * constructor.
 */
package com.renlerex.ditto.onboarding;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

/**
 * Wrapper of Bluetooth device
 */
public final class BluetoothDeviceWrapper {
    public final BluetoothDevice device;
    /**
     * Stored exactly as passed in; no range check is made.
     */
    public final int rssi;

    /**
     * constructor
     * @param device
     * @param rssi
     */
    public BluetoothDeviceWrapper(@NonNull final BluetoothDevice device, final int rssi) {
        this.device = device;
        this.rssi = rssi;
    }
}
