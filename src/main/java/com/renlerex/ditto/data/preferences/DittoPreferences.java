/*
 * Keeps the app's persistent settings and device bookkeeping in one private SharedPreferences file
 * named by PREFERENCE_ID. This covers notification and onboarding flags, timer, alarm and
 * scheduled DND values, and the last known device address, versions, battery reading and
 * firmware-check state. Public methods pick a key and delegate to a small set of private typed
 * helpers. Each helper reopens the same file through the passed Context, so the methods share
 * state only through that file and need no set-up call first. Writes go through commit(), which
 * saves synchronously and returns whether the save succeeded. Reads fall back to a default when
 * the key is absent, and some of those defaults come from string resources or
 * DittoControllerSettings.
 */
package com.renlerex.ditto.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.renlerex.ditto.R;
import com.renlerex.ditto.device.DittoControllerSettings;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.utils.TetherUtils;

/**
 * Holds no instance state: every member is static, and each call reads or writes the shared file
 * afresh, so values written by one method are seen at once by any getter using the same key.
 */
public class DittoPreferences {

    public static final String TAG = DittoPreferences.class.getSimpleName();
    /**
     * Key strings are what actually sits on disk, so they must stay exactly as written for values
     * saved by earlier runs of the app to be read back; renaming a constant is harmless but
     * editing its text is not.
     */
    private static final String KEY_DITTO_DEVICE_TITLE = "title_for_ditto_device";
    /**
     * Name of the preferences file that every helper opens in MODE_PRIVATE; changing this text
     * would make all getters fall back to their defaults because they would open a different,
     * empty file.
     */
    private static final String PREFERENCE_ID = "Ditto: Persistent Preferences";
    private static final String KEY_SETTING_NOTIFICATION = "notification_setting_is_enabled";
    private static final String KEY_NOTIFICATION_TYPE_FAVORITES_ACTIVE = "favorites_type_is_enabled";
    private static final String KEY_IS_ONBOARDING_DONE = "is_onboarding_done";
    private static final String KEY_IS_FAVORITE_ONBOARDING_DONE = "key_is_favorite_onboarding_done";
    private static final String KEY_LAST_KNOWN_DITTO = "last_known_ditto";
    private static final String KEY_TIMER_MESSAGE = "key_timer_message";
    /**
     * Used as a prefix: the alarm type's getAlarmIndex() is appended, so each alarm type gets its
     * own message slot, e.g. an index of 2 gives the key "key_alarm_message_2".
     */
    private static final String KEY_ALARM_MESSAGE = "key_alarm_message_";
    /**
     * Unlike the message, default-time and end-repeat keys, the snooze flag has no per-alarm
     * suffix, so one value applies to every alarm type.
     */
    private static final String KEY_ALARM_SNOOZE = "key_alarm_snooze";
    private static final String KEY_DITTO_PHONE_TETHER = "key_phone_tether";
    private static final String KEY_TIMER_VALUE_DEFAULT = "key_timer_value_default";
    private static final String KEY_DND_VALUE_DEFAULT = "key_dnd_value_default";
    private static final String KEY_TETHER_PREFERRED_DELAY = "key_tether_preferred_delay";
    /**
     * Prefix for the last set time of each alarm type; the alarm index is appended the same way as
     * for KEY_ALARM_MESSAGE.
     */
    private static final String KEY_ALARM_VALUE_DEFAULT = "key_alarm_value_default_";
    /**
     * Prefix for the per-alarm end-of-repeat timestamp, stored as a long with the alarm index
     * appended.
     */
    private static final String KEY_ALARM_END_REPEAT_TIME = "key_alarm_end_repeat_";
    private static final String KEY_LAST_KNOWN_DITTO_SOFT_DEVICE_VERSION = "last_known_ditto_soft_device_version";
    private static final String KEY_LAST_KNOWN_DITTO_BOOTLOADER_VERSION = "last_known_ditto_bootloader_version";
    private static final String KEY_LAST_KNOWN_DITTO_DEVICE_VERSION = "last_known_ditto_device_version";
    private static final String KEY_DEVICE_REVISION_HASH = "ditto_revision_hash";
    private static final String KEY_SCHEDULED_DND_START_TIME = "key_scheduled_dnd_start_time";
    private static final String KEY_SCHEDULED_DND_END_TIME = "key_scheduled_dnd_end_time";
    private static final String KEY_SCHEDULED_DND_ACTIVE = "key_scheduled_dnd_active";
    private static final String KEY_SYNC_DITTO_DATA = "key_sync_ditto_data";
    private static final String KEY_SEND_VIBRATE_NOW_WHEN_CONNECTED = "key_send_vibrate_when_connected";
    private static final String KEY_SYNC_DEVICE_DATA_FORCE = "key_sync_device_data_force";
    private static final String KEY_ENABLE_FORCE_UPGRADE = "key_enable_force_upgrade";
    private static final String KEY_FORCE_SOFT_DEVICE_UPGRADE = "key_enable_force_sd_update";
    private static final String KEY_LOW_BATTERY_ALERT_TIMER = "key_low_battery_alert_time";
    private static final String KEY_LAST_KNOWN_BATTERY_LEVEL = "key_last_knwon_battery_level";
    private static final String KEY_LAST_KNOWN_BATTERY_TIMESTAMP = "key_last_known_battery_timestamp";
    private static final String KEY_LAST_FIRMWARE_CHECK_TIMESTAMP = "key_last_firmware_check_timestamp";
    private static final String KEY_DOWNLOADED_FIRMWARE_VERSION = "key_downloaded_firmware_version";
    private static final String KEY_SERIAL_NUMBER = "key_serial_number";
    private static final String KEY_HAS_REPORTED_VRS = "key_has_reported_vrs";
    /**
     * Default for getTimerMessage, getAlarmMessage and getSerialNumber, so those getters return a
     * non-null string when nothing has been stored.
     */
    private static final String EMPTY_STRING = "";
    private static final String KEY_LAST_FLAVOR = "key_last_flavor";

