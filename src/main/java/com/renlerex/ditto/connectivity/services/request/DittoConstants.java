package com.renlerex.ditto.connectivity.services.request;

/**
 * Wire values for pattern records and single-byte commands.
 */
public class DittoConstants {

    /**
     * Holds the same value as DittoBytePacketUtils.DEFAULT_PATTERN but is a separate literal.
     * Changing one does not carry to the other.
     */
    public static final int DITTO_DEFAULT_APP_PATTERN_ = 0x4470; // This is the default pattern that Favourites, Other, and App use.
    public static final int DITTO_DEFAULT_ALARM_PATTERN_ = 0x2222;
    public static final int DITTO_DEFAULT_HOTLIST_PATTERN_ = 0x4470; // This is the default pattern that Favourites, Other, and App use.
    public static final int DITTO_DEFAULT_VOICEMAIL_PATTERN_ = 0x4470; // This is the default pattern that Favourites, Other, and App use.
    public static final int DITTO_DEFAULT_STANDARD_PATTERN_ = 0x4470; // This is the default pattern that Favourites, Other, and App use.


    /**
     * These are stored into a byte array without a cast, so each must stay within byte range or it
     * will not compile.
     */
    public static final int DITTO_PHONE_PATTERN_NUMBER = 1;
    public static final int DITTO_SMS_PATTERN_NUMBER = 2;
    public static final int DITTO_EMAIL_PATTERN_NUMBER = 3;
    public static final int DITTO_CALENDAR_PATTERN_NUMBER = 4;
    public static final int DITTO_TEST_PATTERN_NUMBER = 6;

    /**
     * Each tail is written as two bytes ahead of its pattern. Values must stay distinct across all
     * ten categories.
     */
    public static final int DITTO_PHONE_PATTERN_TAIL = 0x0101;
    public static final int DITTO_SMS_PATTERN_TAIL = 0x0102;
    public static final int DITTO_EMAIL_PATTERN_TAIL = 0x0103;
    public static final int DITTO_CALENDAR_PATTERN_TAIL = 0x0104;

    public static final int DITTO_TETHER_PATTERN_TAIL = 0x0109;
    public static final int DITTO_ALARM_PATTERN_TAIL = 0x0105;
    public static final int DITTO_APP_PATTERN_TAIL = 0x0106;
    public static final int DITTO_VOICEMAIL_PATTERN_TAIL = 0x0107;
    public static final int DITTO_HOTLIST_PATTERN_TAIL = 0x0108;

    public static final int DITTO_STANDARD_PATTERN_TAIL = 0x010A;

    /**
     * Also stored into a byte without a cast, so it must not exceed 0x7F.
     */
    public static final int DITTO_OTA = 0x79;

}
