/*
 * Holds the Bundle keys used in service messages and the status and device-message enums. It also
 * holds one rule, isInvalidDeviceStatus, which rejects statuses that only make sense while a
 * device link is up.
 */
package com.renlerex.ditto.service;

public class ServiceMessageConstants {
    /**
     * Each key's value is its own name, so any code using these same constants can read a Bundle
     * written with them.
     */
    public static final String KEY_BT_DITTO_DEVICE = "KEY_BT_DITTO_DEVICE";
    public static final String KEY_BT_DITTO_DEVICE_RSSI = "KEY_BT_DITTO_DEVICE_RSSI";
    public static final String KEY_BT_DITTO_RSSI = "KEY_BT_DITTO_RSSI";
    public static final String KEY_DEVICE_MESSAGE_TYPE = "KEY_DEVICE_MESSAGE_TYPE";
    public static final String KEY_DITTO_STATUS = "KEY_DITTO_STATUS";
    public static final String KEY_DITTO_STATUS_EXTRA_DATA = "KEY_DITTO_STATUS_EXTRA_DATA";
    public static final String KEY_DITTO_TIMER_TYPE = "KEY_DITTO_TIMER_TYPE";
    public static final String KEY_DITTO_TIMER_MESSAGE = "KEY_DITTO_TIMER_MESSAGE";
    public static final String KEY_DITTO_UPDATE_STATUS = "KEY_DITTO_UPDATE_STATUS";
    public static final String KEY_SYNC_STATUS = "KEY_SYNC_STATUS";
    public static final String KEY_IS_DITTO_IN_SYNC = "KEY_IS_DITTO_IN_SYNC";
    public static final String KEY_IS_USER_INIT = "KEY_IS_USER_INIT";

    /**
     * Returns true only when the device is not connected and the status is one of the seven listed
     * first; a connected device always gives false. Example: BATTERY_LOW while disconnected gives
     * true, BATTERY_LOW while connected gives false, and STATUS_OK while disconnected gives false.
     * A null status with a disconnected device throws NullPointerException from the switch.
     */
    public static boolean isInvalidDeviceStatus(DittoStatusType statusType, boolean isDeviceConnected) {
        if (!isDeviceConnected) {
            switch (statusType) {
                case BT_COMMUNICATING:
                case BT_COMMUNICATING_RESET:
                case BATTERY_LOW:
                case BATTERY_WARNING:
                case DND_TIMER_EXPIRED:
                case ALARM_EXPIRED:
                case TIMER_EXPIRED:
                    return true;

                // These ten cases and the seven above cover all seventeen DittoStatusType values.
                // A newly added value falls through to false unless it is listed.
                case STATUS_OK:
                case BT_CONNECTING:
                case BT_ERROR_CONNECTING:
                case BT_COMMUNICATING_MAJOR:
                case BT_COMMUNICATING_UPGRADE:
                case NETWORK_COMMUNICATING:
                case NETWORK_UNAVAILABLE:
                case STATUS_DISCONNECTED:
                case STATUS_WARNING:
                case UPDATE_AVAILABLE:
                    break;
            }
        }

        return false;
    }

    public enum DittoStatusType {
        STATUS_OK,
        STATUS_DISCONNECTED,
        STATUS_WARNING,
        NETWORK_UNAVAILABLE,
        NETWORK_COMMUNICATING,
        BT_ERROR_CONNECTING,
        BT_CONNECTING,
        BT_COMMUNICATING,
        BT_COMMUNICATING_MAJOR,
        BT_COMMUNICATING_UPGRADE,
        BT_COMMUNICATING_RESET,
        TIMER_EXPIRED,
        ALARM_EXPIRED,
        DND_TIMER_EXPIRED,
        BATTERY_WARNING,
        BATTERY_LOW,
        UPDATE_AVAILABLE,
    }

    public enum DeviceMessageType {
        BATTERY,
        OTHERS
    }
}
