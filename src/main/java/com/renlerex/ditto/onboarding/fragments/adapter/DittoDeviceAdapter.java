/*
 * Renders each scanned Bluetooth device as a list row. A row shows a name, or a fallback string
 * when the name is empty, and a subtext only for devices ConnectivityBTUtils reports as DFU
 * devices. It also shows a signal icon chosen from the RSSI, and a selection indicator and try
 * button only on the row whose device matches the selected one. Rows are recycled through a
 * DittoDeviceHolder kept in each row's tag. setSelectedDevice only stores the choice, so it
 * appears on the next redraw, such as after notifyDataSetChanged. A try click passes the row's
 * BluetoothDevice to the ConnectClickListener.
 */
package com.renlerex.ditto.onboarding.fragments.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.connectivity.utils.ConnectivityBTUtils;
import com.renlerex.ditto.onboarding.BluetoothDeviceWrapper;

import java.util.List;

public class DittoDeviceAdapter extends ArrayAdapter<BluetoothDeviceWrapper> {
    private Context mContext;
    private ConnectClickListener mListener;
    private BluetoothDeviceWrapper mSelectedDevice;
    /**
     * These are lower bounds, checked from strongest down, and a reading at or above a bound earns
     * that many bars. For example, -75 fails -60 and -70 but passes -80, giving two bars; -95
     * passes none and gives zero bars.
     */
    private static final int ONE_BAR_RSSI = -90;
    private static final int TWO_BAR_RSSI = -80;
    private static final int THREE_BAR_RSSI = -70;
    private static final int FOUR_BAR_RSSI = -60;

    public DittoDeviceAdapter(Context context, int resId, List<BluetoothDeviceWrapper> objects, ConnectClickListener listener) {
        super(context, resId, objects);
        mContext = context;
        mListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = null;
        DittoDeviceHolder holder = null;

        // A recycled row already carries its holder in the tag, which skips inflation and the
        // findViewById calls.
        if (convertView != null) {
            rowView = convertView;
            holder = (DittoDeviceHolder) rowView.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.ditto_device_item, parent, false);
            holder = new DittoDeviceHolder();
            holder.deviceName = rowView.findViewById(R.id.ditto_device_item_name);
            holder.tryDevice = rowView.findViewById(R.id.try_button);
            holder.selectionIndicator = rowView.findViewById(R.id.device_selection_indicator);
            holder.rssi = rowView.findViewById(R.id.ditto_device_item_rssi);
            holder.deviceSubtext = rowView.findViewById(R.id.ditto_subtext);
            rowView.setTag(holder);
        }

        // Set the name of the device
        if(TextUtils.isEmpty(getItem(position).device.getName())) {
            // TextUtils.isEmpty treats both null and empty names as unknown.
            holder.deviceName.setText(mContext.getResources().getString(R.string.sel_dev_unknown_device));
        } else {
            holder.deviceName.setText(getItem(position).device.getName());
        }

        BluetoothDeviceWrapper device = getItem(position);
        final BluetoothDevice scannedDevice = device.device;
        // Show the subtext only for devices in DFU mode
        if(ConnectivityBTUtils.isDittoDfuDevice(scannedDevice)) {
            // Every visibility below is set in both branches because a recycled row keeps whatever
            // state its previous position left.
            holder.deviceSubtext.setVisibility(View.VISIBLE);
        } else {
            holder.deviceSubtext.setVisibility(View.GONE);
        }
        // Set try button on click listener
        holder.tryDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new listener is attached on each bind, replacing the one from the row's
                // previous position. This means a recycled row never reports an old device. The
                // final local lets the anonymous class capture the device.
                mListener.onTryButtonClick(scannedDevice);
            }
        });

        // The match uses BluetoothDevice.equals rather than wrapper identity, so a newer wrapper
        // for the same device still counts as selected.
        if (mSelectedDevice != null && scannedDevice.equals(mSelectedDevice.device)) {
            holder.selectionIndicator.setVisibility(View.VISIBLE);
            holder.tryDevice.setVisibility(View.VISIBLE);
        } else {
            holder.selectionIndicator.setVisibility(View.GONE);
            holder.tryDevice.setVisibility(View.GONE);
        }

        if(device.rssi >= FOUR_BAR_RSSI) {
            holder.rssi.setImageResource(R.drawable.ic_signal_wifi_4_bar_black_24dp);
        } else if (device.rssi >= THREE_BAR_RSSI) {
            holder.rssi.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_24dp);
        } else if (device.rssi >= TWO_BAR_RSSI) {
            holder.rssi.setImageResource(R.drawable.ic_signal_wifi_2_bar_black_24dp);
        } else if (device.rssi >= ONE_BAR_RSSI) {
            holder.rssi.setImageResource(R.drawable.ic_signal_wifi_1_bar_black_24dp);
        } else {
            holder.rssi.setImageResource(R.drawable.ic_signal_wifi_0_bar_black_24dp);
        }
        return rowView;
    }

    /**
     * Passing null clears the selection, which hides the indicator and try button on every row.
     */
    public void setSelectedDevice(BluetoothDeviceWrapper device) {
        mSelectedDevice = device;
    }

    /**
     * Returns the stored wrapper, or null when nothing is selected.
     */
    public BluetoothDeviceWrapper getSelectedItem() {
        return mSelectedDevice;
    }

    /**
     * Holder for DittoDeviceItem
     */
    public static class DittoDeviceHolder {
        /**
         * Views are found once per inflated row and reused on every bind of that row.
         */
        public TextView deviceName;
        public View tryDevice;
        public View selectionIndicator;
        public ImageView rssi;
        public TextView deviceSubtext;
    }

    /**
     * Interface for triggering actions from scaned item
     */
    public interface ConnectClickListener {
        /**
         * Receives the raw BluetoothDevice of the row whose try button was tapped.
         */
        void onTryButtonClick(BluetoothDevice device);
    }

}
