/*
 * Runs a repair-type firmware upgrade of the device and shows its progress. During view setup it
 * picks a firmware file in one of two ways: from a raw resource id passed in the arguments, or by
 * fetching through the service. The fetch falls back to the bundled firmware when there is no
 * network, when the service has no valid firmware record, or when the download returns no file.
 * Any chosen file at once starts the upgrade through the service. DFU progress and error
 * broadcasts received between onResume and onPause drive updateProgressBar. While the service
 * reports an upgrade in progress, back presses are swallowed, and the success and failure paths
 * re-enable the back button.
 */
package com.renlerex.ditto.ui.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlerex.ditto.R;
import com.renlerex.ditto.connectivity.utils.ConnectivityBTUtils;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.service.ServiceMessageConstants;
import com.renlerex.ditto.ui.BaseActivity;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.utils.ActionBarUtils;
import com.renlerex.ditto.ui.utils.AlertUtils;
import com.renlerex.ditto.ui.utils.UpdateUiUtils;
import com.renlerex.ditto.upgrade.DownloadFirmwareUtils;
import com.renlerex.ditto.upgrade.FirmwareDetails;
import com.renlerex.ditto.upgrade.UpdateDataListener;
import com.renlerex.ditto.upgrade.UpgradeRequest;
import com.renlerex.ditto.upgrade.UpgradeUtils;
import com.renlerex.ditto.upgrade.UpgradeUtils.FileDetails;
import com.renlerex.ditto.utils.NetworkUtils;

public class RepairUpdateFragment extends BaseFragment implements UpdateDataListener {
    private static final String TAG = RepairUpdateFragment.class.getSimpleName();
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_UPDATE";

    /**
     * Argument key whose value is a raw resource id of a firmware file. Its mere presence selects
     * the internal-file path, and a value of 0 leads to no file and no upgrade.
     */
    public static final String EXTRA_ARG_UPGRADE_FW = "EXTRA_ARG_UPGRADE_FW";

    private TextView mInstalledTextView, mOnlineTextView,
            mProgressPercentTextView, mInstalledTextViewType, mFwUpdateStatus;

    /**
     * Built by initUpgradeRequest when an upgrade starts. The DFU receiver uses it to rescale
     * progress and filter block notifications; while it is null, raw progress values are shown
     * unchanged.
     */
    private UpgradeRequest mCurrentRequest;

    private Handler mHandler = new Handler();
    private ProgressBar mUploadProgressbar;
    private FileDetails mFileDetails;
    private ProgressBar mCircularProgressbar;
    /**
     * Set to true only in showUpdateSuccess.
     */
    private boolean mIsUpdateDone;

    /**
     * Set when fetchUpdateData runs before the service is available, so that addedServiceListener
     * repeats the fetch once the service listener is added.
     */
    private boolean mFetchOnServiceConnected = false;

    /**
     * Make a call to this API in order to get instance of {@link com.renlerex.ditto.ui.fragment.RepairUpdateFragment}
     *
     * @param supportFragmentManager instance of {@link android.support.v4.app.FragmentManager}
     * @param bundle Optional bundle object for arguments
     *
     * @return If a fragment with tag {@link #FRAGMENT_TAG} already exists in activity, returns the same otherwise creates a new one
     */
    public static RepairUpdateFragment getInstance(FragmentManager supportFragmentManager, Bundle bundle) {

        // Same null handling as in the other fragments: a fresh fragment always receives a Bundle
        // as its arguments.
        if (bundle == null) {
            bundle = new Bundle();
        }

        // An existing fragment under this tag is returned as is, and the bundle passed in is not
        // applied to it.
        RepairUpdateFragment fragment =
                (RepairUpdateFragment) supportFragmentManager.findFragmentByTag(FRAGMENT_TAG);

        if (fragment == null) {
            fragment = newInstance(bundle);
        }

        return fragment;
    }

    /**
     * A private instance creation method
     */
    private static RepairUpdateFragment newInstance(Bundle bundle) {
        RepairUpdateFragment fragment = new RepairUpdateFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ob_update_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initializeViews();
        mHandler = new Handler();
    }

