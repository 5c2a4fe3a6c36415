package com.renlerex.ditto.connectivity.services.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.device.DittoControllerSettings;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.utils.ByteUtils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

import static com.renlerex.ditto.connectivity.services.request.DittoConstants.*;

/**
 * Builds the raw byte payloads written to the Ditto device. Bit positions, enum ordinals and field
 * order here are the wire format, so reordering any of them changes the bytes sent.
 */
public class DittoBytePacketUtils {

    private final static String TAG = DittoBytePacketUtils.class.getSimpleName();

    public static final int ONE_DOT_PATTERN = 0x1000;
    public static final int TWO_DOT_PATTERN = 0x1100;
    public static final int THREE_DOT_PATTERN = 0x1110;
    public static final int FOUR_DOT_PATTERN = 0x1111;
    public static final int SPLIT_FIVE_DOT__2_1_2_PATTERN = 0x5117;
    public static final int SPLIT_FIVE_DOT_3_2_PATTERN = 0x545C;
    public static final int FIVE_DOT_PATTERN = 0x5570;
    public static final int DEFAULT_PATTERN = 0x4470;

    /**
     * Each constant's ordinal is its bit index (value is 1 << ordinal, as noted per line), so
     * inserting or reordering entries moves every later bit. ALARMSHIFT's ordinal, 5, is also
     * written as the notification type byte in alarm packets.
     */
    public enum EnablesShift {
        NOACTIONSHIFT, // 0x0001
        PHONESHIFT, // 0x0002
        SMSSHIFT, // 0x0004
        EMAILSHIFT, // 0x0008
        CALENDARSHIFT, // 0x0010
        ALARMSHIFT, // 0x0020
        DITTOAPPSHIFT, // 0x0040
        VOICEMAILSHIFT, // 0x0080
        HOTLISTSHIFT, // 0x0100
        LINKLOSSSHIFT, // 0x0200
        DEFAULTSHIFT, // 0x0400
        SOCIALSHIFT // 0x0800
    }

    private enum TimerType {
        ALARM,
        COUNTDOWN,
        DO_NOT_DISTURB
    }

    /**
     * Maps a vibration setting to its 16-bit pattern code. Any type not listed falls back to
     * DEFAULT_PATTERN. A null type throws NullPointerException at the switch.
     */
    public static int getVibrationIntType(VibrationType vibrationType) {
        int vibratePatternByte;
        switch (vibrationType) {
            case VIBRATION_TYPE_2_1_2:
                vibratePatternByte = SPLIT_FIVE_DOT__2_1_2_PATTERN;
                break;
            case VIBRATION_TYPE_3_2:
                vibratePatternByte = SPLIT_FIVE_DOT_3_2_PATTERN;
                break;
            case VIBRATION_TYPE_FAST_FIVE:
                vibratePatternByte = FIVE_DOT_PATTERN;
                break;
            case VIBRATION_TYPE_QUAD:
                vibratePatternByte = FOUR_DOT_PATTERN;
                break;
            case VIBRATION_TYPE_DOUBLE:
                vibratePatternByte = TWO_DOT_PATTERN;
                break;
            case VIBRATION_TYPE_TRIPLE:
                vibratePatternByte = THREE_DOT_PATTERN;
                break;
            case VIBRATION_TYPE_SINGLE:
                vibratePatternByte = ONE_DOT_PATTERN;
                break;
            default:
                vibratePatternByte = DEFAULT_PATTERN;
        }

        return vibratePatternByte;
    }

    /**
     * Reads the stored vibration choice for one category and converts it to a pattern code.
     */
    public static int getVibrationByteType(Context context, NotificationCategory notification) {
        VibrationType vibrationType = DittoDataWrapper.getNotificationVibrationType(context, notification);
        return getVibrationIntType(vibrationType);
    }

    /**
     * Returns a one-byte array. Categories not listed, such as tether, leave the byte at 0. A null
     * category throws at the switch.
     */
    public static byte[] getNotificationByteType(NotificationCategory notification) {

        byte[] vibrationTypes = new byte[1];
        switch (notification) {
            case NOTIFICATION_TYPE_CALL:
                vibrationTypes[0] = DITTO_PHONE_PATTERN_NUMBER;
                break;
            case NOTIFICATION_TYPE_EMAIL:
                vibrationTypes[0] = DITTO_EMAIL_PATTERN_NUMBER;
                break;
            case NOTIFICATION_TYPE_TEXT:
                vibrationTypes[0] = DITTO_SMS_PATTERN_NUMBER;
                break;
            case NOTIFICATION_TYPE_CALENDAR:
                vibrationTypes[0] = DITTO_CALENDAR_PATTERN_NUMBER;
                break;
            case NOTIFICATION_TYPE_TEST:
                vibrationTypes[0] = DITTO_TEST_PATTERN_NUMBER;
                break;
        }

        return vibrationTypes;
    }

