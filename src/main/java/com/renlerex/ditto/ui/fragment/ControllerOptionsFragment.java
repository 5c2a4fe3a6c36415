/*
 * Shows the main list of controller options and hides it behind an overlay whenever the device is
 * not ready to use. onActivityCreated sets up the views, adapter, row height, alarm and Do Not
 * Disturb text, and any running timer countdown, in that order. refreshUI maps the service's
 * connection state onto the overlay. When the device is connected and not syncing, the list is
 * clickable. Otherwise the bottom bar shows the state and acts as a connect or enable-Bluetooth
 * button. Device and timer callbacks from BaseFragment and TickListener either call refreshUI or
 * rebuild and redraw the adapter's data.
 */
package com.renlerex.ditto.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.connectivity.DittoBluetoothDevice;
import com.renlerex.ditto.connectivity.utils.ConnectivityBTUtils;
import com.renlerex.ditto.device.DittoControllerSettings;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.service.ServiceMessageConstants;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.timer.TimerUtils.TimerType;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.TickListener;
import com.renlerex.ditto.ui.adapter.AdapterDataFactory;
import com.renlerex.ditto.ui.adapter.ControllerOptionsAdapter;
import com.renlerex.ditto.ui.adapter.model.MainListAdapterItem;
import com.renlerex.ditto.ui.utils.ActionBarUtils;
import com.renlerex.ditto.ui.utils.AlertUtils;
import com.renlerex.ditto.ui.utils.DittoCountDownTimer;
import com.renlerex.ditto.ui.utils.UiUtils;

public class ControllerOptionsFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, TickListener, View.OnClickListener {

    private static final String TAG = ControllerOptionsFragment.class.getSimpleName();

    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_CONTROLLER_OPTIONS";

    private static final int REQUEST_CODE_ENABLE_BT = 1001;

    /**
     * Number of rows the measured list height is divided into when sizing each item.
     */
    private static final int NO_OF_ITEMS_IN_LIST = 8;
    /**
     * Static, so one measured height is shared by every instance and reused after the fragment is
     * recreated. Zero means the height has not been measured yet.
     */
    private static int sListItemHeight = 0;

    private ListView mOptionsListView;
    private ControllerOptionsAdapter mOptionsAdapter;

    private View mOverlayView;
    private View mBottomBar;
    /**
     * Kept so that a repeated failure does not stack a second dialog, and so that a later
     * successful connection can dismiss the open one.
     */
    private Dialog mErrorInConnectingDialog;

    private TextView mConnectionStateText;
    /**
     * Countdown for a running TYPE_TIMER that reports ticks back to this fragment. It is replaced,
     * never reused, in startIncompleteTimerCountDownTimer.
     */
    private DittoCountDownTimer mTimerCountDownTimer;

    /**
     * Retrieve a fragment if its already added. If not, then a new instance of fragment is returned
     *
     * @param fm     - Fragment manager
     * @param bundle- Bundle containing information about the arguments
     * @return The new fragment instance
     */
    public static ControllerOptionsFragment getInstance(FragmentManager fm, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        // A reused fragment keeps the arguments it was created with. The bundle given here only
        // reaches a new instance.
        ControllerOptionsFragment fragment = (ControllerOptionsFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = newInstance(bundle);
        }
        return fragment;
    }

    private static ControllerOptionsFragment newInstance(Bundle bundle) {
        ControllerOptionsFragment fragment = new ControllerOptionsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_controller_options, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: setAdapter needs the list view bound by initializeViews, and the
        // row-height, alarm and Do Not Disturb steps all write into mOptionsAdapter.
        super.onActivityCreated(savedInstanceState);
        initializeViews();
        setAdapter();
        setListItemHeight();
        updateAlarmUI();
        updateDndUI();
        startIncompleteTimerCountDownTimer();
    }

    private void initializeViews() {
        mOptionsListView = getView().findViewById(R.id.master_list);
        mOverlayView = getView().findViewById(R.id.overlay_view);
        mBottomBar = getView().findViewById(R.id.bottom_bar);
        mConnectionStateText = getView().findViewById(R.id.connection_state_text);
    }

    @Override
    protected boolean showMenuButton() {
        return true;
    }

