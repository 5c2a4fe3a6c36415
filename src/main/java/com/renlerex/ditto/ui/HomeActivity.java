/*
 * Main screen activity. On first creation it places the controller options fragment, and whenever
 * the service binds or the activity resumes it either asks the service to reconnect the last known
 * device or, when already connected, starts a data sync. Disconnection, Bluetooth state changes
 * and binding all call showHomeOverlayIfDisconnected, which empties the fragment back stack.
 * Battery messages trigger a low-battery check, and a settings request from a fragment opens the
 * settings activity.
 */
package com.renlerex.ditto.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.service.ServiceMessageConstants;
import com.renlerex.ditto.ui.fragment.ControllerOptionsFragment;
import com.renlerex.ditto.ui.utils.UiUtils;

public class HomeActivity extends BaseActivity {

    private static final String TAG = HomeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
        // Only on a fresh start; after recreation the fragment manager restores the fragments
        // itself, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            BaseFragment homeFragment = ControllerOptionsFragment
                    .getInstance(getSupportFragmentManager(), null);
            addFragment(homeFragment, false);
        }
        // This preference is reset to false on every creation of this activity.
        DittoPreferences.sendVibrateWhenConnected(this, false);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    protected void onBindService() {
        super.onBindService();
        showHomeOverlayIfDisconnected();
        // Binding is the first point where the service exists, so the connect-or-sync decision is
        // made here as well as in onResume.
        if (!hasDittoConnected()) {
            connectDevice(false);
        } else {
            mDittoService.syncDataIfNeeded();
            mDittoService.syncContacts();
        }
    }

    @Override
    public void onApplicationResumed() {
        // Fetches battery and pending data only while connected; otherwise it just logs.
        if (hasDittoConnected()) {
            LogHelper.logD(TAG, "Getting ditto device data from the device");
            mDittoService.getBattery();
            mDittoService.syncDataIfNeeded();
        } else {
            LogHelper.logD(TAG, "Service is null, cannot fetch ditto data");
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device, Bundle extraData) {
        super.onDeviceConnected(device, extraData);

        // Sync on connect is skipped while the app is in the background.
        if (DittoApplication.isApplicationInForeGround() && mDittoService != null) {
            // sync data if the app is in foreground
            mDittoService.syncDataIfNeeded();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showHomeOverlayIfDisconnected();
        // Resume retries the connection with userInitiated false, but unlike onBindService it
        // starts no sync when already connected.
        if (!hasDittoConnected()) {
            connectDevice(false);
        }
    }

    private void connectDevice(boolean userInitiated) {
        // Does nothing while the service is not bound.
        if (getConnectedService() != null) {
            getConnectedService().connectLastKnownDitto(userInitiated);
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device, Bundle extraData) {
        super.onDeviceDisconnected(device, extraData);
        showHomeOverlayIfDisconnected();
    }

    @Override
    public void onBTStateChanged(Bundle extraData) {
        super.onBTStateChanged(extraData);
        showHomeOverlayIfDisconnected();
    }

    /**
     * Returns early with no service or during an upgrade, leaving the current screens alone. When
     * disconnected, it pops back to the first back stack entry inclusive, so every fragment that
     * was pushed on the back stack is removed.
     */
    private void showHomeOverlayIfDisconnected() {
        LogHelper.logD(TAG, "showHomeOverlayIfDisconnected");
        DittoService dittoService = getConnectedService();
        if (dittoService == null) {
            return;
        }
        if (dittoService.isUpgradeInProgress()) {
            LogHelper.logD(TAG, "Upgrade has initiated");
            return;
        }
        if (!hasDittoConnected()) {
            try {
                LogHelper.logD(TAG, "Showing the Overlay screen");
                FragmentManager fm = getSupportFragmentManager();
                if (fm != null && fm.getBackStackEntryCount() > 0) {
                    FragmentManager.BackStackEntry backStackEntry =
                            fm.getBackStackEntryAt(0);
                    fm.popBackStack(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } catch (Exception e) {
                LogHelper.logE(TAG, "Exception while clearing back stack", e);
                Bundle bundle = new Bundle();
                bundle.putString(DittoAnalytics.ERROR, "showHomeOverlayIfDisconnected " + e.toString());
                DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_ERRORS, bundle);
            }
        }
    }

    @Override
    protected int getContainerViewId() {
        return R.id.fragment_container;
    }

    @Override
    public void showSettingsScreen() {
        startSettingsActivity();
    }

    private void startSettingsActivity() {
        Intent intent = new Intent(this, DittoSettingActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDeviceSignal(BluetoothDevice device, Bundle extraData) {
        super.onDeviceSignal(device, extraData);

        if (extraData != null) {
            // A missing type reads as -1, which matches no ordinal, so only the BATTERY ordinal
            // triggers the low-battery check.
            int messageType = extraData.getInt(ServiceMessageConstants.KEY_DEVICE_MESSAGE_TYPE, -1);
            if (messageType == ServiceMessageConstants.DeviceMessageType.BATTERY.ordinal()) {
                UiUtils.showLowBatteryAlertIfRequired(this);
            }
        }
    }

}
