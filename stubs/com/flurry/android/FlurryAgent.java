package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics agent, a remote service: nothing is sent anywhere. What the
 * app sets is logged locally at INFO, when logging is on and the level set allows INFO. While
 * capturing is on, an uncaught exception is logged before the previous handler takes it.
 */
public class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean sLogEnabled = true;
    private static int sLogLevel = Log.WARN;
    private static String sVersionName;
    private static boolean sCapturing;

    public static void init(Context context, String apiKey) {
        log("Started for " + context.getPackageName());
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setLogEvents(boolean logEvents) {
        log("Event logging " + (logEvents ? "on" : "off"));
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void setVersionName(String versionName) {
        sVersionName = versionName;
        log("Version name " + versionName);
    }

    public static synchronized void setCaptureUncaughtExceptions(boolean capture) {
        sCapturing = capture;
        if (!capture || Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogger) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashLogger(Thread.getDefaultUncaughtExceptionHandler()));
    }

    private static void log(String message) {
        if (sLogEnabled && Log.INFO >= sLogLevel) {
            Log.i(TAG, message);
        }
    }

    /** Logs an uncaught exception, while capturing is on, then passes it to the previous handler. */
    private static class CrashLogger implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler mPrevious;

        CrashLogger(Thread.UncaughtExceptionHandler previous) {
            mPrevious = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            if (sCapturing) {
                Log.e(TAG, "Uncaught exception in " + thread.getName() + " (version " + sVersionName + ")",
                        throwable);
            }
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, throwable);
            }
        }
    }
}
