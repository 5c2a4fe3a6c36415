/*
 * Edit screen for a single alarm slot that either schedules it from a picked hour, minute and
 * message or clears it when it is already running. newInstance packs the slot, its last time and
 * the multiple-alarm flag into arguments, and onCreate unpacks them. onViewCreated asks TimerUtils
 * whether the slot's timer runs and picks one of two layouts from the answer. The save button's
 * listener acts on that same mAlarmRunning value. Either path stores the slot's end-repeat time in
 * DittoPreferences and then pops the back stack.
 */
package com.renlerex.ditto.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.utils.Constants;
import com.renlerex.ditto.ui.utils.UiUtils;
import com.renlerex.ditto.ui.widget.TimePicker;
import com.renlerex.ditto.utils.TimeConversionUtils;

import java.util.Calendar;

public class AlarmDetailsFragment extends BaseFragment {

    private static final String TAG = AlarmDetailsFragment.class.getSimpleName();

    private static final String ALARM_TYPE_TAG = "alarm_type";
    private static final String ALARM_TIME_TAG = "alarm_time";
    private static final String FRAGMENT_TAG = AlarmDetailsFragment.class.getSimpleName();
    private static final String SUPPORT_MULTIPLE_ALARMS_TAG = "support_multiple_alarms";
    private TimerUtils.TimerType mAlarmType;
    private long mAlarmTime;
    private EditText mAlarmMessage;
    private boolean mAlarmRunning;
    private TimePicker mTimePicker;
    private boolean mSupportMultipleAlarms;

    /**
     * The alarm type travels as its enum ordinal, which onCreate turns back into the constant
     * through TimerType.values().
     */
    public static AlarmDetailsFragment newInstance(@NonNull TimerUtils.TimerType alarmType, long alarmTime, boolean supportMultipleAlarms) {
        AlarmDetailsFragment alarmDetailsFragment = new AlarmDetailsFragment();
        Bundle bundle = new Bundle(3);
        bundle.putInt(ALARM_TYPE_TAG, alarmType.ordinal());
        bundle.putLong(ALARM_TIME_TAG, alarmTime);
        bundle.putBoolean(SUPPORT_MULTIPLE_ALARMS_TAG, supportMultipleAlarms);
        alarmDetailsFragment.setArguments(bundle);
        return alarmDetailsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the fragment falls back to ordinal 0, the current time and
        // single-alarm mode.
        int alarmTypeId = bundle != null ? bundle.getInt(ALARM_TYPE_TAG, 0) : 0;
        mAlarmType = TimerUtils.TimerType.values()[alarmTypeId];
        mAlarmTime = bundle != null ? bundle.getLong(ALARM_TIME_TAG) : System.currentTimeMillis();
        mSupportMultipleAlarms = bundle != null && bundle.getBoolean(SUPPORT_MULTIPLE_ALARMS_TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm_details, container, false);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read once here. Both the layout below and the button listener depend on this value, so a
        // timer that starts or stops while the screen is open is not noticed until the view is
        // rebuilt.
        mAlarmRunning = TimerUtils.isTimerRunning(getActivity(), mAlarmType);

        TextView alarmTime = view.findViewById(R.id.alarm_time);

        mTimePicker = view.findViewById(R.id.time_picker);
        mAlarmMessage = view.findViewById(R.id.alarm_message);
        mAlarmMessage.setText(DittoPreferences.getAlarmMessage(getActivity(), mAlarmType));

        // A running alarm shows its expiry time as read-only text in place of the picker, and the
        // button becomes Clear.
        if (mAlarmRunning) {
            mTimePicker.setVisibility(View.GONE);
            String alarmDisplayTime = TimeConversionUtils.getAlarmDisplayTimeWithSpace(TimerUtils.getExpiryTime(getActivity(), mAlarmType));
            alarmTime.setText(alarmDisplayTime);

            // Hide hint
            mAlarmMessage.setHint("");

        } else {
            alarmTime.setVisibility(View.GONE);
            // Setup time picker, default to 12 hour time
            mTimePicker.setIs24HourView(false);
            mTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

            // Init hour and minute with the alarm time
            int hour = 0;
            int minute = 1;
            // The Calendar splits the stored epoch millis into an hour of day and a minute in the
            // default time zone. For example, 19:05 local time gives hour 19 and minute 5.
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mAlarmTime);
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
            } catch (NumberFormatException ex) {
                // do nothing
            }

            LogHelper.logD(TAG, "Set hours are " + hour);
            LogHelper.logD(TAG,"Set minutes are " + minute);

            mTimePicker.setCurrentHour(hour);
            mTimePicker.setCurrentMinute(minute);
        }

        // The message can be edited only while a new alarm is being set.
        mAlarmMessage.setEnabled(!mAlarmRunning);

        Button btn = view.findViewById(R.id.save_button);
        btn.setOnClickListener(mButtonListener);
        btn.setText(mAlarmRunning ? R.string.clear : R.string.save);
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Stays 0 when clearing or when snooze is off. In AlarmFragment, a stored end of 0
            // gives an empty repeating window, so the slot is not shown as repeating.
            long endRepeatTime = 0;

            // The local timer and the service's alarm are both cancelled, and the stored
            // end-repeat time is then reset to 0.
            if (mAlarmRunning) {
                // Cancel existing alarm
                TimerUtils.cancelTimer(getActivity(), mAlarmType);

                DittoService service = getService();
                service.cancelAlarm(mAlarmType);

                DittoPreferences.setAlarmEndRepeatTime(getActivity(), mAlarmType, endRepeatTime);

            } else {
                int hour = mTimePicker.getCurrentHour();
                int minute = mTimePicker.getCurrentMinute();

                String alarmMessage = mAlarmMessage.getText().toString();

                // Set timer
                boolean isRepeatEnabled = DittoPreferences.isAlarmSnoozeEnabled(getActivity());
                // setAlarm returns the time it scheduled, and the repeat window is anchored to
                // that time. For an alarm scheduled at T with snooze on, the end-repeat time is T
                // + ALARM_REPEAT_TIME_MILLIS.
                long scheduledTime = TimerUtils.setAlarm(DittoApplication.getAppContext(), mAlarmType,  hour, minute, alarmMessage, isRepeatEnabled, mSupportMultipleAlarms);

                if (isRepeatEnabled) {
                    // Set end repeat time
                    endRepeatTime = scheduledTime + Constants.ALARM_REPEAT_TIME_MILLIS;
                }

                DittoPreferences.setAlarmEndRepeatTime(getActivity(), mAlarmType, endRepeatTime);
            }

            // Both paths end by leaving the screen and returning to the fragment below it on the
            // back stack.
            getFragmentManager().popBackStack();
        }
    };

    @Override
    public void onDestroyView() {
        // Hides the soft keyboard the message field may have opened, before the base class tears
        // the view down.
        UiUtils.hideKeyboard(getView());
        super.onDestroyView();
    }
}
