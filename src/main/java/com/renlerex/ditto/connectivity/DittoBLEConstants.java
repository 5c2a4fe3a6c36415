/*
 * Turns fixed UUID strings, kept in the nested DittoGattAttributes, into java.util.UUID constants
 * for the Ditto services and characteristics. All of them are parsed with UUID.fromString when the
 * class is first loaded. A malformed string would throw there, and the class would then fail to
 * initialize. CentralDiscoveryManager builds its scan filters from UUID_DITTO_SERVICE and
 * UUID_DITTO_DFU_SERVICE.
 */
package com.renlerex.ditto.connectivity;

import java.util.UUID;

public class DittoBLEConstants {

    /**
     * Kept as a string, not parsed into a UUID, and it repeats the value in DittoGattAttributes.
     * It has the standard Bluetooth base-UUID form for the 16-bit value 0x2902, the Client
     * Characteristic Configuration descriptor.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    // service and characteristic UUIDs
    public static final UUID UUID_DITTO_SERVICE = UUID.fromString(DittoGattAttributes.kDittoServiceUUIDString);
    /**
     * This and UUID_DITTO_SERVICE are the two service UUIDs that the discovery scan filters on.
     */
    public static final UUID UUID_DITTO_DFU_SERVICE = UUID.fromString(DittoGattAttributes.kDittoDfuServiceUUIDString);
    /**
     * This and the next constant are the standard Bluetooth Battery Service (0x180F) and Battery
     * Level characteristic (0x2A19), written in the 128-bit base-UUID form.
     */
    public static final UUID UUID_DITTO_BATTERY_SERVICE = UUID.fromString(DittoGattAttributes.kBatteryServiceUUIDString);
    public static final UUID UUID_BATTERY_CHARACTERISTIC = UUID.fromString(DittoGattAttributes.kBatteryLevelCharacteristicUUIDString);
    /**
     * Each Ditto characteristic UUID shares the service UUID's trailing groups and differs only in
     * the first group. They count up from 4AB97A4D to 4AB97A53, after the service's 4AB97A4C.
     */
    public static final UUID UUID_PATTERN_CHARACTERISTIC = UUID.fromString(DittoGattAttributes.kDittoPatternListCharacteristicUUIDString);
    public static final UUID UUID_HOTLIST_CHARACTERISTIC = UUID.fromString(DittoGattAttributes.kDittoHotListCharacteristicUUIDString);
    public static final UUID UUID_TEST_CHARACTERISTIC = UUID.fromString(DittoGattAttributes.kDittoTestVibrationCharacteristicUUIDString);
    public static final UUID UUID_OTA_CHARACTERISTIC = UUID.fromString(DittoGattAttributes.kDittoOTACharacteristicUUIDString);
    public static final UUID UUID_ENABLES_CHARACTERISTIC = UUID.fromString(DittoGattAttributes.kDittoEnablesListCharacteristicUUIDString);
    public static final UUID UUID_TIMER_CHARACTERISTIC = UUID.fromString(DittoGattAttributes.kDittoTimerCharacteristicUUIDString);
    public static final UUID UUID_REVISION_CHARACTERISTIC = UUID.fromString(DittoGattAttributes.kDittoRevisionCharacteristicUUIDString);
    /**
     * The standard Device Information service (0x180A) and its Serial Number String characteristic
     * (0x2A25), again in base-UUID form.
     */
    public static final UUID UUID_DITTO_SERIAL_SERVICE = UUID.fromString(DittoGattAttributes.kDittoSerialServiceUUIDString);
    public static final UUID UUID_SERIAL_CHARACTERISTIC = UUID.fromString(DittoGattAttributes.kSerialCharacteristicUUIDString);

    /**
     * Package-private, so code outside the package sees only the parsed UUID constants above.
     */
    static class DittoGattAttributes {
        static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

        // service UUIDs
        static final String kDittoServiceUUIDString = "4AB97A4C-63F0-4C7A-85F0-AFB07CE65D41";
        /**
         * Lowercase, unlike the Ditto strings. UUID.fromString accepts either case, and UUID
         * equality compares the parsed values, so case does not affect matching.
         */
        static final String kDittoDfuServiceUUIDString = "00001530-1212-efde-1523-785feabcd123";
        static final String kBatteryServiceUUIDString = "0000180F-0000-1000-8000-00805f9b34fb";

        static final String kBatteryLevelCharacteristicUUIDString = "00002A19-0000-1000-8000-00805f9b34fb";
        static final String kDittoPatternListCharacteristicUUIDString = "4AB97A4D-63F0-4C7A-85F0-AFB07CE65D41";
        static final String kDittoHotListCharacteristicUUIDString = "4AB97A4E-63F0-4C7A-85F0-AFB07CE65D41";
        static final String kDittoTestVibrationCharacteristicUUIDString = "4AB97A4F-63F0-4C7A-85F0-AFB07CE65D41";
        static final String kDittoOTACharacteristicUUIDString = "4AB97A50-63F0-4C7A-85F0-AFB07CE65D41";
        static final String kDittoEnablesListCharacteristicUUIDString = "4AB97A51-63F0-4C7A-85F0-AFB07CE65D41";
        static final String kDittoTimerCharacteristicUUIDString = "4AB97A52-63F0-4C7A-85F0-AFB07CE65D41";
        static final String kDittoRevisionCharacteristicUUIDString = "4AB97A53-63F0-4C7A-85F0-AFB07CE65D41";
        static final String kDittoSerialServiceUUIDString = "0000180a-0000-1000-8000-00805f9b34fb";
        static final String kSerialCharacteristicUUIDString = "00002a25-0000-1000-8000-00805f9b34fb";
    }
}
