/*
 * Base for fragments that react to device and service events. While started, it registers a result
 * receiver with the service that the host activity supplies through
 * FragmentCommunicationInterface, retrying every 500 ms until the host can provide one, and passes
 * each incoming message to overridable hooks that do nothing by default. When the host has an
 * action bar, it also builds the custom bar, and boolean hooks that subclasses override choose
 * hide or show and menu or back button. Registration happens in onStart and is undone in onStop,
 * and the host link is set in onAttach and cleared in onDetach, so most helpers do nothing while
 * detached.
 */
package com.renlerex.ditto.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.service.ServiceMessageClientResultReceiver;
import com.renlerex.ditto.service.ServiceMessageConstants;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.utils.ActionBarUtils;

public abstract class BaseFragment extends Fragment {

    /**
     * True between onResume and onPause, so subclasses can read it to tell whether the fragment is
     * in the foreground.
     */
    protected boolean mIsRunning;
    /**
     * Service the receiver is registered with; it is set only when registration succeeds and reset
     * in onStop, so it is null before registration and after stop.
     */
    private DittoService mDittoService;
    /**
     * Host activity, set in onAttach only if it implements the interface; every use checks it for
     * null because other hosts leave it unset.
     */
    private FragmentCommunicationInterface mFragmentCommInterface;

    /**
     * Created with the fragment, so it posts to the looper of the constructing thread; it runs
     * both the registration retries and the receiver's callbacks.
     */
    private Handler mHandler = new Handler();

    /**
     * Each run calls registerForServiceMessage, which posts this runnable again while the service
     * is still missing, so retries repeat every 500 ms until one succeeds or onStop removes them.
     */
    private final Runnable mConnectRunnable = new Runnable() {
        public void run() {
            // Retry registering for service messages once the service may be available.
            if (BaseFragment.this.getActivity() != null) {
                LogHelper.logD(getLogTag(), "Trying delayed registering to service messages");
                registerForServiceMessage();
            }
        }
    };

    /**
     * Built during field initialisation, so the abstract getName is called before the subclass
     * constructor body runs, and its implementation must not depend on subclass instance fields.
     */
    protected ServiceMessageClientResultReceiver mReceiver =
            new ServiceMessageClientResultReceiver(mHandler, getName()) {

        @Override
        public void onServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage message) {
            // Messages that arrive after the fragment is detached are dropped, so no hook runs
            // without an activity.
            if (BaseFragment.this.getActivity() == null) {
                return;
            }
            ServiceMessageClientResultReceiver.ServiceMessage.MessageType msgType = message.getMessageType();
            Bundle data = message.getMessageBundle();
            // The device is read for every message type, so hooks for messages that carry no
            // device receive null.
            BluetoothDevice device = data.getParcelable(ServiceMessageConstants.KEY_BT_DITTO_DEVICE);
            switch (msgType) {
                case DEVICE_CONNECTED:
                    onDeviceConnected(device, data);
                    break;
                case DEVICE_DISCONNECTED:
                    onDeviceDisconnected(device, data);
                    break;
                case DEVICE_ERROR_IN_CONNECTING:
                    onDeviceErrorInConnecting(device, data);
                    break;
                case DEVICE_CONNECTING:
                    onDeviceConnecting(device, data);
                    break;
                case DEVICE_DISCOVERED:
                    onDeviceDiscovered(device, data);
                    break;
                case DEVICE_MESSAGE:
                    onDeviceSignal(device, data);
                    break;
                // Timer messages go through onTimerExpired, which decodes the timer type before
                // choosing a hook.
                case GENERIC_ALARM_EXPIRED:
                    onTimerExpired(device, data);
                    break;
                case BT_STATE_CHANGE:
                    onBTStateChanged(data);
                    break;
                case DEVICE_DFU_UPGRADE_TIMEOUT:
                    onDeviceUpgradeTimedout();
                    break;
                case DEVICE_DFU_UPGRADE_FAILURE_ERROR:
                    onDeviceUpgradeFailureError();
                    break;
                case DEVICE_UPGRADE_AVAILABLE:
                    onDeviceUpgradeRequestComplete();
                    break;
                case DEVICE_SYNC_STATUS:
                    onDeviceSyncStatus();
                    break;
                case ONGOING_UPDATE_STATUS:
                    onUpdateStatusReceived(data);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called during construction to name the receiver.
     */
    protected abstract String getName();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentCommunicationInterface) {
            mFragmentCommInterface = (FragmentCommunicationInterface) activity;
        }

    }

    @Override
    public void onDetach() {
        mFragmentCommInterface = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsRunning = true;
        setTitle();
        setLogoMode();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers on every start; the matching removal is in onStop.
        registerForServiceMessage();
    }