    /**
     * Single-byte OTA command.
     */
    public static byte[] getOTABytes() {
        byte[] otaBytes = new byte[1];
        otaBytes[0] = DITTO_OTA;
        return otaBytes;
    }

    /**
     * Packs the per-category on/off flags into a two-byte bitmask, one bit per EnablesShift entry.
     */
    public static byte[] getEnablesBytes(Context context) {

        int enablesValue = 0;

        boolean allNotificationsOn = DittoControllerSettings.isNotificationSettingActive(context);
        boolean noActionsOn = DittoControllerSettings.isDndSettingActive(context);
        boolean dittoOn = false;
        boolean phoneOn = DittoDataWrapper.isNotificationEnabled(context, NotificationCategory.NOTIFICATION_TYPE_CALL);
        boolean smsOn = DittoDataWrapper.isNotificationEnabled(context, NotificationCategory.NOTIFICATION_TYPE_TEXT);
        boolean emailOn = DittoDataWrapper.isNotificationEnabled(context, NotificationCategory.NOTIFICATION_TYPE_EMAIL);
        boolean calendarOn = DittoDataWrapper.isNotificationEnabled(context, NotificationCategory.NOTIFICATION_TYPE_CALENDAR);
        boolean alarmOn = true;
        boolean voiceMailOn = false;
        boolean hotListOn = DittoControllerSettings.isFavouritesActive(context);
        boolean socialOn = false;
        boolean defaultOn = false;
        boolean linkLossOn = DittoDataWrapper.isNotificationEnabled(context, NotificationCategory.NOTIFICATION_TYPE_TETHER);

            // Each bit is toggled at most once from zero, so XOR here gives the same result as OR.
            if (noActionsOn) {
                enablesValue = enablesValue ^ (1 << EnablesShift.NOACTIONSHIFT.ordinal());
            }
            // Phone, SMS, email and calendar bits also need the master notification setting.
            // Do-not-disturb, alarm, hotlist and link-loss bits do not.
            if (phoneOn && allNotificationsOn) {
                enablesValue = enablesValue ^ (1 << EnablesShift.PHONESHIFT.ordinal());
            }
            if (smsOn && allNotificationsOn) {
                enablesValue = enablesValue ^ (1 << EnablesShift.SMSSHIFT.ordinal());
            }
            if (emailOn && allNotificationsOn) {
                enablesValue = enablesValue ^ (1 << EnablesShift.EMAILSHIFT.ordinal());
            }
            if (calendarOn && allNotificationsOn) {
                enablesValue = enablesValue ^ (1 << EnablesShift.CALENDARSHIFT.ordinal());
            }
            // alarmOn is always true, so bit 0x0020 is always set. Example: phone and SMS enabled
            // with the master setting on gives 0x0002 | 0x0004 | 0x0020 = 0x0026.
            if (alarmOn) {
                enablesValue = enablesValue ^ (1 << EnablesShift.ALARMSHIFT.ordinal());
            }
            if (hotListOn) {
                enablesValue = enablesValue ^ (1 << EnablesShift.HOTLISTSHIFT.ordinal());
            }
            if (dittoOn) {
                enablesValue = enablesValue ^ (1 << EnablesShift.DITTOAPPSHIFT.ordinal());
            }
            if (defaultOn) {
                enablesValue = enablesValue ^ (1 << EnablesShift.DEFAULTSHIFT.ordinal());
            }
            if (linkLossOn) {
                enablesValue = enablesValue ^ (1 << EnablesShift.LINKLOSSSHIFT.ordinal());
            }
            if (voiceMailOn) {
                enablesValue = enablesValue ^ (1 << EnablesShift.VOICEMAILSHIFT.ordinal());
            }
            if (socialOn) {
                enablesValue = enablesValue ^ (1 << EnablesShift.SOCIALSHIFT.ordinal());
            }

        LogHelper.logD(TAG, "Enables is " + enablesValue);

        // The highest bit used is 0x0800, so the mask fits in the two bytes produced here.
        return ByteUtils.intToTwoByteArray(enablesValue);
    }

