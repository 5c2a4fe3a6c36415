/*
 * Lists the three alarm slots, each an AlarmView keyed by its TimerType in mAlarmsMap, together
 * with a global snooze switch. onViewCreated wires up the views and hides the second and third
 * slots when the device reports a version below the multiple-alarm threshold. onStart and alarm
 * expiry both call refreshAlarms, which repaints every slot from DittoPreferences and
 * DittoControllerSettings. The listeners schedule or cancel slots through TimerUtils and
 * DittoService and store each slot's end-repeat time. refreshAlarms later uses that time to mark a
 * slot as repeating.
 */
package com.renlerex.ditto.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.renlerex.ditto.BuildConfig;
import com.renlerex.ditto.R;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoControllerSettings;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.utils.Constants;
import com.renlerex.ditto.ui.utils.NotificationBarUtils;
import com.renlerex.ditto.ui.views.AlarmView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmFragment extends BaseFragment {

    private static final String TAG = AlarmFragment.class.getSimpleName();
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_ALARM_FRAGMENT";
    /**
     * Compared with the device version string parsed as a double. "1.23" (1.23) enables multiple
     * alarms, while "1.2" and "1.228" do not, and an empty or unparsable version counts as 0.
     */
    private static final double MIN_VERSION_MULTIPLE_ALARMS = 1.229;

    /**
     * Filled in onViewCreated. put replaces the entry for a key that already exists, so after the
     * view is recreated the map holds only the new views. The listeners and refreshAlarms both
     * look slots up here.
     */
    private final SimpleArrayMap<TimerUtils.TimerType, AlarmView> mAlarmsMap = new SimpleArrayMap<>();

    private Switch mRepeatAlarmToggle;
    private boolean mSupportMultipleAlarms;

    /**
     * Returns the fragment already registered under FRAGMENT_TAG if there is one, reusing it and
     * ignoring the given extras. Otherwise it builds a new fragment with the extras, or with an
     * empty Bundle when they are null.
     */
    public static AlarmFragment getInstance(FragmentManager fragmentManager, Bundle extras) {

        if (extras == null) {
            extras = new Bundle();
        }
        // Restore or create fragment
        AlarmFragment alarmsFragment = (AlarmFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (null == alarmsFragment) {
            alarmsFragment = AlarmFragment.newInstance(extras);
        }

        return alarmsFragment;
    }

    private static AlarmFragment newInstance(Bundle bundle) {
        AlarmFragment alarmsFragment = new AlarmFragment();
        alarmsFragment.setArguments(bundle);
        return alarmsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Setup repeat alarm slider
        mRepeatAlarmToggle = view.findViewById(R.id.snooze_toggle);
        // The switch is set before the listener is attached, so restoring the stored state does
        // not write the preference back or reschedule alarms.
        mRepeatAlarmToggle.setChecked(DittoPreferences.isAlarmSnoozeEnabled(getActivity()));
        mRepeatAlarmToggle.setOnCheckedChangeListener(mSnoozeListener);

        AlarmView alarmView = view.findViewById(R.id.alarm_0);
        alarmView.setListener(mAlarmListener);
        mAlarmsMap.put(TimerUtils.TimerType.TYPE_ALARM_0, alarmView);

        alarmView = view.findViewById(R.id.alarm_1);
        alarmView.setListener(mAlarmListener);
        mAlarmsMap.put(TimerUtils.TimerType.TYPE_ALARM_1, alarmView);

        alarmView = view.findViewById(R.id.alarm_2);
        alarmView.setListener(mAlarmListener);
        mAlarmsMap.put(TimerUtils.TimerType.TYPE_ALARM_2, alarmView);

        double version;
        try {
            version = !TextUtils.isEmpty(DittoDevice.getDittoVersion()) ? Double.parseDouble(DittoDevice.getDittoVersion()) : 0;
        } catch (NumberFormatException nfe) {
            version = 0;
        }

        mSupportMultipleAlarms = version >= MIN_VERSION_MULTIPLE_ALARMS;
        // Single-alarm devices see only slot 0 and lose the repeat container; otherwise the update
        // message is hidden instead.
        if(!mSupportMultipleAlarms){
            view.findViewById(R.id.repeat_container).setVisibility(View.GONE);
            mAlarmsMap.get(TimerUtils.TimerType.TYPE_ALARM_1).setVisibility(View.GONE);
            mAlarmsMap.get(TimerUtils.TimerType.TYPE_ALARM_2).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.update_message).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        // Refreshing on every start, not only when the view is created, picks up preference
        // changes made while the fragment was stopped, such as those from AlarmDetailsFragment.
        super.onStart();

        // Show alarms data
        refreshAlarms();
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onAlarmTimeExpired() {
        // Repaints every slot when the base class reports an expired alarm.
        super.onAlarmTimeExpired();

        refreshAlarms();
    }

    private void refreshAlarms() {

        Context context = getActivity();

        // getActivity() is null once the fragment is detached, and nothing is drawn then.
        if (context != null) {
            // Twelve-hour pattern with an AM/PM marker; for example, 19:05 is formatted as "07:05
            // PM".
            DateFormat dateFormat = new SimpleDateFormat("hh:mm a");

            long currentTime = System.currentTimeMillis();

            int alarmCount = mAlarmsMap.size();
            for (int i = 0; i < alarmCount; i++) {

                TimerUtils.TimerType alarmType = mAlarmsMap.keyAt(i);
                AlarmView alarmView = mAlarmsMap.get(alarmType);
                alarmView.setEnabled(DittoControllerSettings.isAlarmSettingActive(getActivity(), alarmType));

                // Cleared first, so a slot whose window has passed or whose snooze is off no
                // longer shows as repeating.
                alarmView.setRepeating(false);
                if (DittoPreferences.isAlarmSnoozeEnabled(context)) {
                    long repeatExpiryTime = DittoPreferences.getAlarmEndRepeatTime(getActivity(), alarmType);

                    // The repeating window is (end - ALARM_REPEAT_TIME_MILLIS, end), which works
                    // out to (T, T + ALARM_REPEAT_TIME_MILLIS) for an alarm scheduled at T. A
                    // stored end of 0 gives a window ending at 0, which no current time falls
                    // inside.
                    if (currentTime > repeatExpiryTime - Constants.ALARM_REPEAT_TIME_MILLIS && currentTime < repeatExpiryTime) {
                        alarmView.setRepeating(true);
                    }
                }

                // With no stored time the slot shows the current time. The stored value is epoch
                // millis kept as a string.
                String timeString = DittoPreferences.getAlarmLastSetTime(context, alarmType, String.valueOf(System.currentTimeMillis()));
                long timePreference = Long.parseLong(timeString);
                alarmView.setAlarmTime(timePreference);

                alarmView.setHeader(dateFormat.format(new Date(timePreference)));

                // Set alarm message
                String alarmMessage = DittoPreferences.getAlarmMessage(context, alarmType);

                // Both a null and an empty message fall back to the no-message text.
                if (TextUtils.isEmpty(alarmMessage)) {
                    alarmMessage = getString(R.string.no_message_set);
                }

                alarmView.setBody(alarmMessage);
            }
        }
    }

    private final CompoundButton.OnCheckedChangeListener mSnoozeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The preference is written before rescheduleAlarms runs, because that method reads
            // the flag back from preferences to work out the end-repeat time.
            DittoPreferences.setAlarmSnoozeEnabled(getActivity(), isChecked);

            // Update snooze setting of the already scheduled alarms
            rescheduleAlarms(isChecked);
        }
    };

    private final AlarmView.AlarmListener mAlarmListener = new AlarmView.AlarmListener() {
        @Override
        public void onAlarmToggled(@NonNull AlarmView alarmView, @NonNull TimerUtils.TimerType timerType, boolean isChecked) {
            DittoService service = getService();
            // Without a service, the toggle changes no timer or stored state.
            if (service != null) {
                Context applicationContext = DittoApplication.getAppContext();

                if (isChecked) {
                    // Only the hour and minute of the slot's last time are passed on, and the date
                    // is left to TimerUtils.setAlarm.
                    long alarmTime = alarmView.getAlarmTimeMillis();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(alarmTime);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    boolean isRepeatEnabled = DittoPreferences.isAlarmSnoozeEnabled(applicationContext);
                    long expiryTime = TimerUtils.setAlarm(applicationContext, alarmView.getAlarmType(),  hour, minute, DittoPreferences.getAlarmMessage(applicationContext, alarmView.getAlarmType()), isRepeatEnabled, mSupportMultipleAlarms);

                    long endRepeatTime = 0;
                    if (isRepeatEnabled) {
                        // Measured from the new expiry: the view's time is the last one set,
                        // which may have passed already.
                        endRepeatTime = expiryTime + Constants.ALARM_REPEAT_TIME_MILLIS;
                    }

                    DittoPreferences.setAlarmEndRepeatTime(getActivity(), alarmView.getAlarmType(), endRepeatTime);
                } else {
                    // Switching a slot off undoes everything for it: the timer, the service alarm,
                    // the view state, the end-repeat time and any alarm notification.
                    TimerUtils.cancelTimer(applicationContext, alarmView.getAlarmType());
                    service.cancelAlarm(alarmView.getAlarmType());
                    alarmView.setEnabled(false);
                    alarmView.setRepeating(false);
                    DittoPreferences.setAlarmEndRepeatTime(getActivity(), alarmView.getAlarmType(), 0);
                    NotificationBarUtils.removeAlarmNotification(getActivity(), alarmView.getAlarmType());
                }
            }
        }

        @Override
        public void onAlarmSelected(AlarmView alarmView, TimerUtils.TimerType alarmType) {
            // Passes the slot's last time and the multiple-alarm flag, so the details screen
            // presets its picker and schedules with the same flag.
            requestFragmentSwitch(AlarmDetailsFragment.newInstance(alarmType, alarmView.getAlarmTimeMillis(), mSupportMultipleAlarms), true);
        }

        @Override
        public void onCancelRepeat(AlarmView alarmView, TimerUtils.TimerType alarmType) {
            DittoService service = getService();
            if (service != null) {
                Context applicationContext = DittoApplication.getAppContext();
                // Reset repeating alarm
                TimerUtils.cancelTimer(applicationContext, alarmView.getAlarmType());
                service.cancelAlarm(alarmView.getAlarmType());
                alarmView.setEnabled(false);
                alarmView.setRepeating(false);
                DittoPreferences.setAlarmEndRepeatTime(getActivity(), alarmView.getAlarmType(), 0);
                NotificationBarUtils.removeAlarmNotification(getActivity(), alarmView.getAlarmType());
            }
        }
    };

    @Override
    protected int getBackBtnDrawable() {
        return R.drawable.back_button_hamburger;
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    /**
     * Re-creates every pending alarm with the new snooze minutes. Alarms whose time has passed are
     * only cancelled.
     */
    private void rescheduleAlarms(boolean snoozeEnabled) {
        DittoService service = getService();
        if (service != null) {

            Context context = getActivity();

            // Uses a fixed list of all three types instead of the map's keys, so slots hidden on
            // single-alarm devices are also rescheduled or cleared.
            TimerUtils.TimerType[] alarmTypes = {
                TimerUtils.TimerType.TYPE_ALARM_0,
                TimerUtils.TimerType.TYPE_ALARM_1,
                TimerUtils.TimerType.TYPE_ALARM_2
            };

            // Read after onCheckedChanged has stored the new setting, so when called from the
            // snooze switch it equals snoozeEnabled.
            boolean isRepeatEnabled = DittoPreferences.isAlarmSnoozeEnabled(getContext());
            for (TimerUtils.TimerType alarmType : alarmTypes) {
                long expiryTime = TimerUtils.getExpiryTime(context, alarmType);
                // An expiry above 0 means the slot has a timer. That timer is cancelled in both
                // TimerUtils and the service before anything is re-created.
                if (expiryTime > 0) {

                    LogHelper.logD(TAG, "Rescheduling alarm " + alarmType);

                    TimerUtils.cancelTimer(context, alarmType);
                    service.cancelAlarm(alarmType);

                    // Only future expiries are re-created, and they keep their original time with
                    // the new snooze minutes. For example, an alarm due at now + 5 minutes is set
                    // again for that same instant. Its end-repeat time becomes expiry +
                    // ALARM_REPEAT_TIME_MILLIS when snooze is on.
                    if (expiryTime > System.currentTimeMillis()) {
                        // The snooze is ALARM_SNOOZE_MINUTES when on and 0 when off. The timer and
                        // the service receive the same value.
                        TimerUtils.setTimer(context, alarmType, System.currentTimeMillis(), expiryTime, null, snoozeEnabled ? BuildConfig.ALARM_SNOOZE_MINUTES : 0);
                        DittoPreferences.setAlarmLastSetTime(context, alarmType, String.valueOf(expiryTime));
                        service.setAlarm(alarmType, expiryTime, snoozeEnabled ? BuildConfig.ALARM_SNOOZE_MINUTES : 0);

                        long endRepeatTime = 0;

                        if (isRepeatEnabled) {
                            endRepeatTime = expiryTime + Constants.ALARM_REPEAT_TIME_MILLIS;
                        }

                        DittoPreferences.setAlarmEndRepeatTime(getActivity(), alarmType, endRepeatTime);
                    }
                } else {
                    // No scheduled alarm, make sure it is canceled
                    TimerUtils.cancelTimer(context, alarmType);
                    service.cancelAlarm(alarmType);
                    DittoPreferences.setAlarmEndRepeatTime(getActivity(), alarmType, 0);

                    // The switch only reports changes after onViewCreated has filled the map, so
                    // every type has a view here.
                    AlarmView alarmView = mAlarmsMap.get(alarmType);
                    alarmView.setEnabled(false);
                    alarmView.setRepeating(false);

                    NotificationBarUtils.removeAlarmNotification(getActivity(), alarmType);
                }
            }
        }
    }
}
