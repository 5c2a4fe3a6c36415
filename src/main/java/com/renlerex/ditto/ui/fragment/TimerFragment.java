/*
 * Runs a countdown timer screen: the user picks hours and minutes, types an optional message and
 * presses one button that starts the timer, or cancels it while one is running. Whether a timer
 * runs is read from TimerUtils each time and not kept in the fragment, so manageTimerScreen
 * rebuilds the view after creation, a button press or the end of a countdown. Starting a timer
 * saves the duration as the next default, saves the message, and records the expiry time through
 * TimerUtils and the service. A DittoCountDownTimer reports to onTickUpdate and onTickFinish with
 * this fragment as listener; it is detached and stopped when the timer ends, is cancelled or the
 * fragment detaches.
 */
package com.renlerex.ditto.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.renlerex.ditto.ui.utils.UiUtils;
import com.renlerex.ditto.ui.widget.NumberPicker;
import com.renlerex.ditto.utils.TimeConversionUtils;

import java.util.concurrent.TimeUnit;

public class TimerFragment extends BaseFragment implements View.OnClickListener, TickListener {

	private static final String TAG = TimerFragment.class.getSimpleName();
	private static final String FRAGMENT_TAG = TimerFragment.class.getSimpleName();
	private NumberPicker mHourPicker;
	private NumberPicker mMinutePicker;
	private Button mStartCancelButton;
	private ViewGroup mTimeSelector;
	private TextView mCountdownTimerView;
	private EditText mTimerMessage;
	/**
	 * Null whenever no countdown is shown. showCountdownTimer replaces it each time it runs.
	 */
	private DittoCountDownTimer mCountDownTimer;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting_timer, container, false);
	}

	@Override
	protected String getName() {
		return TAG;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        initView();
		// Chooses the view from the stored timer state, so reopening the screen while a timer runs
		// shows the countdown instead of the pickers.
		manageTimerScreen();
        setListeners();
    }

    private void initView() {
        mHourPicker = getView().findViewById(R.id.hour_selector);
        mMinutePicker = getView().findViewById(R.id.minutes_selector);
        mStartCancelButton = getView().findViewById(R.id.start_button);
        mTimeSelector = getView().findViewById(R.id.time_selector);
        mCountdownTimerView = getView().findViewById(R.id.timer_display);
        mTimerMessage = getView().findViewById(R.id.timer_message);
        initPickers();
    }

    private void initPickers() {
        mHourPicker.setMinValue(0);
        // Together these limit a timer to at most 23 hours 59 minutes.
        mHourPicker.setMaxValue(23);
        // Keeps any child view of the picker from taking focus.
        mHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        int defaultHours = 0;
        int defaultMinutes = 1;
        try {
            // The default is stored as a string of milliseconds, and one minute is the fallback. A
            // stored value that is not a number is caught and leaves the pickers at 0 hours and 1
            // minute.
            long defaultTime = Long.parseLong(DittoPreferences.getTimerDefaultTime(getActivity(), String.valueOf(TimeConversionUtils.getTimeinMillis(0, 1))));
            defaultHours = (int) TimeConversionUtils.getTimeHoursPart(defaultTime);
            defaultMinutes = (int) TimeConversionUtils.getTimeMinutesPart(defaultTime);
        }catch (NumberFormatException e) {
            //ignore
        }
        mHourPicker.setValue(defaultHours);
        mMinutePicker.setValue(defaultMinutes);
    }

    private void setListeners() {
        mStartCancelButton.setOnClickListener(this);
    }

	private void onTimerButtonClick() {
		boolean isTimerRunning = TimerUtils.isTimerRunning(getActivity(), TimerUtils.TimerType.TYPE_TIMER);
		if(isTimerRunning) {
			removeTimer();
		} else {
			// A zero duration is raised to one minute before addTimer reads the pickers.
			if(mHourPicker.getValue() == 0 && mMinutePicker.getValue() == 0) {
				mMinutePicker.setValue(1);
				Toast.makeText(getActivity(), "Invalid time selected, setting 1 minute timer", Toast.LENGTH_SHORT).show();
			}
			addTimer();
			Bundle bundle = new Bundle();
			// Logs the total in minutes; for example, 2 hours and 15 minutes gives 120 + 15 = 135.
			bundle.putInt(DittoAnalytics.TIMER_TIMEOUT, (int)(TimeUnit.MINUTES.convert(mHourPicker.getValue(), TimeUnit.HOURS) + mMinutePicker.getValue()));
			DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_STARTED_A_TIMER, bundle);
		}
		// Runs after either branch, so the button label and visible views switch to match the new
		// state.
		manageTimerScreen();
	}

	private void addTimer() {
		long totalTimeInMillis = TimeConversionUtils.getTimeinMillis(mHourPicker.getValue(), mMinutePicker.getValue());
        // The chosen duration becomes the picker default the next time initPickers runs.
        DittoPreferences.setTimerDefaultTime(getActivity(), String.valueOf(totalTimeInMillis));
        // An absolute wall-clock expiry, from which showCountdownTimer later derives the time
        // remaining.
        long expectedTime = System.currentTimeMillis() + totalTimeInMillis;
		String timerMessage = getTimerMessage();
		LogHelper.logD(TAG, "Setting timer message as " + timerMessage);
		DittoPreferences.setTimerMessage(getActivity(), timerMessage);
		TimerUtils.setTimer(getActivity(), TimerUtils.TimerType.TYPE_TIMER, System.currentTimeMillis(), expectedTime, null, 0);
        // Without a service instance, only the TimerUtils record of the timer is set.
        if(getService() != null) {
            getService().setTimer(expectedTime);
        }
    }

    private void removeTimer() {
		TimerUtils.cancelTimer(getActivity(), TimerUtils.TimerType.TYPE_TIMER);
        if(getService() != null) {
            getService().cancelTimer();
        }
    }

	private void showTimerStateElements() {
		boolean isTimerRunning = TimerUtils.isTimerRunning(getActivity(), TimerUtils.TimerType.TYPE_TIMER);
		// The message can be edited only while no timer runs. The stored message is shown with the
		// cursor placed at its end.
		mTimerMessage.setEnabled(!isTimerRunning);
		String message = DittoPreferences.getTimerMessage(getActivity());
		mTimerMessage.setText(message);
		mTimerMessage.setSelection(message.length());
	}

	private void manageTimerScreen() {
		LogHelper.logD(TAG, "Initialize Timer UI");
		if(getActivity() != null) {
			showTimerStateElements();
			if (TimerUtils.isTimerRunning(getActivity(), TimerUtils.TimerType.TYPE_TIMER)) {
				LogHelper.logD(TAG, "Show the countdown timer");
				showCountdownTimer();
			} else {
				LogHelper.logD(TAG, "Show the time picker UI");
				showTimeSelectorView();
				// In this branch, stopCountDownTimer also calls TimerUtils.cancelTimer, so no
				// stored timer is left behind the picker view.
				stopCountDownTimer();
			}
		}

	}

	@Override
	public void onDetach() {
		// Stops the countdown so ticks no longer reach a detached fragment. The stored timer is
		// not cancelled, so reopening the screen rebuilds the countdown from the expiry time.
		stopCountdownTimerView();
		super.onDetach();
	}

	private String getTimerMessage() {
		return mTimerMessage.getText().toString();
	}

	@Override
	public void onTickUpdate(long millisUntilFinished, TimerUtils.TimerType timerType) {
		String time = TimeConversionUtils.getTimeStringWithSeconds(millisUntilFinished);
		LogHelper.logD(TAG, "On countdown update " + millisUntilFinished);
		mCountdownTimerView.setText(time);
	}

	@Override
	public void onTickFinish(TimerUtils.TimerType timerType) {
		// A null timer means the countdown has already been stopped and detached, so a late finish
		// call does nothing.
		if(mCountDownTimer != null) {
			mCountDownTimer.removeTickListener(this);
			LogHelper.logD(TAG, "On countdown finished");
			// Rebuilds the screen from the stored timer state.
			manageTimerScreen();
		}
	}

	private void stopCountDownTimer() {
		TimerUtils.cancelTimer(getActivity(), TimerUtils.TimerType.TYPE_TIMER);
		stopCountdownTimerView();
	}

	private void stopCountdownTimerView() {
		LogHelper.logD(TAG, "Stopping countdown timer ");
		if(mCountDownTimer != null) {
			mCountDownTimer.removeTickListener(this);
			mCountDownTimer.stopTimer();
			mCountDownTimer = null;
		}
	}

	private void showCountdownTimer() {
        boolean isRunning = TimerUtils.isTimerRunning(getActivity(), TimerUtils.TimerType.TYPE_TIMER);
        if(isRunning) {
            mStartCancelButton.setVisibility(View.VISIBLE);
            showCountdownTimerView();
            long expectedTime = TimerUtils.getExpiryTime(getActivity(), TimerUtils.TimerType.TYPE_TIMER);
            // For example, an expiry of 10:05:00 checked at 10:02:30 leaves 150000 ms.
            long remainingTime = expectedTime - System.currentTimeMillis();
            // Detaches the previous countdown so that only the new one drives the display.
            if(mCountDownTimer != null) {
                mCountDownTimer.removeTickListener(this);
            }
            mCountDownTimer = new DittoCountDownTimer(remainingTime, TimerUtils.TimerType.TYPE_TIMER, this);
            mCountDownTimer.start();
        }
    }

	private void showCountdownTimerView() {
		if(getActivity() != null) {
			mStartCancelButton.setText(getResources().getString(R.string.cancel_btn_text));
			// INVISIBLE keeps the selector's space in the layout, while the picker view below
			// hides the countdown with GONE.
			mTimeSelector.setVisibility(View.INVISIBLE);
			mCountdownTimerView.setVisibility(View.VISIBLE);
		}
	}

	private void showTimeSelectorView() {
		if(getActivity() != null) {
			mStartCancelButton.setText(getResources().getString(R.string.start_btn_text));
			mTimeSelector.setVisibility(View.VISIBLE);
			mCountdownTimerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Works like the tether screen's getInstance: an existing fragment under FRAGMENT_TAG is
	 * returned and the bundle is ignored.
	 */
	public static TimerFragment getInstance(FragmentManager manager, Bundle bundle) {
		if(bundle == null) {
			bundle = new Bundle();
		}
		TimerFragment fragment = (TimerFragment) manager.findFragmentByTag(FRAGMENT_TAG);
		if(fragment == null) {
			fragment = newInstance(bundle);
		}
		return fragment;
	}

	private static TimerFragment newInstance(Bundle bundle) {
		TimerFragment fragment = new TimerFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected int getBackBtnDrawable() {
		return R.drawable.back_button_hamburger;
	}

	@Override
	public void onClick(View v) {
		onTimerButtonClick();
	}

	@Override
	public void onDestroyView() {
		// Hides any keyboard opened for the message field before the view is torn down.
		UiUtils.hideKeyboard(getView());
		super.onDestroyView();
	}
}