    private void initializeViews() {
        mInstalledTextView = getView().findViewById(R.id.update_ditto_firmware_installed);
        mInstalledTextViewType = getView().findViewById(R.id.update_ditto_firmware_top_row);
        // The installed-version views start hidden; onDeviceSignal still writes the device version
        // into mInstalledTextView.
        mInstalledTextView.setVisibility(View.GONE);
        mInstalledTextViewType.setVisibility(View.GONE);
        mOnlineTextView = getView().findViewById(R.id.update_ditto_firmware_online);
        mProgressPercentTextView = getView().findViewById(R.id.update_ditto_upload_percent_text);
        mUploadProgressbar = getView().findViewById(R.id.update_ditto_upload_progress);
        mFwUpdateStatus = getView().findViewById(R.id.update_status);
        mCircularProgressbar = getView().findViewById(R.id.circular_progressbar);
        // The percentage label starts at 0 before any progress broadcast arrives.
        mProgressPercentTextView.setText(getString(R.string.update_ditto_upload_percent_text, 0));

        // Check for internal file first, then try to fetch firmware data
        if (usingInternalFwFile()) {
            FileDetails details = getFileDetailsFromResource();
            // A resource id of 0 gives null details, and then nothing else happens on this path:
            // no fetch and no upgrade.
            if (details != null) {
                setFileDetails(details);
            }
        } else {
            // This may only set mFetchOnServiceConnected if the service is not yet available.
            fetchUpdateData();
        }
    }

    private void setFileDetails(FileDetails details) {
        // Check for null object and update the views
        if (details != null) {
            // mFileDetails must be assigned before startUpdate, which refuses with a no-update
            // toast while it is null. Null details are ignored entirely.
            mFileDetails = details;
            setUpdateAvailableStatus();
            mOnlineTextView.setText(mFileDetails.getReadableVersion());

            // The upgrade starts as soon as a file is known, with no further confirmation step.
            startUpdate();
        }
    }

    @Override
    public void addedServiceListener() {
        super.addedServiceListener();
        // Completes a fetch that was deferred because getService() returned null when
        // fetchUpdateData first ran.
        if (mFetchOnServiceConnected) {
            LogHelper.logD(TAG, "Fetching the update data");
            fetchUpdateData();
        }
    }

    private void setUpdateAvailableStatus() {
        mFwUpdateStatus.setText(getString(R.string.ditto_update_available));
    }

    public void initUpgradeRequest() {
        // The request is always of type REPAIR and always carries the bootloader special file. The
        // soft device file is added only when DittoDevice reports that mFileDetails needs it.
        mCurrentRequest = new UpgradeRequest(null , mFileDetails , UpgradeRequest.UpgradeRequestType.REPAIR);
        mCurrentRequest.setBootloaderSpecialFile(UpgradeUtils.getUpdateSpecialFileDetails(getActivity()));
        if (DittoDevice.isSoftDeviceUpdateNecessary(mFileDetails)) {
            mCurrentRequest.setFlashSoftdevice(UpgradeUtils.getUpdateSoftDeviceFileDetails(getActivity()));
        }
    }

    private boolean usingInternalFwFile() {
        // Only the presence of the key is checked here; its value is read separately by
        // getFirmwareResource.
        return getArguments().containsKey(EXTRA_ARG_UPGRADE_FW);
    }

    private FileDetails getFileDetailsFromResource() {
        int resourceRaw = getFirmwareResource();
        // 0 stands for no resource. Bundle.getInt also returns 0 when the key is absent.
        return resourceRaw == 0 ? null : UpgradeUtils.getUpdateFileDetails(getActivity(), resourceRaw);
    }

