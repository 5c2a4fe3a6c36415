/*
 * Reads and writes the preferred delay and the phone-tether flag through DittoPreferences, mapping
 * between list positions, PreferredDelays constants and seconds. THIRTY_SECONDS is the default
 * when no delay is stored.
 */
package com.renlerex.ditto.ui.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.log.LogHelper;

public class TetherUtils {
    private final static String TAG = TetherUtils.class.getSimpleName();
    
    /**
     * Returns the position of the stored delay in PreferredDelays, the inverse of
     * getPreferredDelayForPosition.
     */
    public static int getPreferredDelayOridinal(Context context){
    	return DittoPreferences.getPreferredDelay(context, PreferredDelays.THIRTY_SECONDS.ordinal()).ordinal();
    }

	/**
	 * Maps the stored delay to seconds, for example TWO_MINUTES to 120. The default branch keeps
	 * delaySeconds definitely assigned for the compiler and falls back to 30.
	 */
	public static short getPreferredDelaySeconds(Context context) {
		short delaySeconds;
		PreferredDelays preferredDelay = DittoPreferences.getPreferredDelay(context, PreferredDelays.THIRTY_SECONDS.ordinal());
		LogHelper.logD(TAG, "preferred delay is : "+preferredDelay);
		switch (preferredDelay) {
		case THIRTY_SECONDS:
			delaySeconds = 30;
			break;
		case ONE_MINUTE:
			delaySeconds = 60;
			break;
		case TWO_MINUTES:
			delaySeconds = 120;
			break;
		case FOUR_MINUTES:
			delaySeconds = 240;
			break;
		default:
			delaySeconds = 30;
		}
		return delaySeconds;
	}

	public static void setPreferredDelay(Context context, int preferredDelayPosition) {
		PreferredDelays preferredDelay = getPreferredDelayForPosition(preferredDelayPosition);
		DittoPreferences.setPreferredDelay(context, preferredDelay);
		
	}
	
	public static PreferredDelays getPreferredDelay(Context context){
		return DittoPreferences.getPreferredDelay(context, PreferredDelays.THIRTY_SECONDS.ordinal());
	}
	
	public static void setPhoneTetherEnabled(@NonNull Context context, boolean isAlowed){
		DittoPreferences.setPhoneTetherEnabled(context, isAlowed);
	}

	public static boolean isPhoneTetherEnabled(@NonNull Context context){
		return DittoPreferences.isPhoneTetherEnabled(context);
	}
	
	/**
	 * Indexes values() by declaration order, so position 1 gives ONE_MINUTE, and any position
	 * outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public static PreferredDelays getPreferredDelayForPosition(
			int preferredDelayPosition) {
	return PreferredDelays.values()[preferredDelayPosition];
	
	}
	
	/**
	 * The order of the constants sets the positions and ordinals used above, so reordering them
	 * changes both.
	 */
	public enum PreferredDelays {
		THIRTY_SECONDS, ONE_MINUTE, TWO_MINUTES, FOUR_MINUTES;
		
	}
}
