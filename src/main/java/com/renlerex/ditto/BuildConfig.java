package com.renlerex.ditto;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.renlerex.wearditto";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sorenson";
  public static final int VERSION_CODE = 200;
  public static final String VERSION_NAME = "2.0.15";

  public static final String FIREBASE_DATABASE_NODE = "latestFirmware";
  public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
  public static final long BATTERY_MONITOR_INTERVAL = 86400;
  public static final long FIRMWARE_CHECK_INTERVAL = 86400;
  public static final long LOW_BATTERY_ALERT_TIME_INTERVAL = 172800000;

  public static final int ALARM_SNOOZE_MINUTES = 2;

  public static final String[] BLACKLISTED_PACKAGES = {

  };

  public static final String[] DISABLED_PACKAGES = {

  };

  public static final String[] ENABLED_PACKAGES = {
          "com.sorenson.mvrs.android",

  };

  public static final String[] FEATURED_PACKAGES = {

  };


  public static final String SHOW_DEVELOPER_EMAIL = "support@vendor.example";

  public static final boolean SHOW_CONNECTED_STATE = false;

  public static final boolean SHOW_DEVELOPER_OPTION = false;

  public static final String[] PACKAGE_NOTIFICATION_TYPE = {
          "com.sorenson.mvrs.android:VIBRATION_TYPE_FAST_FIVE",

  };

}