    private void startUpdate() {
        // Without a service nothing happens and no toast is shown. The checks then run in order:
        // Bluetooth on, no upgrade already running, a file chosen. Each failed check shows a toast
        // and returns before any view changes.
        if (getService() != null) {
            if (!ConnectivityBTUtils.isBluetoothOn(getActivity())) {
                Toast.makeText(getActivity(), R.string.please_switch_on_bluetooth, Toast.LENGTH_SHORT).show();
                return;
            }
            if (getService().isUpgradeInProgress()) {
                Toast.makeText(getActivity(),
                        R.string.firmware_update_already_in_progress_please_wait,
                        Toast.LENGTH_SHORT).show();
                LogHelper.logD(TAG, "Firmware upgrade is already in progress..");
                return;
            }
            if (mFileDetails == null) {
                Toast.makeText(getActivity(), R.string.no_update_available, Toast.LENGTH_SHORT).show();
                return;
            }
            mProgressPercentTextView.setText(getString(R.string.update_ditto_upload_percent_text, 0));

            mCircularProgressbar.setVisibility(View.VISIBLE);
            mUploadProgressbar.setIndeterminate(true);
            mFwUpdateStatus.setText(getString(R.string.ditto_creating_upgrade_env));
            // The request is rebuilt from the current mFileDetails on every start and handed to
            // the service.
            initUpgradeRequest();
            getService().initializeUpgradeRequest(mCurrentRequest);

            // Back navigation stays disabled until a success, abort, timeout or failure handler
            // re-enables it.
            ActionBarUtils.enableBackButton((BaseActivity) getActivity(), false);
        }
    }

