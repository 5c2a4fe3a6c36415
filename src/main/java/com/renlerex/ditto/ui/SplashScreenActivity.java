/*
 * Launch screen. On creation it applies build-flavor notification defaults once per flavor change,
 * and after the service binds it checks Bluetooth and BLE support, then after a one-second delay
 * opens either onboarding or the home screen. Unsupported devices get a toast and the activity
 * finishes. A one-time analytics report of which of two notification categories are enabled is
 * sent on the home path, and onDestroy cancels any pending delayed launch.
 */
package com.renlerex.ditto.ui;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.renlerex.ditto.BuildConfig;
import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.connectivity.utils.ConnectivityBTUtils;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.ui.utils.UiUtils;

public class SplashScreenActivity extends BaseActivity {

    /**
     * Delay of 1000 ms before the next screen opens.
     */
    private static final long SPLASH_SCREEN_DISPLAY_TIME = 1000 * 1;

    private static final String TAG = SplashScreenActivity.class.getSimpleName();

    /**
     * Holds the delayed launch runnables so onDestroy can cancel them all at once.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        checkFlavor();
    }

    private void checkFlavor() {
        // Runs only when the stored flavor differs from the build's, so settings the user changes
        // later survive until the flavor changes; the new flavor is stored before the loops run.
        if(!BuildConfig.FLAVOR.equals(DittoPreferences.getLastFlavor(this))) {
            DittoPreferences.setLastFlavor(this, BuildConfig.FLAVOR);
            NotificationCategory[] values = NotificationCategory.values();

            for(NotificationCategory notificationCategory : values) {
                String packageName = notificationCategory.getPackageName();
                // Categories without a package name are not touched.
                if(packageName != null) {
                    //Check if the package is to be disabled for this flavor
                    boolean disabledPackageFound = false;
                    for(int disableIndex = 0; disableIndex < BuildConfig.DISABLED_PACKAGES.length; disableIndex++){
                        if(packageName.equals(BuildConfig.DISABLED_PACKAGES[disableIndex])) {
                            DittoDataWrapper.setNotificationEnabled(this, notificationCategory, false);
                            disabledPackageFound = true;
                            break;
                        }
                    }

                    // The disabled list wins: a package found there is neither re-enabled nor
                    // given a vibration override. Packages in neither list keep their current
                    // enabled state.
                    if(disabledPackageFound){
                        continue;
                    }
                    //If not disabled, check for package enabled list for this flavor
                    for(int packageIndex = 0; packageIndex < BuildConfig.ENABLED_PACKAGES.length; packageIndex++){
                        if(packageName.equals(BuildConfig.ENABLED_PACKAGES[packageIndex])) {
                            DittoDataWrapper.setNotificationEnabled(this, notificationCategory, true);
                            break;
                        }
                    }

                    //Check if the vibration type is overriden for the package
                    for(int packageIndex = 0; packageIndex < BuildConfig.PACKAGE_NOTIFICATION_TYPE.length; packageIndex++){
                        // Entries take the form package:vibrationName, and an entry that does not
                        // split into exactly two parts is skipped.
                        String[] packageNotifTypeArray = BuildConfig.PACKAGE_NOTIFICATION_TYPE[packageIndex].split(":");
                        if(packageNotifTypeArray.length != 2){
                            continue;
                        }
                        if(!packageName.equals(packageNotifTypeArray[0])){
                            continue;
                        }
                        VibrationType[] vibrationTypes = VibrationType.values();
                        for(VibrationType vibrationType : vibrationTypes){
                            // The name must equal the constant's toString exactly; an unknown name
                            // leaves the vibration unchanged.
                            if(vibrationType.toString().equals(packageNotifTypeArray[1])){
                                DittoDataWrapper.setNotificationVibrationType(this, notificationCategory, vibrationType);
                                break;
                            }
                        }
                        // Only the first entry for this package is applied, even if its vibration
                        // name matched no constant.
                        break;
                    }
                }
            }
        }
    }

    private void checkBTSupportAndLoad() {
        // Check if bluetooth is supported in device.
        if (!isBluetoothSupported()) {
            // The toast giving the reason was already shown by isBluetoothSupported.
            finish();
        } else {
            loadNextScreen();
        }
    }

    private void loadNextScreen() {
        // Clear device update state
        DittoDevice.clearUpdateData();
        // Should start onboarding first time.
        if (!DittoPreferences.isOnboardingDone(this)
                || TextUtils.isEmpty(DittoPreferences.getLastKnownAddress(this))) {
            // Onboarding is chosen when it was never completed or no device address is saved, and
            // the stored device version is cleared for it.
            DittoPreferences.clearLastKnownDeviceVersion(this);
            launchOnboardingWithDelay();
        } else {
            boolean isPurple3Available = DittoDataWrapper.isNotificationEnabled(this,
                    NotificationCategory.NOTIFICATION_TYPE_P3_MOBILE);
            // Reported at most once, and the event reflects both, one or neither of the two
            // checked categories; for example, with neither enabled the event is
            // EVENT_NO_VRS_ENABLED.
            if (!DittoPreferences.getHasReportedVrs(this)) {
                boolean isSorensenAvailable = DittoDataWrapper.isNotificationEnabled(this,
                        NotificationCategory.NOTIFICATION_TYPE_NTOUCH);

                DittoAnalytics.ANALYTICS_EVENTS eventToReport;

                if (isPurple3Available && isSorensenAvailable) {
                    eventToReport = DittoAnalytics.ANALYTICS_EVENTS.EVENT_BOTH_VRS_ENABLED;
                } else if (isPurple3Available) {
                    eventToReport = DittoAnalytics.ANALYTICS_EVENTS.EVENT_PURPLE_ENABLED;
                } else if (isSorensenAvailable) {
                    eventToReport = DittoAnalytics.ANALYTICS_EVENTS.EVENT_SORENSEN_ENABLED;
                } else {
                    eventToReport = DittoAnalytics.ANALYTICS_EVENTS.EVENT_NO_VRS_ENABLED;
                }
                DittoAnalytics.logEvent(eventToReport);
            }
            loadHomeScreenWithDelay();
        }
        // Set on both paths, so a launch that goes to onboarding also marks the report as done,
        // and no event is sent for it later.
        DittoPreferences.setHasReportedVrs(this, true);
    }

    private void launchOnboardingWithDelay() {
        // Posted on mHandler so onDestroy can cancel it if the splash closes first.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                UiUtils.launchFirstOnboarding(SplashScreenActivity.this);
            }
        }, SPLASH_SCREEN_DISPLAY_TIME);
    }

    private void loadHomeScreenWithDelay() {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                startHomeActivity();
            }
        }, SPLASH_SCREEN_DISPLAY_TIME);
    }

    private void startHomeActivity() {
        UiUtils.startHomeActivity(this);
        // Finishing removes the splash from the task, so pressing back from home does not return
        // here.
        finish();
    }

    private boolean isBluetoothSupported() {
        BluetoothAdapter bluetoothAdapter = ConnectivityBTUtils.getBluetoothAdapter(this);
        // A missing adapter and missing BLE support each show their own toast before returning
        // false.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported,
                    Toast.LENGTH_SHORT).show();
            return false;
        } else if (!ConnectivityBTUtils.isBluetoothLeSupported(this)) {
            Toast.makeText(this, R.string.ble_not_supported,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    protected void onDestroy() {
        // A splash closed within the delay opens no next screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onBindService() {
        super.onBindService();
        // Loading starts only once the service is bound, not in onCreate.
        checkBTSupportAndLoad();
    }
}
