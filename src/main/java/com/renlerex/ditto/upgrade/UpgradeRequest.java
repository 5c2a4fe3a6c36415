package com.renlerex.ditto.upgrade;

import android.bluetooth.BluetoothDevice;

import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.upgrade.UpgradeUtils.FileDetails;

/**
 * Request of upgrade for a device. The request includes the details of the device
 * along with state details. This helps in identifying the states associated with multiple upgrade
 * requests.
 */

public class UpgradeRequest {
    private static final String TAG = UpgradeRequest.class.getSimpleName();

    /**
     * This is max time for which a DFU discovery is done in case the device does not show up.
     */
    public static final long MAX_DISCOVERY_TIMEOUT_IN_MS = 25000;

    /**
     * Type of upgrade requested.
     */
    private UpgradeRequestType mRequestType = UpgradeRequestType.NORMAL;

    /**
     * To maintain the state of the request.
     * Used to determine the next action and avoid executing actions for different upgrade
     * requests.
     */
    public enum UpgradeState {
        UPGRADE_REQUESTED,
        OTA_REQUEST_SENT,
        OTA_REQUEST_SUCCESS,
        DEVICE_DISCOVERY_STARTED,
        DEVICE_DFU_DISCOVERED,
        UPGRADE_DONE,
        UPGRADE_FAILED
    }

    /**
     * SPECIAL and REPAIR behave alike here: both add a special bootloader block.
     */
    public enum UpgradeRequestType {
        NORMAL,
        REPAIR,
        SPECIAL
    }

    /**
     * Each REQUEST stage leads to its START stage. Order: special bootloader, then soft device,
     * then firmware.
     */
    public enum UpgradeBlockState {
        UPGRADE_NONE,

        UPGRADE_SOFTDEVICE_REQUEST,         // needs upgrading of soft device
        UPGRADE_SOFTDEVICE_START,           // sd upgrade in progress

        UPGRADE_SPECIAL_BOOTLOADER_REQUEST, // needs upgrading of spl
        UPGRADE_SPECIAL_BOOTLOADER_START,   // spl upgrade in progress

        UPGRADE_FW_REQUEST,                 // needs upgrading of fw
        UPGRADE_FW_START,                   // fw upgrade in progress
    }

    private BluetoothDevice mDevice;
    private FileDetails mDetails;
    /**
     * Set only when the state becomes DEVICE_DISCOVERY_STARTED; read by isDiscoveryTimeout.
     */
    private long mDiscoveryStartedTimestamp;
    private UpgradeState mState = UpgradeState.UPGRADE_REQUESTED;
    private UpgradeBlockState mUpgradeBlockState = UpgradeBlockState.UPGRADE_NONE;

    private FileDetails mBootloaderFile;

    // optional file for if softdevice upgrade is required
    private FileDetails mSoftDeviceDetails;

    // optional file for if special bootloader upgrade is performed
    private FileDetails mBootloaderSpecialFile;

    /**
     * Defaults to a NORMAL request.
     */
    public UpgradeRequest (BluetoothDevice device, FileDetails details) {
        mDevice = device;
        mDetails = details;
    }

