/*
 * Shows the device's battery percentage, plus two help actions: a purchase page and a how-to
 * video. Creating the fragment logs an analytics event. After the activity is created,
 * initializeViews binds the views and fills the indicator from the level DittoDevice holds at that
 * moment. When the service listener is attached, the fragment asks the service for battery data,
 * and onDeviceSignal re-reads the level from DittoDevice each time the device reports a change. A
 * device disconnect pops this page off the back stack.
 */
package com.renlerex.ditto.ui.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.views.BatteryIndicatorView;

public class BatteryIndicatorFragment extends BaseFragment {
    private static final String TAG = BatteryIndicatorFragment.class.getSimpleName();
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_BATTERY_FRAGMENT";

    private BatteryIndicatorView mBatteryIndicator;


    /**
     * Returns the fragment already registered under FRAGMENT_TAG if there is one. In that case the
     * passed bundle is dropped, because arguments are set only on a newly built instance. A null
     * bundle is replaced by an empty one.
     */
    public static BatteryIndicatorFragment getInstance(FragmentManager fm, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        BatteryIndicatorFragment batteryIndicatorFragment = (BatteryIndicatorFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (batteryIndicatorFragment == null) {
            batteryIndicatorFragment = newInstance(bundle);
        }
        return batteryIndicatorFragment;
    }

    private static BatteryIndicatorFragment newInstance(Bundle bundle) {
        BatteryIndicatorFragment fragment = new BatteryIndicatorFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging analytics event for battery view
        DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_VIEWED_BATTERY_LEVEL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_battery_indicator, container, false);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initializeViews();
    }

    @Override
    public void addedServiceListener() {
        super.addedServiceListener();
        // Make sure we are getting the latest battery information
        if (getService() != null) {
            getService().getBattery();
        }
    }

    /**
     * Runs from onActivityCreated, after onCreateView has returned the inflated layout, so
     * getView() is non-null here.
     */
    private void initializeViews() {
        View rootView = getView();
        mBatteryIndicator = rootView.findViewById(R.id.battery_fragment_battery_indicator);
        LogHelper.logD(TAG, "Current battery level is " + DittoDevice.getBatteryLevel());
        // Shows whatever level DittoDevice currently holds, which may be stale.
        // addedServiceListener and onDeviceSignal bring it up to date.
        mBatteryIndicator.setPercentage(DittoDevice.getBatteryLevel());

        rootView.findViewById(R.id.battery_fragment_buy_battery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is null once the fragment is detached, so a late click is ignored
                // rather than crashing.
                if (getActivity() != null) {
                    Uri uri = Uri.parse("http://amzn.to/1Vrgfoj");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getActivity().startActivity(intent);
                }
            }
        });

        rootView.findViewById(R.id.battery_fragment_howto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the video app's URI scheme first. startActivity throws
                // ActivityNotFoundException when nothing handles that scheme, and the catch then
                // opens the same video id as a web page instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + "jwHZEI8aBL8"));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/watch?v=" + "jwHZEI8aBL8"));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onDeviceSignal(BluetoothDevice device, Bundle bundle) {
        LogHelper.logD(TAG, "Device message for data change, updating the battery");
        // A device signal can arrive before onActivityCreated has bound the indicator, so it is
        // skipped while the field is still null.
        if (mBatteryIndicator != null) {
            mBatteryIndicator.setPercentage(DittoDevice.getBatteryLevel());
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device, Bundle bundle) {
        super.onDeviceDisconnected(device, bundle);
        LogHelper.logD(TAG, "Device is disconnected, returning to previous page");
        popBackStack();

    }
}
