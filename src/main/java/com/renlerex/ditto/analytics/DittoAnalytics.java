/*
 * Sends analytics events to the Facebook App Events logger, after init has started Flurry,
 * Crashlytics and the Facebook SDK. Every logEvent overload ends in one of two methods. Those
 * methods merge shared default fields and the current soft-device and firmware versions into the
 * caller's Bundle. They then log the event through LogHelper and hand it to the logger. The
 * defaults are built once when the class loads, which reads the application context, so the class
 * must not load before DittoApplication has stored its instance. init must run before any logEvent
 * call, because the logger field is only assigned there.
 */
package com.renlerex.ditto.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.renlerex.ditto.BuildConfig;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.ui.utils.Utils;
import com.renlerex.ditto.utils.DeviceUtils;

import io.fabric.sdk.android.Fabric;

public class DittoAnalytics {
  private static final String LOG_TAG = DittoAnalytics.class.getSimpleName();

  private static final String ANDROID = "Android";

  /**
   * Keys of the default payload fields. addDefaults writes them into every event Bundle and
   * replaces any value the caller put under the same key.
   */
  private static final String UUID = "UUID";
  private static final String OPERATING_SYSTEM = "Operating System";
  private static final String APP_VERSION = "App Version";
  private static final String DEVICE_IDENTIFIER = "Device Identifier";
  private static final String FIRMWARE_VERSION = "Firmware Version";
  private static final String SOFT_DEVICE_VERSION = "SoftDevice Version";


  public static final String NOTIFICATION_NAME = "Notification name";
  public static final String VIBRATION_PATTERN = "Vibration pattern";

  public static final String START = "Start";
  public static final String END = "End";
  public static final String DURATION = "Duration";

  public static final String ERROR = "Error";
  public static final String FIRMWARE = "Firmware";
  public static final String FIRMWARE_UPDATE_VERSION= "Firmware update version";

  /**
   * The installed-VRS codes are chosen so that both installed (3) equals the purple code (1) OR
   * the Sorensen code (2).
   */
  public static final String VRS_STATE = "state";
  public static final int VRS_NONE_INSTALLED = 0;
  public static final int VRS_PURPLE_INSTALLED = 1;
  public static final int VRS_SORENSEN_INSTALLED = 2;
  public static final int VRS_PURPLE_AND_SORENSEN_INSTALLED = 3;

  public static final int EVENT_TOGGLE_ON = 1;
  public static final int EVENT_TOGGLE_OFF = -1;
  public static final String TIMER_TIMEOUT = "Timeout";



  /**
   * Set only in init. Every logEvent path dereferences it, so logging before init throws a
   * NullPointerException.
   */
  private static AppEventsLogger sAppEventsLogger;

  /**
   * Filled once by the static block and copied into each event payload. The shown code never
   * changes it after class initialization.
   */
  private static final Bundle DEFAULT_PAYLOAD = new Bundle();

  private DittoAnalytics() {
  }

  static {
    // ANDROID_ID is read through DittoApplication.getAppContext, which needs the application's
    // onCreate to have stored its instance before this class loads.
    DEFAULT_PAYLOAD.putString(UUID, Settings.Secure.getString(DittoApplication.getAppContext().getContentResolver(),
            Settings.Secure.ANDROID_ID));
    DEFAULT_PAYLOAD.putString(OPERATING_SYSTEM, ANDROID);
    DEFAULT_PAYLOAD.putString(APP_VERSION, BuildConfig.VERSION_NAME);
    // Device label is the manufacturer passed through Utils.capitalizeFirst, then a space, then
    // Build.MODEL.
    DEFAULT_PAYLOAD.putString(DEVICE_IDENTIFIER, Utils.capitalizeFirst(Build.MANUFACTURER) + " " + Build.MODEL);
  }

