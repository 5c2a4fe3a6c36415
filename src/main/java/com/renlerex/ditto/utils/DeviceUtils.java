/*
 * Each version check compares the running SDK_INT with a framework version code. getAppVersion
 * asks the package manager for this app's own package info.
 */
package com.renlerex.ditto.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.renlerex.ditto.log.LogHelper;

/**
 * Platform version checks and the app's own version.
 */
public class DeviceUtils {

    private static final String TAG = DeviceUtils.class.getSimpleName();

    public static boolean isPreKitkat() {
        // Exact complement of isAtleastKitkat.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtleastKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtleastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtleastMarshMellow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The installed version name, e.g. "2.0.15". Empty when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            // Flags 0 asks for the basic package info, which includes versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.logE(TAG, "Cannot read the app version", e);
            // Callers get an empty string, not null, on this path.
            return "";
        }
    }
}
