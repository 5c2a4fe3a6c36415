/*
 * Sets, queries and cancels the app's alarms, countdown timer and do-not-disturb timer. Each timer
 * is kept in two places: scheduled with AlarmManager through SetTimerManager and saved through
 * DittoDataWrapper. Status queries read only the saved record. setAlarm also shows a toast, stores
 * the alarm message and last set time in DittoPreferences, and passes the alarm to a running
 * DittoService. Whether DND is on combines the manual DND timer with a daily scheduled window read
 * from preference strings in "H:MM" form.
 */
package com.renlerex.ditto.timer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.renlerex.ditto.BuildConfig;
import com.renlerex.ditto.R;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.DittoTimer;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.utils.TimeConversionUtils;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/*
Simple abstraction over alarm manager
 */
public class TimerUtils {

	private static final String TAG = TimerUtils.class.getSimpleName();

	public static long setAlarm(@NonNull Context context, @NonNull TimerType alarmType, int selHr, int selMin, @NonNull String alarmMessage, boolean isSnoozeEnabled, boolean useNewAlarmService) {
		// Milliseconds from now until the chosen hour and minute. A negative value aborts without
		// scheduling anything and returns 0.
		long differenceInMillis = TimeConversionUtils.getExpiryTimeForAlarm(selHr, selMin);
		LogHelper.logD(TAG, "Set alarm difference " + differenceInMillis);
		long expiryTime;
		if (differenceInMillis < 0) {
			LogHelper.logD(TAG, "Negative difference, cannot set alarm");
			Toast.makeText(
					context,
					"Cannot set alarm for the current HH:MM time",
					Toast.LENGTH_SHORT).show();
			expiryTime = 0;
		} else {
			// Whole hours and leftover minutes. For example, 5,400,000 ms gives hours 1 and
			// minutes 90 % 60 = 30.
			int hours = (int) TimeUnit.HOURS.convert(differenceInMillis,
					TimeUnit.MILLISECONDS);
			int minutes = (int) (TimeUnit.MINUTES.convert(differenceInMillis,
					TimeUnit.MILLISECONDS) % 60);
			String hoursStr = String.valueOf(hours);
			String minutesStr = String.valueOf(minutes);
			int displayMsgId;
			// Picks one of four strings depending on whether the hour count and the minute count
			// are exactly 1. In the example above, hours == 1 only, so alarm_set_for_sp is used.
			if (hours == 1 && minutes == 1) {
				displayMsgId = R.string.alarm_set_for_ss;
			} else if (hours == 1) {
				displayMsgId = R.string.alarm_set_for_sp;
			} else if (minutes == 1) {
				displayMsgId = R.string.alarm_set_for_ps;
			} else {
				displayMsgId = R.string.alarm_set_for_pp;
			}
			Toast.makeText(context,
					context.getString(displayMsgId, hoursStr, minutesStr),
					Toast.LENGTH_LONG).show();

			expiryTime = System.currentTimeMillis() + differenceInMillis;
			LogHelper.logD(TAG, "Alarm message: " + alarmMessage);
			DittoPreferences.setAlarmMessage(context, alarmType, alarmMessage);

			// Snooze is passed as BuildConfig.ALARM_SNOOZE_MINUTES when enabled and 0 otherwise.
			// The same rule is applied to the service call below.
			setTimer(context, alarmType, System.currentTimeMillis(), expiryTime, null, isSnoozeEnabled ? BuildConfig.ALARM_SNOOZE_MINUTES : 0);
			DittoPreferences.setAlarmLastSetTime(context, alarmType, String.valueOf(expiryTime));

			if (DittoService.getInstance() != null) {
				if (useNewAlarmService) {
					DittoService.getInstance().setAlarm(alarmType, expiryTime, isSnoozeEnabled ? BuildConfig.ALARM_SNOOZE_MINUTES : 0);
				} else {
					DittoService.getInstance().setAlarm(alarmType, expiryTime);
				}
			}
		}
		return expiryTime;
	}

	public static void setTimer(@NonNull Context context, @NonNull TimerType timerType, long startTime, long expiryTime, @Nullable String timerMetaData, int snoozeTime) {
		DittoTimer dittoTimer = new DittoTimer(timerType, startTime, expiryTime, timerMetaData, snoozeTime);
		// Schedules first and then saves the record. Later queries and cancelTimer find the timer
		// only through the saved record.
		SetTimerManager.setTimer(context, dittoTimer);
		DittoDataWrapper.addTimer(context, dittoTimer);
	}

