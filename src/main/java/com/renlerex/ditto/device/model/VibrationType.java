/*
 * Named vibration patterns, each with a dot-and-space text preview and a millisecond timing array.
 * Every array starts with a 0 and then alternates vibration and pause constants; every call
 * returns a new array. In the previews, adjacent dots are pulses split by a short pause, and a
 * space stands for a long pause.
 */
package com.renlerex.ditto.device.model;

import java.util.concurrent.TimeUnit;

public enum VibrationType {

    VIBRATION_TYPE_SINGLE{
        @Override
        public String getStringPattern(){
            return DOT;
        }

        @Override
        public long[] getVibrationPattern(){
            // toMillis on MILLISECONDS returns its argument unchanged, so this is {0, 300}.
            return new long[]{TimeUnit.MILLISECONDS.toMillis(0), TimeUnit.MILLISECONDS.toMillis(LONG_VIBRATION)};
        }
    },
    VIBRATION_TYPE_DOUBLE{
        @Override
        public String getStringPattern(){
            return DOT + SPACE + DOT;
        }

        @Override
        public long[] getVibrationPattern(){
            // {0, 300, 300, 300}: two long pulses with a long gap between them, 900 ms in total.
            return new long[]{TimeUnit.MILLISECONDS.toMillis(0), TimeUnit.MILLISECONDS.toMillis(LONG_VIBRATION),
                    TimeUnit.MILLISECONDS.toMillis(LONG_PAUSE), TimeUnit.MILLISECONDS.toMillis(LONG_VIBRATION)};
        }
    },
    VIBRATION_TYPE_TRIPLE{
        @Override
        public String getStringPattern(){
            return DOT + SPACE + DOT + SPACE + DOT;
        }
        @Override
        public long[] getVibrationPattern(){
            // Five entries after the leading 0, all 300 ms, for a total of 1500 ms.
            return new long[]{TimeUnit.MILLISECONDS.toMillis(0), TimeUnit.MILLISECONDS.toMillis(LONG_VIBRATION),
                    TimeUnit.MILLISECONDS.toMillis(LONG_PAUSE), TimeUnit.MILLISECONDS.toMillis(LONG_VIBRATION),
                    TimeUnit.MILLISECONDS.toMillis(LONG_PAUSE), TimeUnit.MILLISECONDS.toMillis(LONG_VIBRATION)};
        }
    },
    VIBRATION_TYPE_QUAD{
        @Override
        public String getStringPattern(){
            return DOT + SPACE + DOT + SPACE + DOT + SPACE + DOT;
        }
        @Override
        public long[] getVibrationPattern(){
            // Seven 300 ms entries after the leading 0, for a total of 2100 ms.
            return new long[]{TimeUnit.MILLISECONDS.toMillis(0), TimeUnit.MILLISECONDS.toMillis(LONG_VIBRATION),
                    TimeUnit.MILLISECONDS.toMillis(LONG_PAUSE), TimeUnit.MILLISECONDS.toMillis(LONG_VIBRATION),
                    TimeUnit.MILLISECONDS.toMillis(LONG_PAUSE), TimeUnit.MILLISECONDS.toMillis(LONG_VIBRATION),
                    TimeUnit.MILLISECONDS.toMillis(LONG_PAUSE), TimeUnit.MILLISECONDS.toMillis(LONG_VIBRATION)};
        }
    },
    VIBRATION_TYPE_FAST_FIVE{
        @Override
        public String getStringPattern(){
            // No spaces in this preview, because every gap in this pattern is a short pause.
            return DOT + DOT + DOT + DOT + DOT;
        }
        @Override
        public long[] getVibrationPattern(){

            // Five 150 ms pulses, each followed by a 150 ms pause, for a total of 1500 ms. Unlike
            // the other arrays, this one ends on a pause entry, which gives 11 entries.
            return new long[]{TimeUnit.MILLISECONDS.toMillis(0),
                    TimeUnit.MILLISECONDS.toMillis(SHORT_VIBRATION),
                    TimeUnit.MILLISECONDS.toMillis(SHORT_PAUSE),
                    TimeUnit.MILLISECONDS.toMillis(SHORT_VIBRATION),
                    TimeUnit.MILLISECONDS.toMillis(SHORT_PAUSE),
                    TimeUnit.MILLISECONDS.toMillis(SHORT_VIBRATION),
                    TimeUnit.MILLISECONDS.toMillis(SHORT_PAUSE),
                    TimeUnit.MILLISECONDS.toMillis(SHORT_VIBRATION),
                    TimeUnit.MILLISECONDS.toMillis(SHORT_PAUSE),
                    TimeUnit.MILLISECONDS.toMillis(SHORT_VIBRATION),
                    TimeUnit.MILLISECONDS.toMillis(SHORT_PAUSE)};
        }
    },

