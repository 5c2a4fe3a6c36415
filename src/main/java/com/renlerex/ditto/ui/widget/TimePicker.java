/*
 * The constructor builds both framework pickers through createPicker, which gives each the same
 * two-digit formatter and a value listener that reads both pickers. The callback therefore always
 * carries the full time, whichever picker moved. setIs24HourView changes only the hour picker's
 * displayed labels, never its range or value, so switching views keeps the selected hour. The
 * getters and setters go straight to the pickers' values.
 */
package com.renlerex.ditto.ui.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Time of day as two spinning pickers side by side: hour (0-23) and minute. In 12-hour view the
 * hour picker shows its values as "7 PM" and so on; the hour it reports stays 0-23. Only changes
 * the user makes are reported to the listener.
 */
public class TimePicker extends LinearLayout {

    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int hourOfDay, int minute);
    }

    /**
     * Pads values below ten, e.g. 7 shows as "07"; the hour picker shows its labels instead while
     * 12-hour labels are set.
     */
    private static final android.widget.NumberPicker.Formatter TWO_DIGITS =
            new android.widget.NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format(Locale.getDefault(), "%02d", value);
                }
            };

    private final android.widget.NumberPicker mHourPicker;
    private final android.widget.NumberPicker mMinutePicker;
    private OnTimeChangedListener mOnTimeChangedListener;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // Ranges 0-23 and 0-59 are fixed here; both views use the same 24 hour values.
        mHourPicker = createPicker(context, 23);
        mMinutePicker = createPicker(context, 59);
        addView(mHourPicker);
        addView(mMinutePicker);
        // Follows the phone's clock setting until a caller chooses.
        setIs24HourView(DateFormat.is24HourFormat(context));
    }

    private android.widget.NumberPicker createPicker(Context context, int maxValue) {
        android.widget.NumberPicker picker = new android.widget.NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        picker.setFormatter(TWO_DIGITS);
        picker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldValue, int newValue) {
                if (mOnTimeChangedListener != null) {
                    mOnTimeChangedListener.onTimeChanged(TimePicker.this, getCurrentHour(), getCurrentMinute());
                }
            }
        });
        return picker;
    }

    public void setIs24HourView(boolean is24HourView) {
        String[] hourLabels = null;
        if (!is24HourView) {
            // AM/PM words come from the default locale, index 0 for AM and 1 for PM.
            String[] amPm = new DateFormatSymbols().getAmPmStrings();
            // One label per picker value 0-23, so the label index is the hour of day; 12 shows as
            // "12 PM".
            hourLabels = new String[24];
            for (int hour = 0; hour < 24; hour++) {
                // 0 shows as "12 AM", 13 as "1 PM".
                int hour12 = hour % 12 == 0 ? 12 : hour % 12;
                hourLabels[hour] = hour12 + " " + amPm[hour < 12 ? 0 : 1];
            }
        }
        // Null, passed in 24-hour view, drops the labels and brings back the two-digit formatter.
        mHourPicker.setDisplayedValues(hourLabels);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mOnTimeChangedListener = listener;
    }

    public int getCurrentHour() {
        return mHourPicker.getValue();
    }

    /**
     * Takes 0-23 in both views.
     */
    public void setCurrentHour(int hourOfDay) {
        mHourPicker.setValue(hourOfDay);
    }

    public int getCurrentMinute() {
        return mMinutePicker.getValue();
    }

    public void setCurrentMinute(int minute) {
        mMinutePicker.setValue(minute);
    }
}
