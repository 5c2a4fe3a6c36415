/*
 * Pins down, at their edges, the time rules in TimeConversionUtils and the do-not-disturb checks
 * in TimerUtils: the delay to an alarm's next occurrence, splitting durations into parts,
 * twelve-hour display strings, and when scheduled or manual do-not-disturb holds. Tests that
 * depend on the clock take the current minute from now(), which waits out a minute's last seconds
 * so code and test agree on it. Times are then built as offsets from that minute, modulo 1440
 * minutes. scheduledDnd writes a window to DittoPreferences as " HH:MM" strings and returns
 * TimerUtils.isScheduledDndRunning.
 */
package com.renlerex.ditto.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.utils.TimeConversionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The time rules the alarms, timer and do-not-disturb rest on, at their edges. */
@RunWith(RobolectricTestRunner.class)
public class TimeRulesTest {

    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;

    /** Now, a moment away from the end of a minute, so the rules and the test see the same minute. */
    private static Calendar now() throws InterruptedException {
        // At second 58 or 59, sleeping 3 seconds moves into the next minute, leaving at least 57
        // seconds before the minute can change again.
        if (Calendar.getInstance().get(Calendar.SECOND) >= 58) {
            Thread.sleep(3000);
        }
        return Calendar.getInstance();
    }

    private static long at(int hour, int minute) {
        // Only the hour and minute are replaced; today's date, seconds and millis stay as they are
        // now.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    private static boolean scheduledDnd(Context context, int fromMinutes, int toMinutes) {
        // The start is written with a leading space and zero padding, for example 425 minutes
        // becomes " 07:05".
        DittoPreferences.setScheduledDndStartTime(context, String.format(" %02d:%02d", fromMinutes / 60, fromMinutes % 60));
        DittoPreferences.setScheduledDndEndTime(context, String.format(" %02d:%02d", toMinutes / 60, toMinutes % 60));
        return TimerUtils.isScheduledDndRunning(context);
    }

