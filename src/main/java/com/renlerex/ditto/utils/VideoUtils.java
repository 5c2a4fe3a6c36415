package com.renlerex.ditto.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.log.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the bundled battery assembly video to app storage so that a viewer app can open it by
 * file path.
 */
public class VideoUtils {

    public static final String TAG = VideoUtils.class.getSimpleName();
    private static final String BATTERY_FILE_NAME = "ditto_battery_assembly.mp4";

    /*
    Save the file in the app's external files directory
     */
    public static void saveBatteryVideoFile(Context context) {

        // The copy is made only once. An existing file at this path is reused as it is.
        File outFile = new File(getBatteryVideoPath(context));
        // Check if the file has already been saved to the external directory
        if (!outFile.exists()) {
            LogHelper.logD(TAG, "Saving video file in external directory.");
            // The video is copied until its end. On failure both streams are closed and the
            // partial file removed, so the next call copies again.
            try (InputStream ins = context.getResources().openRawResource(R.raw.ditto_battery_assembly);
                 FileOutputStream fos = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = ins.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
            } catch (IOException e) {
                outFile.delete();
                LogHelper.logE(TAG, "Error saving video in external directory.", e);
                Bundle params = new Bundle();
                params.putString(DittoAnalytics.ERROR, "saveBatteryVideoFile: " + e.toString());
                DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_ERRORS, params);
            }
        }
    }

    // Returns an Intent to watch the battery assembly video
    public static Intent getBatteryVideoIntent(Context context) {
        // Makes sure the file exists before its URI is handed out.
        saveBatteryVideoFile(context);
        File file = new File(getBatteryVideoPath(context));
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "video/mp4");
        return intent;
    }

    // Returns the path of the battery assembly video file
    private static String getBatteryVideoPath(Context context) {
        return context.getExternalFilesDir(null) + "/" + BATTERY_FILE_NAME;
    }

}