    /**
     * getString throws ClassCastException if the key holds a non-String value, so each key must
     * always be written through the matching typed setter.
     */
    private static String getPreferenceString(Context context, String preferenceKey, String defaultValue) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        return preference.getString(preferenceKey, defaultValue);
    }

    /**
     * Uses commit() rather than apply(), so the disk write happens on the calling thread and the
     * boolean result tells the caller whether it was saved; public setters pass this result
     * through.
     */
    private static boolean setPreferenceString(Context context, String preferenceKey, String preferenceValue) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(preferenceKey, preferenceValue);
        return editor.commit();
    }

    /**
     * After removal, every getter for this key returns its fallback default again, which is how
     * the clear methods reset a setting.
     */
    private static boolean clearPreference(Context context, String preferenceKey) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = preference.edit();
        preferenceEditor.remove(preferenceKey);
        return preferenceEditor.commit();
    }

    /**
     * Returns defaultValue when the key is absent; like the other typed getters, a value of
     * another type under the key raises ClassCastException.
     */
    private static boolean getPreferenceBoolean(Context context, String preferenceKey, boolean defaultValue) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        return preference.getBoolean(preferenceKey, defaultValue);
    }

    private static boolean setPreferenceBoolean(Context context, String preferenceKey, boolean preferenceValue) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(preferenceKey, preferenceValue);
        return editor.commit();
    }

    /**
     * Used for timestamps and end-repeat times, all of which default to 0 when unset.
     */
    private static long getPreferenceLong(Context context, String preferenceKey, long defaultValue) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        return preference.getLong(preferenceKey, defaultValue);
    }

    private static boolean setPreferenceLong(Context context, String preferenceKey, long preferenceValue) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong(preferenceKey, preferenceValue);
        return editor.commit();
    }

    /**
     * The result may be an ordinal or a battery level depending on the key, so callers must treat
     * it according to the key they passed.
     */
    private static int getPreferenceInteger(Context context, String preferenceKey, int defaultValue) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        return preference.getInt(preferenceKey, defaultValue);
    }

    /**
     * Only the firmware-version key uses float storage; the public accessors convert to and from
     * double around it.
     */
    private static float getPreferenceFloat(@NonNull Context context, @NonNull String preferenceKey,
                                            float defaultValue) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        return preference.getFloat(preferenceKey, defaultValue);
    }

    private static boolean setPreferenceFloat(@NonNull Context context, @NonNull String preferenceKey,
                                              float preferenceValue) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putFloat(preferenceKey, preferenceValue);
        return editor.commit();
    }

    private static boolean setPreferenceInteger(Context context, String preferenceKey, int preferenceValue) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(preferenceKey, preferenceValue);
        return editor.commit();
    }

    /**
     * Until the user sets this or after clearNotificationSetting, the value comes from
     * DittoControllerSettings rather than a fixed constant.
     */
    public static boolean isNotificationSettingActive(Context context) {
        return getPreferenceBoolean(context, KEY_SETTING_NOTIFICATION,
                DittoControllerSettings.isDefaultNotificationsActive());
    }

    /**
     * Returns null when no device has been remembered or after clearLastKnownAddress, so callers
     * must check for null before using the address.
     */
    public static String getLastKnownAddress(Context context) {
        return getPreferenceString(context, KEY_LAST_KNOWN_DITTO, null);
    }

    public static boolean setLastKnownAddress(Context context, String lastKnownAddress) {
        return setPreferenceString(context, KEY_LAST_KNOWN_DITTO, lastKnownAddress);
    }

    public static boolean clearLastKnownAddress(Context context) {
        return clearPreference(context, KEY_LAST_KNOWN_DITTO);
    }

    public static boolean activateNotificationSetting(Context context, boolean isActive) {
        return setPreferenceBoolean(context, KEY_SETTING_NOTIFICATION, isActive);
    }

    /**
     * Writes the same key that isFavouritesActive reads and clearFavouritesMode removes.
     */
    public static boolean activateFavourites(Context context, boolean isActive) {
        return setPreferenceBoolean(context, KEY_NOTIFICATION_TYPE_FAVORITES_ACTIVE, isActive);
    }

    public static boolean clearFavouritesMode(Context context) {
        return clearPreference(context, KEY_NOTIFICATION_TYPE_FAVORITES_ACTIVE);
    }

    public static boolean clearNotificationSetting(Context context) {
        return clearPreference(context, KEY_SETTING_NOTIFICATION);
    }

    public static boolean setOnboardingDone(Context context, boolean isActive) {
        return setPreferenceBoolean(context, KEY_IS_ONBOARDING_DONE, isActive);
    }

    public static boolean isOnboardingDone(Context context) {
        return getPreferenceBoolean(context, KEY_IS_ONBOARDING_DONE, false);
    }

    /**
     * The caller supplies the fallback, so different callers can see different answers while the
     * key is unset.
     */
    public static boolean isFavouritesActive(Context context, boolean defaultValue) {
        return getPreferenceBoolean(context, KEY_NOTIFICATION_TYPE_FAVORITES_ACTIVE, defaultValue);
    }

    public static boolean setTimerMessage(Context context, String message) {
        return setPreferenceString(context, KEY_TIMER_MESSAGE, message);
    }

    public static boolean clearTimerMessage(Context context) {
        return clearPreference(context, KEY_TIMER_MESSAGE);
    }

    /**
     * Yields the empty string rather than null when no message was saved or after
     * clearTimerMessage.
     */
    public static String getTimerMessage(Context context) {
        return getPreferenceString(context, KEY_TIMER_MESSAGE, EMPTY_STRING);
    }

    /**
     * Each TimerType writes to its own key built from the alarm index, so messages for different
     * alarm types do not overwrite each other.
     */
    public static boolean setAlarmMessage(@NonNull Context context, @NonNull TimerUtils.TimerType alarmType,
                                          @NonNull String message) {
        return setPreferenceString(context, KEY_ALARM_MESSAGE + alarmType.getAlarmIndex(), message);
    }

    public static boolean clearAlarmMessage(@NonNull Context context, @NonNull TimerUtils.TimerType alarmType) {
        return clearPreference(context, KEY_ALARM_MESSAGE + alarmType.getAlarmIndex());
    }

    public static String getAlarmMessage(@NonNull Context context, @NonNull TimerUtils.TimerType alarmType) {
        return getPreferenceString(context, KEY_ALARM_MESSAGE + alarmType.getAlarmIndex(), EMPTY_STRING);
    }

    /**
     * The default timer time is kept as a string; its format is whatever the caller chooses, and
     * the getter returns it unchanged.
     */
    public static boolean setTimerDefaultTime(Context context, String time) {
        return setPreferenceString(context, KEY_TIMER_VALUE_DEFAULT, time);
    }

    /**
     * The caller's defaultTime is returned as-is when nothing was saved, so the stored and default
     * strings should use the same format.
     */
    public static String getTimerDefaultTime(Context context, String defaultTime) {
        return getPreferenceString(context, KEY_TIMER_VALUE_DEFAULT, defaultTime);
    }

    public static boolean clearTimerDefaultTime(Context context) {
        return clearPreference(context, KEY_TIMER_VALUE_DEFAULT);
    }

    public static String getDndDefaultTime(Context context, String defaultTime) {
        return getPreferenceString(context, KEY_DND_VALUE_DEFAULT, defaultTime);
    }

    public static boolean setDndDefaultTime(Context context, String time) {
        return setPreferenceString(context, KEY_DND_VALUE_DEFAULT, time);
    }

    public static boolean clearDndDefaultTime(Context context) {
        return clearPreference(context, KEY_DND_VALUE_DEFAULT);
    }

    /**
     * Stores the alarm time as a string under a per-type key; getAlarmLastSetTime reads the same
     * key and clearAlarmLastSetTime removes it.
     */
    public static boolean setAlarmLastSetTime(@NonNull Context context, @NonNull TimerUtils.TimerType alarmType,
                                              @NonNull String time) {
        return setPreferenceString(context, KEY_ALARM_VALUE_DEFAULT + alarmType.getAlarmIndex(), time);
    }

    public static String getAlarmLastSetTime(@NonNull Context context, @NonNull TimerUtils.TimerType alarmType,
                                             @NonNull String defaultTime) {
        return getPreferenceString(context, KEY_ALARM_VALUE_DEFAULT + alarmType.getAlarmIndex(), defaultTime);
    }

    public static boolean isAlarmSnoozeEnabled(@NonNull Context context) {
        return getPreferenceBoolean(context, KEY_ALARM_SNOOZE, false);
    }

    public static boolean setAlarmSnoozeEnabled(@NonNull Context context, boolean enabled) {
        return setPreferenceBoolean(context, KEY_ALARM_SNOOZE, enabled);
    }

    public static boolean clearAlarmLastSetTime(@NonNull Context context, @NonNull TimerUtils.TimerType alarmType) {
        return clearPreference(context, KEY_ALARM_VALUE_DEFAULT + alarmType.getAlarmIndex());
    }

    /**
     * Stores a millisecond value per alarm type; getAlarmEndRepeatTime returns 0 for a type that
     * was never set.
     */
    public static boolean setAlarmEndRepeatTime(@NonNull Context context, @NonNull TimerUtils.TimerType alarmType,
                                                long endRepeatMillis) {
        return setPreferenceLong(context, KEY_ALARM_END_REPEAT_TIME + alarmType.getAlarmIndex(), endRepeatMillis);
    }

    public static long getAlarmEndRepeatTime(@NonNull Context context, @NonNull TimerUtils.TimerType alarmType) {
        return getPreferenceLong(context, KEY_ALARM_END_REPEAT_TIME + alarmType.getAlarmIndex(), 0);
    }

    /**
     * Persists the enum's ordinal, not its name, so reordering or inserting PreferredDelays
     * constants changes what existing stored values mean.
     */
    public static boolean setPreferredDelay(Context context, TetherUtils.PreferredDelays delay) {
        return setPreferenceInteger(context, KEY_TETHER_PREFERRED_DELAY, delay.ordinal());
    }

    public static boolean clearPreferredDelay(Context context) {
        return clearPreference(context, KEY_TETHER_PREFERRED_DELAY);
    }

    /**
     * defaultDelay is an ordinal index, not a delay value: with nothing stored and defaultDelay 1,
     * the result is PreferredDelays.values()[1].
     */
    public static TetherUtils.PreferredDelays getPreferredDelay(Context context, int defaultDelay) {
        int preferredDelay = getPreferenceInteger(context, KEY_TETHER_PREFERRED_DELAY, defaultDelay);
        // An index outside the values() array, whether stored or default, throws
        // ArrayIndexOutOfBoundsException here.
        return TetherUtils.PreferredDelays.values()[preferredDelay];
    }

    /**
     * Unlike the other setters, this one discards commit()'s result, so callers cannot tell
     * whether the flag was saved.
     */
    public static void setPhoneTetherEnabled(@NonNull Context context, boolean enabled) {
        setPreferenceBoolean(context, KEY_DITTO_PHONE_TETHER, enabled);
    }

    public static boolean isPhoneTetherEnabled(@NonNull Context context) {
        return getPreferenceBoolean(context, KEY_DITTO_PHONE_TETHER, false);
    }

    /**
     * The resource default is looked up on every call, even when a stored title exists, because
     * the argument is evaluated before getString runs.
     */
    public static String getDeviceTitle(Context context) {
        return getPreferenceString(context, KEY_DITTO_DEVICE_TITLE,
                context.getResources().getString(R.string.ditto_device_default_name));
    }

    public static boolean setDeviceTitle(Context context, String title) {
        // Logs the new title before writing it, so the log shows the attempt even if commit()
        // fails.
        LogHelper.logD(TAG, "Setting device title to " + title);
        return setPreferenceString(context, KEY_DITTO_DEVICE_TITLE, title);
    }

    public static boolean clearDeviceTitle(Context context) {
        LogHelper.logD(TAG, "clearing the device title ");
        return clearPreference(context, KEY_DITTO_DEVICE_TITLE);
    }

    /**
     * Falls back to the shared default_device_info resource, the same default used for the soft
     * device, bootloader and revision values.
     */
    public static String getLastKnownDeviceVersion(Context context) {
        return getPreferenceString(context, KEY_LAST_KNOWN_DITTO_DEVICE_VERSION,
                context.getResources().getString(R.string.default_device_info));
    }

    public static boolean setLastKnownDeviceVersion(Context context, String deviceVersion) {
        return setPreferenceString(context, KEY_LAST_KNOWN_DITTO_DEVICE_VERSION, deviceVersion);
    }

    public static boolean clearLastKnownDeviceVersion(Context context) {
        return clearPreference(context, KEY_LAST_KNOWN_DITTO_DEVICE_VERSION);
    }

    /**
     * Returns the default_device_info resource text until a version has been stored or after
     * clearLastKnownSoftDeviceVersion.
     */
    public static String getLastKnownSoftDeviceVersion(Context context) {
        return getPreferenceString(context, KEY_LAST_KNOWN_DITTO_SOFT_DEVICE_VERSION,
                context.getResources().getString(R.string.default_device_info));
    }

    public static boolean setLastKnownSoftDeviceVersion(Context context, String softDeviceInfo) {
        return setPreferenceString(context, KEY_LAST_KNOWN_DITTO_SOFT_DEVICE_VERSION, softDeviceInfo);
    }

    public static boolean clearLastKnownSoftDeviceVersion(Context context) {
        return clearPreference(context, KEY_LAST_KNOWN_DITTO_SOFT_DEVICE_VERSION);
    }

    /**
     * Same fallback pattern as the other device-version getters, keyed to the bootloader version.
     */
    public static String getLastKnownBootLoaderVersion(Context context) {
        return getPreferenceString(context, KEY_LAST_KNOWN_DITTO_BOOTLOADER_VERSION,
                context.getResources().getString(R.string.default_device_info));
    }

    public static boolean setLastKnownBootLoaderVersion(Context context, String bootLoaderVersion) {
        return setPreferenceString(context, KEY_LAST_KNOWN_DITTO_BOOTLOADER_VERSION, bootLoaderVersion);
    }

    /**
     * Removes the revision hash so getDeviceRevisionInfo returns the default_device_info text
     * again.
     */
    public static boolean clearDeviceRevisionInfo(Context context) {
        return clearPreference(context, KEY_DEVICE_REVISION_HASH);
    }

    public static String getDeviceRevisionInfo(Context context) {
        return getPreferenceString(context, KEY_DEVICE_REVISION_HASH,
                context.getResources().getString(R.string.default_device_info));
    }

    /**
     * Writes under the revision-hash key, the one getDeviceRevisionInfo reads.
     */
    public static boolean setDeviceRevisionInfo(Context context, String revisionHash) {
        return setPreferenceString(context, KEY_DEVICE_REVISION_HASH, revisionHash);
    }

    public static boolean clearLastKnownBootLoaderVersion(Context context) {
        return clearPreference(context, KEY_LAST_KNOWN_DITTO_BOOTLOADER_VERSION);
    }

    /**
     * The && short-circuits: if clearing the level fails, the timestamp is left in place, and true
     * is returned only when both removals succeed.
     */
    public static boolean clearLastKnownBattery(@NonNull Context context) {
        return clearPreference(context, KEY_LAST_KNOWN_BATTERY_LEVEL)
                && clearPreference(context, KEY_LAST_KNOWN_BATTERY_TIMESTAMP);
    }

    /**
     * Falls back to the default_start_time resource when no start time has been saved.
     */
    public static String getScheduledDndStartTime(Context context) {

        return getPreferenceString(context, KEY_SCHEDULED_DND_START_TIME,
                context.getResources().getString(R.string.default_start_time));
    }

    /**
     * Falls back to the default_end_time resource, so start and end can come independently from
     * resources or storage.
     */
    public static String getScheduledDndEndTime(Context context) {
        return getPreferenceString(context, KEY_SCHEDULED_DND_END_TIME,
                context.getResources().getString(R.string.default_end_time));
    }

    public static boolean setScheduledDndStartTime(Context context, String time) {
        return setPreferenceString(context, KEY_SCHEDULED_DND_START_TIME, time);
    }

    public static boolean setScheduledDndEndTime(Context context, String time) {
        return setPreferenceString(context, KEY_SCHEDULED_DND_END_TIME, time);
    }

    public static boolean clearScheduledDndEndTime(Context context) {
        return clearPreference(context, KEY_SCHEDULED_DND_END_TIME);
    }

    public static boolean clearScheduledDndStartTime(Context context) {
        return clearPreference(context, KEY_SCHEDULED_DND_START_TIME);
    }

    /**
     * Whether scheduled DND is on is stored apart from its start and end times, so clearing one
     * does not affect the others.
     */
    public static boolean setScheduledDndActive(Context context, boolean isActive) {
        return setPreferenceBoolean(context, KEY_SCHEDULED_DND_ACTIVE, isActive);
    }

    public static boolean isScheduledDndActive(Context context) {
        return getPreferenceBoolean(context, KEY_SCHEDULED_DND_ACTIVE, false);
    }

    public static boolean clearScheduledDndMode(Context context) {
        return clearPreference(context, KEY_SCHEDULED_DND_ACTIVE);
    }

    /**
     * Despite the verb-like name, this only stores the flag; isSyncDataOnConnection reads it back,
     * defaulting to false.
     */
    public static boolean syncDataOnConnection(Context context, boolean sync) {
        return setPreferenceBoolean(context, KEY_SYNC_DITTO_DATA, sync);
    }

    public static boolean isSyncDataOnConnection(Context context) {
        return getPreferenceBoolean(context, KEY_SYNC_DITTO_DATA, false);
    }

    /**
     * Stores the flag that isSendVibrateWhenConnected returns, defaulting to false.
     */
    public static boolean sendVibrateWhenConnected(Context context, boolean sendVibrate) {
        return setPreferenceBoolean(context, KEY_SEND_VIBRATE_NOW_WHEN_CONNECTED, sendVibrate);
    }

    public static boolean isSendVibrateWhenConnected(Context context) {
        return getPreferenceBoolean(context, KEY_SEND_VIBRATE_NOW_WHEN_CONNECTED, false);
    }

    /**
     * Stores the forced-sync flag read by isSyncDeviceDataForce, which defaults to false.
     */
    public static boolean syncDeviceDataForce(Context context, boolean syncDevice) {
        return setPreferenceBoolean(context, KEY_SYNC_DEVICE_DATA_FORCE, syncDevice);
    }

    public static boolean isSyncDeviceDataForce(Context context) {
        return getPreferenceBoolean(context, KEY_SYNC_DEVICE_DATA_FORCE, false);
    }

    /**
     * Defaults to false, so a forced upgrade only applies after enableForceUpgrade(context, true).
     */
    public static boolean isForceUpgradeEnabled(Context context) {
        return getPreferenceBoolean(context, KEY_ENABLE_FORCE_UPGRADE, false);
    }

    public static boolean enableForceUpgrade(Context context, boolean isActive) {
        return setPreferenceBoolean(context, KEY_ENABLE_FORCE_UPGRADE, isActive);
    }

    /**
     * Separate flag from the general force-upgrade key; the two are stored and read independently.
     */
    public static boolean isForceUpgradeSDEnabled(Context context) {
        return getPreferenceBoolean(context, KEY_FORCE_SOFT_DEVICE_UPGRADE, false);
    }

    public static boolean enableForceSDUpgrade(Context context, boolean isActive) {
        return setPreferenceBoolean(context, KEY_FORCE_SOFT_DEVICE_UPGRADE, isActive);
    }

    /**
     * Independent of KEY_IS_ONBOARDING_DONE; both flags default to false.
     */
    public static boolean setFavoriteOnboardingDone(Context context, boolean isActive) {
        return setPreferenceBoolean(context, KEY_IS_FAVORITE_ONBOARDING_DONE, isActive);
    }

    public static boolean isFavoriteOnboardingDone(Context context) {
        return getPreferenceBoolean(context, KEY_IS_FAVORITE_ONBOARDING_DONE, false);
    }

    /**
     * Returns 0 when no alert time has been recorded.
     */
    public static long getLowBatteryAlertTime(Context context) {
       return getPreferenceLong(context, KEY_LOW_BATTERY_ALERT_TIMER, 0);
    }

    public static boolean setLowBatteryAlertTime(Context context, long time) {
        return setPreferenceLong(context, KEY_LOW_BATTERY_ALERT_TIMER, time);
    }

    /**
     * Returns -1 when unset, so an unknown level can be told apart from a real reading of 0.
     */
    public static int getLastKnownBatteryLevel(@NonNull Context context) {
        return getPreferenceInteger(context, KEY_LAST_KNOWN_BATTERY_LEVEL, -1);
    }

    public static boolean setLastKnownBatteryLevel(@NonNull Context context, int batteryLevel) {
        return setPreferenceInteger(context, KEY_LAST_KNOWN_BATTERY_LEVEL, batteryLevel);
    }

    /**
     * Pairs with the battery level; both keys are removed together by clearLastKnownBattery.
     */
    public static long getLastKnownBatteryTimestamp(@NonNull Context context) {
        return getPreferenceLong(context, KEY_LAST_KNOWN_BATTERY_TIMESTAMP, 0);
    }

    public static boolean setLastKnownBatteryTimestamp(@NonNull Context context, long timestamp) {
        return setPreferenceLong(context, KEY_LAST_KNOWN_BATTERY_TIMESTAMP, timestamp);
    }

    /**
     * Returns 0 when no firmware check has been recorded.
     */
    public static long getLastFirmwareCheckTimestamp(@NonNull Context context) {
        return getPreferenceLong(context, KEY_LAST_FIRMWARE_CHECK_TIMESTAMP, 0);
    }

    public static boolean setLastFirmwareCheckTimestamp(@NonNull Context context, long timestamp) {
        return setPreferenceLong(context, KEY_LAST_FIRMWARE_CHECK_TIMESTAMP, timestamp);
    }

    /**
     * The stored float is widened to double, so a version saved as 1.1 reads back as
     * 1.100000023841858; the unset default is -1.
     */
    public static double getLastDownloadedFirmwareVersion(@NonNull Context context) {
        return getPreferenceFloat(context, KEY_DOWNLOADED_FIRMWARE_VERSION, -1);
    }

    public static boolean setLastDownloadedFirmwareVersion(@NonNull Context context, double version) {
        // Narrowing to float drops precision beyond about seven significant digits, so equality
        // tests against the original double may fail.
        return setPreferenceFloat(context, KEY_DOWNLOADED_FIRMWARE_VERSION, (float) version);
    }

    public static boolean clearLastDownloadedFirmwareVersion(@NonNull Context context) {
        return clearPreference(context, KEY_DOWNLOADED_FIRMWARE_VERSION);
    }

    public static boolean setHasReportedVrs(@NonNull Context context, boolean hasReportedVrs) {
        return setPreferenceBoolean(context, KEY_HAS_REPORTED_VRS, hasReportedVrs);
    }

    /**
     * Returns false until setHasReportedVrs(context, true) has been saved.
     */
    public static boolean getHasReportedVrs(@NonNull Context context) {
        return getPreferenceBoolean(context, KEY_HAS_REPORTED_VRS, false);
    }

    public static boolean setSerialNumber(@NonNull Context context, @NonNull String serialNumber) {
        return setPreferenceString(context, KEY_SERIAL_NUMBER, serialNumber);
    }

    /**
     * Returns the empty string when no serial number has been stored or after clearSerialNumber.
     */
    public static String getSerialNumber(@NonNull Context context) {
        return getPreferenceString(context, KEY_SERIAL_NUMBER, EMPTY_STRING);
    }

    public static boolean clearSerialNumber(@NonNull Context context) {
        return clearPreference(context, KEY_SERIAL_NUMBER);
    }

    /**
     * Returns null when no flavor has been stored, unlike the serial-number getter, so callers
     * must check for null.
     */
    public static String getLastFlavor(@NonNull Context context) {
        return getPreferenceString(context, KEY_LAST_FLAVOR, null);
    }

    public static boolean setLastFlavor(@NonNull Context context, @NonNull String flavor) {
        return setPreferenceString(context, KEY_LAST_FLAVOR, flavor);
    }

}
