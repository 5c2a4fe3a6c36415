/*
 * Lets the user choose the start and end of scheduled do-not-disturb with one shared time picker.
 * Two text labels act as tabs: the one whose id is in mSelectedViewId is highlighted and decides
 * which time the picker edits. Times are read from preferences as 24-hour "HH:MM" strings, and
 * each picker change rewrites the selected label and its matching display string. Those strings
 * are written back on back press and on pause, and on destroy an analytics event is logged if
 * either differs from what was first loaded.
 */
package com.renlerex.ditto.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.widget.TimePicker;
import com.renlerex.ditto.utils.TimeConversionUtils;

public class ScheduledDndFragment extends BaseFragment implements View.OnClickListener, TimePicker.OnTimeChangedListener {

    private static final String TAG = ScheduledDndFragment.class.getSimpleName();
    /**
     * getInstance looks up an already registered instance under this tag before building a new
     * one.
     */
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_SCHEDULED_DND_FRAGMENT";


    /**
     * Bundle key under which the selected tab id survives recreation.
     */
    public static final String EXTRA_SELECTED_VIEW_ID = "EXTRA_SELECTED_VIEW_ID";

    private TextView mStartTime;
    private TextView mEndTime;

    /**
     * Id of the label the picker currently edits; starts on the start tab and is restored from
     * saved state in onActivityCreated.
     */
    private int mSelectedViewId = R.id.start_time;
    /**
     * Values as first loaded from preferences, kept only so onDestroy can tell whether anything
     * changed.
     */
    private String mInitialStartTime;
    private String mInitialEndTime;
    /**
     * Current 24-hour strings: setTimePicker parses them, onTimeChanged replaces them, and onPause
     * and back press persist them.
     */
    private String mDisplayStartTime;
    private String mDisplayEndTime;
    private TimePicker mTimePicker;

    /**
     * Returns the fragment already registered under FRAGMENT_TAG, or a new one carrying the
     * bundle; a null bundle becomes an empty one, and the bundle is ignored when an existing
     * fragment is found.
     */
    public static ScheduledDndFragment getInstance(FragmentManager fragmentManager, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        ScheduledDndFragment scheduledDndFragment = (ScheduledDndFragment) fragmentManager.
                findFragmentByTag(FRAGMENT_TAG);
        if (scheduledDndFragment == null) {
            scheduledDndFragment = newInstance(bundle);
        }
        return scheduledDndFragment;
    }

