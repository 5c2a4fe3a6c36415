/*
 * Lets the user start or cancel a manual do-not-disturb countdown chosen with hour and minute
 * pickers, and turn scheduled do-not-disturb on or off, showing its start and end times. Views are
 * looked up in onActivityCreated, which then picks the countdown or picker screen from the timer
 * state stored by TimerUtils and only after that attaches listeners. The start/cancel button
 * writes or clears that stored timer (and the service's DND state when a service exists), then
 * redraws through manageTimerScreen. The on-screen countdown is a DittoCountDownTimer held in one
 * field that calls back into onTickUpdate and onTickFinish.
 */
package com.renlerex.ditto.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.TickListener;
import com.renlerex.ditto.ui.utils.DittoCountDownTimer;
import com.renlerex.ditto.ui.widget.NumberPicker;
import com.renlerex.ditto.utils.TimeConversionUtils;

import java.util.concurrent.TimeUnit;

/**
 * This is the DoNotDisturb fragment which is responsible for setting timer
 * for notifications.
 */
public class DoNotDisturbFragment extends BaseFragment implements View.OnClickListener, TickListener {

    private static final String TAG = DoNotDisturbFragment.class.getSimpleName();
    /**
     * Same value as TAG; getInstance looks the fragment up in the FragmentManager under this tag.
     */
    private static final String FRAGMENT_TAG = DoNotDisturbFragment.class.getSimpleName();
    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;
    /**
     * Null whenever no countdown is being shown; set by showCountdownTimer and cleared by
     * stopCountdownTimerView.
     */
    private DittoCountDownTimer mCountDownTimer;
    private TextView mTimer;
    private Button mStartCancelButton;
    private ViewGroup mTimeSelector;
    private TextView mDndScheduleHeaderText;
    private Switch mDndScheduledController;
    private View mDndScheduledLayout;