    public UpgradeRequest(BluetoothDevice device, FileDetails details, UpgradeRequestType requestType) {
        mDevice = device;
        mDetails = details;
        mRequestType = requestType;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public void setBootloaderSpecialFile(FileDetails bootloaderFile) {
        mBootloaderSpecialFile = bootloaderFile;
    }

    public String getBootloaderSpecialFile() {
        return mBootloaderSpecialFile == null ? null : mBootloaderSpecialFile.filePath;
    }

    /**
     * A non-null soft-device file turns on the soft-device block; null turns it off.
     */
    public boolean isFlashSoftDevice() {
        return mSoftDeviceDetails != null;
    }

    public void setFlashSoftdevice(FileDetails softDeviceDetails) {
        mSoftDeviceDetails = softDeviceDetails;
    }

    public String getSoftDeviceFile() {
        return mSoftDeviceDetails == null ? null : mSoftDeviceDetails.filePath;
    }

    public String getFilePath() {
        return mDetails.filePath;
    }

    public UpgradeState getUpgradeState() {
        return mState;
    }

    /**
     * Entering DEVICE_DISCOVERY_STARTED again restarts the timeout clock.
     */
    public void setUpgradeState(UpgradeState state) {
        mState = state;
        if (state.equals(UpgradeState.DEVICE_DISCOVERY_STARTED)) {
            mDiscoveryStartedTimestamp = System.currentTimeMillis();
            LogHelper.logD(TAG, "Setting the timestamp when discovery started");
        }
    }

    public void setSpecialUpgradeState (UpgradeBlockState state) {
        mUpgradeBlockState = state;
    }

    /**
     * Query if the discovery of device has timed out
     *
     * @return true if the discovery for DFU device has passed the specified milli seconds
     */
    public boolean isDiscoveryTimeout() {
        boolean status = false;

        // Outside discovery this always reports false. The check is strict, so exactly 25000 ms
        // after the start is not yet a timeout.
        if (mState.equals(UpgradeState.DEVICE_DISCOVERY_STARTED)) {
            if ((mDiscoveryStartedTimestamp + MAX_DISCOVERY_TIMEOUT_IN_MS) < System.currentTimeMillis()) {
                /** If more than the max discovery timeout milli seconds have elapsed then
                 * the device has timed-out
                 */
                status = true;
                LogHelper.logD(TAG, "The discovery has timed-out");
            } else {
                LogHelper.logD(TAG, "The discovery has not timed-out");
            }
        }

        return status;
    }

    /**
     * Helper to know whether the upgrade is still in process
     * @return true if the upgrade is still in process
     */
    public boolean isUpgradeInProcess() {
        // Every state except the two terminal ones counts as in process, including
        // UPGRADE_REQUESTED.
        boolean isInProcess = true;
        switch (mState) {
            case UPGRADE_DONE:
            case UPGRADE_FAILED:
                isInProcess = false;
                break;

            default:
                isInProcess = true;
        }

        return isInProcess;
    }

    /**
     * Helper to know if it is still creating the environment for upgrade
     * @return true if the upgrade is still in stage of creating environment
     */
    public boolean isUpgradeCreatingEnv() {
        // UPGRADE_REQUESTED and DEVICE_DFU_DISCOVERED are not part of creating the environment.
        boolean isInProcess = true;
        switch (mState) {
            case OTA_REQUEST_SENT:
            case OTA_REQUEST_SUCCESS:
            case DEVICE_DISCOVERY_STARTED:
                isInProcess = true;
                break;

            default:
                isInProcess = false;
        }

        return isInProcess;
    }
    public boolean isWaitingForDFUDevice() {
        return mState.equals(UpgradeState.DEVICE_DISCOVERY_STARTED);
    }

    public UpgradeRequestType getRequestType() {
        return mRequestType;
    }

    /**
     * @return true if normal upgrade is requested
     */
    public boolean isNormalUpgradeRequest() {
        return mRequestType.equals(UpgradeRequestType.NORMAL);
    }

    /**
     * @return true if special upgrade is requested
     */
    public boolean isSpecialUpgradeRequest() {
        return mRequestType.equals(UpgradeRequestType.SPECIAL) || mRequestType.equals(
                UpgradeRequestType.REPAIR);
    }

    /**
     * @return true if the state is set to special upgrade. This effects requirement to pick up
     * the file set for special upgrade instead of the normal update file.
     */
    public boolean isSpecialBootloaderRequest() {
        // A NORMAL request never reports this stage, whatever the block state.
        return isSpecialUpgradeRequest() &&
                mUpgradeBlockState.equals(UpgradeBlockState.UPGRADE_SPECIAL_BOOTLOADER_REQUEST);
    }

    public boolean isSoftDeviceRequest() {
        return mUpgradeBlockState.equals(UpgradeBlockState.UPGRADE_SOFTDEVICE_REQUEST);
    }

    public boolean isUpgradeFwStage() {
        return mUpgradeBlockState.equals(UpgradeBlockState.UPGRADE_FW_START);
    }

    /**
     * From SPECIAL_BOOTLOADER_START the soft-device stages are skipped when no soft-device file is
     * set. NONE and FW_START have no successor and map to UPGRADE_NONE, so the first stage must be
     * set through setSpecialUpgradeState.
     */
    public UpgradeBlockState getNextUpgradeBlockState() {
        UpgradeBlockState next;

        switch (mUpgradeBlockState) {

            case UPGRADE_SPECIAL_BOOTLOADER_REQUEST:
                next = UpgradeBlockState.UPGRADE_SPECIAL_BOOTLOADER_START;
                break;

            case UPGRADE_SPECIAL_BOOTLOADER_START:
                if (isFlashSoftDevice()) {
                    next = UpgradeBlockState.UPGRADE_SOFTDEVICE_REQUEST;
                } else {
                    next = UpgradeBlockState.UPGRADE_FW_REQUEST;
                }
                break;

            case UPGRADE_SOFTDEVICE_REQUEST:
                next = UpgradeBlockState.UPGRADE_SOFTDEVICE_START;
                break;

            case UPGRADE_SOFTDEVICE_START:
                next = UpgradeBlockState.UPGRADE_FW_REQUEST;
                break;

            case UPGRADE_FW_REQUEST:
                next = UpgradeBlockState.UPGRADE_FW_START;
                break;

            default:
                next = UpgradeBlockState.UPGRADE_NONE;
                break;
        }

        return next;
    }

    /**
     * @return current upgrade state.
     */
    public UpgradeBlockState getUpgradeBlockState() {
        return mUpgradeBlockState;
    }

    /**
     * @param blockProgress progress within the block between 0 & 100
     * @return progress across all blocks
     */
    public int getProgress(int blockProgress) {
        // With three blocks: perBlockProgress = 33, FW_START is position 3 so the start is 66, and
        // a blockProgress of 60 adds 20 for 86. Integer division leaves a finished last block at
        // 99.
        int perBlockProgress = 100 / getUpgradeBlockCount();
        int blockProgressStart = perBlockProgress * (getUpgradeBlockPosition() - 1);
        return (blockProgress / getUpgradeBlockCount()) + blockProgressStart;
    }

    /**
     * Return current block position  starting from 1st one
     *
     * @return returns position from 1 to N or -1 for uninitialized value.
     */
    public int getUpgradeBlockPosition() {
        // Positions count back from the total so firmware is always last. With three blocks:
        // bootloader 1, soft device 2, firmware 3. REQUEST stages and NONE give -1.
        int position;

        switch (mUpgradeBlockState) {

            case UPGRADE_SPECIAL_BOOTLOADER_START:
                if (isFlashSoftDevice()) {
                    position = getUpgradeBlockCount() - 2;
                } else {
                    position = getUpgradeBlockCount() - 1;
                }
                break;

            case UPGRADE_SOFTDEVICE_START:
                position = getUpgradeBlockCount() - 1;
                break;

            case UPGRADE_FW_START:
                position = getUpgradeBlockCount();
                break;

            default:
                position = -1;
                break;
        }

        return position;
    }

    public int getUpgradeBlockCount() {
        // A SPECIAL request with a soft-device file gives 3; a NORMAL one without gives 1.
        int count = 1;  // start with one as we always update firmware.

        if (isSpecialUpgradeRequest()) {
            count++;
        }

        if (isFlashSoftDevice()) {
            count++;
        }

        return count;
    }

    /**
     * With a single block, FW_START is both the first and the final block.
     */
    public boolean isFinalUpgradeBlock() {
        return getUpgradeBlockPosition() == getUpgradeBlockCount();
    }

    public boolean isFirstUpgradeBlock() {
        return getUpgradeBlockPosition() == 1;
    }
}
