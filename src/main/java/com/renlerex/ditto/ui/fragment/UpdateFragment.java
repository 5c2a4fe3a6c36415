/*
 * Shows the firmware update screen for a connected device and drives the update through
 * DittoService. When the view is created or a device connects, it either loads firmware details
 * from a raw resource id passed in the arguments, or asks the service for firmware details and
 * downloads the file, which comes back through onUpdateFileDownloaded. setUpdateAvailableStatus
 * compares the two versions and flips a ViewFlipper to one of its five children, and the update
 * button builds an UpgradeRequest and hands it to the service. Progress and errors arrive as local
 * DFU library broadcasts, received only between onResume and onPause. Success is confirmed by a
 * delayed task after the device reconnects.
 */
package com.renlerex.ditto.ui.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.service.ServiceMessageConstants;
import com.renlerex.ditto.ui.BaseActivity;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.utils.ActionBarUtils;
import com.renlerex.ditto.ui.utils.UpdateUiUtils;
import com.renlerex.ditto.ui.views.DittoProgressView;
import com.renlerex.ditto.upgrade.DownloadFirmwareUtils;
import com.renlerex.ditto.upgrade.FirmwareDetails;
import com.renlerex.ditto.upgrade.UpdateDataListener;
import com.renlerex.ditto.upgrade.UpgradeRequest;
import com.renlerex.ditto.upgrade.UpgradeUtils;
import com.renlerex.ditto.utils.ConversionUtils;
import com.renlerex.ditto.utils.NetworkUtils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Fragment displays different views based on the following states.
 *
 * <ul>
 * <li>Checking for the update. Shown initially. This is visible only for the external firmware update.</li>
 * <li>Update available</li>
 * <li>No update</li>
 * <li>Update in progress</li>
 * <li>Update failed</li>
 * </ul>
 */
public class UpdateFragment extends BaseFragment implements UpdateDataListener {

    /**
     * Argument key that selects the internal firmware path. Only its presence is checked by
     * usingInternalFwFile, and its int value is read as a raw resource id by getFirmwareResource.
     */
    public static final String EXTRA_ARG_UPGRADE_FW = "EXTRA_ARG_UPGRADE_FW";

    private static final String TAG = UpdateFragment.class.getSimpleName();

    /**
     * Limits screen ints to the CHILD_ constants below. The annotation is kept only in source, for
     * lint checks.
     */
    @IntDef({CHILD_CHECKING, CHILD_NO_UPDATE, CHILD_UPDATE_AVAILABLE, CHILD_UPDATING, CHILD_UPDATE_FAILED})
    @Retention(RetentionPolicy.SOURCE)
    @interface UpdateScreen {
    }

    /**
     * Each value is passed straight to ViewFlipper.setDisplayedChild, so it must equal the
     * position of the matching child in fragment_update_layout. Child 0 is what the flipper shows
     * before any call.
     */
    private static final int CHILD_CHECKING = 0;
    private static final int CHILD_NO_UPDATE = 1;
    private static final int CHILD_UPDATE_AVAILABLE = 2;
    private static final int CHILD_UPDATING = 3;
    private static final int CHILD_UPDATE_FAILED = 4;

    /**
     * Tag used by getInstance to look up an existing fragment in the fragment manager.
     */
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_UPDATE";

    /**
     * Wait after a post-update reconnection before mSuccessTask shows the success dialog. Each new
     * connection restarts this wait.
     */
    private static final int UPDATE_RESTORE_SETTINGS_DELAY_MILLIS = 5000;

    private ViewFlipper mViewFlipper;
    private TextView mCurrentVersion, mUpdateCurrentVersion, mUpdateNewVersion, mProgressLabel, mProgressCurrentVersion, mProgressNewVersion;
    private DittoProgressView mProgress;
    private View mOverlappingProgress;