    /**
     * Persists the switch state and shows or hides the schedule row; only turning it on logs an
     * analytics event carrying the stored start and end times.
     */
    private final CompoundButton.OnCheckedChangeListener mTimerChangedListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            LogHelper.logD(TAG, "is scheduled dnd active: " + TimerUtils.isScheduledDndRunning(getActivity()));
            DittoPreferences.setScheduledDndActive(getActivity(), isChecked);
            if(isChecked) {
                mDndScheduledLayout.setVisibility(View.VISIBLE);

                // Add analytics events.
                Bundle bundle = new Bundle();
                bundle.putString(DittoAnalytics.START, DittoPreferences.getScheduledDndStartTime(getActivity()));
                bundle.putString(DittoAnalytics.END, DittoPreferences.getScheduledDndEndTime(getActivity()));
                DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_ENABLED_DO_NOT_DISTURB_SCHEDULED, bundle);
            }
            else {
                mDndScheduledLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Returns the fragment already registered under this fragment's tag, or a new one
     * with the given arguments (an empty bundle if null).
     */
    public static DoNotDisturbFragment getInstance(FragmentManager fragmentManager, Bundle bundle) {
        if(bundle == null){
            bundle = new Bundle();
        }
        DoNotDisturbFragment fragment = (DoNotDisturbFragment)fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if(fragment == null) {
            fragment = DoNotDisturbFragment.newInstance(bundle);
        }
        return fragment;
    }

    /**
     * Private, so outside callers go through getInstance and reuse an already registered fragment.
     */
    private static DoNotDisturbFragment newInstance(Bundle bundle){
        DoNotDisturbFragment fragment = new DoNotDisturbFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_do_not_disturb, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first because manageTimerScreen and setListeners use the views it
        // finds; setListeners runs last so the initial setChecked in initializeScheduledDndLayout
        // does not fire the switch listener, write preferences or log analytics.
        initView();
        manageTimerScreen();
        setListeners();
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so times changed in ScheduledDndFragment are shown on return.
        initialiseScheduledDndTime();
    }

    private void initView(){
        mHourPicker = this.getView().findViewById(R.id.hour_selector);
        mMinutePicker = this.getView().findViewById(R.id.minutes_selector);
        mDndScheduleHeaderText = this.getView().findViewById(R.id.scheduled_header_text);
        mDndScheduledController = this.getView().findViewById(R.id.controller);
        mTimeSelector = this.getView().findViewById(R.id.time_selector);
        mTimer = this.getView().findViewById(R.id.timer_display);
        mStartCancelButton = this.getView().findViewById(R.id.img_button);
        mDndScheduledLayout = getView().findViewById(R.id.scheduled_dnd_layout);

        setHeaderText();
        initPickers();
        initializeScheduledDndLayout();
    }

    private void initPickers() {
        mHourPicker.setMinValue(0);
        mHourPicker.setMaxValue(23);
        mHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Fallback of 0 hours 1 minute, used both as the default passed to the preference lookup
        // and when the stored value cannot be parsed.
        int hours = 0, minutes = 1;
        try {
            long defaultTimeInMillis = Long.parseLong(DittoPreferences.getDndDefaultTime(getActivity(),
                    String.valueOf(TimeConversionUtils.getTimeinMillis(hours, minutes))));

            hours = (int) TimeConversionUtils.getTimeHoursPart(defaultTimeInMillis);
            minutes = (int) TimeConversionUtils.getTimeMinutesPart(defaultTimeInMillis);

        } catch (NumberFormatException ex){}

        mHourPicker.setValue(hours);
        mMinutePicker.setValue(minutes);
    }

    private void setHeaderText(){
        mDndScheduleHeaderText.setText(getResources().getString(R.string.dnd_type_scheduled));
    }

    private void initializeScheduledDndLayout() {
        // Restores the switch and schedule row from the stored flag before the listener is
        // attached.
        mDndScheduledController.setChecked(DittoPreferences.isScheduledDndActive(getActivity()));
        if(mDndScheduledController.isChecked())
            mDndScheduledLayout.setVisibility(View.VISIBLE);
        else
            mDndScheduledLayout.setVisibility(View.GONE);
    }

    private void initialiseScheduledDndTime(){
        // Looked up on every resume rather than kept in fields.
        TextView dndScheduleStartTime = getView().findViewById(R.id.scheduled_start_time);
        TextView dndScheduleEndTime = getView().findViewById(R.id.scheduled_end_time);

        String startTime = TimeConversionUtils.getScheduledDndDisplayTime(DittoPreferences.getScheduledDndStartTime(getActivity()));
        String endTime = TimeConversionUtils.getScheduledDndDisplayTime(DittoPreferences.getScheduledDndEndTime(getActivity()));

        dndScheduleStartTime.setText(startTime);
        dndScheduleEndTime.setText(endTime);
    }

    private void setListeners(){
        mStartCancelButton.setOnClickListener(this);
        mDndScheduledController.setOnCheckedChangeListener(mTimerChangedListener);
        mDndScheduledLayout.setOnClickListener(this);
    }

    @Override
    protected int getBackBtnDrawable() {
        return R.drawable.back_button_hamburger;
    }

    @Override
    public void onClick(View view) {
        // Both the start/cancel button and the schedule row route here by view id.
        switch (view.getId()){
            case R.id.img_button:
                onTimerButtonClick();
                break;
            case R.id.scheduled_dnd_layout :
                requestFragmentSwitch(ScheduledDndFragment.getInstance(getSupportFragmentManager(), null), true);
                break;
            default:
                break;
        }
    }

    private void onTimerButtonClick(){
        // The button acts on the stored timer state, not on its label, so it cancels whenever a
        // do-not-disturb timer is recorded as running.
        boolean timerRunning = TimerUtils.isTimerRunning(getActivity(), TimerUtils.TimerType.TYPE_DO_NOT_DISTURB);
        if(timerRunning){
            removeTimer();
        } else {
            // A zero duration is raised to one minute before addTimer reads the pickers, so both
            // the timer and the analytics event use 1 minute.
            if(mHourPicker.getValue() == 0 && mMinutePicker.getValue() == 0) {
                // Set value to 1 min
                mMinutePicker.setValue(1);
                Toast.makeText(getActivity(), "Invalid time selected, setting 1 minute timer", Toast.LENGTH_SHORT).show();
            }
            addTimer();

            // Add analytics event.
            Bundle bundle = new Bundle();
            // Total minutes from the pickers, e.g. 1 hour 30 minutes gives 60 + 30 = 90.
            bundle.putInt(DittoAnalytics.DURATION, (int)(TimeUnit.MINUTES.convert(mHourPicker.getValue(), TimeUnit.HOURS)
                    + mMinutePicker.getValue()));
            DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_ENABLED_DO_NOT_DISTURB_MANUAL, bundle);
        }
        // Redraws after either branch so the screen matches the new stored state.
        manageTimerScreen();
    }


    private void addTimer() {
        // The chosen duration is also saved as the default that initPickers restores next time.
        long timeInMillis = TimeConversionUtils.getTimeinMillis(mHourPicker.getValue(), mMinutePicker.getValue());
        DittoPreferences.setDndDefaultTime(getActivity(), String.valueOf(timeInMillis));
        // Expiry is now plus the duration; the start time passed below is read separately from the
        // clock.
        long expiryTime = System.currentTimeMillis() + timeInMillis;
        TimerUtils.setTimer(getActivity(), TimerUtils.TimerType.TYPE_DO_NOT_DISTURB, System.currentTimeMillis(), expiryTime, null, 0);
        // Without a bound service the timer is still recorded through TimerUtils; only the service
        // call is skipped.
        if(getService() != null){
            getService().setDND(expiryTime);
        }
    }

    private void removeTimer() {
        TimerUtils.cancelTimer(getActivity(), TimerUtils.TimerType.TYPE_DO_NOT_DISTURB);
        if(getService() != null){
            getService().cancelDND();
        }
    }


    private void manageTimerScreen() {

        LogHelper.logD(TAG, "Initialize Timer UI");

        // Returns early when no activity is attached.
        if(getActivity() == null) {
            // Too early for the fragment lifecycle
            return;
        }

        boolean timerRunning = TimerUtils.isTimerRunning(getActivity(), TimerUtils.TimerType.TYPE_DO_NOT_DISTURB);
        if (timerRunning) {
            LogHelper.logD(TAG, "Show the countdown timer");

            showCountdownTimer();
        } else {
            LogHelper.logD(TAG, "Show the time picker UI");

            showTimeSelectorView();
            // Cancels the stored timer and stops any countdown still attached to this fragment.
            stopCountDownTimer();
        }
    }

    @Override
    public void onDetach() {
        // Stops only the on-screen countdown; the stored timer is left as is, so the countdown
        // comes back when the fragment is shown again.
        stopCountdownTimerView();
        super.onDetach();
    }

    private void stopCountDownTimer() {
        TimerUtils.cancelTimer(getActivity(), TimerUtils.TimerType.TYPE_DO_NOT_DISTURB);
        stopCountdownTimerView();
    }

    private void stopCountdownTimerView() {
        LogHelper.logD(TAG, "Stopping countdown timer ");

        if (mCountDownTimer != null) {
            mCountDownTimer.removeTickListener(this);
            mCountDownTimer.stopTimer();
            mCountDownTimer = null;
        }
    }

    private void showCountdownTimer() {

        // Checks the stored state again so no countdown starts when no timer is recorded.
        boolean timerRunning = TimerUtils.isTimerRunning(getActivity(), TimerUtils.TimerType.TYPE_DO_NOT_DISTURB);
        if(timerRunning){
            mStartCancelButton.setVisibility(View.VISIBLE);
            showCountdownTimerView();

            long expiryTime = TimerUtils.getExpiryTime(getActivity(), TimerUtils.TimerType.TYPE_DO_NOT_DISTURB);
            // Remaining time is computed from the stored expiry, so a countdown rebuilt after
            // reattaching continues from where the real timer is.
            long duration = expiryTime - System.currentTimeMillis();

            // The old timer's tick listener is detached and the timer stopped before the field is
            // replaced, so that timer no longer runs or calls back into this fragment.
            if(mCountDownTimer != null){
                mCountDownTimer.removeTickListener(this);
                mCountDownTimer.stopTimer();
            }

            // This fragment is passed as the tick listener, receiving onTickUpdate and
            // onTickFinish.
            mCountDownTimer = new DittoCountDownTimer(duration, TimerUtils.TimerType.TYPE_DO_NOT_DISTURB, this);
            mCountDownTimer.start();

        }
    }

    private void showCountdownTimerView() {
        if(getActivity() == null) {
            // Too early for the fragment lifecycle
            return;
        }

        // In countdown mode the button reads as cancel and the pickers are hidden in favour of the
        // timer text.
        mStartCancelButton.setText(getResources().getString(R.string.cancel_btn_text));
        mTimeSelector.setVisibility(View.GONE);
        mTimer.setVisibility(View.VISIBLE);
    }

    private void showTimeSelectorView() {

        if(getActivity() == null) {
            // Too early for the fragment lifecycle
            return;
        }

        // In picker mode the button reads as start and the countdown text is hidden.
        mStartCancelButton.setText(getResources().getString(R.string.start_btn_text));
        mTimeSelector.setVisibility(View.VISIBLE);
        mTimer.setVisibility(View.GONE);

    }

    @Override
    public void onTickUpdate(long millisUntilFinished, TimerUtils.TimerType timerType) {
        // Each tick rewrites the timer text with the remaining time including seconds.
        String time = TimeConversionUtils.getTimeStringWithSeconds(millisUntilFinished);
        mTimer.setText(time);
    }

    @Override
    public void onTickFinish(TimerUtils.TimerType timerType) {
        // Ignored once the field has been cleared; otherwise the listener is detached and
        // manageTimerScreen re-reads the stored state to choose which screen to show.
        if(mCountDownTimer != null){
            mCountDownTimer.removeTickListener(this);
            LogHelper.logD(TAG, "On countdown finished");
            manageTimerScreen();
        }
    }


}
