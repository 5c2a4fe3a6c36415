/*
 * Process-wide static record of the connected device: connection flag, battery level, firmware,
 * bootloader and soft device versions, and the pending update file. Connection callbacks and
 * setters write these plain static fields, and getters fall back to a stored last-known version or
 * to placeholder values. Update decisions parse the firmware version and compare it against two
 * thresholds. They compare the parsed soft device codes against the latest major and minor codes
 * at the bottom of the class. The fields are accessed without any locking.
 */
package com.renlerex.ditto.device;

import android.content.Context;

import com.renlerex.ditto.R;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.upgrade.UpgradeUtils;
import com.renlerex.ditto.utils.ConversionUtils;
import com.renlerex.ditto.utils.DeviceUtils;

import java.util.HashMap;

public class DittoDevice {

    private final static String TAG = DittoDevice.class.getSimpleName();

    /**
     * Maps full soft device code strings, in the same "XX YY" form that setSoftDeviceVersionCode
     * parses, to display numbers. Codes not in the map fall back to the main version number.
     */
    private static HashMap<String,Double> SOFT_DEVICE_RELEASE_LABELS = new HashMap<>();

    static {
        SOFT_DEVICE_RELEASE_LABELS.put("5A 00",7.1);
        SOFT_DEVICE_RELEASE_LABELS.put("63 00",7.3);
    }

    /**
     * After this, getUpdate returns null until setCurrentUpdate is called again.
     */
    public static void clearUpdateData() {
        mDetails = null;
    }

    // Firmware below this level needs the special update
    private static final double MIN_SPECIAL_UPDATE_FW_LEVEL = 0.82;

    // Minimum firmware level for soft device updates
    private static final double MIN_SD_UPDATE_FW_LEVEL = 0.95;

    /**
     * The FileDetails object that needs to be downloaded and updated onto the device.
     */
    private static UpgradeUtils.FileDetails mDetails;

    public static UpgradeUtils.FileDetails getUpdate() {
        return mDetails;
    }

    public static void setCurrentUpdate(UpgradeUtils.FileDetails details) {
        mDetails = details;
    }

    // Vars to identify device status...
    private static boolean isConnected = false;
    /**
     * 99 is the placeholder until a reading arrives, and onDeviceDisconnected puts it back.
     */
    private static int batteryLevel = 99;
    private static String dittoVersion = null;
    private static String dittoBootloaderVersion = null;
    private static int dittoSoftDeviceVersionMajorCode = 0;
    private static int dittoSoftDeviceVersionMinorCode = 0;
    private static int dittoSoftDeviceMainVersion = 0;
    /**
     * Placeholder in the same "XX YY" form that setSoftDeviceVersionCode parses;
     * onDeviceDisconnected restores it.
     */
    private static String dittoSoftDeviceFullVersionCode = "00 00";

    public static void setBattery(int battery) {
        LogHelper.logD(TAG, "Setting battery level to " + battery);
        batteryLevel = battery;
    }

    public static int getBatteryLevel() {
        return batteryLevel;
    }
    public static void setDeviceVersion(String version) {
        LogHelper.logD(TAG, "Setting device Info to " + version);
        dittoVersion = version;
    }

    /**
     * Filled lazily from the stored last-known version when nothing was set this session. A stored
     * value equal to the default device info string resource is ignored. The method returns "0"
     * while the version is still unknown, so callers never get null.
     */
    public static String getDittoVersion() {
        if(dittoVersion == null) {
            Context context = DittoApplication.getAppContext();
            if(context != null) {
                String version = DittoPreferences.getLastKnownDeviceVersion(context);
                if(version != null && !context.getString(R.string.default_device_info).equals(version))
                    dittoVersion = version;
            }
        }
        return (dittoVersion != null ? dittoVersion : "0");
    }

    public static void setBootloaderVersion(String bootloaderVersion) {
        LogHelper.logD(TAG, "Setting bootloader to " + bootloaderVersion);
        dittoBootloaderVersion = bootloaderVersion;
    }

    public static String getDittoBootloaderVersion() {
        return dittoBootloaderVersion;
    }

    public static void setSoftDeviceVersionCode(String version) {
        LogHelper.logD(TAG, "Setting soft device Info to " + version);
        dittoSoftDeviceFullVersionCode = version;
        // Expects a hex pair, a space and a second hex pair. The first pair becomes the minor code
        // and the text from index 3 becomes the major code. For example, "63 00" gives minor 0x63
        // = 99 and major 0. A shorter string makes substring throw, and non-hex text makes
        // parseInt throw NumberFormatException.
        dittoSoftDeviceVersionMinorCode = Integer.parseInt(dittoSoftDeviceFullVersionCode.substring(0,2),16);
        dittoSoftDeviceVersionMajorCode = Integer.parseInt(dittoSoftDeviceFullVersionCode.substring(3),16);
    }

