/*
 * Lists the tether delay strings. Each row is coloured dark or light by the adapter's enabled
 * flag, and while enabled, the row whose position maps to the stored preferred delay gets a
 * selection indicator. setEnabled refreshes the list only when the flag actually changes.
 */
package com.renlerex.ditto.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.ui.utils.TetherUtils;

import java.util.List;

public class TetherAdapter extends ArrayAdapter<String> {

    private final Context mContext;
    /**
     * Defaults to false, so rows start grey with no indicator until setEnabled(true) is called.
     */
    private boolean mEnabled;

    public TetherAdapter(@NonNull Context context,
                         @NonNull List<String> delayList) {
        // The resource id 0 is not used, because getView inflates tether_delay_row itself.
        super(context, 0, delayList);
        this.mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String delay = getItem(position);
        ViewHolder viewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.tether_delay_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.delay = convertView.findViewById(R.id.tether_preferred_delay);
            viewHolder.selectionIndicator = convertView.findViewById(R.id.selection_indicator);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.delay.setText(delay);
        viewHolder.delay.setTextColor(ContextCompat.getColor(mContext, mEnabled ? R.color.dark_grey : R.color.light_grey));
        // The selection is matched by row position through TetherUtils, not by the displayed
        // string, so the order of delayList has to follow the positions that TetherUtils maps.
        final TetherUtils.PreferredDelays preferredDelay = TetherUtils.getPreferredDelayForPosition(position);
        final TetherUtils.PreferredDelays selectedPreferredDelay = TetherUtils.getPreferredDelay(mContext);
        if (mEnabled && selectedPreferredDelay == preferredDelay) {
            viewHolder.selectionIndicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the indicator's space so the row layout stays put when the selection
            // moves.
            viewHolder.selectionIndicator.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public void setEnabled(boolean enabled) {
        // Refreshes only on a real change, which avoids redundant rebinds when the same state is
        // set again.
        if (mEnabled != enabled) {
            this.mEnabled= enabled;
            notifyDataSetChanged();
        }
    }

    static class ViewHolder{
        View selectionIndicator;
        TextView delay;
    }
}