    /**
     * Set when fetchUpdateData runs before the service is available, so addedServiceListener can
     * run the fetch again later.
     */
    private boolean mFetchOnServiceConnected = false;
    /**
     * Created with the fragment, so it posts to the main thread. It only runs mSuccessTask.
     */
    private final Handler mHandler = new Handler();
    //Details of the file which has the firmware
    private UpgradeUtils.FileDetails mFileDetails;
    /**
     * Request last handed to the service. The DFU receiver reads it to remap progress and filter
     * notifications for multi-block updates, and it is cleared when the service rejects it.
     */
    private UpgradeRequest mCurrentRequest;
    /**
     * Set by showUpdateSuccess, after which onDeviceConnected schedules the success message
     * instead of loading update details again.
     */
    private boolean mIsUpdateDone;

    /**
     * Obtains the instance of fragment from the fragment manager. If no fragment is present, it will create a new one.
     * @param fragmentManager   Fragment Manager
     * @return Instance of {@link UpdateFragment}
     */
    public static UpdateFragment getInstance(FragmentManager fragmentManager, @Nullable final Bundle args) {
        // A null args is replaced with an empty bundle, so getArguments is never null on a new
        // instance. When a fragment with FRAGMENT_TAG already exists, it is returned as is and
        // args are ignored.
        final Bundle bundle;
        if(args == null) {
            bundle = new Bundle();
        } else {
            bundle = args;
        }
        UpdateFragment fragment = (UpdateFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = UpdateFragment.newInstance(bundle);
        }
        return fragment;
    }