    private static ScheduledDndFragment newInstance(Bundle bundle) {
        ScheduledDndFragment dndFragment = new ScheduledDndFragment();
        dndFragment.setArguments(bundle);
        return dndFragment;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scheduled_dnd, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selected tab is saved, because the times themselves are reloaded from
        // preferences in initializeTimeSet.
        outState.putInt(EXTRA_SELECTED_VIEW_ID, mSelectedViewId);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SELECTED_VIEW_ID)) {
            mSelectedViewId = savedInstanceState.getInt(EXTRA_SELECTED_VIEW_ID);
        }
        // Order matters: views must be bound before listeners are set, and the display strings
        // must be loaded before setTimePicker reads them.
        initializeViews(getView());
        setListeners();
        initializeTimeSet();
        setTimePicker();
    }

    @Override
    public void onDestroy() {
        // Compares by string equality, so a time changed and then set back to the same string logs
        // nothing; when either differs, both current values go into the event.
        if (!mInitialStartTime.equals(mDisplayStartTime) || !mInitialEndTime.equals(mDisplayEndTime)) {
            Bundle bundle = new Bundle();
            bundle.putString(DittoAnalytics.START, mDisplayStartTime);
            bundle.putString(DittoAnalytics.END, mDisplayEndTime);
            DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_ENABLED_DO_NOT_DISTURB_SCHEDULED, bundle);
        }
        super.onDestroy();
    }

    private void initializeViews(View root) {
        mStartTime = root.findViewById(R.id.start_time);
        mEndTime = root.findViewById(R.id.end_time);
        mTimePicker = root.findViewById(R.id.time_picker);
        // Stops the picker's inner fields from taking focus, so they can't be edited through the
        // keyboard.
        mTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // Highlights whichever tab was restored, so after recreation the end tab can come back
        // selected.
        getView().findViewById(mSelectedViewId).setBackgroundColor(getResources().getColor(R.color.notification_bar_color));
    }


    private void setListeners() {
        mStartTime.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
        mTimePicker.setOnTimeChangedListener(this);
    }

    private void initializeTimeSet() {
        mDisplayStartTime = DittoPreferences.getScheduledDndStartTime(getActivity());
        mDisplayEndTime = DittoPreferences.getScheduledDndEndTime(getActivity());
        mInitialStartTime = mDisplayStartTime;
        mInitialEndTime = mDisplayEndTime;
        // Labels show the stored time converted for display, behind the "from" and "to" prefixes.
        mStartTime.setText(getStartTimeText(TimeConversionUtils.getScheduledDndDisplayTime(mDisplayStartTime)));
        mEndTime.setText(getEndTimeText(TimeConversionUtils.getScheduledDndDisplayTime(mDisplayEndTime)));
    }

    @Override
    public void onClick(View view) {
        // Moves the highlight to the tapped tab, then reloads the picker from that tab's stored
        // time.
        if (view.getId() == R.id.start_time) {
            mSelectedViewId = R.id.start_time;
            mStartTime.setBackgroundColor(getResources().getColor(R.color.notification_bar_color));
            mEndTime.setBackgroundColor(Color.TRANSPARENT);
        } else if (view.getId() == R.id.end_time) {
            mSelectedViewId = R.id.end_time;
            mEndTime.setBackgroundColor(getResources().getColor(R.color.notification_bar_color));
            mStartTime.setBackgroundColor(Color.TRANSPARENT);
        }
        setTimePicker();
    }

    private void setTimePicker() {
        // Start falls back to 23:00 and end to 07:00 when the stored string has no colon; with no
        // tab matched, the picker gets 0:00.
        String time = "";
        int hour = 0;
        int minutes = 0;
        if (mSelectedViewId == R.id.start_time) {
            time = mDisplayStartTime;
            hour = 23;
            minutes = 0;
        } else if (mSelectedViewId == R.id.end_time) {
            time = mDisplayEndTime;
            hour = 7;
            minutes = 0;
        }
        try {
            // Splits on the first colon and trims each part, e.g. " 22:30" gives hour 22 and
            // minutes 30; if the minutes fail to parse after the hour succeeded, the parsed hour
            // stays and the minutes keep their default.
            if (time.contains(":")) {
                hour = Integer.parseInt(time.substring(0, time.indexOf(":")).trim());
                minutes = Integer.parseInt(time.substring(time.indexOf(":") + 1).trim());
            }
        } catch (NumberFormatException ex) {
            LogHelper.logD(TAG, "Exception while parsing time " + ex);
        }
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minutes);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hour, int minutes) {
        // The 24-hour form keeps a leading space, e.g. hour 7, minute 5 gives " 07:05";
        // setTimePicker trims before parsing, so the space does no harm. The 12-hour form is used
        // only for the label.
        String time24HFormat = String.format(" %02d:%02d", hour, minutes);
        String time12HFormat = TimeConversionUtils.getTime12HourFormat(hour, minutes);
        String text = "";
        if (mSelectedViewId == R.id.start_time) {
            text = getStartTimeText(time12HFormat);
            mDisplayStartTime = time24HFormat;

        } else if (mSelectedViewId == R.id.end_time) {
            text = getEndTimeText(time12HFormat);
            mDisplayEndTime = time24HFormat;
        }

        // The view can already be gone when the picker reports a change, so the label update is
        // skipped then.
        if (getView() != null) {
            TextView viewToUpdate = getView().findViewById(mSelectedViewId);
            viewToUpdate.setText(text);
        }
    }

    private String getStartTimeText(String startTime) {
        return getResources().getString(R.string.dnd_scheduled_from) + " " + startTime;

    }

    private String getEndTimeText(String endTime) {
        return getResources().getString(R.string.dnd_scheduled_to) + " " + endTime;
    }

    @Override
    public boolean handleOnBackPressed() {
        // Saves the current times only while mIsRunning is set; otherwise returns false without
        // saving.
        if (mIsRunning) {
            if (getActivity() != null) {
                DittoPreferences.setScheduledDndStartTime(getActivity(), mDisplayStartTime);
                DittoPreferences.setScheduledDndEndTime(getActivity(), mDisplayEndTime);
            }
            return super.handleOnBackPressed();
        }
        return false;
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onPause() {
        // Persisting here keeps the chosen times even when the user leaves without pressing back.
        if (getActivity() != null) {
            DittoPreferences.setScheduledDndStartTime(getActivity(), mDisplayStartTime);
            DittoPreferences.setScheduledDndEndTime(getActivity(), mDisplayEndTime);
            super.onPause();
        }
    }

}