    /**
     * Fetches the firmware data from server
     */
    private void fetchUpdateData() {

        // With no service yet, the fetch is deferred to addedServiceListener instead of failing.
        if (getService() == null) {
            mFetchOnServiceConnected = true;
            return;
        }

        // Without a network the bundled firmware is used directly. In that case the in-progress
        // check happens later, inside startUpdate, not here.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            useBundledFw();
        } else if (getService().isUpgradeInProgress()) {
            Toast.makeText(getActivity(),
                    R.string.firmware_update_already_in_progress,
                    Toast.LENGTH_SHORT).show();
            LogHelper.logD(TAG,
                    "Firmware upgrade is already in progress..");
        } else {
            // The spinner and an indeterminate bar show while the download runs.
            mCircularProgressbar.setVisibility(View.VISIBLE);
            mUploadProgressbar.setIndeterminate(true);
            mFwUpdateStatus.setText(getString(R.string.update_ditto_upload_status_fetching));
            DittoService service = getService();
            if (service != null) {
                FirmwareDetails firmwareDetails = service.getFirmwareDetails();
                if (firmwareDetails == null || !firmwareDetails.isValid()) {
                    // No firmware record to download: the bundled firmware, as without a network.
                    useBundledFw();
                    return;
                }
                // The version is passed as a string. This fragment is the listener, so the result
                // comes back through onUpdateFileDownloaded.
                DownloadFirmwareUtils.downloadUpdate(getActivity(),
                        firmwareDetails.getFilename(),
                        String.valueOf(firmwareDetails.getVersion()),
                        this);
            }
        }
    }

    private int getFirmwareResource() {
        // Returns 0 when the key is missing.
        return getArguments().getInt(EXTRA_ARG_UPGRADE_FW);
    }

    /**
     * Handles DFU progress and error broadcasts. Progress values are either percentages (positive)
     * or negative status codes, which updateProgressBar turns into status text.
     */
    private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                // Missing part extras default to part 1 of 1, which gives the single-part
                // uploading text.
                final int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
                final int totalParts = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);
                int localProgress = progress;
                if (mCurrentRequest != null) {
                    // Positive values are passed through mCurrentRequest.getProgress before
                    // display. Zero and negative values are filtered only when the request has
                    // more than one upgrade block.
                    if (progress > 0) {
                        localProgress = mCurrentRequest.getProgress(progress);
                    } else {
                        // Example with three blocks: the first block's -6 and -5 are dropped; the
                        // final block passes only -7 and -6; a middle block drops every
                        // non-positive value, including 0. With a single block every value passes
                        // through.
                        if (mCurrentRequest.getUpgradeBlockCount() > 1) {
                            if (mCurrentRequest.isFinalUpgradeBlock()) {
                                // Only aborted (-7) and completed (-6) matter for the final block
                                if (progress != -7 &&
                                        progress != -6) {
                                    LogHelper.logD(TAG, "Ignore these notifications - special firmware " + progress);
                                    return;
                                }
                            } else if (mCurrentRequest.isFirstUpgradeBlock()) {
                                // Completed (-6) and disconnecting (-5) of the first block are not final
                                if ((progress == -6 ||
                                        progress == -5)) {
                                    LogHelper.logD(TAG, "Ignore these notifications - bootloader " + progress);
                                    return;
                                }
                            } else
                                return; // Ignore notifications for all other blocks here
                        }
                    }
                }
                // Reaching here with a value that was not filtered out, it is shown as a normal
                // progress update with the error flag false.
                updateProgressBar(localProgress, currentPart, totalParts, false);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                // The error code is sent as progress with error true. Codes matching a case still
                // change the status text; any other negative code is ignored. A non-negative code
                // only makes the bar determinate.
                final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                updateProgressBar(error, 0, 0, true);
            }
        }
    };

    private static IntentFilter makeDfuUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        return intentFilter;
    }

    public void updateProgressBar(final int progress, final int currentPart, final int totalParts,
                                  final boolean error) {

        // -7 (aborted) and -6 (completed) show the final failure or success state and an alert
        // whose OK button goes back. The cases below only update the status text and make the bar
        // indeterminate.
        switch (progress) {
            case -7:
                mFwUpdateStatus.setText(R.string.dfu_status_aborted);
                // showUpdateFailure replaces the aborted text just set with the timed-out text.
                showUpdateFailure();
                UpdateUiUtils.showAlertMessageError(getActivity(), R.string.update_failure_message, mOkListener);
                break;
            case -6:
                mFwUpdateStatus.setText(R.string.dfu_status_completed);
                // showUpdateSuccess replaces the completed text just set with the upload-complete
                // text and forces the bar to 100.
                showUpdateSuccess();
                UpdateUiUtils.showAlertMessageSuccess(getActivity(), R.string.update_success_message, mOkListener);
                break;

            case -5:
                mFwUpdateStatus.setText(R.string.dfu_status_disconnecting);
                break;
            case -3:
                mUploadProgressbar.setIndeterminate(true);
                mFwUpdateStatus.setText(R.string.dfu_status_switching_to_dfu);
                break;
            case -2:
                mUploadProgressbar.setIndeterminate(true);
                mFwUpdateStatus.setText(R.string.dfu_status_starting);
                break;
            case -4:
                mUploadProgressbar.setIndeterminate(true);
                mFwUpdateStatus.setText(R.string.dfu_status_validating);
                break;
            case -1:
                mUploadProgressbar.setIndeterminate(true);
                mFwUpdateStatus.setText(R.string.dfu_status_connecting);
                break;
            default:
                // Negative codes without a case are ignored. For errors with a non-negative code,
                // handling stops after the bar becomes determinate.
                if (progress < 0)
                    break;
                mUploadProgressbar.setIndeterminate(false);
                if (error)
                    break;
                mCircularProgressbar.setVisibility(View.VISIBLE);
                setProgressPercent(progress);
                // The text shows the part numbers only for multi-part uploads; with the default of
                // 1 total part, the plain uploading text is used.
                if (totalParts > 1) {
                    mFwUpdateStatus.setText(getString(R.string.dfu_status_uploading_part, currentPart, totalParts));
                } else {
                    mFwUpdateStatus.setText(R.string.dfu_status_uploading);
                }

                break;
        }
    }

    private void showUpdateSuccess() {
        mCircularProgressbar.setVisibility(View.GONE);
        // Success forces the bar and label to 100 percent, whatever the last progress broadcast
        // was, and re-enables back navigation.
        mIsUpdateDone = true;
        setProgressPercent(100);
        mFwUpdateStatus.setText(getString(R.string.update_ditto_upload_complete));
        ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
    }

    private void showUpdateFailure() {
        mCircularProgressbar.setVisibility(View.GONE);
        mUploadProgressbar.setIndeterminate(false);
        // Failure shows the timed-out text whatever the cause, then re-enables back navigation.
        mFwUpdateStatus.setText(getString(R.string.upgrade_timedout));
        ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
    }

    private void setProgressPercent(int progress) {
        // The bar is made determinate first, because an indeterminate ProgressBar does not display
        // its progress value.
        mUploadProgressbar.setIndeterminate(false);
        mUploadProgressbar.setProgress(progress);
        mProgressPercentTextView.setText(getString(R.string.update_ditto_upload_percent_text, progress));
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The receiver is local to the app and registered only while resumed. Broadcasts sent
        // while paused are not seen, so the views may not reflect them until a later update.
        broadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.unregisterReceiver(mDfuUpdateReceiver);
    }

    @Override
    public void isUpdateDataAvailable(FileDetails details) {

    }

    @Override
    public boolean handleOnBackPressed() {
        boolean fragmentHandled = false;
        // When mIsRunning is false, the press is reported as not handled.
        if (mIsRunning) {
            DittoService service = getService();
            // While the service reports an upgrade in progress, the press is consumed and only a
            // toast is shown, so the user cannot leave mid-upgrade.
            if (service != null && service.isUpgradeInProgress()) {
                Toast.makeText(getActivity(), R.string.please_wait_until_update_complete,
                        Toast.LENGTH_SHORT).show();
                fragmentHandled = true;
            } else {
                fragmentHandled = super.handleOnBackPressed();
            }
        }
        return fragmentHandled;
    }

    @Override
    public void onUpdateFileDownloaded(final FileDetails details) {
        // Results that arrive when the fragment has no activity are dropped.
        if (getActivity() != null) {
            if (details == null) {
                // No downloaded file - use the bundled firmware
                useBundledFw();
            } else {
                setFileDetails(details);
            }
        }
    }

    private void useBundledFw() {
        // The bundled firmware is marked as bundled and then goes through setFileDetails like any
        // other file, which starts the upgrade.
        final FileDetails details = UpgradeUtils.getUpdateFileDetails(getActivity(), R.raw.ditto_fw_97);
        details.setIsBundled(true);
        setFileDetails(details);
    }

    @Override
    public void onDeviceSignal(final BluetoothDevice device, final Bundle extraData) {
        super.onDeviceSignal(device, extraData);
        if (getActivity() != null) {
            // The device version is written even though this view was hidden in initializeViews.
            mInstalledTextView.setText(DittoDevice.getDittoVersion());
        }
    }

    @Override
    public void onDeviceConnected(final BluetoothDevice device, final Bundle extraData) {
        super.onDeviceConnected(device, extraData);
        if (mIsUpdateDone) {
        }
    }

    @Override
    public void onUpdateStatusReceived(final Bundle extraData) {
        // A missing status key reads as false and so shows the failure state.
        boolean wasUpdateSuccessful = extraData.getBoolean(ServiceMessageConstants.KEY_DITTO_UPDATE_STATUS);
        if (wasUpdateSuccessful) {
            showUpdateSuccess();
        } else {
            showUpdateFailure();
        }

    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device, Bundle extraData) {
        super.onDeviceConnecting(device, extraData);
    }

    @Override
    public void onDeviceUpgradeTimedout() {
        // On timeout the spinner is hidden, the error alert is shown and back navigation is
        // re-enabled, the same outcome as an aborted upload.
        if (getActivity() != null) {
            mUploadProgressbar.setIndeterminate(false);
            mCircularProgressbar.setVisibility(View.GONE);
            mFwUpdateStatus.setText(getString(R.string.upgrade_timedout));
            UpdateUiUtils.showAlertMessageError(getActivity(), R.string.update_failure_message, mOkListener);
            ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
        }
    }

    @Override
    public void onDeviceUpgradeFailureError() {
        // The error alert is shown and back navigation is re-enabled.
        if (getActivity() != null) {
            mUploadProgressbar.setIndeterminate(false);
            mFwUpdateStatus.setText(getString(R.string.upgrade_timedout));
            UpdateUiUtils.showAlertMessageError(getActivity(), R.string.update_failure_message, mOkListener);
            ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
        }
    }

    @Override
    protected int getBackBtnDrawable() {
            return R.drawable.back_button_hamburger;
    }

    /**
     * Used by the success and failure alerts: OK triggers the activity's back press, which goes
     * through handleOnBackPressed. The activity is checked because the alert can outlive it.
     */
    private final AlertUtils.AlertDialogClickListener mOkListener = new AlertUtils.AlertDialogClickListener() {
        @Override
        public void onClick() {

            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    };

}
