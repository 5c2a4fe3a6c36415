/*
 * Prepares a bug report email: the current logcat buffer is gzipped into a timestamped file in the
 * external cache directory, and an ACTION_SENDTO mailto intent carries that file, a subject and a
 * body text. The body lists phone model, manufacturer, API level and app version. It then gives
 * either live data from the connected device or the last values stored in preferences. Version
 * lines prefer the live DittoDevice values and fall back to stored ones where a helper allows it.
 */
package com.renlerex.ditto.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.log.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class EmailUtils {

    private static final String TAG = EmailUtils.class.getSimpleName();
    private static final String LINE_SEPARATOR = "\n";

    /**
     * Returns a fixed support address. The context argument is not read.
     */
    public static String getDeveloperEmailId(Context context) {
        return "support@vendor.example";
    }

    /**
     * Returns null when running logcat or writing the file throws IOException. That failure is
     * logged and sent as an analytics error event, so callers must check for null before starting
     * an activity.
     */
    public static Intent createLogFileAndGetIntent(Context context, boolean isDittoConnected) {
        Intent emailIntent = null;
        try {
            String fileName = getLogFileName(context);
            // getLogFileName passes the current time in milliseconds into the name's format
            // string.
            File logFileInAppDir = new File(context.getExternalCacheDir(), fileName);
            // logcat -d dumps the current log buffer and exits, so the read loop below reaches end
            // of stream.
            // The streams are closed and the process destroyed on failure too.
            Process process = Runtime.getRuntime().exec(" logcat -d ");
            try (InputStream log = process.getInputStream();
                 GZIPOutputStream gzos = new GZIPOutputStream(new FileOutputStream(logFileInAppDir))) {
                byte[] buffer = new byte[1024];
                int len;
                // Copies in 1 KB chunks until the process output ends.
                while((len = log.read(buffer)) > 0){
                    gzos.write(buffer, 0, len);
                }

                // finish writes the gzip trailer, so the file is complete before the intent
                // references it.
                gzos.finish();
            } finally {
                process.destroy();
            }

            // With ACTION_SENDTO and a mailto URI, only apps that handle the mailto scheme can
            // receive the intent. The log is attached through EXTRA_STREAM as a file URI.
            emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                    getDeveloperEmailId(context), null));
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFileInAppDir));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.bug_report));
            emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailText(context, isDittoConnected));

        } catch (IOException e) {
            LogHelper.logE(TAG, "Error saving log to file", e);
            Bundle bundle = new Bundle();
            bundle.putString(DittoAnalytics.ERROR,  "createLogFileAndGetIntent: " + e.toString());
            DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_ERRORS, bundle);
        }
        return emailIntent;
    }

    /**
     * Builds the body as plain text lines. An empty stored address is replaced by the
     * default_device_info string before either branch uses it.
     */
    public static String getEmailText(Context context, boolean isDittoConnected) {
        String lastKnownAddress = DittoPreferences.getLastKnownAddress(context);
        if (TextUtils.isEmpty(lastKnownAddress)) {
            lastKnownAddress = context.getResources().getString(R.string.default_device_info);
        }

        StringBuilder emailBuilder = new StringBuilder();
        emailBuilder.append(LINE_SEPARATOR).
                append(context.getResources().getString(
                        R.string.send_mail_device_details)).append(LINE_SEPARATOR)
                .append(LINE_SEPARATOR)
                .append(context.getResources().getString(
                        R.string.send_mail_device_name, Build.MODEL)).append(LINE_SEPARATOR)
                .append(context.getResources().getString(
                        R.string.send_mail_device_manufacturer, Build.MANUFACTURER))
                .append(LINE_SEPARATOR)
                .append(LINE_SEPARATOR)
                .append(context.getResources().getString(
                        R.string.send_mail_device_api_version, Build.VERSION.SDK_INT))
                .append(LINE_SEPARATOR)
                .append(LINE_SEPARATOR)
                .append(context.getResources().getString(R.string.send_mail_app_version,
                        DeviceUtils.getAppVersion(context)))
                .append(LINE_SEPARATOR)
                .append(LINE_SEPARATOR)
                .append(LINE_SEPARATOR);

        // When connected, the stored address is labelled as the current one. Each version line
        // comes from a helper that may append nothing, which leaves only its blank line.
        if (isDittoConnected) {
            emailBuilder.append(context.getResources().getString(R.string.send_mail_connection_status,
                    context.getResources().getString(R.string.yes_string)))
                    .append(LINE_SEPARATOR)
                    .append(LINE_SEPARATOR)
                    .append(context.getResources().getString(R.string.send_mail_current_ditto_address,
                            lastKnownAddress))
                    .append(LINE_SEPARATOR)
                    .append(LINE_SEPARATOR);
            appendDittoVersion(context, emailBuilder);
            emailBuilder.append(LINE_SEPARATOR);
            appendDittoSoftDeviceVersion(context, emailBuilder);
            emailBuilder.append(LINE_SEPARATOR);
            appendDittoBootLoaderVersion(context, emailBuilder);
            emailBuilder.append(LINE_SEPARATOR);
        } else {
            // When disconnected, the stored address and all three stored versions are printed
            // directly, without the emptiness checks the connected helpers make.
            emailBuilder.append(context.getResources().getString(R.string.send_mail_connection_status,
                    context.getResources().getString(R.string.no_string)))
                    .append(LINE_SEPARATOR)
                    .append(LINE_SEPARATOR)
                    .append(context.getResources().getString(R.string.send_mail_last_known_address,
                            lastKnownAddress))
                    .append(LINE_SEPARATOR)
                    .append(LINE_SEPARATOR)
                    .append(context.getResources().getString(R.string.send_mail_last_known_device_info,
                            DittoPreferences.getLastKnownDeviceVersion(context)))
                    .append(LINE_SEPARATOR)
                    .append(context.getString(R.string.send_mail_last_known_softdevice_info,
                            DittoPreferences.getLastKnownSoftDeviceVersion(context)))
                    .append(LINE_SEPARATOR)
                    .append(context.getResources().getString(R.string.send_mail_last_known_bootloader_info,
                            DittoPreferences.getLastKnownBootLoaderVersion(context)))
                    .append(LINE_SEPARATOR);
        }
        return emailBuilder.toString();
    }

    /**
     * Uses the live device version first, then the stored one. When both are empty nothing is
     * appended.
     */
    private static void appendDittoVersion(Context context, StringBuilder emailBuilder) {
        if (!TextUtils.isEmpty(DittoDevice.getDittoVersion())) {
            emailBuilder.append(context.getResources().getString(
                    R.string.send_mail_current_device_info, DittoDevice.getDittoVersion()));
        } else if (!TextUtils.isEmpty(DittoPreferences.getLastKnownDeviceVersion(context))) {
            emailBuilder.append(context.getResources().getString(
                    R.string.send_mail_current_device_info,
                    DittoPreferences.getLastKnownDeviceVersion(context)));
        }
    }

    /**
     * Only the live soft device label is used. Unlike the other two version helpers, there is no
     * stored fallback.
     */
    private static void appendDittoSoftDeviceVersion(Context context, StringBuilder emailBuilder) {
        if (!TextUtils.isEmpty(DittoDevice.getSoftDeviceDisplayLabel())) {
            emailBuilder.append(context.getResources().getString(
                    R.string.send_mail_current_softdevice_info, DittoDevice.getSoftDeviceDisplayLabel()));
        }
    }

    /**
     * Same live-then-stored order as appendDittoVersion, for the bootloader version.
     */
    private static void appendDittoBootLoaderVersion(Context context, StringBuilder emailBuilder) {
        if (!TextUtils.isEmpty(DittoDevice.getDittoBootloaderVersion())) {
            emailBuilder.append(context.getResources().getString(R.string.send_mail_current_bootloader_info,
                    DittoDevice.getDittoBootloaderVersion()));
        } else if (!TextUtils.isEmpty(DittoPreferences.getLastKnownBootLoaderVersion(context))) {
            emailBuilder.append(context.getResources().getString(R.string.send_mail_current_bootloader_info,
                    DittoPreferences.getLastKnownBootLoaderVersion(context)));
        }
    }

    /**
     * Formats the send_mail_gz_file_name resource with the current time in milliseconds as its
     * argument.
     */
    public static String getLogFileName(Context context) {
        return context.getResources().getString(R.string.send_mail_gz_file_name, System.currentTimeMillis());
    }

}
