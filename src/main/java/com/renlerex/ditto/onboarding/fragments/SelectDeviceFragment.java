/*
 * Runs the onboarding page where the user finds and picks a Ditto device over Bluetooth through
 * the service provided by the base fragment. Becoming visible, a Bluetooth state change or a
 * returning activity result all go through decideConnectionFlow, which either asks the user to
 * turn Bluetooth on or starts the flow. The flow either shows the already connected Ditto or
 * starts discovery. Service callbacks then fill the list, strongest signal first, and update the
 * header text. The page moves on only when the device chosen with the proceed button reports
 * connected. A device found in firmware update mode raises an alert that opens the repair
 * activity, and the scan restarts when its result returns.
 */
package com.renlerex.ditto.onboarding.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.connectivity.ConnectionConfiguration;
import com.renlerex.ditto.connectivity.DittoBluetoothDevice;
import com.renlerex.ditto.connectivity.utils.ConnectivityBTUtils;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.onboarding.BluetoothDeviceWrapper;
import com.renlerex.ditto.onboarding.OnboardingActivity;
import com.renlerex.ditto.onboarding.OnboardingConstants;
import com.renlerex.ditto.onboarding.OnboardingUpdateActivity;
import com.renlerex.ditto.onboarding.fragments.adapter.DittoDeviceAdapter;
import com.renlerex.ditto.service.ServiceMessageConstants;
import com.renlerex.ditto.ui.utils.AlertUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Fragment that holds select device layout and related logic.
 */