	public static boolean isTimerRunning(@NonNull Context context, @NonNull TimerType timerType) {
		DittoTimer dittoTimer = DittoDataWrapper.getSavedTimer(context, timerType);
		// A saved timer whose expiry has already passed counts as not running.
		return dittoTimer != null && dittoTimer.getExpiryTime() > System.currentTimeMillis();
	}

	public static long getExpiryTime(@NonNull Context context, @NonNull TimerType timerType) {
		DittoTimer dittoTimer = DittoDataWrapper.getSavedTimer(context, timerType);
		// Returns 0 when no timer of this type is saved.
		return dittoTimer!=null ? dittoTimer.getExpiryTime() : 0;
	}

	/**
	 * Removes both the scheduled alarm and the saved record. Nothing happens when no record
	 * exists, so an alarm with no record is not cancelled here.
	 */
	public static void cancelTimer(@NonNull Context context, @NonNull TimerType timerType) {
		DittoTimer dittoTimer = DittoDataWrapper.getSavedTimer(context, timerType);
		if (dittoTimer != null) {
			SetTimerManager.deleteTimer(context, dittoTimer);
			boolean isDeleted = DittoDataWrapper.deleteTimer(context, timerType);
			LogHelper.logD(TAG, "Is timer deleted from db: " + isDeleted);
		}
	}

	/**
	 * Removes only the saved record and leaves any AlarmManager alarm for this type scheduled.
	 */
	public static void deleteTimer(@NonNull Context context, @NonNull TimerType timerType) {
		DittoTimer dittoTimer = DittoDataWrapper.getSavedTimer(context, timerType);
		if (dittoTimer != null) {
			boolean isDeleted = DittoDataWrapper.deleteTimer(context, timerType);
			LogHelper.logD(TAG, "Is timer deleted from db: " + isDeleted);
		} else {
			LogHelper.logD(TAG, "Timer null");
		}

	}

	public static List<DittoTimer> getSavedTimers(@NonNull Context context) {
		return DittoDataWrapper.getSavedTimers(context);
	}

	public static DittoTimer getSavedTimer(@NonNull Context context, @NonNull TimerType timerType) {
		return DittoDataWrapper.getSavedTimer(context, timerType);
	}

	public static boolean isDndRunning(Context context) {
		boolean isDndRunning;

		boolean isManualDndActive = isTimerRunning(context, TimerUtils.TimerType.TYPE_DO_NOT_DISTURB);
		boolean isScheduledDndActive = isScheduledDndRunning(context);

		isDndRunning = isManualDndActive || isScheduledDndActive;

		return isDndRunning;
	}

	/**
	 * Returns the display time of whichever DND source is active. When both are active, the later
	 * end time is shown. When neither is active, an empty string is returned.
	 */
	public static String getDndExpiryTime(Context context) {
		String expTime;
		String manualDndExpiryTime;
		String schDndExpiryTime = TimeConversionUtils.getScheduledDndDisplayTime(DittoPreferences.getScheduledDndEndTime(context));
		manualDndExpiryTime = TimeConversionUtils.getAlarmDisplayTime(TimerUtils.getExpiryTime(context, TimerType.TYPE_DO_NOT_DISTURB));

		boolean isManualDndActive = isTimerRunning(context, TimerType.TYPE_DO_NOT_DISTURB);
		boolean isScheduledDndActive = isScheduledDndRunning(context);

		LogHelper.logD(TAG, "manualDndActive: " + isManualDndActive + " scheduledDndActive : " + isScheduledDndActive);

		if(isScheduledDndActive && isManualDndActive){
			// Ties go to the scheduled end time, because isManualDndTimeGreater requires strictly
			// greater.
			if(isManualDndTimeGreater(context)){ //show manual DND time
				expTime = manualDndExpiryTime;
			}else{                               //show scheduled DND time
				expTime = schDndExpiryTime;
			}
		}else if(!isScheduledDndActive && isManualDndActive) {
			expTime = manualDndExpiryTime; 		 //show manual DND time
		}else if(isScheduledDndActive && !isManualDndActive){
			expTime = schDndExpiryTime;     	 //show scheduled DND time
		}else{
			expTime = "";
		}
		return expTime;
	}

