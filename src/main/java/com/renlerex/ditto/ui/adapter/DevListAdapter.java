/*
 * Renders the developer option rows; each row shows a title, an optional subtext, and either a
 * toggle switch or a right chevron, chosen from the item's devOptions value. Toggle states are
 * read from DittoPreferences each time a row is bound, so the switches follow the stored
 * preferences rather than any state held in the adapter.
 */
package com.renlerex.ditto.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.ui.adapter.model.DevListItem;

import java.util.List;

public class DevListAdapter extends ArrayAdapter<DevListItem> {

    private Context mContext;
    /**
     * Attached only to the force-upgrade row's toggle; other rows never receive it.
     */
    private CompoundButton.OnCheckedChangeListener mForceUpgradeListener;

    public DevListAdapter(Context context, int resource, List<DevListItem> objects,
                          CompoundButton.OnCheckedChangeListener devChangeListener) {
        super(context, resource, objects);
        mContext = context;
        mForceUpgradeListener = devChangeListener;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        DevOptionHolder optionHolder = null;

        // Reuses the recycled row and its holder from the tag; a new row is inflated and its child
        // views are looked up once.
        if (convertView != null) {
            view = convertView;
            optionHolder = (DevOptionHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.dev_option_item, parent, false);
            optionHolder = new DevOptionHolder();
            optionHolder.optionText = view.findViewById(R.id.dev_option_item_text);
            optionHolder.optionSubText = view.findViewById(R.id.dev_option_item_subtext);
            optionHolder.rightChevron = view.findViewById(R.id.chevron_right);
            optionHolder.optionToggle = view.findViewById(R.id.force_update_toggle_button);
            view.setTag(optionHolder);
        }

        DevListItem devOption  = getItem(position);
        optionHolder.optionText.setText(devOption.title);
        // TextUtils.isEmpty treats both null and "" as empty, so either removes the subtext line
        // from the layout.
        if (!TextUtils.isEmpty(devOption.subText)) {
            optionHolder.optionSubText.setVisibility(View.VISIBLE);
            optionHolder.optionSubText.setText(devOption.subText);
        } else {
            optionHolder.optionSubText.setVisibility(View.GONE);
        }

        displayOptions(optionHolder, devOption.devOptions);
        return view;
    }

    /**
     * The recycled row's listener is removed and setChecked runs before the new listener is
     * attached, so the initial state fires neither. Force upgrade uses the listener passed to the
     * constructor, while the soft device toggle writes its preference directly.
     */
    private void displayOptions(DevOptionHolder optionHolder,
                                DevListItem.DeveloperOptions devOptions) {
        optionHolder.optionToggle.setOnCheckedChangeListener(null);
        switch (devOptions) {
            case DEV_FORCE_UPGRADE:
                optionHolder.rightChevron.setVisibility(View.GONE);
                optionHolder.optionToggle.setVisibility(View.VISIBLE);
                optionHolder.optionToggle.setChecked(DittoPreferences.isForceUpgradeEnabled(mContext));
                optionHolder.optionToggle.setOnCheckedChangeListener(mForceUpgradeListener);
                break;
            case DEV_FORCE_SOFT_DEVICE_UPGRADE:
                optionHolder.rightChevron.setVisibility(View.GONE);
                optionHolder.optionToggle.setVisibility(View.VISIBLE);
                optionHolder.optionToggle.setChecked(DittoPreferences.isForceUpgradeSDEnabled(mContext));
                optionHolder.optionToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton compoundButton, final boolean isOn) {
                        DittoPreferences.enableForceSDUpgrade(getContext(), isOn);
                    }
                });
                break;
            // Rows without a toggle show the chevron; their switch keeps the null listener set
            // above, so it fires nothing.
            default:
                optionHolder.rightChevron.setVisibility(View.VISIBLE);
                optionHolder.optionToggle.setVisibility(View.GONE);
        }
    }

    /**
     * The fields are private but still readable from DevListAdapter, because Java lets an outer
     * class reach the private members of its nested classes.
     */
    public static class DevOptionHolder {
        private TextView optionText;
        private TextView optionSubText;
        private ImageView rightChevron;
        private Switch optionToggle;

    }
}