    /**
     * Builds ten 4-byte records (tail followed by pattern), one per category. App, voicemail,
     * hotlist and default always use DEFAULT_PATTERN.
     */
    public static byte[] getPatternBytes(Context context) {

        byte[] phonePattern = combinePatternIntWithTailInt(getVibrationByteType(context, NotificationCategory.NOTIFICATION_TYPE_CALL),
                DITTO_PHONE_PATTERN_TAIL);
        byte[] smsPattern  = combinePatternIntWithTailInt(getVibrationByteType(context, NotificationCategory.NOTIFICATION_TYPE_TEXT),
                DITTO_SMS_PATTERN_TAIL);
        byte[] emailPattern = combinePatternIntWithTailInt(getVibrationByteType(context, NotificationCategory.NOTIFICATION_TYPE_EMAIL),
                DITTO_EMAIL_PATTERN_TAIL);
        byte[] calendarPattern = combinePatternIntWithTailInt(getVibrationByteType(context, NotificationCategory.NOTIFICATION_TYPE_CALENDAR),
                DITTO_CALENDAR_PATTERN_TAIL);
        byte[] tetherPattern = combinePatternIntWithTailInt(getVibrationByteType(context, NotificationCategory.NOTIFICATION_TYPE_TETHER),
                DITTO_TETHER_PATTERN_TAIL);
        // The alarm record takes its vibration from the general timer setting.
        byte[] alarmPattern = combinePatternIntWithTailInt(getVibrationByteType(context, NotificationCategory.NOTIFICATION_TYPE_GENERAL_TIMER),
                DITTO_ALARM_PATTERN_TAIL);
        byte[] dittoAppPattern = combinePatternIntWithTailInt(DEFAULT_PATTERN,
                DITTO_APP_PATTERN_TAIL);
        byte[] voiceMailPattern  = combinePatternIntWithTailInt(DEFAULT_PATTERN,
                DITTO_VOICEMAIL_PATTERN_TAIL);
        byte[] hotlistPattern  = combinePatternIntWithTailInt(DEFAULT_PATTERN,
                DITTO_HOTLIST_PATTERN_TAIL);
        byte[] defaultPattern = combinePatternIntWithTailInt(DEFAULT_PATTERN,
                DITTO_STANDARD_PATTERN_TAIL);

        // Ten records of four bytes each: 40 bytes.
        int patternLength = phonePattern.length + smsPattern.length + emailPattern.length +
                calendarPattern.length + alarmPattern.length + dittoAppPattern.length +
                voiceMailPattern.length + hotlistPattern.length + tetherPattern.length + defaultPattern.length;

        ByteBuffer patternBytes = ByteBuffer.allocate(patternLength);
        // Write order is phone, SMS, email, calendar, alarm, app, voicemail, hotlist, tether,
        // default. It is not the order the arrays were built in, nor the order of the tail
        // numbers.
        patternBytes.put(phonePattern).put(smsPattern).put(emailPattern).put(calendarPattern).put(alarmPattern).put(dittoAppPattern);
        patternBytes.put(voiceMailPattern).put(hotlistPattern).put(tetherPattern).put(defaultPattern);

        // For logging only. BigInteger reads the array as a signed number and drops leading zero
        // bytes, so these strings can be shorter than 40 bytes or show a minus sign.
        BigInteger bi = new BigInteger(patternBytes.array());
        LogHelper.logD(TAG, "Binary pattern to write: " + bi.toString(2));
        LogHelper.logD(TAG, "Hex pattern to write: " + bi.toString(16));

        return patternBytes.array();
    }

    /**
     * Produces tail bytes then pattern bytes. Example: phone with a single vibration gives
     * DITTO_PHONE_PATTERN_TAIL 0x0101 followed by ONE_DOT_PATTERN 0x1000.
     */
    private static byte[] combinePatternIntWithTailInt(int pattern, int tail) {

        byte[] patternBytes = ByteUtils.intToTwoByteArray(pattern);
        byte[] tailBytes = ByteUtils.intToTwoByteArray(tail);
        // The buffer holds exactly four bytes. If either conversion returned more than two, put
        // would throw BufferOverflowException.
        return ByteBuffer.allocate(4).put(tailBytes).put(patternBytes).array();
    }

    /**
     * Gets byte array for setting alarm.
     * @param alarmType Type of timer to set. Not used in current implementation (difference in offline implementation)
     * @param seconds Number of seconds from now to set the alarm in
     * @return Byte array for setting allarm
     */
    public static byte[] getAlarmBytes(@NonNull TimerUtils.TimerType alarmType, int seconds) {
        // Produces the 6-byte layout, unlike the 7-byte layout from the three-argument overload.
        return getGenericAlarmBytes(TimerType.ALARM, seconds);
    }

    /**
     * Gets byte array for setting alarm (possibility to set snooze time and alarm slot - for offline)
     * @param alarmType Type of timer to set.
     * @param seconds Number of seconds from now to set the alarm in
     * @param snoozeTime Number of minutes for the snooze time to be added after dismissal of the alarm.
     * @return Byte array for setting allarm
     */
    public static byte[] getAlarmBytes(@NonNull TimerUtils.TimerType alarmType, int seconds, int snoozeTime) {

        // Produces the 7-byte layout carrying snooze time and alarm index.
        return getGenericAlarmBytes (alarmType, seconds, snoozeTime);
    }