    private void setAdapter() {
        mOptionsAdapter = new ControllerOptionsAdapter(getActivity(), R.layout.controller_settings_item,
                AdapterDataFactory.getControllerOptions(getActivity()));
        // The vibrate-test button is wired through the adapter rather than onItemClick. The
        // analytics event is logged even when no service is bound and nothing is sent.
        mOptionsAdapter.setVibrateTestClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getService() != null) {
                    getService().sendVibrateNow();
                }
                DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_SENT_TEST_NOTIFICATION);
            }
        });
        mOptionsListView.setAdapter(mOptionsAdapter);
        // Item clicks start out enabled. refreshUI may take them away again through setOverlay.
        mOptionsListView.setOnItemClickListener(this);
    }

    private void setListItemHeight() {
        /*
        * The list item height is set to 1/8th of the list height, measured once and reused.
		*/
        if (sListItemHeight == 0) {
            // Height is only known after layout, so it is read in a pre-draw callback rather than
            // right away.
            mOptionsListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int listHeight = mOptionsListView.getHeight();
                    // Sometimes the list height is not set by the time this is called, in this case we can't set the list item height
                    if (listHeight == 0) {
                        LogHelper.logD(TAG, "Not setting list item height dynamically as list height is 0");
                        // Returning true lets this frame draw with default row heights and keeps
                        // the listener registered to try again on the next pass.
                        return true;
                    }
                    mOptionsListView.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Integer division: a 960 px list gives 120 px rows, and 1001 px gives 125 px,
                    // with the remainder dropped.
                    sListItemHeight = listHeight / NO_OF_ITEMS_IN_LIST;
                    mOptionsAdapter.setItemHeight(sListItemHeight);
                    // Returning false cancels this frame so the next draw already uses the new row
                    // height.
                    return false;
                }
            });

        } else {
            mOptionsAdapter.setItemHeight(sListItemHeight);
        }

    }

    private void refreshUI() {

        // getResources() needs an attached fragment, and the state comes from the service, so
        // nothing is updated until both are available.
        if (getService() == null || getActivity() == null || !isAdded()) {
            return;
        }

        DittoBluetoothDevice.DittoConnectionState dittoState = getConnectionState();
        LogHelper.logD(TAG, "refreshUI: device state " + dittoState);

        // Check if Ditto is connected
        if (dittoState == DittoBluetoothDevice.DittoConnectionState.CONNECTED) {
            // Dismiss error in connecting alert
            hideErrorInConnectionAlert();

            // checking if SYNC is happening
            boolean syncStatus = getService().isSyncInProgress();
            // While settings are being synced, the overlay stays up with the restoring message
            // even though the device is connected.
            if (syncStatus) {
                setOverlay();
                mConnectionStateText.setText(getResources().getString(R.string.update_ditto_restoring_settings));
                mBottomBar.setBackgroundColor(getResources().getColor(R.color.connection_bar_idle));
            } else {
                removeOverlay();
            }
        } else {
            setOverlay();
            // Any other state, such as NONE, keeps the overlay but leaves the text and colour from
            // the previous refresh.
            switch (dittoState) {
                case CONNECTING:
                    mConnectionStateText.setText(getResources().getString(R.string.connecting_text));
                    mBottomBar.setBackgroundColor(getResources().getColor(R.color.connection_bar_connecting));
                    break;
                case DISCONNECTED:
                    mConnectionStateText.setText(getResources().getString(R.string.tap_to_connect));
                    mBottomBar.setBackgroundColor(getResources().getColor(R.color.connection_bar_idle));
                    break;
                default:
                    break;
            }

        }
    }

    private void showErrorInConnectionAlert() {
        if (getActivity() != null) {
            // Only one error dialog is shown at a time. A new one is built only when none is
            // visible.
            if (mErrorInConnectingDialog != null && mErrorInConnectingDialog.isShowing()) {
                LogHelper.logD(TAG, "The error in connecting dialog is already visible");
                return;
            }
            mErrorInConnectingDialog = AlertUtils.getCancellableAlertDialog(getActivity(), null,
                    negativeListener, R.string.error_in_connecting_ok, R.string.error_in_connecting_help,
                    R.string.error_in_connecting_message, -1);
            mErrorInConnectingDialog.show();
        }

    }

    private void hideErrorInConnectionAlert() {
        if (mErrorInConnectingDialog != null) {
            if (mErrorInConnectingDialog.isShowing()) {
                LogHelper.logD(TAG, "Dismissing error in connecting dialog");
                mErrorInConnectingDialog.dismiss();
            }
        }
    }

    /**
     * Blocks the options by removing the item click listener and turns the bottom bar into the
     * connect button handled in onClick.
     */
    private void setOverlay() {
        mOverlayView.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);
        mBottomBar.setOnClickListener(ControllerOptionsFragment.this);
        mOptionsListView.setOnItemClickListener(null);
        mOptionsListView.setDrawSelectorOnTop(false);
    }

    /**
     * Reverses setOverlay: hides the bar and gives the list back its item click listener.
     */
    private void removeOverlay() {
        mOverlayView.setVisibility(View.GONE);
        mBottomBar.setVisibility(View.GONE);
        mOptionsListView.setOnItemClickListener(ControllerOptionsFragment.this);
        mOptionsListView.setDrawSelectorOnTop(true);
    }

    /**
     * Alarm slots 0, 1 and 2 are checked in order, and the first that is both active and running
     * supplies the expiry text. If none qualifies, the adapter's alarm text is left unchanged.
     */
    private void updateAlarmUI() {
        if (DittoControllerSettings.isAlarmSettingActive(getActivity(), TimerType.TYPE_ALARM_0) &&
                TimerUtils.isTimerRunning(getActivity(), TimerType.TYPE_ALARM_0)) {
            mOptionsAdapter.updateAlarmText(TimerUtils.getExpiryTime(getActivity(), TimerType.TYPE_ALARM_0));
            mOptionsAdapter.notifyDataSetChanged();
        } else if (DittoControllerSettings.isAlarmSettingActive(getActivity(), TimerType.TYPE_ALARM_1) &&
                TimerUtils.isTimerRunning(getActivity(), TimerType.TYPE_ALARM_1)) {
            mOptionsAdapter.updateAlarmText(TimerUtils.getExpiryTime(getActivity(), TimerType.TYPE_ALARM_1));
            mOptionsAdapter.notifyDataSetChanged();
        } else if (DittoControllerSettings.isAlarmSettingActive(getActivity(), TimerType.TYPE_ALARM_2) &&
                TimerUtils.isTimerRunning(getActivity(), TimerType.TYPE_ALARM_2)) {
            mOptionsAdapter.updateAlarmText(TimerUtils.getExpiryTime(getActivity(), TimerType.TYPE_ALARM_2));
            mOptionsAdapter.notifyDataSetChanged();
        }
    }

    private void updateDndUI() {
        LogHelper.logD(TAG, "isDndRunning: " + TimerUtils.isDndRunning(getActivity()));
        LogHelper.logD(TAG, "expiry time: " + TimerUtils.getDndExpiryTime(getActivity()));
        // Do Not Disturb expiry text is written only while it runs. Otherwise the adapter keeps
        // its existing text.
        if (TimerUtils.isDndRunning(getActivity())) {
            mOptionsAdapter.updateDndText(TimerUtils.getDndExpiryTime(getActivity()));
            mOptionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getTitleTextColor() {
        return getResources().getColor(R.color.dark_grey);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {
        // The setting type of the tapped adapter item picks the screen to open. Vibrate-now is a
        // no-op here, and any unlisted type shows a coming-soon toast.
        MainListAdapterItem adapterItem = (MainListAdapterItem) parent.getItemAtPosition(position);
        LogHelper.logD(TAG, "On list item clicked, option type: " + adapterItem.settingType);
        switch (adapterItem.settingType) {
            case SETTING_NOTIFICATION:
                requestFragmentSwitch(NotificationFragment.getInstance(getSupportFragmentManager(), null), true);
                break;
            case SETTING_APPS:
                requestFragmentSwitch(OtherAppsNotificationFragment.getInstance((getSupportFragmentManager()), null), true);
                break;
            case SETTING_FAVORITES:
                requestFragmentSwitch(FavoritesFragment.getInstance(getSupportFragmentManager(), null), true);
                break;
            case SETTING_ALARM:
                requestFragmentSwitch(AlarmFragment.getInstance(getSupportFragmentManager(), null), true);
                break;
            case SETTING_TETHER:
                requestFragmentSwitch(TetherFragment.getInstance(getSupportFragmentManager(), null), true);
                break;
            case SETTING_TIMER:
                requestFragmentSwitch(TimerFragment.getInstance(getSupportFragmentManager(), null), true);
                break;
            case SETTING_VIBRATE_NOW:
                // Do nothing here as its handled separately by the adapter
                break;
            default:
                UiUtils.showComingSoonToast(getActivity());
                break;
        }
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The option data is rebuilt from AdapterDataFactory on every resume, so settings changed
        // on other screens show when the user returns.
        refreshUI();
        mOptionsAdapter.updateDataSet(AdapterDataFactory.getControllerOptions(getActivity()));
        mOptionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Only the bottom bar is handled. With Bluetooth on, a connect is started only from
        // DISCONNECTED, and other states are just logged. With Bluetooth off, the system enable
        // prompt is shown instead.
        if (v.getId() == R.id.bottom_bar) {
            if (ConnectivityBTUtils.isBluetoothOn(getActivity())) {
                if (getConnectionState() == DittoBluetoothDevice.DittoConnectionState.DISCONNECTED) {
                    LogHelper.logD(TAG, "Attempting to connect as current state is DISCONNECTED");
                    connectDevice(true);
                } else {
                    LogHelper.logD(TAG, "Ditto current state is " + getConnectionState() + " not trying to reconnect again.");
                }

            } else {
                enableBluetooth();
            }
        }
        // Refresh the UI
        refreshUI();
    }

    @Override
    protected void setLogoMode() {
        ActionBarUtils.setLogoMode(getActivity(), 0);
    }

    private void enableBluetooth() {
        if (!ConnectivityBTUtils.isBluetoothOn(getActivity())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer comes back in onActivityResult under REQUEST_CODE_ENABLE_BT.
            startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both OK and CANCELED refresh the bar. CANCELED returns without calling super, while OK
        // and every other code reach super.
        if (requestCode == REQUEST_CODE_ENABLE_BT) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Refresh UI
                    refreshUI();
                    break;

                case Activity.RESULT_CANCELED:
                    // Refresh UI
                    refreshUI();
                    return;

                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void connectDevice(boolean isUserInitiated) {
        if (getService() != null) {
            // The flag is passed to the service. onDeviceErrorInConnecting reads KEY_IS_USER_INIT
            // to show the error alert only for user-started attempts.
            getService().connectLastKnownDitto(isUserInitiated);
        }
    }

    private DittoBluetoothDevice.DittoConnectionState getConnectionState() {
        // Without a service the state is NONE. That keeps the action-bar title unclickable and
        // sends the bottom-bar click down the already-connecting log branch.
        return getService() != null ? getService().getConnectionState() :
                DittoBluetoothDevice.DittoConnectionState.NONE;
    }

    @Override
    public void onDeviceSignal(BluetoothDevice device, Bundle bundle) {
        LogHelper.logD(TAG, "Notifying adapter to change battery");
        // To update battery.
        if (mOptionsAdapter != null) {
            // Battery data is drawn inside the list items, so a redraw alone picks up the new
            // level.
            mOptionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeviceErrorInConnecting(BluetoothDevice device, Bundle bundle) {
        super.onDeviceErrorInConnecting(device, bundle);
        // With a null bundle no alert is shown, but the UI is still refreshed below.
        if (bundle != null) {
            boolean isUserInit = bundle.getBoolean(ServiceMessageConstants.KEY_IS_USER_INIT);
            LogHelper.logD(TAG, "User initialized connection failure " + isUserInit);
            if (isUserInit) {
                showErrorInConnectionAlert();
            }
        }
        LogHelper.logD(TAG, "onDeviceErrorInConnecting");
        refreshUI();
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device, Bundle bundle) {
        super.onDeviceConnected(device, bundle);
        LogHelper.logD(TAG, "onDeviceConnected");
        refreshUI();
    }

    @Override
    public void onDeviceSyncStatus() {
        super.onDeviceSyncStatus();
        LogHelper.logD(TAG, "onDeviceSyncStatus");
        refreshUI();
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device, Bundle bundle) {
        super.onDeviceDisconnected(device, bundle);
        LogHelper.logD(TAG, "onDeviceDisconnected");
        refreshUI();
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device, Bundle bundle) {
        super.onDeviceConnecting(device, bundle);
        LogHelper.logD(TAG, "onDeviceConnecting");
        refreshUI();
    }

    @Override
    public void onDetach() {
        // removeTickListener acts only for TYPE_TIMER, the one countdown this fragment owns.
        removeTickListener(TimerUtils.TimerType.TYPE_TIMER);
        removeTickListener(TimerUtils.TimerType.TYPE_DO_NOT_DISTURB);
        super.onDetach();
    }

    @Override
    public void onTickUpdate(long millisUntilFinished, TimerType timerType) {
        if (mOptionsAdapter != null) {
            // Called on every tick, so the list redraws once per tick while a countdown runs.
            mOptionsAdapter.updateRemainingTime(millisUntilFinished, timerType);
            mOptionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBTStateChanged(Bundle bundle) {
        super.onBTStateChanged(bundle);
        refreshUI();
    }

    private final AlertUtils.AlertDialogClickListener negativeListener = new AlertUtils.AlertDialogClickListener() {
        @Override
        public void onClick() {
            // The dialog's help button closes the alert and opens the support link.
            mErrorInConnectingDialog.dismiss();
            UiUtils.openSupportLink(getActivity());
        }
    };

    private void startIncompleteTimerCountDownTimer() {
        boolean timerStatus = TimerUtils.isTimerRunning(getActivity(), TimerType.TYPE_TIMER);
        if (timerStatus) {
            long expiryTime = TimerUtils.getExpiryTime(getActivity(), TimerType.TYPE_TIMER);
            // Remaining time is expiry minus now. For example, an expiry 30,000 ms after the
            // current time gives a 30,000 ms countdown.
            long countDownTime = expiryTime - System.currentTimeMillis();
            if (mTimerCountDownTimer != null) {
                // Any earlier countdown is detached first, so it cannot keep sending ticks to this
                // fragment after being replaced.
                mTimerCountDownTimer.removeTickListener(this);
            }
            mTimerCountDownTimer = new DittoCountDownTimer(countDownTime, TimerType.TYPE_TIMER, this);
            mTimerCountDownTimer.start();
        }
    }

    /*
    * Redraws the list once the service listener is added so that it shows the latest data.
    */
    @Override
    public void addedServiceListener() {
        super.addedServiceListener();
        LogHelper.logD(TAG, "Redrawing to make sure we have latest data");
        // The adapter is redrawn and the bar refreshed together, because both depend on service
        // data that becomes reachable only now.
        if (mOptionsAdapter != null) {
            mOptionsAdapter.notifyDataSetChanged();
        }
        refreshUI();
    }

    @Override
    protected boolean clickableActionBarTitle() {
        // The title is clickable only while the device is connected.
        return getConnectionState() == DittoBluetoothDevice.DittoConnectionState.CONNECTED;
    }

    @Override
    public void onTickFinish(TimerType timerType) {
        if (mOptionsAdapter != null) {
            // check if the timer is finished and update its text accordingly.
            mOptionsAdapter.updateDataSet(AdapterDataFactory.getControllerOptions(getActivity()));
            mOptionsAdapter.notifyDataSetChanged();
            removeTickListener(timerType);
        }
    }

    private void removeTickListener(TimerType timerType) {
        // Only TYPE_TIMER has a countdown held by this fragment, so other types do nothing here.
        if (timerType == TimerType.TYPE_TIMER && mTimerCountDownTimer != null) {
            mTimerCountDownTimer.removeTickListener(this);
        }
    }

    @Override
    public void onAlarmTimeExpired() {
        super.onAlarmTimeExpired();
        if (mOptionsAdapter != null) {
            // An expired alarm changes the option data, so the list is rebuilt from
            // AdapterDataFactory.
            mOptionsAdapter.updateDataSet(AdapterDataFactory.getControllerOptions(getActivity()));
            mOptionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeviceUpgradeRequestComplete() {
        super.onDeviceUpgradeRequestComplete();
        if (mOptionsAdapter != null) {
            // Upgrade completion is handled the same way: the option data is rebuilt and redrawn.
            mOptionsAdapter.updateDataSet(AdapterDataFactory.getControllerOptions(getActivity()));
            mOptionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDoNotDisturbTimeExpired() {
        super.onDoNotDisturbTimeExpired();
        // Do Not Disturb expiry also rebuilds the list so its expiry text is replaced.
        if (mOptionsAdapter != null) {
            mOptionsAdapter.updateDataSet(AdapterDataFactory.getControllerOptions(getActivity()));
            mOptionsAdapter.notifyDataSetChanged();
        }
    }
}
