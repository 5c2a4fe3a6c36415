package com.renlerex.ditto.ui.utils;

import com.renlerex.ditto.BuildConfig;

import java.util.concurrent.TimeUnit;

/**
 * Values shared by the alarm screens.
 */
public class Constants {

    /**
     * How long after its time a fired alarm with snooze on still counts as repeating: one snooze
     * period, after which the device buzzes again. With 2 snooze minutes this is 120,000 ms.
     */
    public static final long ALARM_REPEAT_TIME_MILLIS =
            TimeUnit.MINUTES.toMillis(BuildConfig.ALARM_SNOOZE_MINUTES);
}