    private static UpdateFragment newInstance(Bundle bundle) {
        UpdateFragment fragment = new UpdateFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a ViewFlipper, because onViewCreated casts the returned view to
        // one.
        return inflater.inflate(R.layout.fragment_update_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mViewFlipper = (ViewFlipper) view;
        mCurrentVersion = view.findViewById(R.id.current_version);
        mUpdateCurrentVersion = view.findViewById(R.id.update_current_version);
        mUpdateNewVersion = view.findViewById(R.id.update_new_version);
        // The listener is a field initializer, so it already exists when the view is created.
        view.findViewById(R.id.update_button).setOnClickListener(mStartUpdateClickListener);
        mProgressLabel = view.findViewById(R.id.progress_label);
        mProgressCurrentVersion = view.findViewById(R.id.progress_current_version);
        mProgressNewVersion = view.findViewById(R.id.progress_new_version);
        mProgress = view.findViewById(R.id.progress_indicator);
        mOverlappingProgress = view.findViewById(R.id.overlapping_progress);
        //See whether we have the service instance.. If that is so, try to obtain the file details
        if (DittoService.getInstance() != null) {
            if (usingInternalFwFile()) { //Upgrading using the internal firmware file..
                UpgradeUtils.FileDetails details = getFileDetailsFromResource();
                if (details != null) {
                    setFileDetails(details);
                }
            } else {
                fetchUpdateData();
            }
        }
    }

    /**
     * A null argument is ignored, so earlier details and the current screen stay as they are.
     */
    private void setFileDetails(UpgradeUtils.FileDetails details) {
        if (details != null) {
            mFileDetails = details;
            setUpdateAvailableStatus();
        }
    }

    /**
     * If either version string is empty, this returns without touching any view, so the screen
     * stays on whatever child is showing (checking at first).
     */
    private void setUpdateAvailableStatus() {
        if (mFileDetails != null) {
            String currentVersionStr = DittoDevice.getDittoVersion();
            if(TextUtils.isEmpty(currentVersionStr) || TextUtils.isEmpty(mFileDetails.fwVersion)) {
                return;
            }
            try {
                // Any exception while parsing or formatting goes to the catch block, which falls
                // back to the no-update screen.
                double currentVersion = ConversionUtils.stringToDouble(DittoDevice.getDittoVersion());
                double onlineVersion = ConversionUtils.stringToDouble(mFileDetails.fwVersion);
                mCurrentVersion.setText(getString(R.string.current_version, currentVersionStr));
                // The internal firmware file always offers an update, whatever the two versions
                // are.
                if (usingInternalFwFile()) {
                    mViewFlipper.setDisplayedChild(CHILD_UPDATE_AVAILABLE);
                    mUpdateCurrentVersion.setText(getString(R.string.current_version, currentVersionStr));
                    // The parsed double is formatted, not the raw version string.
                    mUpdateNewVersion.setText(getString(R.string.new_version, onlineVersion));
                    // The progress labels are filled now, so the updating screen shows the same
                    // versions once the button is pressed.
                    mProgressCurrentVersion.setText(getString(R.string.current_version, currentVersionStr));
                    mProgressNewVersion.setText(getString(R.string.new_version, onlineVersion));
                } else if (currentVersion >= onlineVersion && !DittoPreferences.isForceUpgradeEnabled(getActivity())) {
                    //See whether we can update soft device.. If not, let's show no update available state..
                    if(isSoftDeviceUpdateAvailable()) {
                        LogHelper.logD(TAG, "Firmware is latest but , SD update available");
                        mViewFlipper.setDisplayedChild(CHILD_UPDATE_AVAILABLE);
                        mUpdateCurrentVersion.setText(getString(R.string.current_version, currentVersionStr));
                        mUpdateNewVersion.setText(getString(R.string.new_version, onlineVersion));
                        mProgressCurrentVersion.setText(getString(R.string.current_version, currentVersionStr));
                        mProgressNewVersion.setText(getString(R.string.new_version, onlineVersion));
                    } else {
                        mViewFlipper.setDisplayedChild(CHILD_NO_UPDATE);
                    }
                } else {
                    // For example, device "1.5" and file "1.6" gives 1.5 < 1.6, so the update is
                    // offered here. The same happens for any versions while force upgrade is
                    // enabled.
                    mViewFlipper.setDisplayedChild(CHILD_UPDATE_AVAILABLE);
                    mUpdateCurrentVersion.setText(getString(R.string.current_version, currentVersionStr));
                    mUpdateNewVersion.setText(getString(R.string.new_version, onlineVersion));

                    mProgressCurrentVersion.setText(getString(R.string.current_version, currentVersionStr));
                    mProgressNewVersion.setText(getString(R.string.new_version, onlineVersion));

                    // Stores the offered version. cleanup clears it again after a successful
                    // update.
                    DittoPreferences.setLastDownloadedFirmwareVersion(getActivity(),
                            Double.parseDouble(mFileDetails.fwVersion));
                }
            } catch (Exception e) {
                // A malformed version on either side shows no update, but still fills in the
                // current version label.
                mViewFlipper.setDisplayedChild(CHILD_NO_UPDATE);
                mCurrentVersion.setText(getString(R.string.current_version, currentVersionStr));
                mCurrentVersion.setText(getString(R.string.current_version, currentVersionStr));
                LogHelper.logD(TAG, "Exception while parsing the version " + e);
            }
        }
    }

    /**
     * Initialize {@link #mCurrentRequest} depending on what kind of Ditto device we are talking to.
     */
    public void initUpgradeRequest() {
        //First check whether we need a special firmware...
        if (DittoDevice.isSpecialUpdateNecessary() && !usingInternalFwFile()) {
            mCurrentRequest = new UpgradeRequest(getService().getConnectedDevice(), mFileDetails, UpgradeRequest.UpgradeRequestType.SPECIAL);
            mCurrentRequest.setBootloaderSpecialFile(UpgradeUtils.getUpdateSpecialFileDetails(getActivity()));
        } else {
            mCurrentRequest = new UpgradeRequest(getService().getConnectedDevice(), mFileDetails, UpgradeRequest.UpgradeRequestType.NORMAL);
        }
        // The soft device file is added on top of either request type.
        if(isSoftDeviceUpdateAvailable()) {
            mCurrentRequest.setFlashSoftdevice(UpgradeUtils.getUpdateSoftDeviceFileDetails(getActivity()));
        }
    }

    private boolean isSoftDeviceUpdateAvailable() {
        // Never true on the internal firmware path, so internal updates never flash the soft
        // device.
        return DittoDevice.isSoftDeviceUpdateNecessary(mFileDetails) && !usingInternalFwFile();
    }

    private boolean usingInternalFwFile() {
        // Only the key's presence counts. A resource id of 0 still selects this path, but
        // getFileDetailsFromResource then returns null.
        return getArguments().containsKey(UpdateFragment.EXTRA_ARG_UPGRADE_FW);
    }

    private UpgradeUtils.FileDetails getFileDetailsFromResource() {
        int resourceRaw = getFirmwareResource();
        // Bundle.getInt returns 0 when the key is absent or holds another type, and 0 is treated
        // as having no resource.
        return (resourceRaw==0) ? null : UpgradeUtils.getUpdateFileDetails(getActivity(), resourceRaw);
    }

    private void fetchUpdateData() {
        //Are we having network available?
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            LogHelper.logD(TAG, "No network available, return");
            mViewFlipper.setDisplayedChild(CHILD_NO_UPDATE);
            return;
        }
        //Is service not available?
        if (getService() == null) {
            // The fetch is deferred. addedServiceListener runs it once the service listener is
            // added.
            mFetchOnServiceConnected = true;
            return;
        }
        // While an upgrade is already running, it only shows a toast and leaves the current screen
        // unchanged.
        if (getService().isUpgradeInProgress()) {
            Toast.makeText(getActivity(), R.string.firmware_update_already_in_progress, Toast.LENGTH_SHORT).show();
            LogHelper.logD(TAG, "Firmware upgrade is already in progress..");
        } else {
            final DittoService service = getService();
            if (service != null) {
                FirmwareDetails serviceDetails = service.getFirmwareDetails();
                if (serviceDetails != null && serviceDetails.isValid()) {
                    // The result comes back through onUpdateFileDownloaded. Without firmware
                    // details, or with a record lacking its file name or version, there is no update.
                    DownloadFirmwareUtils.downloadUpdate(getActivity(), serviceDetails.getFilename(), String.valueOf(serviceDetails.getVersion()), this);
                } else {
                    mViewFlipper.setDisplayedChild(CHILD_NO_UPDATE);
                }
            }
        }
    }