	/**
	 * The scheduled end time is turned into its next occurrence as absolute millis. Both
	 * differences subtract the same currentTime, so this compares manualTime with scheduledDndTime
	 * directly.
	 */
	private static boolean isManualDndTimeGreater(Context context) {
		long manualTime = TimerUtils.getExpiryTime(context, TimerType.TYPE_DO_NOT_DISTURB);
		String scheduledDndEndTime = DittoPreferences.getScheduledDndEndTime(context);
		int schTimeHr = getScheduledDndHourValue(scheduledDndEndTime);
		int schTimeMin = getScheduledDndMinValue(scheduledDndEndTime);
        LogHelper.logD(TAG, "schTimeHr : " + schTimeHr + " schTimeMin: " + schTimeMin);
		long scheduledDndTime = System.currentTimeMillis() + TimeConversionUtils.getExpiryTimeForAlarm(schTimeHr, schTimeMin);
		long currentTime = System.currentTimeMillis();
		long manualDndTimeDiff = manualTime - currentTime;
		long schDndTimeDiff = scheduledDndTime - currentTime;
		return (manualDndTimeDiff > schDndTimeDiff);
	}

	/**
	 * Times are compared as minutes since midnight. The window includes the start minute and
	 * excludes the end minute. A start equal to the end matches neither branch, so it returns
	 * false.
	 */
	public static boolean isScheduledDndRunning(Context context){
		boolean isDndRunning = false;
		if(DittoPreferences.isScheduledDndActive(context)) {

			String startTime = DittoPreferences.getScheduledDndStartTime(context);
			int startHr = getScheduledDndHourValue(startTime);
			int startMin = getScheduledDndMinValue(startTime);
			int startTimeInMins = (startHr * 60) + startMin;
            LogHelper.logD(TAG, "Start time : " + startTimeInMins);

			String endTime = DittoPreferences.getScheduledDndEndTime(context);
			int endHr = getScheduledDndHourValue(endTime);
			int endMin = getScheduledDndMinValue(endTime);
			int endTimeInMins = (endHr * 60) + endMin;
            LogHelper.logD(TAG, "End time : " + endTimeInMins);

			final long currentTimeMillis = System.currentTimeMillis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(currentTimeMillis);
			int timeHr = c.get(Calendar.HOUR_OF_DAY);
			int timeMin = c.get(Calendar.MINUTE);
			int currentTimeInMins = (timeHr * 60) + timeMin;
            LogHelper.logD(TAG, "Current time : " + currentTimeInMins);

			//If start time is less than end time then check for current time
			if (startTimeInMins < endTimeInMins) {
				if (currentTimeInMins >= startTimeInMins && currentTimeInMins < endTimeInMins) {
					isDndRunning = true;
				}
			} else if (startTimeInMins > endTimeInMins) {
			/*If start time is greater than end time then check for current time
			* either greater or equal to start time or less than endtime
			* Window will be created between startTimeInMins and 1440(i.e 00:00)
			* and 00:00 and endTimeInMins
			* */
				if (((currentTimeInMins >= startTimeInMins) && (currentTimeInMins <= 1440)) ||
						((currentTimeInMins >= 0) && (currentTimeInMins < endTimeInMins))) {
					isDndRunning = true;
				}
			}
		}
		return isDndRunning;
	}

	/**
	 * Parses the text before the first colon: "7:05" gives 7. A string with no colon makes
	 * substring(0, -1) throw, and non-digit text throws NumberFormatException.
	 */
	private static int getScheduledDndHourValue(String time){
		String hour = time.substring(0,time.indexOf(":"));
		hour = hour.trim();
		return Integer.parseInt(hour);
	}

	/**
	 * Parses the text after the first colon: "7:05" gives 5. With no colon, indexOf returns -1, so
	 * the whole string is parsed.
	 */
	private static int getScheduledDndMinValue(String time){
		String minute = time.substring(time.indexOf(":") + 1);
		minute = minute.trim();
		return Integer.parseInt(minute);
	}

	/**
	 * getAlarmIndex gives 0, 1 and 2 for the three alarm slots and -1 for the countdown timer and
	 * DND, which are not alarms.
	 */
	public enum TimerType {
		TYPE_ALARM_0 {
			@Override
			public int getAlarmIndex() {
				return 0;
			}
		},
		TYPE_TIMER {
			@Override
			public int getAlarmIndex() {
				return -1;
			}
		},
		TYPE_DO_NOT_DISTURB {
			@Override
			public int getAlarmIndex() {
				return -1;
			}
		},
		TYPE_ALARM_1 {
			@Override
			public int getAlarmIndex() {
				return 1;
			}
		},
		TYPE_ALARM_2 {
			@Override
			public int getAlarmIndex() {
				return 2;
			}
		};

		public abstract int getAlarmIndex();
	}

}
