/*
 * Shows one row per VibrationType in enum order, whatever the backing array holds, and marks the
 * selected type with an indicator. getCount and getView both index VibrationType.values() by
 * position, and the selection set through setSelectedVibrationType is applied on the next bind.
 */
package com.renlerex.ditto.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.renlerex.ditto.R;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.ui.views.VibratePatternView;

public class VibrationSettingsAdapter extends ArrayAdapter {
    private Context mContext;
    private VibrationType mSelectedType;

    public VibrationSettingsAdapter(Context context, int resource) {
        // No objects are supplied, and getCount is overridden so the row count comes from the
        // enum.
        super(context, resource);
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return VibrationType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        VibrationSettingHolder holder;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (row != null) {
            // A recycled row reuses its holder; the tag is set again further down on both paths.
            holder = (VibrationSettingHolder) row.getTag();
        } else {
            row = inflater.inflate(R.layout.vibration_setting_item, parent, false);
            holder = new VibrationSettingHolder();
            holder.selectionIndicatorView = row.findViewById(R.id.vibration_setting_indicator);
            holder.patternView = row.findViewById(R.id.vibration_setting_pattern_view);
        }
        final VibrationType type = VibrationType.values()[position];
        // With no selected type (null), no row shows the indicator.
        if (type == mSelectedType) {
            holder.selectionIndicatorView.setVisibility(View.VISIBLE);
        } else {
            holder.selectionIndicatorView.setVisibility(View.INVISIBLE);
        }
        holder.patternView.setPatternType(type);
        row.setTag(holder);
        return row;
    }

    /**
     * Does not notify the adapter, so the caller must refresh the list for the change to show.
     */
    public void setSelectedVibrationType (VibrationType type) {
        this.mSelectedType = type;
    }

    public static class VibrationSettingHolder {
        public View selectionIndicatorView;
        public VibratePatternView patternView;
    }
}