    VIBRATION_TYPE_2_1_2{
        @Override
        public String getStringPattern(){
            // The middle dot is drawn the same as the others but maps to LONG_VIBRATION in the
            // array below.
            return DOT + DOT +  SPACE + DOT + SPACE + DOT + DOT;
        }
        @Override
        public long[] getVibrationPattern(){
            // {0, 150, 150, 150, 300, 300, 300, 150, 150, 150}: two short pulses, a long gap, one
            // long pulse, a long gap and two short pulses, 1800 ms in total.
            return new long[]{TimeUnit.MILLISECONDS.toMillis(0),
                                TimeUnit.MILLISECONDS.toMillis(SHORT_VIBRATION),
                                TimeUnit.MILLISECONDS.toMillis(SHORT_PAUSE),
                                TimeUnit.MILLISECONDS.toMillis(SHORT_VIBRATION),
                                TimeUnit.MILLISECONDS.toMillis(LONG_PAUSE),
                                TimeUnit.MILLISECONDS.toMillis(LONG_VIBRATION),
                                TimeUnit.MILLISECONDS.toMillis(LONG_PAUSE),
                                TimeUnit.MILLISECONDS.toMillis(SHORT_VIBRATION),
                                TimeUnit.MILLISECONDS.toMillis(SHORT_PAUSE),
                                TimeUnit.MILLISECONDS.toMillis(SHORT_VIBRATION)};
        }
    },

    VIBRATION_TYPE_3_2{
        @Override
        public String getStringPattern(){
            return DOT + DOT + DOT +  SPACE + DOT + DOT ;
        }
        @Override
        public long[] getVibrationPattern(){
            // Three short pulses, one 300 ms gap and two short pulses. After the leading 0 the
            // array sums to 1500 ms.
            return new long[]{  TimeUnit.MILLISECONDS.toMillis(0),
                                TimeUnit.MILLISECONDS.toMillis(SHORT_VIBRATION),
                                TimeUnit.MILLISECONDS.toMillis(SHORT_PAUSE),
                                TimeUnit.MILLISECONDS.toMillis(SHORT_VIBRATION),
                                TimeUnit.MILLISECONDS.toMillis(SHORT_PAUSE),
                                TimeUnit.MILLISECONDS.toMillis(SHORT_VIBRATION),
                                TimeUnit.MILLISECONDS.toMillis(LONG_PAUSE),
                                TimeUnit.MILLISECONDS.toMillis(SHORT_VIBRATION),
                                TimeUnit.MILLISECONDS.toMillis(SHORT_PAUSE),
                                TimeUnit.MILLISECONDS.toMillis(SHORT_VIBRATION)};
        }
    };

    /**
     * Durations in milliseconds. Each tier uses the same length for pulse and pause, so changing
     * one tier changes every pattern that uses it.
     */
    private static final long SHORT_VIBRATION = 150;
    private static final long SHORT_PAUSE = 150;
    private static final long LONG_VIBRATION = 300;
    private static final long LONG_PAUSE = 300;

    /**
     * Changing these changes the text preview of every constant.
     */
    public static final String SPACE = " ";
    public static final String DOT = ".";

    /**
     * Each constant overrides both methods, so any new constant must supply both a preview and a
     * timing array.
     */
    public abstract String getStringPattern();
    public abstract long[] getVibrationPattern();
}
