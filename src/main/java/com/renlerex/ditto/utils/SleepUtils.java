/*
 * Thin wrappers over Thread.sleep that differ only in how they handle an interrupt.
 */
package com.renlerex.ditto.utils;

import com.renlerex.ditto.log.LogHelper;

public class SleepUtils {

    private static final String TAG = SleepUtils.class.getSimpleName();

    /**
     * An interrupt is only logged. The thread's interrupted status stays cleared, so callers
     * cannot tell that the sleep was cut short.
     */
    public static void sleepInMillis(long timeInMillis) {
        try {
            Thread.sleep(timeInMillis);
        } catch (InterruptedException ie) {
            LogHelper.logE(TAG, "Interrupt exception while sleeping", ie);
        }
    }

    public static void sleepInMillisWithException(long timeInMillis) throws InterruptedException {
        Thread.sleep(timeInMillis);
    }
}