  /**
   * Starts the analytics and crash-reporting SDKs. The Facebook SDK is initialized before
   * activateApp and newLogger because both depend on it. Call once, before any logEvent.
   */
  public static void init(Context context) {
    FlurryAgent.init(context, BuildConfig.FLURRY_API_KEY);
    FlurryAgent.setLogEnabled(false);
    FlurryAgent.setLogEvents(true);
    FlurryAgent.setLogLevel(Log.VERBOSE);
    // Flurry gets the app version from DeviceUtils and captures uncaught exceptions, while its own
    // log output stays disabled.
    FlurryAgent.setVersionName(DeviceUtils.getAppVersion(context));
    FlurryAgent.setCaptureUncaughtExceptions(true);
    Fabric.with(context, new Crashlytics());
    FacebookSdk.sdkInitialize(context);
    AppEventsLogger.activateApp(context);
    sAppEventsLogger = AppEventsLogger.newLogger(context);
  }

  /**
   * The convenience overloads start from an empty Bundle, so the event carries only the default
   * fields.
   */
  public static void logEvent(@NonNull final ANALYTICS_EVENTS eventName) {
    logEvent(eventName, new Bundle());
  }

  public static void logEvent(@NonNull final ANALYTICS_EVENTS eventName, int value) {
    logEvent(eventName, value, new Bundle());
  }

  /**
   * Mutates the caller's Bundle by adding the defaults before sending, so a Bundle reused across
   * events keeps the added fields.
   */
  public static void logEvent(@NonNull final ANALYTICS_EVENTS eventName, @NonNull final Bundle payload) {
    addDefaults(payload);
    LogHelper.logD(LOG_TAG, "Event [" + eventName.getEventName() + "], bundle [" + payload + "]");
    sAppEventsLogger.logEvent(eventName.getEventName(), payload);
  }

  public static void logEvent(@NonNull final ANALYTICS_EVENTS eventName,int value, @NonNull final Bundle payload) {
    addDefaults(payload);
    LogHelper.logD(LOG_TAG, "Event [" + eventName.getEventName() + "], value [" + value + "], bundle ["+payload+"]");
    // The int value is widened to the double value-to-sum argument of AppEventsLogger, so 5 is
    // sent as 5.0 alongside the event name and parameters.
    sAppEventsLogger.logEvent(eventName.getEventName(), value, payload);
  }

  /**
   * putAll runs first and the device fields are added after it. The soft-device and firmware
   * versions are read from DittoDevice on each call, so they reflect the current state. Either one
   * is left out of the payload when it is null.
   */
  private static void addDefaults(@NonNull final Bundle payload) {
    payload.putAll(DEFAULT_PAYLOAD);
    final String softDeviceVersion = DittoDevice.getSoftDeviceDisplayLabel();
    if (softDeviceVersion != null) {
      payload.putString(SOFT_DEVICE_VERSION, softDeviceVersion);
    }
    final String version = DittoDevice.getDittoVersion();
    if (version != null) {
      payload.putString(FIRMWARE_VERSION, version);
    }
  }

