/*
 * Layout helpers for drawing a vibration pattern as a row of dots. getDotCount gives the number of
 * dots for a VibrationType, giveExtraSpace flags child indices per type, and computeTotalGapWidth
 * sums the row width from the dot radius and the two gap sizes.
 */
package com.renlerex.ditto.ui.utils;

import com.renlerex.ditto.device.model.VibrationType;

public class VibrationViewUtils {

    /**
     * The four uniform patterns give 1 to 4 dots, the three five-pulse patterns give 5, and any
     * other type gives 1. A null type throws in the switch.
     */
    public static int getDotCount(VibrationType type) {
        int dotCount;
        switch (type) {
            case VIBRATION_TYPE_SINGLE:
                dotCount = 1;
                break;
            case VIBRATION_TYPE_DOUBLE:
                dotCount = 2;
                break;
            case VIBRATION_TYPE_TRIPLE:
                dotCount = 3;
                break;
            case VIBRATION_TYPE_QUAD:
                dotCount = 4;
                break;

            case VIBRATION_TYPE_FAST_FIVE:
            case VIBRATION_TYPE_2_1_2:
            case VIBRATION_TYPE_3_2:
                dotCount = 5;
                break;

            default:
                dotCount = 1;
        }

        return dotCount;
    }


    /**
     * Every index is flagged for the four uniform patterns. For 2_1_2 only indices 3 and 4 are
     * flagged, for 3_2 only index 3, and for any other type none.
     */
    public static boolean giveExtraSpace(VibrationType type, int childIndex) {
        switch (type) {
            case VIBRATION_TYPE_2_1_2:
                return (childIndex == 4 || childIndex == 3);
            case VIBRATION_TYPE_3_2:
                return (childIndex == 3);
            case VIBRATION_TYPE_SINGLE:
            case VIBRATION_TYPE_DOUBLE:
            case VIBRATION_TYPE_TRIPLE:
            case VIBRATION_TYPE_QUAD:
                return true;
            default:
                return false;
        }

    }


    /**
     * Uniform patterns use big gaps and FAST_FIVE uses small gaps. With radius 4, small gap 2 and
     * big gap 6: DOUBLE gives 8 + 6 = 14, 2_1_2 gives 8 + 12 + 4 = 24, 3_2 gives 8 + 6 + 6 = 20,
     * and FAST_FIVE gives 8 + 2 × 4 = 16.
     */
    public static float computeTotalGapWidth(VibrationType type,
                                             float radius, float smallGapSize, float bigGapSize) {

        // The first and last dots add one radius each to the width
        // Else for just one dot, the spot will span from 0 to radius * 2
        final float endCircleWidth = radius * 2;
        switch (type) {
            case VIBRATION_TYPE_SINGLE:
            case VIBRATION_TYPE_DOUBLE:
            case VIBRATION_TYPE_TRIPLE:
            case VIBRATION_TYPE_QUAD:

                return endCircleWidth + (bigGapSize * (getDotCount(type) - 1));
            case VIBRATION_TYPE_FAST_FIVE:
                return endCircleWidth + (smallGapSize * (getDotCount(type) - 1));
            case VIBRATION_TYPE_2_1_2:
                return endCircleWidth + (bigGapSize * 2) + (smallGapSize * 2);

            case VIBRATION_TYPE_3_2:
                return endCircleWidth + (bigGapSize) + (smallGapSize * 3);
            default:
                return endCircleWidth + (smallGapSize * (getDotCount(type) - 1));
        }
    }
}
