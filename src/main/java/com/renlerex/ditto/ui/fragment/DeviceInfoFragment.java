/*
 * Shows the app version, the ditto connection status and, while connected, the firmware,
 * bootloader and soft-device labels read from DittoDevice. A button emails a log file. refreshUI
 * is the one update path. It runs after the views are bound and again on every device signal,
 * connect and disconnect. While disconnected, it schedules itself again one second later for as
 * long as the view exists.
 */
package com.renlerex.ditto.ui.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.utils.DeviceUtils;
import com.renlerex.ditto.utils.EmailUtils;

public class DeviceInfoFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = DeviceInfoFragment.class.getSimpleName();
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_DEVICE_INFO";

    private TextView mDittoDeviceVersion, mDittoBootLoaderVersion, mDittoSoftDeviceVersion;
    private TextView mDittoConnectionStatus;
    private View mDeviceInfoBlock;

    /**
     * Reuses a fragment already registered under FRAGMENT_TAG, and then args is not applied.
     * Otherwise it creates one with args, or with an empty Bundle when args is null.
     */
    public static DeviceInfoFragment getInstance(FragmentManager fragmentManager, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        DeviceInfoFragment displayFrag = (DeviceInfoFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (displayFrag == null) {
            displayFrag =  DeviceInfoFragment.newInstance(args);
        }

        return displayFrag;
    }

    private static DeviceInfoFragment newInstance(Bundle args) {
        DeviceInfoFragment fragment = new DeviceInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged in onCreate, so the event is recorded each time the fragment is created,
        // including when it is recreated.
        DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_VIEWED_DEVICE_INFO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogHelper.logD(TAG, " Activity Created ");
        // initViews must run before refreshUI, which writes to the views it binds.
        initViews();
        refreshUI();
    }

    private void initViews() {
        mDittoDeviceVersion = getView().findViewById(R.id.device_version);
        mDittoBootLoaderVersion = getView().findViewById(R.id.device_bootloader);
        mDittoSoftDeviceVersion = getView().findViewById(R.id.soft_device);
        mDittoConnectionStatus = getView().findViewById(R.id.device_status);
        mDeviceInfoBlock = getView().findViewById(R.id.device_info_block);
        getView().findViewById(R.id.send_logs_button).setOnClickListener(this);

        TextView appVersion = getView().findViewById(R.id.app_version);
        // The app version is set once here; refreshUI never changes it.
        appVersion.setText(getString(R.string.send_mail_app_version, DeviceUtils.getAppVersion(getActivity())));

    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Picks text, colour and block visibility from hasDittoConnected(). For example, when
     * disconnected it hides the info block, shows the disconnected string in dark grey and posts
     * another check 1000 ms later; when connected it shows the block in green and fills in the
     * labels.
     */
    private void refreshUI() {
        String connectionStatus;
        int connectionStatusColor;
        Resources resources = getResources();


        if (hasDittoConnected()) {
            LogHelper.logD(TAG, " Setting up Connected Screen");
            mDeviceInfoBlock.setVisibility(View.VISIBLE);
            connectionStatus=resources.getString(R.string.device_connected);
            connectionStatusColor=ContextCompat.getColor(getActivity(), R.color.item_selected_indicator_green);
            // Only the connected branch reads device labels, so the hidden block is never filled
            // while disconnected.
            setDeviceInformation();
        } else {
            LogHelper.logD(TAG, " Setting up Disconnected Screen");
            mDeviceInfoBlock.setVisibility(View.GONE);
            connectionStatus=resources.getString(R.string.device_disconnected);
            connectionStatusColor= ContextCompat.getColor(getActivity(), R.color.dark_grey);
            // Check again in a second while no device is connected
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The callback can fire after the view is destroyed or after detach, where
                    // the views are gone and getResources() and the colour lookup would fail. A
                    // recreated view starts its own re-check.
                    if(getView() != null) {
                        refreshUI();
                    }
                }
            }, 1000);
        }
        // Status text and colour are applied after either branch, so both states share these two
        // calls.
        mDittoConnectionStatus.setText(connectionStatus);
        mDittoConnectionStatus.setTextColor(connectionStatusColor);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike. A label that is missing leaves its TextView
     * showing whatever text it already had.
     */
    private void setDeviceInformation() {
        if(!TextUtils.isEmpty(DittoDevice.getDittoVersion())) {
            mDittoDeviceVersion.setText(DittoDevice.getDittoVersion());
        }
        if(!TextUtils.isEmpty(DittoDevice.getDittoBootloaderVersion())) {
            mDittoBootLoaderVersion.setText(DittoDevice.getDittoBootloaderVersion());
        }
        if(!TextUtils.isEmpty(DittoDevice.getSoftDeviceDisplayLabel())) {
            mDittoSoftDeviceVersion.setText(DittoDevice.getSoftDeviceDisplayLabel());
        }
    }

    @Override
    public void onDeviceSignal(BluetoothDevice device, Bundle data) {
        // Any device signal triggers a full refresh, whatever the data holds.
        super.onDeviceSignal(device, data);
        LogHelper.logD(TAG, "Device info received, updating the device info on UI");
        refreshUI();
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device, Bundle data) {
        super.onDeviceDisconnected(device, data);
        LogHelper.logD(TAG, "Device is disconnected, updating the UI");
        // Switches to the disconnected layout, which also starts the one-second re-check.
        refreshUI();
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device, Bundle data) {
        super.onDeviceConnected(device, data);
        LogHelper.logD(TAG, "Device is connected, updating the UI");
        // Shows the info block and reads the labels now, without waiting for the next scheduled
        // check.
        refreshUI();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_logs_button:
                // The log-file intent is built with the current connection state before the check
                // for an app that can handle it.
                Intent intent = EmailUtils.createLogFileAndGetIntent(getActivity(), hasDittoConnected());
                // resolveActivity returns null when no installed app handles the intent;
                // startActivity would then throw ActivityNotFoundException, so a toast is shown
                // instead.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.no_app_to_send_logs, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