    @Override
    public void onStop() {
        // The pending retry is removed first so it cannot register the receiver again after the
        // unregistration that follows.
        mHandler.removeCallbacks(mConnectRunnable);
        unregisterForServiceMessage();
        // Dropping the reference makes hasDittoConnected report false and lets the next onStart
        // register afresh.
        mDittoService = null;
        super.onStop();
    }

    @Override
    public void onPause() {
        mIsRunning = false;
        super.onPause();
    }

    protected void setLogoMode() {
        // The value 1 is passed unchanged to ActionBarUtils.
        ActionBarUtils.setLogoMode(getActivity(), 1);
    }

    /**
     * Asks the host for its service; with no host interface or no service yet, it schedules
     * mConnectRunnable after 500 ms instead of failing, and on success it calls
     * addedServiceListener so subclasses can use the service once it is known.
     */
    private void registerForServiceMessage() {
        DittoService service = null;
        if (mFragmentCommInterface != null) {
            service = mFragmentCommInterface.getConnectedService();
        }
        if (service != null) {
            mDittoService = service;
            mDittoService.addServiceMessageListener(mReceiver);
            addedServiceListener();
        } else {
            LogHelper.logD(getLogTag(), "Service is null, delay registering");
            mHandler.postDelayed(mConnectRunnable, 500L);
        }
    }

    /**
     * Empty hook called right after the receiver is registered, whether on the first try or on a
     * delayed retry.
     */
    public void addedServiceListener() {

    }

    /**
     * Only undoes a registration that succeeded, so a fragment stopped before the service appeared
     * has nothing to remove.
     */
    private void unregisterForServiceMessage() {
        if (mDittoService != null) {
            mDittoService.removeServiceMessageListener(mReceiver);
        }
    }

    public DittoService getService() {
        return mDittoService;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A host without the communication interface has no action bar of ours to set up.
        if (mFragmentCommInterface == null) {
            return;
        }
        // The bar is rebuilt only when the host reports one and the subclass has not opted out
        // through resetActionBar.
        if (mFragmentCommInterface.hasActionBar() && resetActionBar()) {
            setupActionBar((ActionBarActivity) getActivity());
        }
        // Runs even when the bar is not rebuilt, and casts the host to BaseActivity, so the host
        // must be one.
        ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
    }

    /**
     * The support action bar must have a custom view that contains the container, delete, edit,
     * back and menu views, because each is used without a null check.
     */
    private void setupActionBar(ActionBarActivity activity) {
        final ActionBar actionBar = activity.getSupportActionBar();

        if (hideActionBar()) {
            actionBar.hide();
        } else {
            actionBar.show();
            View actionBarContainer = actionBar.getCustomView().findViewById(R.id.action_bar_container);
            TextView deleteBtn = actionBar.getCustomView().findViewById(R.id.delete_button);
            TextView editBtn = actionBar.getCustomView().findViewById(R.id.edit_cancel_button);

            // Edit-mode controls are reset to hidden every time the bar is rebuilt.
            actionBarContainer.setVisibility(View.VISIBLE);
            deleteBtn.setVisibility(View.GONE);
            editBtn.setVisibility(View.GONE);

            ImageButton backBtn = actionBar.getCustomView().findViewById(R.id.back_button);
            ImageButton menuBtn = actionBar.getCustomView().findViewById(R.id.menu_button);
            setTitle();
            // In menu mode the back button becomes INVISIBLE rather than GONE, so it keeps its
            // place in the layout; in back mode the menu button is removed with GONE.
            if (showMenuButton()) {
                backBtn.setVisibility(View.INVISIBLE);
                menuBtn.setVisibility(View.VISIBLE);
                // A listener is attached only when the getter returns one, so an override that
                // returns null leaves any earlier listener in place.
                if (getMenuBtnListener() != null)
                    menuBtn.setOnClickListener(getMenuBtnListener());

            } else {
                menuBtn.setVisibility(View.GONE);
                backBtn.setVisibility(View.VISIBLE);
                // The icon comes from getBackBtnDrawable, so subclasses can swap it while keeping
                // the default back behaviour.
                backBtn.setImageDrawable(getResources().getDrawable(getBackBtnDrawable()));
                if (getBackBtnListener() != null)
                    backBtn.setOnClickListener(getBackBtnListener());
            }
        }
    }

    /**
     * Use this if you want to show or hide the menu button or back button.
     * By default, back button will be shown.
     */
    protected boolean showMenuButton() {
        return false;
    }

    /**
     * Use this if you dont want to reset the action bar.
     * By default, it will reset.
     */
    protected boolean resetActionBar() {
        return true;
    }

    /**
     * Use this if you want to hide the action bar.
     * By default, it will not be hidden.
     */
    protected boolean hideActionBar() {
        return false;
    }

