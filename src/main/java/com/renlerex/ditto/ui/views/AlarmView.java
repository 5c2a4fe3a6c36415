/*
 * Shows one alarm as a row, inflated from a layout, with a header, body text, a repeat marker and
 * an on/off switch, and reports user actions to an AlarmListener along with this row's TimerType.
 * The type is read once from the alarmType XML attribute as an index into TimerType.values(). A
 * tap on the row means "pick a new alarm" while the repeat marker is hidden and "cancel the
 * repeat" while it is shown. The switch reports user toggles and recolours the header. setEnabled
 * sets the switch from code with its listener detached, so no callback fires. setRepeating forces
 * the switch on and locks it.
 */
package com.renlerex.ditto.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.timer.TimerUtils.TimerType;

/**
 * Display alarm info
 */
public class AlarmView extends LinearLayout {
    /**
     * May be null; every callback below is skipped in that case.
     */
    private AlarmListener mAlarmListener;
    private Switch mAlarmSwitch;
    private TextView mHeader;
    private TextView mBody;
    /**
     * Its visibility is the state the row click uses to choose between selecting and cancelling,
     * so setRepeating is what decides which callback a tap fires.
     */
    private View mRepeating;
    /**
     * Fixed after init; with no attribute it is index 0, the first TimerType constant.
     */
    private TimerType mAlarmType;
    /**
     * Stored for callers to read back; nothing in this view displays it.
     */
    private long mAlarmTimeMillis;

    /**
     * Notify the listener and set the header color based on the toggle state
     */
    private final CompoundButton.OnCheckedChangeListener mToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mAlarmListener != null) {
                // The listener is told before the header is recoloured, so it sees the new checked
                // state while the old colour is still showing.
                mAlarmListener.onAlarmToggled(AlarmView.this, mAlarmType, isChecked);
            }
            // Same colour rule as setEnabled: checked gives link_blue, unchecked gives the default
            // text colour.
            @ColorRes final int color = isChecked ? R.color.link_blue : R.color.default_text_color;
            mHeader.setTextColor(ContextCompat.getColor(getContext(), color));
        }
    };

    /**
     * Either handle new alarm set or cancel of repeating alarm
     */
    private final OnClickListener mContainerClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mAlarmListener != null) {
                // GONE means setRepeating(false) was last applied, or it was never called if the
                // layout starts the marker as GONE, so the tap asks for a new alarm. Otherwise it
                // asks to stop the repeat.
                if (mRepeating.getVisibility() == GONE) {
                    mAlarmListener.onAlarmSelected(AlarmView.this, mAlarmType);
                } else {
                    mAlarmListener.onCancelRepeat(AlarmView.this, mAlarmType);
                }
            }
        }
    };

    /* ************************************************************************
     *                             Lifecycle
     * ***********************************************************************/
    public AlarmView(final Context context) {
        super(context);
        init(context, null);
    }

    public AlarmView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AlarmView(final Context context,
                     @Nullable final AttributeSet attrs,
                     final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AlarmView(final Context context, @Nullable final AttributeSet attrs,
                     final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /* ************************************************************************
     *                            Public API
     * ***********************************************************************/
    /**
     * Set alarm listener
     */
    public void setListener(@Nullable final AlarmListener listener) {
        mAlarmListener = listener;
    }

    public TimerType getAlarmType() {
        return mAlarmType;
    }

    /**
     * Sets the toggle state without notifying the listener and updates the header color
     */
    @Override
    public void setEnabled(final boolean enabled) {
        // disable the listener to prevent feedback loop
        mAlarmSwitch.setOnCheckedChangeListener(null);
        // With the listener detached, setChecked cannot reach onAlarmToggled, so a state pushed in
        // by the owner is not echoed back to it as a user toggle.
        mAlarmSwitch.setChecked(enabled);
        // set listener back
        mAlarmSwitch.setOnCheckedChangeListener(mToggleListener);

        // The header has to be recoloured here because mToggleListener, which normally does it,
        // was detached during setChecked.
        @ColorRes final int color = enabled ? R.color.link_blue : R.color.default_text_color;
        mHeader.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    public void setAlarmTime(final long alarmTimeMillis) {
        mAlarmTimeMillis = alarmTimeMillis;
    }

    public long getAlarmTimeMillis() {
        return mAlarmTimeMillis;
    }

    public void setHeader(@Nullable final String text) {
        mHeader.setText(text);
    }

    public void setBody(@Nullable final String body) {
        mBody.setText(body);
    }

    public void setRepeating(final boolean repeating) {
        // The repeat marker and the body are mutually exclusive: exactly one of them is visible
        // after this call.
        mRepeating.setVisibility(repeating ? VISIBLE : GONE);
        mBody.setVisibility(repeating ? GONE : VISIBLE);
        if (repeating) {
            // repeating alarm can not be toggled on/off
            setEnabled(true);
            // Runs after setEnabled(true) so the switch is already shown as on, without a
            // callback, before the user is locked out of changing it.
            mAlarmSwitch.setEnabled(false);
        } else {
            // Makes the switch usable again but keeps whatever checked state it had.
            mAlarmSwitch.setEnabled(true);
        }
    }

    /* ************************************************************************
     *                            Internals
     * ***********************************************************************/
    private void init(@NonNull final Context context, @Nullable final AttributeSet attributeSet) {
        // Stays 0 when there are no attributes, as with the code-only constructor, or when
        // alarmType is absent. A value at or beyond the number of TimerType constants makes the
        // array lookup throw.
        int alarmType = 0;
        if (attributeSet != null) {
            final TypedArray ta = context.obtainStyledAttributes(attributeSet, R.styleable.AlarmView, 0, 0);
            try {
                alarmType = ta.getInt(R.styleable.AlarmView_alarmType, 0);
            } finally {
                // Recycled in finally so the TypedArray is released even if reading the attribute
                // fails.
                ta.recycle();
            }
        }
        mAlarmType = TimerType.values()[alarmType];

        setOrientation(VERTICAL);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's children are added straight into this vertical
        // LinearLayout. This must run before the findViewById calls below.
        inflater.inflate(R.layout.alarm_view, this, true);

        // set up toggle
        mAlarmSwitch = findViewById(R.id.alarm_toggle);
        // mToggleListener is a field initialiser, so it already exists here: field initialisers
        // run after super() and before the constructor body that calls init.
        mAlarmSwitch.setOnCheckedChangeListener(mToggleListener);

        mHeader = findViewById(R.id.alarm_time);
        mBody = findViewById(R.id.alarm_text);
        mRepeating = findViewById(R.id.alarm_repeat);

        // select the ripple as container background for visual feedback
        final int[] attrs = new int[] { R.attr.selectableItemBackground };
        final TypedArray typedArray = context.obtainStyledAttributes(attrs);
        // Yields 0 if the theme does not define selectableItemBackground.
        final int backgroundResource = typedArray.getResourceId(0, 0);
        setBackgroundResource(backgroundResource);
        typedArray.recycle();

        // Makes the whole row the tap target that mContainerClickListener handles.
        setOnClickListener(mContainerClickListener);
    }

    /* ************************************************************************
     *                           Interface
     * ***********************************************************************/
    public interface AlarmListener {
        /**
         * New alarm was selected for the alarmType
         */
        void onAlarmSelected(AlarmView view, TimerType alarmType);
        /**
         * Alarm for alarmType is toggled on/off
         */
        void onAlarmToggled(AlarmView view, TimerType alarmType, boolean isToggledOn);
        /**
         * Stop the current repeat
         */
        void onCancelRepeat(AlarmView view, TimerType alarmType);
    }
}
