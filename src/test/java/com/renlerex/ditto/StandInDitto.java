package com.renlerex.ditto;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A stand-in for the Ditto wearable (a device, not rebuilt), on Robolectric's Bluetooth shadows.
 * It offers the GATT services the app's code looks for, answers reads of
 * battery, revision and serial from the values it is given, answers each write with the write
 * callback and records every packet the app writes, in order. It advertises when asked, and after
 * the OTA byte it drops the link and comes back as a device in DFU mode named "dfu". While away (out
 * of range) it answers no connection attempt.
 */
public final class StandInDitto {

    public static final UUID DITTO_SERVICE = uuid("4AB97A4C");
    public static final UUID PATTERNS = uuid("4AB97A4D");
    public static final UUID VIBRATE = uuid("4AB97A4F");
    public static final UUID OTA = uuid("4AB97A50");
    public static final UUID ENABLES = uuid("4AB97A51");
    public static final UUID TIMER = uuid("4AB97A52");
    public static final UUID REVISION = uuid("4AB97A53");
    private static final UUID HOTLIST = uuid("4AB97A4E");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    private static final UUID INFO_SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    private static final UUID SERIAL = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");

    /** One packet the app wrote: the characteristic and its bytes. */
    public static final class Write {
        public final UUID uuid;
        public final byte[] bytes;

        Write(UUID uuid, byte[] bytes) {
            this.uuid = uuid;
            this.bytes = bytes;
        }
    }

    public final BluetoothDevice device;
    public final List<Write> writes = new ArrayList<>();
    public int battery = 80;
    public int firmwareMajor = 1;
    public int firmwareMinor = 229;
    public String serial = "DT0001";
    public boolean dfuMode;
    /** Out of range: the app's connection attempts get no answer while it is set. */
    public volatile boolean away;
    private BluetoothGatt mGatt;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public StandInDitto(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Ditto");
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    private static UUID uuid(String head) {
        return UUID.fromString(head + "-63F0-4C7A-85F0-AFB07CE65D41");
    }

    private synchronized void onConnect(BluetoothGatt gatt) {
        mGatt = gatt;
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Recorder(app));
        if (dfuMode) {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(DFU_SERVICE, 0));
        } else {
            BluetoothGattService ditto = new BluetoothGattService(DITTO_SERVICE, 0);
            for (UUID uuid : new UUID[] {PATTERNS, VIBRATE, OTA, ENABLES, TIMER, HOTLIST}) {
                ditto.addCharacteristic(characteristic(uuid, null));
            }
            byte[] revision = {0, 0, (byte) firmwareMajor, (byte) firmwareMinor, 7, 3, 0, (byte) 0x8C,
                    0x12, 0x34, 0x56, 0x78};
            ditto.addCharacteristic(characteristic(REVISION, revision));
            BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE, 0);
            BluetoothGattCharacteristic level = characteristic(BATTERY_LEVEL, new byte[] {(byte) battery});
            level.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            batteryService.addCharacteristic(level);
            BluetoothGattService info = new BluetoothGattService(INFO_SERVICE, 0);
            info.addCharacteristic(characteristic(SERIAL, serial.getBytes()));
            shadowOf(gatt).addDiscoverableService(ditto);
            shadowOf(gatt).addDiscoverableService(batteryService);
            shadowOf(gatt).addDiscoverableService(info);
        }
        if (away) {
            mGatt = null;
            return;
        }
        mMain.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        notifyAll();
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value);
        return c;
    }

    /**
     * Waits (real time, as the app connects from its own thread) until the app has opened a GATT
     * connection to this device, then lets the host run so the connection is reported.
     */
    public synchronized void awaitConnection(Host host) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (mGatt == null && System.currentTimeMillis() < end) {
            wait(50);
            host.run();
        }
        if (mGatt == null) {
            throw new AssertionError("the app did not connect to " + device.getAddress());
        }
        host.run();
    }

    public boolean connected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    /** The link drops, as when the wearable goes out of range. */
    public synchronized void drop() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Enters DFU mode (as after a broken update) or leaves it (once a DFU transfer completes). */
    public void setDfuMode(boolean dfu) {
        dfuMode = dfu;
        shadowOf(device).setName(dfu ? "dfu" : "Ditto");
    }

    /** The battery level the device reports from its next battery read on. */
    public synchronized void setBattery(int level) {
        battery = level;
        if (mGatt != null) {
            mGatt.getService(BATTERY_SERVICE).getCharacteristic(BATTERY_LEVEL).setValue(new byte[] {(byte) level});
        }
    }

    /** Shows this device to every scan the app has running. */
    public void advertise(int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        UUID uuid = dfuMode ? DFU_SERVICE : DITTO_SERVICE;
        ByteBuffer uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuidBytes.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        byte[] record = new byte[18];
        record[0] = 17;
        record[1] = 0x07;
        System.arraycopy(uuidBytes.array(), 0, record, 2, 16);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
        for (ScanCallback callback : new ArrayList<>(
                shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The packets written to one characteristic, in order. */
    public List<byte[]> writesTo(UUID uuid) {
        List<byte[]> out = new ArrayList<>();
        for (Write write : writes) {
            if (write.uuid.equals(uuid)) {
                out.add(write.bytes);
            }
        }
        return out;
    }

    /** Passes every callback on to the app's, recording writes; the OTA byte sends it to DFU mode. */
    private final class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        Recorder(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && Looper.myLooper() != Looper.getMainLooper()) {
                // The app's gatt.connect() after a drop, on its own thread: the device answers
                // later on the main looper, and not at all while away. It answers through the
                // shadow, which marks the link up again: the drop's report, which led to this
                // call, may have marked it down after the call began.
                if (!away) {
                    mMain.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
                    synchronized (StandInDitto.this) {
                        mGatt = gatt;
                        StandInDitto.this.notifyAll();
                    }
                }
                return;
            }
            synchronized (StandInDitto.this) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && mGatt == gatt) {
                    mGatt = null;
                }
            }
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            mApp.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            writes.add(new Write(c.getUuid(), c.getValue().clone()));
            mApp.onCharacteristicWrite(gatt, c, status);
            if (c.getUuid().equals(OTA)) {
                dfuMode = true;
                shadowOf(device).setName("dfu");
                mMain.post(StandInDitto.this::drop);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            mApp.onDescriptorWrite(gatt, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            mApp.onCharacteristicChanged(gatt, c);
        }
    }
}
