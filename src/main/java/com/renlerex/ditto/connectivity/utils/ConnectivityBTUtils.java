/*
 * Static helpers reach the platform Bluetooth service through a Context. The manager is fetched
 * first and the adapter comes from it, and the on-state check and the last-known-device lookup
 * both go through that adapter, giving false or null when no manager or adapter is available. The
 * last device address comes from DittoPreferences, and a device counts as DEVICE_NAME_DFU when its
 * name matches that constant, ignoring case.
 */
package com.renlerex.ditto.connectivity.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renlerex.ditto.data.preferences.DittoPreferences;

import java.util.List;

public class ConnectivityBTUtils
{

	private static final String DEVICE_NAME_DFU = "dfu";

	public static boolean isBluetoothLeSupported(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	@Nullable
	public static BluetoothAdapter getBluetoothAdapter(Context context) {
		BluetoothManager manager = getBluetoothManager(context);
		if (manager != null) {
			return manager.getAdapter();
		}
		else {
			return null;
		}
	}

	@Nullable
	public static BluetoothManager getBluetoothManager(Context context) {
		return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	@Nullable
	public static List<BluetoothGattService> getSupportedGattServices(BluetoothGatt gattObject) {
		return gattObject == null ? null : gattObject.getServices();
	}

	public static boolean isBluetoothOn(Context context) {
		BluetoothAdapter bluetoothAdapter = ConnectivityBTUtils.getBluetoothAdapter(context);
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	public static BluetoothDevice getLastKnownBTDevice(Context context) {
		String savedAddress = DittoPreferences.getLastKnownAddress(context);
		// A null or empty saved address returns null before the adapter is touched, because
		// BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a string that is
		// not a valid hardware address.
		if (TextUtils.isEmpty(savedAddress)) {
			return null;
		}

		final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
		return bluetoothAdapter != null ? bluetoothAdapter.getRemoteDevice(savedAddress) : null;

	}


	public static boolean isDittoDfuDevice(BluetoothDevice device) {
		// Calling equalsIgnoreCase on the constant keeps a device whose getName returns null from
		// throwing; that case, like a null device, yields false.
		return device == null ? false : DEVICE_NAME_DFU.equalsIgnoreCase(device.getName());
	}
}