    public static void setSoftDeviceMainVersion(int version) {
        dittoSoftDeviceMainVersion = version;
    }

    public static String getSoftDeviceDisplayLabel() {
        // For example, "5A 00" gives "7.1". After a disconnect the code is "00 00", which is not
        // in the map, so the main version 0 is shown as "0".
        Double digitsLabel = SOFT_DEVICE_RELEASE_LABELS.get(dittoSoftDeviceFullVersionCode);
        return (digitsLabel != null ? String.valueOf(digitsLabel): String.valueOf(dittoSoftDeviceMainVersion));
    }

    /**
     * dittoVersion, the parsed major and minor codes and the pending update are not reset here.
     * They keep their last values across a reconnect.
     */
    public static void onDeviceDisconnected() {
        isConnected = false;
        dittoSoftDeviceFullVersionCode = "00 00";
        dittoSoftDeviceMainVersion = 0;
        dittoBootloaderVersion = null;
        batteryLevel = 99;
    }

    public static void onDeviceConnected() {
        isConnected = true;
    }

    /**
     * On Marshmallow or later this always returns false. Otherwise it returns false if the update
     * file's firmware is below 0.95 or can't be parsed. It returns true if the device firmware is
     * below 0.95, and after that true if major is below 0, or major is 0 and minor is below 99.
     * For example, "5A 00" gives minor 90, so true; "63 00" gives minor 99, so false.
     */
    public static boolean isSoftDeviceUpdateNecessary(UpgradeUtils.FileDetails details) {
        boolean result = false;

        // Skip on Marshmallow and later
        if (!DeviceUtils.isAtleastMarshMellow()) {
            if (!isVersionSupportsSDUpdate(details)) {
                LogHelper.logD(TAG, "Online does not support soft device update, skipping");
            } else if (isSDUpdateMandatory()) {
                LogHelper.logD(TAG, "Compulsory soft device update is required as f/w is less than minimum");
                result = true;
            } else if (dittoSoftDeviceVersionMajorCode < LATEST_SOFT_DEVICE_MAJOR_CODE) {
                LogHelper.logD(TAG, "Major version less for this soft device " + dittoSoftDeviceVersionMajorCode);
                result = true;
            } else if (dittoSoftDeviceVersionMajorCode == LATEST_SOFT_DEVICE_MAJOR_CODE
                    && dittoSoftDeviceVersionMinorCode < LATEST_SOFT_DEVICE_MINOR_CODE) {
                LogHelper.logD(TAG, "Minor version less for this soft device " + dittoSoftDeviceVersionMinorCode);
                result = true;
            } else {
                LogHelper.logD(TAG, "Latest soft device version " + dittoSoftDeviceVersionMajorCode + " " + dittoSoftDeviceVersionMinorCode);
            }
        }
        return result;
    }

    public static boolean isSpecialUpdateNecessary() {
        try {
            // Uses getDittoVersion, so a still-unknown version is compared as "0". Any parse
            // exception is logged and the method answers false.
            return ConversionUtils.stringToDouble(getDittoVersion()) < MIN_SPECIAL_UPDATE_FW_LEVEL;
        }
        catch(Exception e) {
            LogHelper.logD(TAG, "Exception while parsing the version isSpecialUpdateNecessary "+e);
        }
        return false;
    }

    private static boolean isSDUpdateMandatory() {
        try {
            // Same pattern as isSpecialUpdateNecessary, but against the 0.95 soft device
            // threshold. It also answers false when the version can't be parsed.
            return ConversionUtils.stringToDouble(getDittoVersion()) < MIN_SD_UPDATE_FW_LEVEL;
        }
        catch(Exception e) {
            LogHelper.logD(TAG, "Exception while parsing the version isSpecialUpdateNecessary "+e);
        }
        return false;
    }

    public static boolean isVersionSupportsSDUpdate(UpgradeUtils.FileDetails details) {

        boolean result = false;

        try {
            if (details != null) {
                // Written as !(x < min), so a file version of exactly 0.95 counts as supporting
                // the update. A null details object or an unparsable fwVersion leaves the result
                // false.
                result = !(ConversionUtils.stringToDouble(details.fwVersion) < MIN_SD_UPDATE_FW_LEVEL);
            }
        }
        catch (Exception e) {
            LogHelper.logD(TAG, "Exception while parsing the version "+e);
        }

        return result;
    }

    // Soft Device Updater
    private final static int LATEST_SOFT_DEVICE_MAJOR_CODE = 0;
    /**
     * Major 0 and minor 99 match the "63 00" code, which is the 7.3 entry in the label map.
     */
    private final static int LATEST_SOFT_DEVICE_MINOR_CODE = 99;
}
