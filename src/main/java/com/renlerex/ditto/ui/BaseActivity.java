package com.renlerex.ditto.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.service.ServiceMessageClientResultReceiver;
import com.renlerex.ditto.service.ServiceMessageConstants;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.utils.ActionBarUtils;
import com.renlerex.ditto.ui.utils.AlertUtils;
import com.renlerex.ditto.ui.utils.AnimUtils;
import com.renlerex.ditto.ui.utils.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base activity which manages the fragments, the connection to the Ditto service and the action bar status.
 */
public abstract class BaseActivity extends ActionBarActivity implements FragmentCommunicationInterface, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code passed to requestPermissions in onCreate and matched again in
     * onRequestPermissionsResult, where results that carry any other code are ignored.
     */
    private static int sPermissionsRequestCode = 0xF14A;
    /**
     * Runtime permissions this activity asks for. onCreate narrows the list to those not yet
     * granted, so a permission the user already granted is never requested again.
     */
    private static List<String> sPermissionsToRequest = Arrays.asList(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    );
    /**
     * Service taken from the binder in onServiceConnected and cleared on disconnect and in onStop.
     * Subclasses read it directly, so it is null before the first bind completes and after the
     * activity stops.
     */
    protected DittoService mDittoService;
    /**
     * True only from onServiceConnected until the next disconnect or onStop. While it is false,
     * getConnectedService returns null even if mDittoService still holds a reference.
     */
    private boolean mDittoServiceConnected = false;
    /**
     * Created on the thread that builds the activity and handed to the receiver, so service
     * messages are handled on that thread and the callbacks can update views.
     */
    private final Handler mHandler = new Handler();
    /**
     * getName() is called here, from a field initializer that runs before the subclass constructor
     * body. A subclass implementation that reads its own instance fields would therefore see their
     * default values.
     */
    private final ServiceMessageClientResultReceiver mReceiver = new ServiceMessageClientResultReceiver(mHandler, getName()) {
        @Override
        public void onServiceMessage(final ServiceMessage message) {
            // Each message type listed in the switch goes to exactly one callback. Types that are
            // not listed are dropped without any action.
            final ServiceMessage.MessageType type = message.getMessageType();
            Bundle data = message.getMessageBundle();
            LogHelper.logD(getLogTag(), "Message from service received " + message.getMessageType() + " Data " + data);
            // The device is read for every message, including BT_STATE_CHANGE, which does not pass
            // it on. It is null when the bundle has no device entry.
            final BluetoothDevice device = data.getParcelable(ServiceMessageConstants.KEY_BT_DITTO_DEVICE);
            switch (type) {
                case DEVICE_CONNECTED:
                    onDeviceConnected(device, data);
                    break;

                case DEVICE_DISCONNECTED:
                    onDeviceDisconnected(device, data);
                    break;

                case DEVICE_ERROR_IN_CONNECTING:
                    onDeviceErrorInConnection(device, data);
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

                case BT_STATE_CHANGE:
                    onBTStateChanged(data);
                    break;

                // Timer messages pass through onTimerExpired, which chooses the alarm handler or
                // the timer handler from the timer type in the bundle.
                case GENERIC_ALARM_EXPIRED:
                    onTimerExpired(device, data);
                    break;

                case DEVICE_STATE_CHANGE:
                    onDeviceStateChange(device, data);
                    break;
            }
        }

    };
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            LogHelper.logD(getLogTag(), "Ditto service is connected with the activity");
            DittoService.DittoServiceBinder binder = (DittoService.DittoServiceBinder) service;
            mDittoService = binder.getDittoService();
            // The listener is registered here only if the activity is already resumed when the
            // bind completes. onResume does not register it itself.
            if (mIsRunning) {
                mDittoService.addServiceMessageListener(mReceiver);
            }
            // The flag is set before onBindService runs, so that hasDittoConnected, which goes
            // through getConnectedService, sees the service inside that callback.
            mDittoServiceConnected = true;
            onBindService();

        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            LogHelper.logD(getLogTag(), "Ditto service is disconnected from the activity");
            // The system calls this when the service's process goes away. Clearing both fields
            // makes getConnectedService return null until the service binds again.
            mDittoService.removeServiceMessageListener(mReceiver);
            mDittoService = null;
            mDittoServiceConnected = false;
        }
    };

    private View mStatusBackground;
    private TextView mEditCancelButton;
    /**
     * Name handed to the message receiver's constructor during field initialization.
     */
    protected abstract String getName();

    private ImageView mStatusView;
    private View mStatusContainer;

    @Override
    public void finish() {
        // The service may not be bound yet, or onStop may already have cleared it, so the
        // reference is checked before the listener is removed.
        if (mDittoService != null) {
            mDittoService.removeServiceMessageListener(mReceiver);
        }
        super.finish();
    }

    /**
     * True from the end of onResume until onPause. It gates fragment switches, back stack pops,
     * listener registration at bind time and the expiry dialogs.
     */
    private boolean mIsRunning;

    @Override
    public void onPause() {
        super.onPause();
        mIsRunning = false;
    }

    /**
     * This function can be overriden in subclasses if any specific handling is needed when the service is
     * actually bound .Otherwise onServiceConnected need to be tracked
     */
    protected void onBindService() {
        // When no device is attached, subclasses are told through onNoDeviceConnected. Otherwise
        // the service is asked for the battery level.
        if (!hasDittoConnected()) {
            onNoDeviceConnected();
        } else {
            mDittoService.getBattery();
        }
    }

    @Override
    public DittoService getConnectedService() {
        // Callers must handle null here, since the service is missing both before the bind and
        // after onStop or a disconnect.
        if (mDittoServiceConnected) {
            return mDittoService;

        } else {
            return null;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Caches the status views from the custom action bar; onDeviceStateChange and
        // showDittoStatus use them later.
        setupActionBar();

        // Request the runtime permissions which have not been granted yet
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsToActuallyRequest = new ArrayList<>();
            for (String permissionToRequest : sPermissionsToRequest) {
                if (ContextCompat.checkSelfPermission(this, permissionToRequest) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToActuallyRequest.add(permissionToRequest);
                }
            }
            // Only missing permissions are requested. For example, if only READ_CONTACTS is
            // denied, the array holds that single entry, and if none are missing no request is
            // made.
            if (permissionsToActuallyRequest.size() > 0) {
                String[] permissionsToActuallyRequestArray = permissionsToActuallyRequest.toArray(new String[permissionsToActuallyRequest.size()]);
                ActivityCompat.requestPermissions(BaseActivity.this, permissionsToActuallyRequestArray, sPermissionsRequestCode);
            }
        }
    }

    /**
     * This function is called whenever a permission is not granted .In that case  an alert is shown to
     * the user saying that the functionality of the application may be lost
     *
     * @param requestCode  request code passed in while requesting the permissions
     * @param permissions  list of permissions
     * @param grantResults result of grant
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == sPermissionsRequestCode) {
                // An empty permissions array means the request was interrupted before the user
                // answered, so no warning is shown.
                if (permissions.length > 0) {
                    Boolean showPermissionWarning = false;
                    // One denial is enough to show the warning. For example, results of GRANTED
                    // and DENIED show the dialog once.
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            showPermissionWarning = true;
                        }
                    }
                    if (showPermissionWarning) {
                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setTitle("Permissions Warning!");
                        alertDialog.setMessage("You have declined to provide the required permissions," +
                                " so the app may not function properly.");
                        alertDialog.show();
                    }
                }
            }
        }
    }

    private void setupActionBar() {
        ActionBarUtils.setActionBar(this);
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar these view fields stay null; onDeviceStateChange checks
        // mEditCancelButton for that case.
        if (actionBar != null) {
            mStatusContainer = actionBar.getCustomView().findViewById(R.id.status_container);
            mStatusView = actionBar.getCustomView().findViewById(R.id.status_image);
            mStatusBackground = actionBar.getCustomView().findViewById(R.id.status_background);
            mEditCancelButton = actionBar.getCustomView().findViewById(R.id.edit_cancel_button);
        }
    }

    /**
     * The last fragment given to switchFragment or addFragment, cleared by popBackStack. Back
     * presses are offered to it first.
     */
    private BaseFragment mCurrentFragment;

    protected Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    @Override
    public void switchFragment(@NonNull BaseFragment fragment, final boolean addToBackStack) {

        // While paused, the request is dropped rather than queued. Committing after the activity's
        // state has been saved would throw an IllegalStateException.
        if (mIsRunning) {
            if (fragment == null) {
                LogHelper.logD(getLogTag(), "Cannot switch fragment as fragment is null");
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The first pair animates the forward switch; the second pair plays when this
                // entry is popped from the back stack.
                transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_from_left, R
                    .anim.slide_in_from_left, R.anim.slide_out_from_right);

                // replace removes the fragments already in the container. The tag from
                // getFragmentTag lets findFragmentByTag find this fragment later.
                transaction.replace(getContainerViewId(), fragment, fragment.getFragmentTag());
                if (addToBackStack) {
                    transaction.addToBackStack(null);
                }
                transaction.commit();
                mCurrentFragment = fragment;
            }
        }

    }

    /**
     * Unlike switchFragment, this keeps the fragments already in the container, sets no animations
     * and does not check mIsRunning.
     */
    protected void addFragment(BaseFragment fragment, final boolean addToBackStack) {
        if (fragment == null) {
            LogHelper.logD(getLogTag(), "Cannot add fragment as fragment is null");
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(getContainerViewId(), fragment, fragment.getFragmentTag());
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
            mCurrentFragment = fragment;
        }
    }

    /**
     * Same as the two-argument addFragment, but with the caller's enter, exit and back stack
     * return animations.
     */
    public void addFragment(BaseFragment fragment, final boolean addToBackStack, int enterAnim, int exitAnim, int returnEnterAnim, int returnExitAnim) {
        if (fragment == null) {
            LogHelper.logD(getLogTag(), "Cannot add fragment as fragment is null");
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(enterAnim, exitAnim, returnEnterAnim, returnExitAnim);
            transaction.add(getContainerViewId(), fragment, fragment.getFragmentTag());
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
            mCurrentFragment = fragment;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks the device state on every resume once bound. Before the bind completes,
        // onBindService makes the same check instead.
        if (getConnectedService() != null) {
            if (!hasDittoConnected()) {
                onNoDeviceConnected();
            }

        }

        // Set after the check, so code reached from onNoDeviceConnected here still sees the
        // activity as not running.
        mIsRunning = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting the service before binding keeps it alive after onStop unbinds; a service that
        // was only bound would stop when its last client unbinds.
        Intent intent = new Intent(this, DittoService.class);
        startService(intent);
        // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected arrives
        // later through the connection, not during this call.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // onStart always binds, so this always unbinds, also when the bind callback has not come
        // yet or the service died. The listener is removed before unbinding so no message reaches
        // a stopped activity.
        if (mDittoServiceConnected) {
            if (mDittoService != null) {
                mDittoService.removeServiceMessageListener(mReceiver);
            }
            mDittoServiceConnected = false;
            mDittoService = null;
        }
        unbindService(mServiceConnection);

        super.onStop();
    }

    @Override
    public void showSettingsScreen() {
        // Nothing specific to be done right now
    }

    @Override
    public void popBackStack() {
        if (mIsRunning) {
            // Guarded because there may be nothing on the back stack. The pop itself is carried
            // out asynchronously by the fragment manager.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
            // Cleared even when nothing was popped. The fragment now on screen is not tracked, so
            // back presses use the default handling until the next switch or add.
            mCurrentFragment = null;
        }

    }

    @Override
    public boolean hasActionBar() {
        return true;
    }

    /**
     * Subclasses that use the fragment methods must return their container view's id here; the
     * default of 0 is not a view id.
     */
    protected int getContainerViewId() {
        return 0;
    }

    @Override
    public void onBackPressed() {
        if (isBackPressHandled()) {
            LogHelper.logD(getLogTag(), "onBackPress handled by fragment");
        } else {
            super.onBackPressed();
        }
    }

    private boolean isBackPressHandled() {
        // The current fragment gets the back press first; when it returns true, the activity does
        // nothing more.
        return mCurrentFragment != null && mCurrentFragment.handleOnBackPressed();
    }

    private String getLogTag() {
        return getClass().getSimpleName();
    }


    public void onDeviceConnected(final BluetoothDevice device, final Bundle extraData) {
        // Handled in derived classes
    }

    /**
     * A single device disconnecting triggers onNoDeviceConnected only when the service reports
     * that no Ditto device is connected at all.
     */
    public void onDeviceDisconnected(final BluetoothDevice device, final Bundle extraData) {
        LogHelper.logD(getLogTag(), "Device got disconnected");
        if (!hasDittoConnected()) {
            onNoDeviceConnected();
        }
    }

    protected void onNoDeviceConnected() {
        // Handled in derived classes
    }

    public void onApplicationResumed() {
        LogHelper.logD(getLogTag(), "Application got foregrounded");
    }

    public boolean hasDittoConnected() {
        // False whenever the service is not bound, so this is safe to call before
        // onServiceConnected.
        return getConnectedService() != null && getConnectedService().hasDittoConnected();

    }

    public void onDeviceErrorInConnection(final BluetoothDevice device, final Bundle extraData) {
        // Handled in derived classes
    }

    public void onDeviceConnecting(final BluetoothDevice device, final Bundle extraData) {
        // Handled in derived classes
    }

    public void onDeviceSignal(final BluetoothDevice device, final Bundle extraData) {
        // Handled in derived classes
    }

    public void onDeviceDiscovered(final BluetoothDevice device, final Bundle extraData) {
        // Handled in derived classes
    }

    public void onBTStateChanged(final Bundle extraData) {
        // Handled in derived classes
    }


    private void onTimerExpired(final BluetoothDevice device, final Bundle extraData) {
        // The bundle carries the timer type's ordinal, which is mapped back to the enum by index.
        // A missing key reads as 0, the first constant.
        final int timerTypeInt = extraData.getInt(ServiceMessageConstants.KEY_DITTO_TIMER_TYPE);
        final TimerUtils.TimerType timerType = TimerUtils.TimerType.values()[timerTypeInt];
        switch (timerType) {
            case TYPE_ALARM_0:
            case TYPE_ALARM_1:
            case TYPE_ALARM_2:
                onAlarmTimeExpired(extraData);
                break;
            case TYPE_TIMER:
                onTimerTimeExpired(extraData);
                break;
            // Do-not-disturb expiry shows the same dialog as a plain timer expiry.
            case TYPE_DO_NOT_DISTURB:
                onTimerTimeExpired(extraData);
                break;
        }

    }

    public void onTimerTimeExpired(final Bundle extraData) {
        // No dialog is shown unless the activity is in the foreground.
        if (mIsRunning) {
            String contentText = extraData.getString(ServiceMessageConstants.KEY_DITTO_TIMER_MESSAGE);
            // A missing or empty message falls back to the default timer text.
            if (TextUtils.isEmpty(contentText)) {
                contentText = getString(R.string.timer_default_message);
            }
            final Dialog dialog = AlertUtils.getMessageAlert(this, R.string.ok_string, contentText,
                R.string.app_name);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

    }

    public void onDoNotDisturbTimeExpired(final Bundle extraData) {
        // Handled in appropriate subclasses
    }

    public void onAlarmTimeExpired(final Bundle extraData) {
        if (mIsRunning) {

            String contentText = extraData.getString(ServiceMessageConstants.KEY_DITTO_TIMER_MESSAGE);
            if (TextUtils.isEmpty(contentText)) {
                contentText = getString(R.string.timer_default_message);
            }
            final Dialog dialog = AlertUtils.getMessageAlert(this, R.string.ok_string, contentText,
                R.string.app_name);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

    }

    /**
     * Called when a device state is changed
     *
     * @param device    device whose state got changed
     * @param extraData extra data
     */
    public void onDeviceStateChange(final BluetoothDevice device, final Bundle extraData) {
        // mEditCancelButton is null when there is no action bar; status updates are then ignored.
        if (mEditCancelButton != null) {
            // Status is shown only while the edit/cancel button is hidden. Otherwise pending
            // animations on the three status views are cleared and the container is hidden.
            if (mEditCancelButton.getVisibility() != View.VISIBLE) {
                final Bundle statusExtraData = extraData
                    .getBundle(ServiceMessageConstants.KEY_DITTO_STATUS_EXTRA_DATA);
                final int dittoStatus = extraData.getInt(ServiceMessageConstants.KEY_DITTO_STATUS);
                // The status arrives as an ordinal of DittoStatusType and is mapped back to the
                // enum by index, just as the timer type is.
                final ServiceMessageConstants.DittoStatusType dittoStatusType = ServiceMessageConstants.DittoStatusType.values()[dittoStatus];
                LogHelper.logD(this.getLogTag(), " Status type to be updated = " + dittoStatusType);
                showDittoStatus(dittoStatusType, statusExtraData);
            } else {
                AnimUtils.clearPendingAnimation(mStatusContainer);
                AnimUtils.clearPendingAnimation(mStatusView);
                AnimUtils.clearPendingAnimation(mStatusBackground);
                mStatusContainer.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void showDittoStatus(ServiceMessageConstants.DittoStatusType dittoStatusType, Bundle extraData) {
        // extraData is not used here; only the status type decides what the action bar shows.
        UiUtils.updateActionBarStatus(this, mStatusContainer, mStatusView, mStatusBackground,
            dittoStatusType);
    }
}
