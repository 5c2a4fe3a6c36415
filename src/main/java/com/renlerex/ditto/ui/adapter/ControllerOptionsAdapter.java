/*
 * Renders the controller option rows built from MainListAdapterItem; each row has a title, an
 * optional subtitle and an icon, plus an on/off indicator, a test button or a countdown. Row
 * height is set through setItemHeight, and until that gives a nonzero height getCount reports
 * zero, so the list stays empty. Countdown strings stored by updateRemainingTime reach the screen
 * only when getView runs again. getView calls setButtonType, then the indicator check, then
 * setTimerText; each step reads or overrides the visibility set by the one before.
 */
package com.renlerex.ditto.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.adapter.model.MainListAdapterItem;
import com.renlerex.ditto.utils.TimeConversionUtils;

import java.util.List;

public class ControllerOptionsAdapter extends ArrayAdapter<MainListAdapterItem> {

    /**
     * Used directly as a height in AbsListView.LayoutParams, which takes pixels.
     */
    private static final int MIN_LIST_ITEM_MIN_HEIGHT = 45;
    private Context mContext;
    private int mListItemHeight;

    private String mAlarmTimerText;
    private String mDndCountDownTimerText;
    private String mTimerCountDownTimerText;

    private View.OnClickListener mVibrateNowClickListener;

    /**
     * Field initializers run after the super constructor returns, so getContext() already has a
     * context here.
     */
    private final String LESS_THAN_ONE_MINUTE = getContext().getResources().getString(R.string.master_controller_dnd_less_then_min);
    private static final long ONE_MINUTE_MILLIS = 60 * 1000;

    public ControllerOptionsAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        OptionsViewHolder mainOptionsHolder = null;

        // A recycled row carries its OptionsViewHolder as its tag; a new row is inflated and its
        // child views are looked up once.
        if (convertView != null) {
            view = convertView;
            mainOptionsHolder = (OptionsViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.controller_settings_item, parent, false);
            mainOptionsHolder = new OptionsViewHolder();
            mainOptionsHolder.settingMainText = view.findViewById(R.id.controller_option_maintext);
            mainOptionsHolder.settingSubText = view.findViewById(R.id.controller_option_subtext);
            mainOptionsHolder.settingImage = view.findViewById(R.id.controller_icon);
            mainOptionsHolder.settingEnabledIndicator = view.findViewById(R.id.controller_option_enabled_indicator);
            mainOptionsHolder.settingTestButton = view.findViewById(R.id.controller_option_test);
            mainOptionsHolder.settingTimerText = view.findViewById(R.id.timer_text);
            view.setTag(mainOptionsHolder);
        }