public class SelectDeviceFragment extends OnboardingBaseFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    private static final String TAG = SelectDeviceFragment.class.getSimpleName();
    /**
     * Tag used to look up an existing instance in the FragmentManager, so getInstance reuses it
     * instead of adding a second copy.
     */
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_SELECT_DEVICE";
    /**
     * Request code for the system enable-Bluetooth prompt, matched in onActivityResult against the
     * firmware repair request code.
     */
    private static final int REQUEST_CODE_ENABLE_BT = 1001;

    /**
     * When set, an already connected Ditto is shown to the user instead of starting a new discovery.
     */
    private static boolean sMaintainDittoConnection = false;

    /**
     * List of discovered devices
     */
    private ArrayList<BluetoothDeviceWrapper> mDeviceList;
    private ListView mDeviceListView;
    private View mListViewLayout;
    private ProgressBar mProgressBar;
    private DittoDeviceAdapter mDeviceAdapter;
    /**
     * Mirrors the last setUserVisibleHint value; Bluetooth state changes restart the flow only
     * while this is true.
     */
    private boolean mIsFragmentVisible;
    /**
     * Guards startConnectionFlow so that repeated visibility or Bluetooth events do not restart
     * discovery; stopConnectionFlow clears it.
     */
    private boolean mIsConnectionFlowInProgress;
    /**
     * Device picked with the proceed button; only a connect or error event for this device
     * advances the page or shows the matching header text, and null means no such pick is waiting.
     */
    private BluetoothDevice mUserDesiredDevice;
    private Button mConnectButton;
    private TextView mHeaderText;
    /**
     * Shared by the "found" and "selected" firmware repair alerts, so at most one of them is on
     * screen at a time.
     */
    private Dialog mDFUAlertDialog;
    /**
     * Set when the repair's result comes back before the page has its service again; the scan then
     * starts once the service is back.
     */
    private boolean mRepairResultPending;

    public SelectDeviceFragment() {
        mDeviceList = new ArrayList<>();
        mIsConnectionFlowInProgress = false;
        mUserDesiredDevice = null;
    }

    /**
     * Returns the fragment already registered under FRAGMENT_TAG when there is one, so the given
     * extras are applied only to a newly created instance.
     */
    public static SelectDeviceFragment getInstance(@NonNull FragmentManager fm, @Nullable Bundle extraData) {
        if (null == extraData) {
            extraData = new Bundle();
        }

        SelectDeviceFragment fragment = (SelectDeviceFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = newInstance(extraData);
        }
        return fragment;
    }

    private static SelectDeviceFragment newInstance(@NonNull Bundle extraData) {
        SelectDeviceFragment fragment = new SelectDeviceFragment();
        fragment.setArguments(extraData);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_fragment_select_device, container, false);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initViews(view);
        setAdapter();
    }

    private void initViews(@NonNull View view) {
        mDeviceListView = view.findViewById(R.id.sel_dev_frag_list);
        mProgressBar = view.findViewById(R.id.sel_dev_frag_progressbar);
        mHeaderText = view.findViewById(R.id.sel_dev_fragment_text);
        View emptyView = view.findViewById(R.id.sel_dev_empty_view);
        mDeviceListView.setEmptyView(emptyView);

        mListViewLayout = view.findViewById(R.id.select_device_list);
        mConnectButton = view.findViewById(R.id.proceed_button);
        mConnectButton.setOnClickListener(this);
    }

    private void setAdapter() {
        mDeviceAdapter = new DittoDeviceAdapter(getActivity(), R.layout.ditto_device_item, mDeviceList,
                new DittoDeviceAdapter.ConnectClickListener() {
                    @Override
                    public void onTryButtonClick(BluetoothDevice connectDev) {
                        onTryToConnect(connectDev);
                    }
                });
        mDeviceListView.setAdapter(mDeviceAdapter);
        mDeviceListView.setOnItemClickListener(this);
    }

    /**
     * Discovery is stopped before connecting, and the cached device version and pending update are
     * cleared so that values from a previous device do not carry over to the new connection.
     */
    private void connectDevice(BluetoothDevice device) {
        stopDiscovery();
        DittoDevice.setDeviceVersion(null);
        DittoDevice.setCurrentUpdate(null);
        getService().connectDevice(device, new ConnectionConfiguration(true));
        showProgressBar();
    }

    /**
     * Does nothing without a service, so the progress bar is left as it is in that case.
     */
    private void stopDiscovery() {
        if (getService() != null) {
            getService().stopDiscovery();
            hideProgressBar();
        }
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public OnboardingConstants.PageType getPageType() {
        return OnboardingConstants.PageType.SELECT_DEVICE_PAGE;
    }

    /**
     * Needs both the views from onViewCreated and a bound service; if either is missing it returns
     * quietly and runs again on the next visibility, Bluetooth or service event.
     */
    private void startConnectionFlow() {
        if ((mDeviceListView == null) || (mListViewLayout == null)) {
            LogHelper.logD(TAG, "Device list view is not initialized");
            return;
        }
        if (getService() != null) {
            mListViewLayout.setVisibility(View.VISIBLE);
            showConnectButton(false);
            mUserDesiredDevice = null;
            // The in-progress flag is set before discovery starts, so a second call made during a
            // scan is only logged.
            if (getConnectionFlowInProgress()) {
                LogHelper.logD(TAG, "Connection already in progress. Not starting again");
            } else {
                setConnectionFlowInProgress(true);
                //vibrate when connected for this screen
                DittoPreferences.sendVibrateWhenConnected(getActivity(), true);

                // Builds a one-item list holding the connected device, pre-selected, instead of
                // scanning.
                if (hasConnectedDitto() && sMaintainDittoConnection) {
                    mDeviceList.clear();
                    DittoBluetoothDevice connectedDittoDevice = getService().getConnectedDittoDevice();
                    BluetoothDeviceWrapper deviceWrapper = new BluetoothDeviceWrapper(
                            connectedDittoDevice.getBTDevice(), connectedDittoDevice.getRssi());
                    mDeviceList.add(deviceWrapper);
                    refreshAdapter();
                    // Selection is applied to the new adapter that refreshAdapter just created,
                    // because selection set on the old adapter would not carry over.
                    mDeviceAdapter.setSelectedDevice(deviceWrapper);
                    mDeviceAdapter.notifyDataSetChanged();
                    setHeaderText();
                } else {
                    LogHelper.logD(TAG, "Ditto is not connected. trying to connect");
                    setHeaderText();
                    mDeviceAdapter.setSelectedDevice(null);
                    showConnectButton(false);
                    startDiscovery();
                }
            }
        }
    }

    /**
     * When the view exists and Bluetooth is off, hides the list and shows the Bluetooth-off
     * message, even if no flow is running. Stopping discovery and turning off vibrate-on-connect
     * happen only when a flow was marked in progress.
     */
    private void stopConnectionFlow() {
        if (getView() != null && !ConnectivityBTUtils.isBluetoothOn(getActivity())) {
            mListViewLayout.setVisibility(View.GONE);
            mHeaderText.setText(getResources().getString(R.string.sel_dev_bt_off));
        }
        if (getConnectionFlowInProgress()) {
            mUserDesiredDevice = null;
            setConnectionFlowInProgress(false);
            stopDiscovery();
            DittoPreferences.sendVibrateWhenConnected(getActivity(), false);
        }
    }

    /**
     * Builds a fresh adapter over the same mDeviceList, so any previous selection is dropped.
     */
    private void refreshAdapter() {
        mDeviceAdapter = new DittoDeviceAdapter(getActivity(), R.layout.ditto_device_item, mDeviceList,
                new DittoDeviceAdapter.ConnectClickListener() {
                    @Override
                    public void onTryButtonClick(BluetoothDevice connectDev) {
                        onTryToConnect(connectDev);
                    }
                });
        mDeviceListView.setAdapter(mDeviceAdapter);
        mDeviceAdapter.notifyDataSetChanged();
    }

    private boolean hasConnectedDitto() {
        return (getService() != null) && (getService().hasDittoConnected());
    }

    /**
     * Clears the old results before scanning, so devices that are gone do not stay listed; new
     * ones arrive through onDeviceDiscovered.
     */
    private void startDiscovery() {
        if (getService() != null) {
            mDeviceList.clear();
            mDeviceAdapter.notifyDataSetChanged();
            LogHelper.logD(TAG, "Starting device discovery ..");
            showProgressBar();
            getService().startDittoDiscovery();
            setHeaderText();
        }
    }

    /**
     * Keeps one entry per device with its latest signal strength, then re-sorts the list.
     */
    @Override
    public void onDeviceDiscovered(BluetoothDevice bluetoothDevice, Bundle extraData) {
        super.onDeviceDiscovered(bluetoothDevice, extraData);
        //remove it beforehand so the updated one will be received
        for (BluetoothDeviceWrapper deviceDescriptor : mDeviceList) {
            // Breaking right after the remove matters: continuing the for-each over a list that
            // was just changed would throw ConcurrentModificationException.
            if (deviceDescriptor.device.equals(bluetoothDevice)) {
                mDeviceList.remove(deviceDescriptor);
                break;
            }
        }

        // Integer.MIN_VALUE is used when the service sent no RSSI.
        int rssi = extraData.getInt(ServiceMessageConstants.KEY_BT_DITTO_DEVICE_RSSI, Integer.MIN_VALUE);
        LogHelper.logD(TAG, "Ditto device discovered [" + bluetoothDevice.getAddress() +
                "], rssi [" + rssi + "]");
        mDeviceList.add(new BluetoothDeviceWrapper(bluetoothDevice, rssi));
        // Sorts in descending RSSI order. For lhs = -70 and rhs = -40 the result is -40 - (-70) =
        // 30, which is positive, so the -40 device is listed first.
        Collections.sort(mDeviceList, new Comparator<BluetoothDeviceWrapper>() {
            @Override
            public int compare(BluetoothDeviceWrapper lhs, BluetoothDeviceWrapper rhs) {
                return rhs.rssi - lhs.rssi;
            }
        });
        mDeviceAdapter.notifyDataSetChanged();
        // A device in firmware update mode is listed like the others but also offers the repair
        // alert.
        if (isDFUDevice(bluetoothDevice)) {
            showDFUFoundAlert();
        }
    }

    @Override
    public void onBTStateChanged(Bundle extraData) {
        if (mIsFragmentVisible) {
            decideConnectionFlow(true);
        }
    }

    /**
     * Leaving the page stops the scan, so it runs only while this page is showing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsFragmentVisible = isVisibleToUser;
        if (isVisibleToUser) {
            decideConnectionFlow(true);
        } else {
            stopConnectionFlow();
        }
    }

    /**
     * askForEnableBT is false after the user declines the enable prompt. With Bluetooth still off,
     * nothing is then started and the prompt is not shown again, which avoids a prompt loop.
     */
    private void decideConnectionFlow(boolean askForEnableBT) {
        showConnectButton(false);
        if (!ConnectivityBTUtils.isBluetoothOn(getActivity())) {
            if (askForEnableBT) {
                stopConnectionFlow();
                enableBluetooth();
            }
        } else {
            startConnectionFlow();
        }
    }

    /**
     * Moves onboarding forward only when the connected device is the one chosen with the proceed
     * button. Connections started from an item's try button just vibrate the device and update the
     * header.
     */
    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice, Bundle extraData) {
        super.onDeviceConnected(bluetoothDevice, extraData);
        LogHelper.logD(TAG, "Ditto device connected " + bluetoothDevice.getName());
        if ((mUserDesiredDevice != null) && (mUserDesiredDevice.equals(bluetoothDevice))) {
            getService().sendOldVibrateNow();
            ((OnboardingActivity) getActivity()).showNext();
        }
        hideProgressBar();
        setHeaderText();
    }

    /**
     * Can be reached from setUserVisibleHint before the view exists; the null check stops it from
     * touching unset button fields.
     */
    private void showConnectButton(boolean show) {
        if (getView() == null) {
            return;
        }
        if (show) {
            mConnectButton.setVisibility(View.VISIBLE);
        } else {
            mConnectButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice bluetoothDevice, Bundle extraData) {
        super.onDeviceConnecting(bluetoothDevice, extraData);
        if ((mUserDesiredDevice != null) && (mUserDesiredDevice.equals(bluetoothDevice))) {
            mHeaderText.setText(getString(R.string.sel_dev_connecting));
        }
    }

    /**
     * The error text depends on why the connection was made: the user's proceed choice gets the
     * connection error, and anything else gets the "trying" error.
     */
    @Override
    public void onDeviceErrorInConnecting(BluetoothDevice bluetoothDevice, Bundle extraData) {
        super.onDeviceErrorInConnecting(bluetoothDevice, extraData);
        hideProgressBar();
        if ((mUserDesiredDevice != null) && (mUserDesiredDevice.equals(bluetoothDevice))) {
            mHeaderText.setText(getString(R.string.sel_dev_err_in_connection));
        } else {
            mHeaderText.setText(getString(R.string.sel_dev_err_in_trying));
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice, Bundle extraData) {
        super.onDeviceDisconnected(bluetoothDevice, extraData);
        setHeaderText();
    }

    private void setHeaderText() {
        mHeaderText.setText(R.string.sel_dev_frag_text);
    }

    /**
     * Synchronized get and set of the in-progress flag, so a thread that calls in after another
     * thread changes it sees the new value.
     */
    private synchronized boolean getConnectionFlowInProgress() {
        return mIsConnectionFlowInProgress;
    }

    private synchronized void setConnectionFlowInProgress(boolean connectionFlowInProgress) {
        mIsConnectionFlowInProgress = connectionFlowInProgress;
    }

    /**
     * Tapping a device in update mode offers repair and does not select it. Tapping any other
     * device selects it and shows the proceed button.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDeviceWrapper device = (BluetoothDeviceWrapper) parent.getItemAtPosition(position);
        if (isDFUDevice(device.device)) {
            showDFUSelectedAlert();
        } else {
            mDeviceAdapter.setSelectedDevice(device);
            mDeviceAdapter.notifyDataSetChanged();
            showConnectButton(!isDFUDevice(device.device));
        }
    }

    /**
     * Try-button path: if the device is already connected, it only makes the device vibrate.
     * Otherwise it drops the current connection and connects to this one.
     */
    private void onTryToConnect(BluetoothDevice connectDev) {
        if (hasConnectedDitto()) {
            if (isDeviceConnected(connectDev)) {
                getService().sendOldVibrateNow();
                return;
            }
            LogHelper.logD(TAG, "A Ditto Device is already connected");
            getService().disconnectDevices();
        }
        // Cleared so that the connection started here does not advance the page in
        // onDeviceConnected.
        mUserDesiredDevice = null;
        connectDevice(connectDev);
    }

    private boolean isDeviceConnected(BluetoothDevice device) {
        return getService().isDeviceConnected(device);
    }

    private boolean isDFUDevice(BluetoothDevice device) {
        return ConnectivityBTUtils.isDittoDfuDevice(device);
    }

    /**
     * Skips creating a new dialog while one is already showing, since discovery events can arrive
     * many times for the same update-mode device.
     */
    private void showDFUFoundAlert() {
        if ((mDFUAlertDialog == null) || (!mDFUAlertDialog.isShowing())) {
            mDFUAlertDialog = AlertUtils.getAlertDialog(getActivity(), mRepairDfuDeviceListener, null,
                    R.string.yes_string, R.string.no_string, R.string.sel_dev_dfu_alert_message, R.string.sel_dev_dfu_alert_title);
            mDFUAlertDialog.show();
        }
    }

    /**
     * "Yes" handler for both repair alerts. It stops the scan and clears the flow flag before
     * opening the repair activity, so the flow can start again when the result returns.
     */
    private final AlertUtils.AlertDialogClickListener mRepairDfuDeviceListener = new AlertUtils.AlertDialogClickListener() {
        @Override
        public void onClick() {
            stopConnectionFlow();
            Intent updateIntent = new Intent(getActivity(), OnboardingUpdateActivity.class);
            updateIntent.putExtra(OnboardingUpdateActivity.EXTRA_UPDATE_IS_REPAIR, true);
            startActivityForResult(updateIntent, OnboardingUpdateActivity.REQUEST_CODE_REPAIR_FIRMWARE);
            if (mDFUAlertDialog != null) {
                mDFUAlertDialog.dismiss();
            }
        }
    };

    private void showDFUSelectedAlert() {
        if ((mDFUAlertDialog == null) || (!mDFUAlertDialog.isShowing())) {
            mDFUAlertDialog = AlertUtils.getAlertDialog(getActivity(), mRepairDfuDeviceListener, null,
                    R.string.yes_string, R.string.no_string, R.string.dfu_device_select_alert, R.string.sel_dev_dfu_alert_title);
            mDFUAlertDialog.show();
        }
    }

    /**
     * Proceed path: records the selected device as the one whose connection advances onboarding.
     * If that device is already connected it moves on right away; otherwise it replaces any other
     * connection and connects.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.proceed_button) {
            // Forces device data to be synced whenever proceed is pressed, before the selected
            // device is even checked.
            DittoPreferences.syncDeviceDataForce(getActivity(), true);

            BluetoothDeviceWrapper device = mDeviceAdapter.getSelectedItem();
            if (device == null) {
                LogHelper.logD(TAG, "Something went wrong");
                return;
            } else {
                mUserDesiredDevice = device.device;
                if (hasConnectedDitto()) {
                    if (isDeviceConnected(device.device)) {
                        ((OnboardingActivity) getActivity()).showNext();
                        return;
                    }
                    LogHelper.logD(TAG, "A Ditto Device is already connected");
                    getService().disconnectDevices();
                }
            }
            connectDevice(device.device);
        }
    }

    /**
     * Checks Bluetooth again, so no prompt is shown if it was turned on between the caller's check
     * and this call.
     */
    private void enableBluetooth() {
        if (!ConnectivityBTUtils.isBluetoothOn(getActivity())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);
        }
    }

    /**
     * RESULT_OK from the enable prompt restarts the flow. RESULT_CANCELED runs it without asking
     * again, which starts the flow only if Bluetooth came on anyway.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ENABLE_BT) {
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    decideConnectionFlow(true);
                    break;
                }
                case Activity.RESULT_CANCELED: {
                    decideConnectionFlow(false);
                    break;
                }
                default:
                    break;
            }
        } else if (requestCode == OnboardingUpdateActivity.REQUEST_CODE_REPAIR_FIRMWARE) {
            // Without a service the flow cannot start, so the request is recorded and finished in
            // addedServiceListener.
            if (getService() == null) {
                mRepairResultPending = true;
            } else {
                decideConnectionFlow(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the service listener is registered; it resumes a repair result that arrived
     * earlier, and clears the flag first so the resume happens once.
     */
    @Override
    public void addedServiceListener() {
        if (mRepairResultPending) {
            mRepairResultPending = false;
            decideConnectionFlow(true);
        }
    }
}
