/*
 * Copies bundled firmware images from raw resources into fixed files in the app's external files
 * directory and describes each copy as a FileDetails holding a version string and a path. The
 * three startDfuService variants take an UpgradeRequest and pack the device address and name, a
 * binary MIME type and one of the request's file paths into an intent that starts DittoDFUService.
 * The two isUpdateAvailable overloads decide whether to offer an upgrade. One weighs the last
 * downloaded version from preferences against the DittoDevice version and also needs the
 * downloaded file on disk. The other weighs a FileDetails version against the DittoDevice version.
 */
package com.renlerex.ditto.upgrade;

import android.content.Context;
import android.content.Intent;

import com.renlerex.ditto.R;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.service.DittoDFUService;
import com.renlerex.ditto.utils.ConversionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UpgradeUtils {
    /**
     * These are fixed file names under the external files directory. Every main firmware resource
     * is copied to the first one, so each getUpdateFileDetails call overwrites the previous copy,
     * while the special application and soft device images keep their own files.
     */
    private static final String FW_FILE_PATH = "ditto_fw.hex";
    private static final String FW_FILE_PATH_SPECIAL = "ditto_fw_special.hex";
    private static final String FW_FILE_PATH_SOFTDEVICE = "ditto_soft_device.hex";

    /**
     * Raw resource ids for the bundled images. getFwFileDetails maps the numbered FIRMWARE_ ids
     * back to version strings, and FIRMWARE_65 points at the test image resource.
     */
    public static final int FIRMWARE_54 = R.raw.ditto_fw_0_54;
    public static final int FIRMWARE_65 = R.raw.ditto_test_fw;
    public static final int FIRMWARE_68 = R.raw.ditto_fw_68;
    public static final int FIRMWARE_73 = R.raw.ditto_fw_73;
    public static final int FIRMWARE_79 = R.raw.ditto_fw_79;
    public static final int FIRMWARE_82 = R.raw.ditto_fw_82;
    public static final int FIRMWARE_97 = R.raw.ditto_fw_97;
    public static final int FIRMWARE_99 = R.raw.ditto_fw_99;
    public static final int FIRMWARE_115 = R.raw.ditto_fw_115;
    public static final int FIRMWARE_122 = R.raw.ditto_fw_122;
    /**
     * Alias of FIRMWARE_97, so passing it to getUpdateFileDetails copies that image and reports
     * version 0.97.
     */
    public static final int RESOURCE_UPGRADE_DITTO_FILE = FIRMWARE_97;
    public static final int FIRMWARE_SPECIAL_APP = R.raw.ditto_special_fw;
    public static final int SOFT_DEVICE_UPDATE = R.raw.softdevice_test;
    private static final String TAG = UpgradeUtils.class.getSimpleName();

    /**
     * Result of a copy. fwVersion is a decimal version string, or "-" for the special and soft
     * device images, or null when getUpdateFileDetails gets an id outside the numbered firmware
     * constants. filePath is where the copy was written. mIsBundled starts false, and no method in
     * this file sets it.
     */
    public static class FileDetails {
        public String fwVersion;
        public String filePath;
        public boolean mIsBundled = false;

        public void setIsBundled(boolean isBundled) {
            mIsBundled = isBundled;
        }

        public boolean isBundled() {
            return mIsBundled;
        }

        /**
         * Reformats fwVersion to two decimals, so "1.5" becomes "1.50" and "1.22" stays "1.22". A
         * value that does not parse, such as "-", or a null that makes Double.valueOf throw, is
         * logged and returned as it was.
         */
        public String getReadableVersion() {
            String name = fwVersion;
            try {
                name = ConversionUtils.convertToTwoDecimalNumber(Double.valueOf(fwVersion));
            } catch (Exception e) {
                LogHelper.logD(TAG, "Exception in getReadableVersion " + e);
            }
            return name;
        }
    }

    /**
     * Fire the update service
     */
    public static void startDfuService(Context context, UpgradeRequest request) {

        // Uses the request's main firmware path. The three starters differ only in which file path
        // extra they send and whether a file type is set.
        LogHelper.logD(TAG, "Firing intent to start DFU service " + request.getFilePath());
        final Intent service = new Intent(context, DittoDFUService.class);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", request.getDevice().getAddress());
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", request.getDevice().getName());
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/octet-stream");
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", request.getFilePath());
        context.startService(service);
    }

    /**
     * Same intent as startDfuService, but the file path extra comes from the request's bootloader
     * special file.
     */
    public static void startDfuServiceForBootloader(Context context, UpgradeRequest request) {
        LogHelper.logD(TAG, "Firing intent to start DFU service " + request.getFilePath());
        final Intent service = new Intent(context, DittoDFUService.class);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", request.getDevice().getAddress());
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", request.getDevice().getName());
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/octet-stream");
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", request.getBootloaderSpecialFile());
        context.startService(service);
    }


    /**
     * Same intent again, pointing at the request's soft device file and adding a file type extra
     * that the other two starters leave unset.
     */
    public static void startDfuServiceForSoftDeviceUpdate(Context context, UpgradeRequest request) {
        LogHelper.logD(TAG, "Firing intent to start DFU service " + request.getFilePath());
        final Intent service = new Intent(context, DittoDFUService.class);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", request.getDevice().getAddress());
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", request.getDevice().getName());
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/octet-stream");
        // File type 1 marks a soft device image
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 1);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", request.getSoftDeviceFile());
        context.startService(service);
    }

    /**
     * Copies the given raw resource to the shared firmware path and returns its details, or null
     * if the copy throws. The version comes from getFwFileDetails, so an id outside the numbered
     * constants yields a null fwVersion.
     */
    public static FileDetails getUpdateFileDetails(Context context, final int RESOURCE_FILE) {
        File file = new File(getFwPath(context));
        LogHelper.logD(TAG, "Saving fw file in external directory.");
        try {
            copyFileToPath(context, file, RESOURCE_FILE);
        } catch (IOException je) {
            LogHelper.logD(TAG, "Exception in saving the file " + je);
            return null;
        }
        return getFwFileDetails(context, RESOURCE_FILE);
    }

    /**
     * Copies the special application image to its own file. fwVersion is the placeholder "-",
     * which isUpdateAvailable(FileDetails) cannot parse, so it reports false for this image.
     */
    public static FileDetails getUpdateSpecialFileDetails(Context context) {
        File file = new File(getSpecialAppFilePath(context));
        try {
            copyFileToPath(context, file, FIRMWARE_SPECIAL_APP);
        } catch (IOException je) {
            LogHelper.logD(TAG, "Exception in saving the file " + je);
            return null;
        }
        FileDetails fileDetails = new FileDetails();
        fileDetails.fwVersion = "-";
        fileDetails.filePath = getSpecialAppFilePath(context);
        return fileDetails;
    }

    /**
     * Same as the special case, for the soft device image and its own file.
     */
    public static FileDetails getUpdateSoftDeviceFileDetails(Context context) {
        File file = new File(getSoftdeviceFilePath(context));
        LogHelper.logD(TAG, "Saving fw file in external directory.");
        try {
            copyFileToPath(context, file, SOFT_DEVICE_UPDATE);
        } catch (IOException je) {
            LogHelper.logD(TAG, "Exception in saving the file " + je);
            return null;
        }
        FileDetails fileDetails = new FileDetails();
        fileDetails.fwVersion = "-";
        fileDetails.filePath = getSoftdeviceFilePath(context);
        return fileDetails;
    }

    private static FileDetails getFwFileDetails(Context context, final int RESOURCE_FILE) {
        FileDetails fileDetails = new FileDetails();

        // Resource ids are compared one by one. For example, FIRMWARE_115 fails the first eight
        // tests and matches the ninth, setting "1.15". No match leaves fwVersion null while
        // filePath is still set.
        if (RESOURCE_FILE == FIRMWARE_65) {
            fileDetails.fwVersion = "0.65";
        } else if (RESOURCE_FILE == FIRMWARE_68) {
            fileDetails.fwVersion = "0.68";
        } else if (RESOURCE_FILE == FIRMWARE_54) {
            fileDetails.fwVersion = "0.54";
        } else if (RESOURCE_FILE == FIRMWARE_73) {
            fileDetails.fwVersion = "0.73";
        } else if (RESOURCE_FILE == FIRMWARE_79) {
            fileDetails.fwVersion = "0.79";
        } else if (RESOURCE_FILE == FIRMWARE_82) {
            fileDetails.fwVersion = "0.82";
        } else if (RESOURCE_FILE == FIRMWARE_97) {
            fileDetails.fwVersion = "0.97";
        } else if (RESOURCE_FILE == FIRMWARE_99) {
            fileDetails.fwVersion = "0.99";
        } else if (RESOURCE_FILE == FIRMWARE_115) {
            fileDetails.fwVersion = "1.15";
        } else if (RESOURCE_FILE == FIRMWARE_122) {
            fileDetails.fwVersion = "1.22";
        }
        // The path is set whichever version matched, because every main firmware copy lands in the
        // same file.
        fileDetails.filePath = getFwPath(context);
        return fileDetails;
    }

    private static String getFwPath(Context context) {
        // The File returned by getExternalFilesDir(null) is turned into a path string by
        // concatenation.
        return context.getExternalFilesDir(null) + "/" + FW_FILE_PATH;
    }

    private static String getSpecialAppFilePath(Context context) {
        return context.getExternalFilesDir(null) + "/" + FW_FILE_PATH_SPECIAL;
    }

    private static String getSoftdeviceFilePath(Context context) {
        return context.getExternalFilesDir(null) + "/" + FW_FILE_PATH_SOFTDEVICE;
    }

    /**
     * Copies the whole resource until its end, whatever available() estimates or a single read
     * returns, replacing any file already at that path. Both streams are closed on failure too.
     */
    private static void copyFileToPath(Context context, File file, final int RESOURCE_FILE)
            throws IOException {
        try (InputStream ins = context.getResources().openRawResource(RESOURCE_FILE);
             FileOutputStream fos = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = ins.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
        }
    }

    /**
     * True only when a positive downloaded version is at least 0.01 above the device version and
     * firmware_update.hex exists. A null device version counts as 0.0. For example, 1.22
     * downloaded against device 1.15 differs by 0.07 and qualifies. The versions are compared in
     * whole thousandths, as the stored version is a float and neither is exact in binary: 0.57
     * against 0.56 is 10 apart and qualifies.
     */
    public static boolean isUpdateAvailable() {
        double deviceVersion = 0.0;
        boolean isAvailable = false;
        try {
            // A device version that is not a number throws NumberFormatException here, which the
            // catch below turns into a false result.
            if (DittoDevice.getDittoVersion() != null) {
                deviceVersion = Double.parseDouble(DittoDevice.getDittoVersion());
            }
            double onlineFwVesion = DittoPreferences.getLastDownloadedFirmwareVersion(DittoApplication.getAppContext());
            if (onlineFwVesion > 0 && Math.round(onlineFwVesion * 1000) - Math.round(deviceVersion * 1000) >= 10) {
                File firmwarePath = new File(DownloadFirmwareUtils.getFirmwarePath(DittoApplication.getAppContext()), "firmware_update.hex");
                if (firmwarePath.exists()) {
                    isAvailable = true;
                }
            }
        } catch (NumberFormatException ne) {

        }
        return isAvailable;
    }

    /**
     * Plain double comparison with no tolerance: device "0.97" against file "1.15" gives true, and
     * equal versions give false. An empty or null device version, or a file version such as "-",
     * throws inside stringToDouble or parseDouble and leaves the result false. A null fileDetails
     * is false too.
     */
    public static boolean isUpdateAvailable(FileDetails fileDetails) {
        boolean isAvailable = false;
        if (fileDetails != null) {
            try {
                double deviceVersion = ConversionUtils.stringToDouble(DittoDevice.getDittoVersion());
                double onlineFwVesion = ConversionUtils.stringToDouble(fileDetails.fwVersion);
                isAvailable = !(deviceVersion >= onlineFwVesion);
            } catch (Exception e) {
                LogHelper.logD(TAG, "Exception while parsing the version " + e);
            }
        }
        return isAvailable;
    }
}
