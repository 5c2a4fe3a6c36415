/*
 * Static helpers that convert between milliseconds and hour/minute/second parts, build display
 * strings, and work out how long until an alarm fires. getExpiryTimeForAlarm turns a chosen clock
 * time into a delay from now, and showRemainingTimeToast splits such a delay with the get…Part
 * helpers to build a toast. The 12-hour display methods read hours and minutes through Calendar in
 * the device's default time zone. Nothing is shared between calls except the log tag.
 */
package com.renlerex.ditto.utils;

import android.content.Context;
import android.widget.Toast;

import com.renlerex.ditto.R;
import com.renlerex.ditto.log.LogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeConversionUtils {
    private static final String TAG = TimeConversionUtils.class.getSimpleName();


    /**
     * Adds the two parts as milliseconds, e.g. 1 hour 30 minutes gives 3,600,000 + 1,800,000 =
     * 5,400,000.
     */
    public static long getTimeinMillis(int hours, int minutes) {

        long hrsInMillis = TimeUnit.MILLISECONDS.convert(hours, TimeUnit.HOURS);
        long mintueInMillis = TimeUnit.MILLISECONDS.convert(minutes, TimeUnit.MINUTES);
        return hrsInMillis+mintueInMillis;
    }

    public static int getTimeInSecond(long mills) {

        // The conversion truncates, so 1,999 ms gives 1, and the result is narrowed to int.
        return (int) TimeUnit.SECONDS.convert(mills, TimeUnit.MILLISECONDS);
    }

    // Get time with space before and after.
    public static String getTimeStringWithSecondsWithoutSpace(long milliseconds) {

        // Hours are not wrapped at 24; minutes and seconds are remainders after removing whole
        // hours and whole minutes, e.g. 3,725,000 ms gives " 01:02:05 ".
        return String.format(" %02d:%02d:%02d ",
                TimeUnit.MILLISECONDS.toHours(milliseconds) ,
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    public static String getTimeStringWithSeconds(long milliseconds) {

        // Same split as the method above, only with wider spacing, e.g. 3,725,000 ms gives " 01  :
        // 02  :  05 ".
        return String.format(" %02d  :  %02d  :  %02d ",
                TimeUnit.MILLISECONDS.toHours(milliseconds) ,
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    public static long getTimeHoursPart(long milliseconds) {
        return TimeUnit.MILLISECONDS.toHours(milliseconds);
    }

    public static long getTimeMinutesPart(long milliseconds) {
        // Minutes left after removing whole hours, in 0 to 59 for non-negative input; 3,725,000 ms
        // gives 62 − 60 = 2.
        return TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds));
    }

    public static long getTimeSecondsPart(long milliseconds) {
        // Seconds left after removing whole minutes; 3,725,000 ms gives 3,725 − 3,720 = 5.
        return TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));
    }

    public static String getTimeStringWithoutSeconds(long milliseconds) {

        // Seconds are dropped, not rounded, so 3,725,000 ms gives " 01 : 02 ".
        return String.format(" %02d : %02d ",
                TimeUnit.MILLISECONDS.toHours(milliseconds) ,
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)));
    }

    /**
     * Returns milliseconds from now until the next time the clock reads hours:minutes:00. A time
     * earlier than now, or in the current minute, is moved to tomorrow.
     */
    public static long getExpiryTimeForAlarm(int hours, int minutes) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTimeString = "";
        String selectedTimeStr = "";
        long timeDiff = 0;
        long currentTimeInMills = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeInMills);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        int currentSeconds = calendar.get(Calendar.SECOND);

        currentTimeString = format.format(calendar.getTime());

        LogHelper.logD(TAG, "Current time: "+currentTimeString);

        // The target starts as today at the chosen time with seconds zeroed; the branches below
        // may push it one day ahead.
        Calendar userSelectedCalendar = Calendar.getInstance();
        userSelectedCalendar.set(Calendar.HOUR_OF_DAY , hours);
        userSelectedCalendar.set(Calendar.MINUTE , minutes);
        userSelectedCalendar.set(Calendar.SECOND , 0);

        // Example: at 22:15:30 a choice of 7:00 is past for today, so tomorrow at 07:00:00 is
        // used, and the difference is 8 h 44 m 30 s = 31,470,000 ms.
        if(hours < currentHour) {

            LogHelper.logD(TAG, "Added a day since "+hours + " is less than "+currentHour);
            // add a day to set will occur tomorrow
            userSelectedCalendar.add(Calendar.DATE, 1);
        } else if(hours == currentHour && minutes < currentMinute) {

            // check for minutes
            LogHelper.logD(TAG, "Added a day since "+minutes + " is less than "+currentMinute);
            userSelectedCalendar.add(Calendar.DATE, 1);
        } else  if(hours == currentHour && minutes == currentMinute) {
            LogHelper.logD(TAG, "Added a day since minutes and hours are same");
            userSelectedCalendar.add(Calendar.DATE, 1);
        }

        selectedTimeStr = format.format(userSelectedCalendar.getTime());
        LogHelper.logD(TAG, "Selected time: "+selectedTimeStr);
        // Both times are formatted and parsed back through the same pattern, which drops
        // milliseconds, so the difference is in whole seconds.
        try {
            Date selectedTime = format.parse(selectedTimeStr);
            Date currentTime = format.parse(currentTimeString);
            timeDiff = selectedTime.getTime() - currentTime.getTime();
            LogHelper.logD(TAG, "Difference: "+timeDiff);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If parsing fails, the difference is still the initial 0.
        return timeDiff;
    }

    // time left toast message
    public static void showRemainingTimeToast(Context context ,long difference) {

        // The delay is split with the part helpers, e.g. 3,725,000 ms gives hours 1, min 2, sec 5.
        long hours = getTimeHoursPart(difference);
        long min = getTimeMinutesPart(difference);
        long sec = getTimeSecondsPart(difference);

        LogHelper.logD(TAG, "Time remaining: days: " + " hr: " + hours + " min: " + min + "Sec: " + sec);

        String mintueStr;
        // Pads single digits, so 2 becomes "02".
        if (min < 10) {
            mintueStr = "0" + min;
        } else {
            mintueStr = String.valueOf(min);
        }

        String secStr;
        if (sec < 10) {
            secStr = "0" + sec;
        } else {
            secStr = String.valueOf(sec);
        }

        StringBuilder builder = new StringBuilder();
        builder.append(context.getResources().getString(R.string.alarm_toast_msg_1));
        builder.append(" ");

        // The hours part appears only when it is above zero.
        if (hours > 0) {

            builder.append(hours);
            builder.append(" hours ");
        }

        // Seconds are shown only when the minutes part is 0, e.g. 45,000 ms gives "45 seconds" and
        // 3,725,000 ms gives "1 hours 02 minutes".
        if (min > 0) {

            builder.append(mintueStr);
            builder.append(" minutes ");
        } else if (sec > 0) {
            builder.append(secStr);
            builder.append(" seconds ");
        }

        builder.append(context.getResources().getString(R.string.alarm_toast_msg_2));


        Toast.makeText(context, builder.toString(), Toast.LENGTH_SHORT).show();
    }

    public static String getAlarmDisplayTime(long timeInMills) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeInMills));

        String amPm = "";
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int mintues = calendar.get(Calendar.MINUTE);

        // Maps 24-hour to 12-hour time: 13–23 become 1–11 PM, 0 becomes 12 AM, 12 stays 12 PM and
        // 1–11 stay AM.
        if(hours > 12) {
            hours = hours-12;
            amPm = "PM";
        } else if(hours == 0){
            hours = hours+12;
            amPm = "AM";
        } else if(hours == 12){
            amPm = "PM";
        } else {
            amPm = "AM";
        }

        String minuteStr;

        if(mintues < 10) {
            minuteStr = "0" + mintues;
        } else {
            minuteStr = String.valueOf(mintues);
        }
        // Only the minute is padded, e.g. 7:05 gives "7:05 AM".
        String time = hours +":"+minuteStr + " " + amPm;
        LogHelper.logD(TAG, "Display time: "+time);
        return time;
    }

    public static String getAlarmDisplayTimeWithSpace(long timeInMills) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeInMills));

        String amPm = "";
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int mintues = calendar.get(Calendar.MINUTE);

        if(hours > 12) {
            hours = hours-12;
            amPm = "PM";
        } else if(hours == 0){
            hours = hours+12;
            amPm = "AM";
        } else if(hours == 12){
            amPm = "PM";
        } else {
            amPm = "AM";
        }

        // Both fields are padded here, e.g. 7:05 gives "07 : 05 AM".
        String time = String.format("%02d : %02d", hours, mintues);
        String displayTime = time + " " + amPm;
        LogHelper.logD(TAG, "Display time: "+displayTime);
        return displayTime;
    }

    public static String getScheduledDndDisplayTime(String time) {
        try {
            // Splits at the first colon and trims each side, so " 21 : 30" gives 21 and 30 and
            // then "09:30 PM". Input with no colon, or a side that is not a number such as
            // "21:30:00", returns "".
            if(time.contains(":")) {
                int hours = Integer.parseInt(time.substring(0, time.indexOf(":")).trim());
                int minutes = Integer.parseInt(time.substring(time.indexOf(":") + 1).trim());
                return getTime12HourFormat(hours, minutes);
            }
        } catch (NumberFormatException ex) {
            LogHelper.logD(TAG, "Exception while parsing time " + ex);
        }
        LogHelper.logD(TAG, "Some went wrong, could not get time - getScheduledDndDisplayTime");
        return "";
    }

    public static String getTime12HourFormat(int hourOfDay, int minute) {
        // Calendar sorts out AM/PM and the 12-hour value, e.g. 0 and 5 give "12:05 AM".
        Calendar datetime = Calendar.getInstance();
        datetime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        datetime.set(Calendar.MINUTE, minute);
        String am_pm = "";
        if (datetime.get(Calendar.AM_PM) == Calendar.AM)
            am_pm = "AM";
        else if (datetime.get(Calendar.AM_PM) == Calendar.PM)
            am_pm = "PM";
        // Calendar.HOUR is 0 for midnight and noon, which is shown as 12.
        int hour = Integer.parseInt(datetime.get(Calendar.HOUR) == 0 ? "12" : datetime.get(Calendar.HOUR) + "");
        // The minute printed is the argument passed in, not the value read back from the Calendar.
        String time = String.format("%02d:%02d", hour, minute);
        return time + " " + am_pm;
    }

}