    /**
     * Use this if you want clickable title.
     * By default, title will not be clickable.
     */
    protected boolean clickableActionBarTitle() {
        return false;
    }

    /**
     * Use this to provide a custom settings button action.
     * By default, it will take to settings screen.
     */
    protected View.OnClickListener getMenuBtnListener() {
        // By default opens settings through the host; without a host interface the click does
        // nothing.
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mFragmentCommInterface != null) {
                    mFragmentCommInterface.showSettingsScreen();
                }
            }
        };
    }

    /**
     * Use this to provide a custom back button action.
     */
    protected View.OnClickListener getBackBtnListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Guards against clicks delivered after the fragment was removed, when getActivity
                // would be null.
                if (isAdded())
                    getActivity().onBackPressed();
            }
        };
    }

    /**
     * Use this to provide a custom back button icon
     */
    protected int getBackBtnDrawable() {
        return R.drawable.back_button;
    }

    /**
     * Use this to provide a custom title text.
     * By default, title will be device name.
     */
    protected String getTitle() {
        // Read from DittoPreferences with the current activity as context.
        return DittoPreferences.getDeviceTitle(getActivity());
    }

    /**
     * Use this to update the title of the action bar.
     */
    protected void setTitle() {
    }

    /**
     * Use this to update the color of the title text.
     * By default, color will be {@link R.color#action_bar_text_color}.
     */
    protected int getTitleTextColor() {
        return getResources().getColor(R.color.action_bar_text_color);
    }

    public String getFragmentTag() {
        return null;
    }

    /**
     * Hands the switch to the host; without a host interface the request is only logged and
     * dropped.
     */
    protected void requestFragmentSwitch(BaseFragment fragment, boolean addReplaceFlag) {
        if (mFragmentCommInterface == null) {
            LogHelper.logD(getLogTag(), "No fragment communication interface found");
            return;
        }
        mFragmentCommInterface.switchFragment(fragment, addReplaceFlag);
    }

    public void popBackStack() {
        if (mFragmentCommInterface != null) {
            mFragmentCommInterface.popBackStack();
        }
    }

    public String getLogTag() {
        // Uses the simple class name, so each subclass logs under its own name.
        return getClass().getSimpleName();
    }

    public boolean handleOnBackPressed() {
        // The default reports the back press as not handled.
        return false;
    }

    public FragmentManager getSupportFragmentManager() {
        // Valid only while attached, since getActivity is null otherwise.
        return getActivity().getSupportFragmentManager();
    }

    public void onDeviceConnected(BluetoothDevice device, Bundle extraData) {
    }

    public void onDeviceDisconnected(BluetoothDevice device, Bundle extraData) {
    }

    public void onDeviceErrorInConnecting(BluetoothDevice device, Bundle extraData) {
    }

    public void onDeviceConnecting(BluetoothDevice device, Bundle extraData) {
    }

    public void onBTStateChanged(Bundle extraData) {
    }

    public void onDeviceUpgradeTimedout() {
    }

    public void onDeviceUpgradeFailureError() {
    }

    public void onDeviceSignal(BluetoothDevice device, Bundle extraData) {
    }

    public void onDeviceDiscovered(BluetoothDevice device, Bundle extraData) {
    }

    public void onDeviceUpgradeRequestComplete() {
    }

    public void onDeviceSyncStatus() {
    }

    public void onUpdateStatusReceived(Bundle extraData) {
    }

    public boolean hasDittoConnected() {
        // False whenever no service is recorded, that is before registration succeeds and after
        // onStop, whatever the actual device state.
        return (mDittoService != null && mDittoService.hasDittoConnected());
    }

    private void onTimerExpired(BluetoothDevice device, Bundle extraData) {
        // The int is used as an ordinal into TimerType.values(); a missing key reads as 0 and
        // selects the first constant, and a value outside the enum range throws
        // ArrayIndexOutOfBoundsException.
        int type = extraData.getInt(ServiceMessageConstants.KEY_DITTO_TIMER_TYPE);
        TimerUtils.TimerType timer = TimerUtils.TimerType.values()[type];
        switch (timer) {
            // All three alarm slots share one hook, so onAlarmTimeExpired cannot tell which alarm
            // fired.
            case TYPE_ALARM_0:
            case TYPE_ALARM_1:
            case TYPE_ALARM_2:
                onAlarmTimeExpired();
                break;

            case TYPE_TIMER:
                onTimerTimeExpired();
                break;

            case TYPE_DO_NOT_DISTURB:
                onDoNotDisturbTimeExpired();
                break;

            // Any other timer type is ignored.
            default:
                break;
        }
    }

    public void onAlarmTimeExpired() {
    }

    public void onTimerTimeExpired() {
    }

    public void onDoNotDisturbTimeExpired() {
    }
}