        // Every row, recycled or new, gets the same fixed height once setItemHeight has run.
        if (mListItemHeight != 0) {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mListItemHeight);
            view.setLayoutParams(params);
        }

        int mainTextId = getItem(position).mainTextId;
        final String mainText = mContext.getResources().getString(mainTextId);

        String subtextString = null;
        // The subtitle resource is resolved only when hasSubtitle is set, so rows without one are
        // never asked for their subTextId.
        boolean hasSubtitle = getItem(position).hasSubtitle;

        if (hasSubtitle) {
            subtextString = mContext.getResources().getString(getItem(position).subTextId);
        }
        int imageId = getItem(position).iconResourceId;


        // Must run before the indicator check below, because that check reads the indicator
        // visibility this call sets.
        setButtonType(position, mainOptionsHolder);

        boolean isTurnedOn = getItem(position).isEnabled;
        // The vibrate-now row's indicator was just set to GONE, so it always takes the unactivated
        // image even if its item were enabled.
        if (isTurnedOn && mainOptionsHolder.settingEnabledIndicator.getVisibility() == View.VISIBLE) {
            mainOptionsHolder.settingEnabledIndicator.setImageResource(R.drawable.selected);
        } else {
            mainOptionsHolder.settingEnabledIndicator.setImageResource(R.drawable.un_activated_feature);
        }

        // Runs after the indicator image is chosen and may hide the indicator again for an enabled
        // timer or do-not-disturb row.
        setTimerText(position, mainOptionsHolder);

        mainOptionsHolder.settingMainText.setText(mainText);
        if (subtextString != null && hasSubtitle) {
            mainOptionsHolder.settingSubText.setVisibility(View.VISIBLE);
            mainOptionsHolder.settingSubText.setText(subtextString);
        } else {
            mainOptionsHolder.settingSubText.setVisibility(View.GONE);
        }

        mainOptionsHolder.settingImage.setImageResource(imageId);

        return view;
    }

    @Override
    public int getCount() {
        // Reports zero rows until setItemHeight stores a nonzero height, which keeps getView from
        // laying out rows with no height.
        return mListItemHeight == 0 ? 0 : super.getCount();
    }

    /**
     * Both branches set both views' visibility, so a recycled vibrate-now row cannot leave a
     * hidden indicator on another row.
     */
    private void setButtonType(int position, OptionsViewHolder mainOptionsHolder) {
        MainListAdapterItem adapterItem = getItem(position);
        switch (adapterItem.settingType) {
            case SETTING_VIBRATE_NOW:
                mainOptionsHolder.settingTestButton.setVisibility(View.VISIBLE);
                mainOptionsHolder.settingTestButton.setOnClickListener(mVibrateNowClickListener);
                mainOptionsHolder.settingEnabledIndicator.setVisibility(View.GONE);
                break;
            default:
                mainOptionsHolder.settingEnabledIndicator.setVisibility(View.VISIBLE);
                mainOptionsHolder.settingTestButton.setVisibility(View.GONE);
        }
    }

    public void setVibrateTestClickListener(View.OnClickListener listener) {
        mVibrateNowClickListener = listener;
    }

    /**
     * Only stores the formatted text; nothing here refreshes the list.
     */
    public void updateAlarmText(long millisSinceMidnight) {
        mAlarmTimerText = TimeConversionUtils.getAlarmDisplayTime(millisSinceMidnight);
    }


    public void updateDndText(String remTime) {
        mDndCountDownTimerText = remTime;
    }

    /**
     * Do-not-disturb and timer rows show their stored countdown only while their item is enabled.
     */
    private void setTimerText(int position, OptionsViewHolder holder) {
        MainListAdapterItem item = getItem(position);
        switch (item.settingType) {
            case SETTING_DO_NOT_DISTURB:
                showTimerTextIfNecessary(holder, mDndCountDownTimerText, item.isEnabled);
                break;
            case SETTING_TIMER:
                showTimerTextIfNecessary(holder, mTimerCountDownTimerText, item.isEnabled);
                break;
            default:
                // A recycled row may still show another row's countdown.
                holder.settingTimerText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * When on, the timer text takes the indicator's place; when off, only the timer text is
     * hidden, and the indicator keeps the visibility setButtonType gave it.
     */
    private void showTimerTextIfNecessary(OptionsViewHolder holder, String timerText, boolean isTurnedOn) {
        if (isTurnedOn) {
            holder.settingEnabledIndicator.setVisibility(View.GONE);
            holder.settingTimerText.setVisibility(View.VISIBLE);
            holder.settingTimerText.setText(timerText);
        } else {
            holder.settingTimerText.setVisibility(View.GONE);
        }
    }

    /**
     * Any other timer type is ignored, and no refresh is triggered, so the new text appears on the
     * next getView.
     */
    public void updateRemainingTime(long millisUntilFinished, TimerUtils.TimerType type) {
        if (type == TimerUtils.TimerType.TYPE_DO_NOT_DISTURB) {
            mDndCountDownTimerText = getRemainingTimeText(millisUntilFinished);
        } else if (type == TimerUtils.TimerType.TYPE_TIMER) {
            mTimerCountDownTimerText = getRemainingTimeText(millisUntilFinished);
        }
    }

    private String getRemainingTimeText(long millisUntilFinished) {
        return TimeConversionUtils.getTimeStringWithSecondsWithoutSpace(millisUntilFinished);
    }

    /**
     * Calls notifyDataSetChanged because the row count and every row's height depend on this
     * value.
     */
    public void setItemHeight(final int height) {
        mListItemHeight = getItemHeight(height);
        notifyDataSetChanged();
    }

    /**
     * Worked values: 0 stays 0, which keeps the list empty; 30 is raised to 45; 120 stays 120.
     */
    private int getItemHeight(int height) {
        int result = 0;
        if (height != 0) {
            if (height < MIN_LIST_ITEM_MIN_HEIGHT) {
                result = MIN_LIST_ITEM_MIN_HEIGHT;
            } else {
                result = height;
            }
        }
        return result;
    }

    public static class OptionsViewHolder {
        public TextView settingMainText;
        public TextView settingSubText;
        public ImageView settingImage;
        public ImageView settingEnabledIndicator;
        public View settingTestButton;
        public TextView settingTimerText;
    }

    /**
     * Replaces all items in place; clear and addAll notify the list themselves while
     * ArrayAdapter's notify-on-change setting is left at its default.
     */
    public void updateDataSet(List dataSet) {
        // update the adapter content
        clear();
        addAll(dataSet);
    }
}