    /**
     *  Gets byte array for cancelling alarm.
     * @param alarmType Type of timer to cancel.
     * @return Byte array for cancelling alarm
     */
    public static byte[] getCancelAlarmBytes(@NonNull TimerUtils.TimerType alarmType) {

        return getGenericCancelAlarmBytes(alarmType);
    }

    /**
     * Gets byte array for cancelling the countdown timer.
     * @return Byte array for cancelling timer
     */
    public static byte[] getCancelTimerBytes() {

        return getGenericCancelAlarmBytes(TimerType.COUNTDOWN);
    }

    public static byte[] getCancelDNDBytes() {

        // Unlike the other cancel methods, this sends 1 second rather than 0, in the same layout
        // as getDNDBytes.
        return getGenericAlarmBytes(TimerType.DO_NOT_DISTURB, 1);
    }

    public static byte[] getCountdownBytes(int seconds) {

        return getGenericAlarmBytes(TimerType.COUNTDOWN, seconds);
    }

    public static byte[] getDNDBytes(int seconds) {

        return getGenericAlarmBytes(TimerType.DO_NOT_DISTURB, seconds);
    }

    /**
     * Worker method - not visible outside of class.
     * @param timerType Type of timer to set
     * @param seconds Number of seconds in the future to stint the timer for
     * @return Byte array for setting a timer of the specified type
     */
    private static byte[] getGenericAlarmBytes(TimerType timerType, int seconds) {

        // Layout:
        //  Byte 0-3: Seconds
        //  Byte 4: Timer Type => alarm: 0, countdown: 1, do not disturb: 2
        //  Byte 5: Notification type (alarm: 5)

        byte[] alarmTimeBytes = ByteUtils.intToFourByteArray(seconds);
        // The ordinal of the nested TimerType is the wire value (alarm 0, countdown 1, do not
        // disturb 2), so that enum's order must not change. Example: a 90-second countdown is the
        // four bytes of 90, then 1, then 5.
        byte timerTypeByte = (byte)(timerType.ordinal() & 0xFF);
        // This is the shift index 5, not the bit value 0x20.
        byte notificationType = (byte)(EnablesShift.ALARMSHIFT.ordinal() & 0xFF);
        byte[] resultBytes = ByteBuffer.allocate(alarmTimeBytes.length + 2).put(alarmTimeBytes)
                .put(timerTypeByte).put(notificationType).array();

        LogHelper.logD(TAG, "Alarm bytes: " + Arrays.toString(resultBytes));

        return resultBytes;
    }

    /**
     * Worked method - not visible - for setting alarm where specific alarm slots (day) and snooze time
     * might be relevant (for offline functionality).
     * @param alarmType Type of timer to set.
     * @param seconds Number of seconds in the future to stint the timer for
     * @param snoozeTime Number of minutes to be set after alarm has been dismissed.
     * @return Byte array for setting the alarm
     */
    private static byte[] getGenericAlarmBytes(@NonNull TimerUtils.TimerType alarmType, int seconds, int snoozeTime) {

        // Layout:
        //  Byte 0-3: Seconds
        //  Byte 4: Snooze time in minutes
        //  Byte 5: Alarm index
        //  Byte 6: Notification type (alarm: 5)

        byte[] alarmTimeBytes = ByteUtils.intToFourByteArray(seconds);
        // Only the low 8 bits are sent, so snooze values above 255 wrap. Example: 300 is sent as
        // 44.
        byte snoozeTimeByte = (byte)(snoozeTime & 0xFF);
        byte alarmTypeByte = (byte)(alarmType.getAlarmIndex() & 0xFF);
        byte notificationType = (byte)(EnablesShift.ALARMSHIFT.ordinal() & 0xFF);
        byte[] resultBytes = ByteBuffer.allocate(alarmTimeBytes.length + 3).put(alarmTimeBytes)
                .put(snoozeTimeByte).put(alarmTypeByte).put(notificationType).array();

        LogHelper.logD(TAG, "Alarm bytes: " + Arrays.toString(resultBytes));

        return resultBytes;
    }

    private static byte[] getGenericCancelAlarmBytes(TimerType timerType) {
        return getGenericAlarmBytes(timerType, 0);
    }

    private static byte[] getGenericCancelAlarmBytes(@NonNull TimerUtils.TimerType alarmType) {

        // TYPE_ALARM_0 is cancelled with the 6-byte form (type ALARM, 0 seconds). Every other
        // TimerUtils type gets the 7-byte form with zero seconds and zero snooze.
        return (alarmType == TimerUtils.TimerType.TYPE_ALARM_0)
                ? getGenericCancelAlarmBytes(TimerType.ALARM)
                : getGenericAlarmBytes(alarmType, 0, 0);
    }


}
