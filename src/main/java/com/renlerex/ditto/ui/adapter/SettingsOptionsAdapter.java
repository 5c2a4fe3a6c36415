/*
 * Builds each settings row from a SettingsListItem. The title comes from its string resource, the
 * chevron follows hasChevron, and the battery indicator appears only on the battery row and only
 * while a device is connected. The connected flag comes from the constructor or from
 * setDittoConnectedState, and the battery level is read when the row is bound.
 */
package com.renlerex.ditto.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.ui.adapter.model.SettingsListItem;
import com.renlerex.ditto.ui.views.BatteryIndicatorView;

import java.util.List;

public class SettingsOptionsAdapter extends ArrayAdapter<SettingsListItem> {
    private Context mContext;
    private boolean mHasConnectedDitto;

    /**
     * The resource id goes only to the superclass; getView always inflates ditto_settings_row_item
     * instead.
     */
    public SettingsOptionsAdapter(Context context, int resource, List objects, boolean hasConnectedDitto) {
        super(context, resource, objects);
        this.mContext = context;
        this.mHasConnectedDitto = hasConnectedDitto;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DittoSettingsOptionHolder holder;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row already carries its holder in the tag, so its views are not looked up
        // again.
        if (row != null) {
            holder = (DittoSettingsOptionHolder) row.getTag();
        } else {
            row = inflater.inflate(R.layout.ditto_settings_row_item, parent, false);
            holder = new DittoSettingsOptionHolder();
            holder.titleText = row.findViewById(R.id.ditto_settings_option_text);
            holder.forwardChevron = row.findViewById(R.id.forward_chevron);
            holder.batteryIndicatorView = row.findViewById(R.id.setting_battery_indicator);
            row.setTag(holder);
        }
        if (this.getItem(position).hasChevron) {
            holder.forwardChevron.setVisibility(View.VISIBLE);
        } else {
            holder.forwardChevron.setVisibility(View.GONE);
        }
        // The battery level is read from DittoDevice on each bind, so a row shows the level at the
        // time it was last drawn.
        if (this.getItem(position).options == SettingsListItem.SettingOptions.SETTING_BATTERY && mHasConnectedDitto) {
            holder.batteryIndicatorView.setVisibility(View.VISIBLE);
            holder.batteryIndicatorView.setPercentage(DittoDevice.getBatteryLevel());
        } else {
            holder.batteryIndicatorView.setVisibility(View.GONE);
        }
        String titleText = mContext.getResources().getString(this.getItem(position).optionTextId);
        holder.titleText.setText(titleText);
        return row;
    }

    /**
     * Does not call notifyDataSetChanged, so rows already shown keep the old battery visibility
     * until the caller refreshes the list.
     */
    public void setDittoConnectedState (boolean hasConnectedDitto) {
        this.mHasConnectedDitto = hasConnectedDitto;
    }

    public static class DittoSettingsOptionHolder {
        public TextView titleText;
        public ImageView forwardChevron;
        public BatteryIndicatorView batteryIndicatorView;
    }
}