  /**
   * Each constant overrides getEventName with the string sent as the event name. Editing one of
   * these strings changes the name under which that event is recorded.
   */
  public enum ANALYTICS_EVENTS {
    EVENT_BEGAN_ONBOARDING {
      @Override
      public String getEventName() {
        return "Began onboarding";
      }
    },
    EVENT_CONNECTED_TO_DITTO {
      @Override
      public String getEventName() {
        return "Connected to ditto";
      }
    },
    EVENT_DISCONNECTED_FROM_DITTO {
      @Override
      public String getEventName() {
        return "Disconnected from ditto";
      }
    },
    EVENT_COMPLETED_ONBOARDING {
      @Override
      public String getEventName() {
        return "Completed onboarding";
      }
    },
    EVENT_VIEWED_DEVICE_INFO {
      @Override
      public String getEventName() {
        return "Viewed ditto device info";
      }
    },
    EVENT_VIEWED_BATTERY_LEVEL {
      @Override
      public String getEventName() {
        return "Viewed battery level";
      }
    },
    EVENT_RESTORED_TO_FACTORY_DEFAULTS {
      @Override
      public String getEventName() {
        return "Restored to factory defaults";
      }
    },
    EVENT_RENAMED_DITTO {
      @Override
      public String getEventName() {
        return "Renamed ditto";
      }
    },
    EVENT_VIEWED_SIMPLE_MATTERS_SUPPORT {
      @Override
      public String getEventName() {
        return "Viewed Simple Matters support";
      }
    },
    EVENT_FORGOT_DITTO {
      @Override
      public String getEventName() {
        return "Forgot ditto";
      }
    },
    EVENT_TOGGLED_ALL_NOTIFICATIONS {
      @Override
      public String getEventName() {
        return "Toggled notifications - all";
      }
    },
    EVENT_TOGGLED_SPECIFIC_NOTIFICATION {
      @Override
      public String getEventName() {
        return "Toggled notification - specific category";
      }
    },
    EVENT_CHANGED_NOTIFICATION_VIBRATION_PATTERN {
      @Override
      public String getEventName() {
        return "Changed notification vibration pattern";
      }
    },
    EVENT_TOGGLED_FAVORITES {
      @Override
      public String getEventName() {
        return "Toggled favorites";
      }
    },
    EVENT_UPDATED_FAVORITES {
      @Override
      public String getEventName() {
        return "Updated favorites";
      }
    },
    EVENT_CHANGED_FAVORITE_VIBRATION_PATTERN {
      @Override
      public String getEventName() {
        return "Changed favorite vibration pattern";
      }
    },
    EVENT_TOGGLE_TETHER {
      @Override
      public String getEventName() {
        return "Toggled tether";
      }
    },
    EVENT_CHANGED_TETHER_DELAY {
      @Override
      public String getEventName() {
        return "Changed tether delay";
      }
    },
    EVENT_STARTED_AN_ALARM {
      @Override
      public String getEventName() {
        return "Started an alarm";
      }
    },
    EVENT_STARTED_A_TIMER {
      @Override
      public String getEventName() {
        return "Started a timer";
      }
    },
    EVENT_ENABLED_DO_NOT_DISTURB_MANUAL {
      @Override
      public String getEventName() {
        return "Enabled do not disturb - manual";
      }
    },
    EVENT_ENABLED_DO_NOT_DISTURB_SCHEDULED {
      @Override
      public String getEventName() {
        return "Enabled do not disturb - scheduled";
      }
    },
    EVENT_SENT_TEST_NOTIFICATION {
      @Override
      public String getEventName() {
        return "Sent a test vibration";
      }
    },
    EVENT_CHECKED_FOR_FIRMWARE_UPDATE {
      @Override
      public String getEventName() {
        return "Checked for firmware update";
      }
    },
    EVENT_BEGAN_FIRMWARE_UPDATE {
      @Override
      public String getEventName() {
        return "Began firmware update";
      }
    },
    EVENT_COMPLETED_FIRMWARE_UPDATE {
      @Override
      public String getEventName() {
        return "Completed firmware update";
      }
    },
    EVENT_ERRORS{
      @Override
      public String getEventName() {
        return "Errors";
      }
    },
    EVENT_PURPLE_ENABLED{
      @Override
      public String getEventName() {
        return "PurpleEnabled";
      }
    },
    EVENT_SORENSEN_ENABLED{
      @Override
      public String getEventName() {
        return "SorensenEnabled";
      }
    },
    EVENT_BOTH_VRS_ENABLED{
      @Override
      public String getEventName() {
        return "BothVRSEnabled";
      }
    },
    EVENT_NO_VRS_ENABLED{
      @Override
      public String getEventName() {
        return "NoVRSEnabled";
      }
    };

    /**
     * Returns the exact event name passed to the logger and written in the debug log line.
     */
    public abstract String getEventName();


  }
}