    /**
     * Returns 0 when the key is absent.
     */
    private int getFirmwareResource() {
        return getArguments().getInt(EXTRA_ARG_UPGRADE_FW);
    }

    private final View.OnClickListener mStartUpdateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // No service, or an upgrade already running, shows the failure alert and the no-update
            // screen.
            if (getService() == null || getService().isUpgradeInProgress()) {
                UpdateUiUtils.showAlertMessageError(getActivity(), R.string.update_failure_message);
                mViewFlipper.setDisplayedChild(CHILD_NO_UPDATE);
                return;
            }
            if (mFileDetails == null) {
                //Show the error box!
                mViewFlipper.setDisplayedChild(CHILD_NO_UPDATE);
            } else {
                // When hasDittoConnected returns false, the screen falls back to no-update with a
                // toast, and no request is built.
                if (!hasDittoConnected()) {
                    mViewFlipper.setDisplayedChild(CHILD_NO_UPDATE);
                    Toast.makeText(getActivity(), R.string.there_is_no_connected_ditto, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The updating screen is shown and reset to 0% before the request starts, so the
                // first progress broadcasts land on the right view.
                mViewFlipper.setDisplayedChild(CHILD_UPDATING);
                mProgressLabel.setText(getString(R.string.ditto_progress, 0));
                initUpgradeRequest();
                // Only when the service accepts the request does it lock the back button, keep the
                // screen on and log the start event. The logged version is the text of the
                // displayed new-version label.
                if (getService().initializeUpgradeRequest(mCurrentRequest)) {
                    ActionBarUtils.enableBackButton((BaseActivity) getActivity(), false);
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    final Bundle bundle = new Bundle();
                    bundle.putString(DittoAnalytics.FIRMWARE_UPDATE_VERSION,
                            mUpdateNewVersion.getText().toString());
                    DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_BEGAN_FIRMWARE_UPDATE, bundle);
                } else {
                    // Cleared so the receiver stops remapping or filtering notifications for a
                    // request that never started.
                    mCurrentRequest = null;
                    UpdateUiUtils.showAlertMessageError(getActivity(), R.string.update_failure_message);
                    mViewFlipper.setDisplayedChild(CHILD_NO_UPDATE);
                }
            }
        }
    };

    private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            //Normal DFU progress notifications..
            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                // Progress defaults to 0, and part counts default to 1 when absent.
                int progressValue = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                final int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
                final int totalParts = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);
                if (mCurrentRequest != null) {
                    // Positive values are mapped through the request, which accounts for the
                    // blocks of a multi-block update.
                    if (progressValue > 0) {
                        progressValue = mCurrentRequest.getProgress(progressValue);
                    } else if (mCurrentRequest.getUpgradeBlockCount() > 1) {
                        //We are talking about special firmware
                        if (mCurrentRequest.isFinalUpgradeBlock()) {
                            //We need to ignore these edge cases, since we are uploading the application now..
                            if (progressValue != -7 && progressValue != -6) {
                                LogHelper.logD(TAG, "Ignore these notifications - special firmware " + progressValue);
                                return;
                            }
                        } else if(mCurrentRequest.isFirstUpgradeBlock()) {
                            //Hmm, here we need to ignore these kinda notifications, since we are uploading the bootloader now..
                            if(progressValue == -6 || progressValue == -5) {
                                LogHelper.logD(TAG, "Ignore these notifications - bootloader " + progressValue);
                                return;
                            }
                        } else {
                            //We shouldn't be getting anything here(second block)...
                            return;
                        }
                    }
                }
                // currentPart and totalParts are passed along but not used by updateProgressBar.
                updateProgressBar(progressValue, currentPart, totalParts, false);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                // The error code is routed like a progress value, so negative codes take the same
                // switch cases. For example, an error code of -7 shows the failure screen.
                int errorCode = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                updateProgressBar(errorCode, 0, 0, true);
            }
        }
    };

    private static IntentFilter makeDfuUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        // LOG broadcasts are registered, but onReceive matches neither branch for them, so they
        // are dropped.
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        return intentFilter;
    }

    private void updateProgressBar(int progressValue, int currentPart, int totalParts, boolean isInError) {
        switch (progressValue) {
            // -7 takes the failure path: failure screen, alert, and the keep-screen-on flag
            // cleared.
            case -7:
                showUpdateFailure();
                UpdateUiUtils.showAlertMessageError(getActivity(), R.string.update_failure_message);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            // -6 takes the success path: label at 100%, success state, downloaded files and stored
            // version removed, and the completion event logged.
            case -6:
                mProgressLabel.setText(getString(R.string.ditto_progress, 100));
                if (getActivity() != null) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                showUpdateSuccess();
                cleanup();
                Bundle bundle = new Bundle(1);
                bundle.putString(DittoAnalytics.FIRMWARE_UPDATE_VERSION,
                        mUpdateNewVersion.getText().toString());
                DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_COMPLETED_FIRMWARE_UPDATE, bundle);
                break;
            // These values leave the screen unchanged.
            case -5:
            case -4:
            case -3:
                break;
            case -2:
            case -1:
                // -2 and -1 show the indeterminate overlay, until a non-negative value hides it.
                mOverlappingProgress.setVisibility(View.VISIBLE);
                break;
            default:
                // Values below -7 also land here and are ignored. For example, 42 sets the label
                // to 42% and the progress fraction to 0.42.
                if (progressValue >= 0) {
                    //Real progress arrived, hide the over-lapping progress
                    mOverlappingProgress.setVisibility(View.GONE);
                    // An error broadcast with a non-negative code only hides the overlay and
                    // clears the keep-screen-on flag. It does not switch to the failure screen.
                    if(isInError) {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                    LogHelper.logD(TAG, "Update progress: " + progressValue);
                    mProgressLabel.setText(getString(R.string.ditto_progress, progressValue));
                    mProgress.setFraction(((float)progressValue) / 100);
                }
                break;
        }
    }

    /**
     * Removes the stored version and both downloaded files. File.delete returning false is
     * ignored, so files that are missing do no harm.
     */
    private void cleanup() {
        DittoPreferences.clearLastDownloadedFirmwareVersion(DittoApplication.getAppContext());
        new File(DownloadFirmwareUtils.getFirmwarePath(DittoApplication.getAppContext()),
                "dittoFirmwareFile.zip").delete();
        new File(DownloadFirmwareUtils.getFirmwarePath(DittoApplication.getAppContext()),
                "firmware_update.hex").delete();
    }

    private void showUpdateSuccess() {
        // The flipper is not changed here, so the updating screen stays at 100% until
        // reconnection. This flag makes onDeviceConnected schedule mSuccessTask.
        mIsUpdateDone = true;
        ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
        mProgress.setFraction(1F);
        Toast.makeText(getActivity(), R.string.ditto_update_success_waiting_connecting, Toast.LENGTH_LONG).show();
    }

    private void showUpdateFailure() {
        mViewFlipper.setDisplayedChild(CHILD_UPDATE_FAILED);
        ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume and unregistered on pause, so broadcasts sent while paused are
        // missed.
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
    }

    @Override
    public void onPause() {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.unregisterReceiver(mDfuUpdateReceiver);
        // Also releases keep-screen-on whenever the fragment pauses, even in the middle of an
        // update.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void isUpdateDataAvailable(UpgradeUtils.FileDetails fileDetails) {
    }

    @Override
    public boolean handleOnBackPressed() {
        boolean consumed = false;
        // Back is blocked while the service reports an upgrade in progress. When mIsRunning is
        // false, the press is not consumed.
        if (mIsRunning) {
            final DittoService service = getService();
            if(service != null && service.isUpgradeInProgress()) {
                Toast.makeText(getActivity(), R.string.please_wait_for_update, Toast.LENGTH_SHORT).show();
                consumed = true;
            } else {
                consumed = super.handleOnBackPressed();
            }
        }
        return consumed;
    }

    @Override
    public void onUpdateFileDownloaded(UpgradeUtils.FileDetails fileDetails) {
        // Download callback from fetchUpdateData. The getActivity check keeps it from touching
        // views after detach, and a null result means no update.
        if (getActivity() != null) {
            if (fileDetails == null) {
                mViewFlipper.setDisplayedChild(CHILD_NO_UPDATE);
            } else {
                setFileDetails(fileDetails);
            }
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device, Bundle extras) {
        super.onDeviceConnected(device, extras);
        //Connection happens after the update is complete..
        if (mIsUpdateDone) {
            mHandler.removeCallbacks(mSuccessTask);
            mHandler.postDelayed(mSuccessTask, UPDATE_RESTORE_SETTINGS_DELAY_MILLIS);
        } else if (usingInternalFwFile()) {
            UpgradeUtils.FileDetails details = getFileDetailsFromResource();
            if (details != null) {
                setFileDetails(details);
            }
        } else {
            fetchUpdateData();
        }
    }

    /**
     * @param device Connecting dev
     * @param extras Any addnl details
     */
    @Override
    public void onDeviceConnecting(BluetoothDevice device, Bundle extras) {
        super.onDeviceConnecting(device, extras);
    }

    @Override
    public void onDeviceUpgradeTimedout() {
        // A timeout shows the failure screen without an alert. An error broadcast shows the alert
        // as well.
        if (getActivity() != null) {
            showUpdateFailure();
            ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
        }
    }

    @Override
    public void onDeviceUpgradeFailureError() {
        if (getActivity() != null) {
            showUpdateFailure();
            UpdateUiUtils.showAlertMessageError(getActivity(), R.string.update_failure_message);
            ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
        }
    }

    @Override
    public void onUpdateStatusReceived(Bundle bundle) {
        // A missing key reads as false, so it is treated as a failure.
        boolean success = bundle.getBoolean(ServiceMessageConstants.KEY_DITTO_UPDATE_STATUS);
        if (success) {
            showUpdateSuccess();
        } else {
            showUpdateFailure();
        }
    }

    @Override
    public void addedServiceListener() {
        super.addedServiceListener();
        // Runs the fetch that fetchUpdateData deferred while no service was available.
        if (mFetchOnServiceConnected) {
            LogHelper.logD(TAG, "Fetching the update data");
            fetchUpdateData();
        }
    }

    /**
     * Task to show update success and re-enable the back button.
     */
    private final Runnable mSuccessTask = new Runnable() {
        @Override
        public void run() {
            // The activity can be gone by the time this runs after its delay, and then nothing is
            // shown.
            if (getActivity() != null) {
                UpdateUiUtils.showAlertMessageSuccess(getActivity(), R.string.update_success_message);
                ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
            }
        }
    };

    @Override
    protected int getBackBtnDrawable() {
        return R.drawable.back_button_hamburger;
    }
}