    @Test
    public void alarmTimeIsItsNextOccurrenceInWholeSeconds() throws Exception {
        Calendar now = now();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        // An alarm for the current minute has already passed, so its next occurrence is tomorrow,
        // just under 24 hours away.
        long sameMinute = TimeConversionUtils.getExpiryTimeForAlarm(hour, minute);
        assertTrue(sameMinute > 24 * HOUR - MINUTE && sameMinute <= 24 * HOUR);
        Calendar next = (Calendar) now.clone();
        next.add(Calendar.MINUTE, 1);
        long nextMinute = TimeConversionUtils.getExpiryTimeForAlarm(next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE));
        // One minute ahead gives a delay in (0, one minute], depending on how far into the minute
        // the test is.
        assertTrue(nextMinute > 0 && nextMinute <= MINUTE);
        // (hour + 23) % 24 is one hour earlier, wrapping 0 to 23, so that alarm is about 23 hours
        // away.
        long hourAgo = TimeConversionUtils.getExpiryTimeForAlarm((hour + 23) % 24, minute);
        assertTrue(hourAgo > 23 * HOUR - MINUTE && hourAgo <= 23 * HOUR);
        // Both delays are whole seconds, so the sub-second part of now is dropped.
        assertEquals(0, sameMinute % 1000);
        assertEquals(0, nextMinute % 1000);
    }

    @Test
    public void durationsSplitIntoPartsWithoutWrapping() {
        // Minutes are not capped at 59: 1 hour plus 90 minutes is 150 minutes, or 9,000,000 ms.
        assertEquals(9000000, TimeConversionUtils.getTimeinMillis(1, 90));
        // Seconds truncate: 1999 ms is 1 second and 999 ms is 0.
        assertEquals(1, TimeConversionUtils.getTimeInSecond(1999));
        assertEquals(0, TimeConversionUtils.getTimeInSecond(999));
        // 25 h 2 min 5.999 s: hours do not wrap at 24, and the 999 ms are dropped from the seconds
        // part.
        long time = 25 * HOUR + 2 * MINUTE + 5999;
        assertEquals(25, TimeConversionUtils.getTimeHoursPart(time));
        assertEquals(2, TimeConversionUtils.getTimeMinutesPart(time));
        assertEquals(5, TimeConversionUtils.getTimeSecondsPart(time));
        // The display pads each part to two digits, with two spaces around each colon and one
        // space at either end.
        assertEquals(" 25  :  02  :  05 ", TimeConversionUtils.getTimeStringWithSeconds(time));
        assertEquals(" 00  :  00  :  00 ", TimeConversionUtils.getTimeStringWithSeconds(999));
    }

    @Test
    public void clockTimesShowOnATwelveHourClock() {
        // Hour 0 shows as 12 AM, and hours below 10 are not zero-padded, as the 9:05 case shows.
        assertEquals("12:05 AM", TimeConversionUtils.getAlarmDisplayTime(at(0, 5)));
        assertEquals("9:05 AM", TimeConversionUtils.getAlarmDisplayTime(at(9, 5)));
        assertEquals("12:00 PM", TimeConversionUtils.getAlarmDisplayTime(at(12, 0)));
        assertEquals("1:30 PM", TimeConversionUtils.getAlarmDisplayTime(at(13, 30)));
        assertEquals("12 : 00 AM", TimeConversionUtils.getAlarmDisplayTimeWithSpace(at(0, 0)));
        assertEquals("11 : 59 PM", TimeConversionUtils.getAlarmDisplayTimeWithSpace(at(23, 59)));
        // The stored form's leading space is accepted, and here the hour keeps its zero padding,
        // unlike getAlarmDisplayTime.
        assertEquals("07:05 AM", TimeConversionUtils.getScheduledDndDisplayTime(" 07:05"));
        // A one-digit hour parses, and 0 becomes 12 AM.
        assertEquals("12:00 AM", TimeConversionUtils.getScheduledDndDisplayTime("0:00"));
        assertEquals("12:30 PM", TimeConversionUtils.getScheduledDndDisplayTime("12:30"));
        assertEquals("11:00 PM", TimeConversionUtils.getScheduledDndDisplayTime("23:00"));
        // Input that does not parse as hour:minute gives an empty string rather than an exception.
        assertEquals("", TimeConversionUtils.getScheduledDndDisplayTime("7.05"));
        assertEquals("", TimeConversionUtils.getScheduledDndDisplayTime("a:b"));
    }

    @Test
    public void scheduledDndHoldsFromItsStartUntilItsEndAcrossMidnight() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Calendar now = now();
        // m is minutes since midnight, 0 to 1439.
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // A window covering the current minute still reads false until the schedule is switched
        // on.
        assertFalse(scheduledDnd(context, m, (m + 1) % 1440));
        DittoPreferences.setScheduledDndActive(context, true);
        // The start is inclusive: a window starting this minute holds now.
        assertTrue(scheduledDnd(context, m, (m + 1) % 1440));
        assertFalse(scheduledDnd(context, (m + 1) % 1440, (m + 2) % 1440));
        // The end is exclusive: a window ending this minute no longer holds.
        assertFalse(scheduledDnd(context, (m + 1439) % 1440, m));
        // Equal start and end make an empty window, not a whole day.
        assertFalse(scheduledDnd(context, m, m));
        // Start after end: the window runs through midnight, around all but 30 minutes of the day.
        assertTrue(scheduledDnd(context, (m + 60) % 1440, (m + 30) % 1440));
        // Start one minute after m and end one minute before it wraps midnight; for m = 600 that
        // is 601 to 599 next day, which skips 599 and 600, so now is out.
        assertFalse(scheduledDnd(context, (m + 1) % 1440, (m + 1439) % 1440));
    }

    @Test
    public void dndShowsTheLaterEndOfManualAndScheduled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app's database outlives a test: no manual DND from an earlier one.
        TimerUtils.cancelTimer(context, TimerUtils.TimerType.TYPE_DO_NOT_DISTURB);
        assertFalse(TimerUtils.isDndRunning(context));
        // With no do-not-disturb in force the expiry text is empty.
        assertEquals("", TimerUtils.getDndExpiryTime(context));
        long now = System.currentTimeMillis();
        long manualEnd = now + 3 * HOUR;
        // Manual do-not-disturb is a TYPE_DO_NOT_DISTURB timer ending three hours from now.
        TimerUtils.setTimer(context, TimerUtils.TimerType.TYPE_DO_NOT_DISTURB, now, manualEnd, null, 0);
        assertTrue(TimerUtils.isDndRunning(context));
        assertEquals(TimeConversionUtils.getAlarmDisplayTime(manualEnd), TimerUtils.getDndExpiryTime(context));
        Calendar c = now();
        int m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        DittoPreferences.setScheduledDndActive(context, true);
        // Scheduled from ten minutes ago to an hour ahead: it holds now, but the manual end three
        // hours away is later, so that one is shown.
        scheduledDnd(context, (m + 1430) % 1440, (m + 60) % 1440);
        assertEquals(TimeConversionUtils.getAlarmDisplayTime(manualEnd), TimerUtils.getDndExpiryTime(context));
        // Stretching the schedule to five hours ahead makes its end the later one, so the
        // scheduled end time is shown instead.
        scheduledDnd(context, (m + 1430) % 1440, (m + 300) % 1440);
        assertEquals(TimeConversionUtils.getScheduledDndDisplayTime(DittoPreferences.getScheduledDndEndTime(context)),
                TimerUtils.getDndExpiryTime(context));
        TimerUtils.cancelTimer(context, TimerUtils.TimerType.TYPE_DO_NOT_DISTURB);
        // With the manual timer cancelled, the running schedule alone keeps do-not-disturb in
        // force.
        assertTrue(TimerUtils.isDndRunning(context));
    }
}
