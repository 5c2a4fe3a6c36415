/*
 * Drives the onboarding firmware update screen. It takes the firmware file details from a raw
 * resource id passed in the arguments, or otherwise from DittoDevice. It shows the device and file
 * versions and switches a ViewFlipper between the checking, no-update, updating and failed
 * screens. Once the service listener is attached, it builds an UpgradeRequest, hands it to
 * DittoService, and disables back navigation and keeps the screen on while the upgrade runs.
 * Progress and error broadcasts arrive through a local receiver that is registered between
 * onResume and onPause, are filtered per upgrade block, and feed updateProgressBar; service
 * callbacks report final status, timeout and failure.
 */
package com.renlerex.ditto.onboarding.fragments;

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
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.service.ServiceMessageConstants;
import com.renlerex.ditto.ui.BaseActivity;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.utils.ActionBarUtils;
import com.renlerex.ditto.ui.utils.AlertUtils;
import com.renlerex.ditto.ui.utils.UpdateUiUtils;
import com.renlerex.ditto.ui.views.DittoProgressView;
import com.renlerex.ditto.upgrade.UpgradeRequest;
import com.renlerex.ditto.upgrade.UpgradeUtils;
import com.renlerex.ditto.utils.ConversionUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Fragment to display upgrade related elements
 */
public class OnboardingUpdateFragment extends BaseFragment {
    /**
     * Also returned by getName as this fragment's name.
     */
    private static final String TAG = OnboardingUpdateFragment.class.getSimpleName();

    /**
     * Extra argument to decide internal or external fw file. If it is set we will use this
     * resource's file as fw
     */
    public static final String EXTRA_ARG_UPGRADE_FW = "EXTRA_ARG_UPGRADE_FW";

    /**
     * getInstance looks up this tag so that a fragment the FragmentManager already holds is reused
     * instead of recreated.
     */
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_ONBOARDING_UPDATE";

    /**
     * 5 * 1000 = 5000 ms between the device reconnecting after a successful update and the success
     * dialog appearing.
     */
    private static final int UPDATE_RESTORE_SETTINGS_DELAY_MILLIS = 5 * 1000; // 5 seconds

    /**
     * Limits annotated ints to the child indexes below; with SOURCE retention this is a lint-time
     * check only and does nothing at runtime.
     */
    @IntDef({
            CHILD_CHECKING,
            CHILD_NO_UPDATE,
            CHILD_UPDATE_AVAILABLE,
            CHILD_UPDATING,
            CHILD_UPDATE_FAILED
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface UpdateScreen
    {
    }

    /**
     * These are positional indexes into the ViewFlipper's direct children, so the layout must
     * order its children to match: 0 checking, 1 no update, 2 update available, 3 updating, 4
     * failed.
     */
    private static final int CHILD_CHECKING = 0;
    private static final int CHILD_NO_UPDATE = 1;
    private static final int CHILD_UPDATE_AVAILABLE = 2;
    private static final int CHILD_UPDATING = 3;
    private static final int CHILD_UPDATE_FAILED = 4;

    /**
     * Used only to post and cancel mSuccessTask, so the delayed success dialog runs on the thread
     * that created the fragment.
     */
    private final Handler mHandler = new Handler();

    /**
     * UI references.
     */
    private ViewFlipper mViewFlipper;
    private TextView mCurrentVersion;
    private TextView mUpdateCurrentVersion;
    private TextView mUpdateNewVersion;
    private TextView mProgressLabel;
    private TextView mProgressCurrentVersion;
    private TextView mProgressNewVersion;
    private DittoProgressView mProgress;
    /**
     * Overlay that is shown for DFU states -1 and -2 and hidden again as soon as a non-negative
     * percentage arrives.
     */
    private View mOverlappingProgress;

    /**
     * The update button uses the same startUpdate that addedServiceListener calls without any
     * click.
     */
    private final View.OnClickListener mStartUpdateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startUpdate();
        }
    };

    /**
     * Current update request
     */
    private UpgradeRequest mCurrentRequest;

    /**
     * Instance of file details which contains updated version of file.
     */
    private UpgradeUtils.FileDetails mFileDetails;

    /**
     * Factory method to get an instance fragment of for this class
     *
     * @return An instance of this fragment
     */
    public static OnboardingUpdateFragment getInstance(
            FragmentManager fragmentManager, Bundle args) {

        // A null bundle is replaced so that usingInternalFwFile and getFirmwareResource can read
        // the arguments without a null check.
        if (args == null) {
            args = new Bundle();
        }

        // If a fragment with FRAGMENT_TAG already exists it is returned unchanged and the passed
        // args are ignored; only a new instance receives them.
        OnboardingUpdateFragment fragment =
                (OnboardingUpdateFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = newInstance(args);
        }
        return fragment;
    }

    private static OnboardingUpdateFragment newInstance(Bundle args) {
        OnboardingUpdateFragment fragment = new OnboardingUpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root of this layout must be a ViewFlipper, because onViewCreated casts the returned
        // view to one.
        return inflater.inflate(R.layout.fragment_update_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The root view is itself the flipper, so the CHILD_ indexes refer to its direct children.
        mViewFlipper = (ViewFlipper) view;

        // Check UI
        mCurrentVersion = view.findViewById(R.id.current_version);

        mUpdateCurrentVersion = view.findViewById(R.id.update_current_version);
        mUpdateNewVersion = view.findViewById(R.id.update_new_version);
        view.findViewById(R.id.update_button).setOnClickListener(mStartUpdateClickListener);

        // Update UI
        mProgressLabel = view.findViewById(R.id.progress_label);
        mProgressCurrentVersion = view.findViewById(R.id.progress_current_version);
        mProgressNewVersion = view.findViewById(R.id.progress_new_version);
        mProgress = view.findViewById(R.id.progress_indicator);
        mOverlappingProgress = view.findViewById(R.id.overlapping_progress);

        // Fills the version labels as soon as the views exist; addedServiceListener runs it again
        // before starting the update.
        showUpdate();
    }

    /**
     * Shows update or no update depending on if update is available or not.
     */
    private void showUpdate() {
        // We have a firmware resource provided via the arguments
        // This means we will use the firmware from that resource
        if (usingInternalFwFile()) {
            // When a resource key is present but yields no details, nothing is set and the
            // device-known update is not tried as a fallback.
            UpgradeUtils.FileDetails update = getFileDetailsFromResource();
            if (update != null) {
                setFileDetails(update);
            }
        } else {
            /*
             * We do not have specific firmware provided so we use the update known to the device.
              */
            UpgradeUtils.FileDetails update = DittoDevice.getUpdate();
            // With no details from either source, mFileDetails keeps its old value and the flipper
            // stays on its current child; a fresh ViewFlipper shows child 0, CHILD_CHECKING.
            if (update != null) {
                setFileDetails(update);
            }
        }
    }

    /**
     * Null input is ignored, so details chosen earlier are never cleared here.
     */
    private void setFileDetails(UpgradeUtils.FileDetails fileDetails) {
        if (fileDetails != null) {
            mFileDetails = fileDetails;
            setUpdateAvailableStatus();
        }
    }

    @Override
    public void addedServiceListener() {
        super.addedServiceListener();
        // showUpdate must run first so that mFileDetails is refreshed before startUpdate builds
        // the request from it.
        showUpdate();
        startUpdate();
    }

    private void setUpdateAvailableStatus() {
        if (mFileDetails != null) {
            try {
                // Labels and the displayed child change only when both version strings are
                // non-empty; otherwise the screen is left as it was.
                String currentVersionStr = DittoDevice.getDittoVersion();

                if (!TextUtils.isEmpty(currentVersionStr) &&
                        !TextUtils.isEmpty(mFileDetails.fwVersion)) {
                    // Stays 0.0 when parsing fails, so the new-version labels then show 0.0 while
                    // the current-version labels still show the raw device string.
                    double onlineVersion = 0.0;
                    try {
                        onlineVersion = ConversionUtils.stringToDouble(mFileDetails.fwVersion);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mCurrentVersion.setText(getString(R.string.current_version, currentVersionStr));
                    mUpdateCurrentVersion.setText(getString(R.string.current_version,
                            currentVersionStr));
                    mUpdateNewVersion.setText(getString(R.string.new_version, onlineVersion));

                    mProgressCurrentVersion.setText(getString(R.string.current_version,
                            currentVersionStr));
                    mProgressNewVersion.setText(getString(R.string.new_version, onlineVersion));

                    // isUpdateAvailable parses both versions again, independently of the parse
                    // above.
                    if (isUpdateAvailable()) {
                        mViewFlipper.setDisplayedChild(CHILD_UPDATING);
                    } else {
                        mViewFlipper.setDisplayedChild(CHILD_NO_UPDATE);
                    }
                }
            } catch (NumberFormatException e) {
                LogHelper.logD(TAG, "Exception while parsing the version");
            }
        }
    }

    public void initUpgradeRequest() {
        // A special request also carries the bootloader special file that UpgradeUtils loads from
        // the activity; a normal request carries only mFileDetails.
        if (DittoDevice.isSpecialUpdateNecessary()) {
            mCurrentRequest = new UpgradeRequest(getService().getConnectedDevice(), mFileDetails,
                    UpgradeRequest.UpgradeRequestType.SPECIAL);
            mCurrentRequest.setBootloaderSpecialFile(
                    UpgradeUtils.getUpdateSpecialFileDetails(getActivity()));
        } else {
            mCurrentRequest = new UpgradeRequest(getService().getConnectedDevice(), mFileDetails,
                    UpgradeRequest.UpgradeRequestType.NORMAL);
        }

        // Checked separately from the special case, so a special request can also carry the soft
        // device file.
        if (DittoDevice.isSoftDeviceUpdateNecessary(mFileDetails)) {
            mCurrentRequest.setFlashSoftdevice(
                    UpgradeUtils.getUpdateSoftDeviceFileDetails(getActivity()));
        }
    }

    /**
     * Any exception while parsing, such as an unparseable version, leaves the result false. For
     * example, if the device version parses to 1.2 and the file version to 1.3, then 1.2 >= 1.3 is
     * false and the result is true; for 1.3 and 1.3 it is false.
     */
    private boolean isUpdateAvailable() {
        boolean isUpdateAvailable = false;
        try {
            double currentVersion = ConversionUtils.stringToDouble(DittoDevice.getDittoVersion());
            double onlineVersion = ConversionUtils.stringToDouble(mFileDetails.fwVersion);

            isUpdateAvailable = !(currentVersion >= onlineVersion);

        } catch (Exception e) {
            LogHelper.logD(TAG, "Exception in isUpdateAvailable " + e);
        }

        return isUpdateAvailable;
    }

    /**
     * True whenever the key is present, even if its int is 0; getFileDetailsFromResource then
     * returns null.
     */
    private boolean usingInternalFwFile() {
        Bundle args = getArguments();
        return args.containsKey(EXTRA_ARG_UPGRADE_FW);
    }

    private UpgradeUtils.FileDetails getFileDetailsFromResource() {
        int resId = getFirmwareResource();
        // Bundle.getInt returns 0 for a missing key, and 0 is never a valid resource id, so 0
        // yields null rather than a lookup.
        return (resId == 0) ? null :
                UpgradeUtils.getUpdateFileDetails(getActivity(), resId);
    }

    private void startUpdate() {

        // Keeps a second request from being started while DittoService reports an upgrade in
        // progress, which matters because this runs both on click and on service attach.
        if (getService().isUpgradeInProgress()) {
            LogHelper.logD(TAG, "Upgrade is already in progress, do not start");
            Toast.makeText(getActivity(), "Firmware update already in progress, please wait..",
                    Toast.LENGTH_SHORT).show();
        } else {
            // The updating screen and a 0% label appear before the request is built, so they are
            // already showing even if the service then rejects the request.
            mViewFlipper.setDisplayedChild(CHILD_UPDATING);
            mProgressLabel.setText(getString(R.string.ditto_progress, 0));
            // Must come before initializeUpgradeRequest because it assigns mCurrentRequest, which
            // that call receives.
            initUpgradeRequest();

            if (getService().initializeUpgradeRequest(mCurrentRequest)) {
                // Remove back button
                ActionBarUtils.enableBackButton((BaseActivity) getActivity(), false);
                // This flag is cleared again on completion, abort, error broadcasts, timeout and
                // onPause.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                // On rejection, the alert's OK goes through mOkListener, which presses back on the
                // activity.
                UpdateUiUtils.showAlertMessageError(getActivity(),
                        R.string.update_failure_message, mOkListener);
            }
        }
    }

    private int getFirmwareResource() {
        Bundle args = getArguments();
        return args.getInt(EXTRA_ARG_UPGRADE_FW);
    }

    /**
     * The receiver acts on the progress and error actions in this filter.
     */
    private static IntentFilter makeDfuUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        return intentFilter;
    }

    /**
     * requestType carries either a DFU state (negative) or a percentage from 0 to 100; error marks
     * values that came from an error broadcast.
     */
    public void updateProgressBar(int requestType, int currentPart, int totalParts,
                                  boolean error) {
        // Negative values are DFU states, non-negative values are progress percentages
        switch (requestType) {
            // Completion leaves the flipper on the updating screen with a full bar; the success
            // dialog waits until the device reconnects, through onDeviceConnected.
            case -6: // completed
                mProgressLabel.setText(getString(R.string.ditto_progress, 100));
                if (getActivity() != null) {
                    getActivity().getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                showUpdateSuccess();
                break;
            case -5:
                break;
            case -2:
                // States -1 and -2 show the overlay; states -3, -4 and -5 leave the screen
                // unchanged.
                mOverlappingProgress.setVisibility(View.VISIBLE);
                break;
            case -7: // aborted
                // Switches to the failed child and re-enables back before the alert is shown.
                showUpdateFailure();
                UpdateUiUtils.showAlertMessageError(getActivity(),
                        R.string.update_failure_message);
                getActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case -4:
                break;
            case -3:
                break;
            case -1:
                mOverlappingProgress.setVisibility(View.VISIBLE);
                break;
            default:
                // For example, 42 sets the label to 42 and the bar fraction to 0.42f. A
                // non-negative error code only clears the keep-screen-on flag, and a negative
                // error code is handled by the matching state case above.
                if (requestType >= 0) {
                    mOverlappingProgress.setVisibility(View.GONE);
                    if (!error) {
                        LogHelper.logD(TAG, "Update progress: " + requestType);
                        mProgressLabel.setText(getString(R.string.ditto_progress, requestType));
                        mProgress.setFraction(((float) requestType) / 100);
                    } else {
                        getActivity().getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                break;
        }
    }

    /**
     * Set only by showUpdateSuccess and never reset here; onDeviceConnected uses it to decide
     * whether to schedule the success dialog.
     */
    private boolean mIsUpdateDone = false;

    private void showUpdateSuccess() {
        mIsUpdateDone = true;
        ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
        // A fraction of 1 fills the bar, even when the last percentage broadcast was below 100.
        mProgress.setFraction(1);
        Toast.makeText(getActivity(), R.string.ditto_update_success_waiting_connecting,
                Toast.LENGTH_LONG).show();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showUpdateFailure() {
        mViewFlipper.setDisplayedChild(CHILD_UPDATE_FAILED);
        // Re-enable the back button
        ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Receives broadcasts only while the fragment is resumed, because it is registered in onResume
     * and unregistered in onPause.
     */
    private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                // Defaults: progress 0 when the extra is missing, and part 1 of 1.
                int dataOrProgress =
                        intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);

                int currentPart =
                        intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
                int totalParts =
                        intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);

                // Without a current request, every value is passed to updateProgressBar unchanged.
                if (mCurrentRequest != null) {
                    // Positive percentages go through the request's getProgress before display,
                    // while zero and negative states go to the block filter below. Single-block
                    // requests skip the filter.
                    if (dataOrProgress > 0) {
                        // Set progress of current part
                        dataOrProgress = mCurrentRequest.getProgress(dataOrProgress);

                    } else {
                        // Multi zip file
                        if (mCurrentRequest.getUpgradeBlockCount() > 1) {
                            // For example, in a two-block request on the first block, -6 and -5
                            // are dropped so that finishing the first block does not look like
                            // overall success. On the final block only -6 and -7 pass. On any
                            // middle block, every non-positive value is dropped.
                            if (mCurrentRequest.isFinalUpgradeBlock()) {
                                // Only completion and abort of the final block are shown
                                if (dataOrProgress != -6 && dataOrProgress != -7) {
                                    // Ignore these notifications.
                                    LogHelper.logD(TAG,
                                            "Ignore these notifications - special firmware " +
                                                    dataOrProgress);
                                    return;
                                }
                            } else if (mCurrentRequest.isFirstUpgradeBlock()) {
                                // Completion and disconnect of the first block do not end the update
                                if (dataOrProgress == -6 || dataOrProgress == -5) {
                                    // Ignore these notifications.
                                    LogHelper.logD(TAG,
                                            "Ignore these notifications - bootloader " +
                                                    dataOrProgress);
                                    return;
                                }
                            } else {
                                // Ignore these notifications.
                                return;
                            }
                        }
                    }
                }

                // The value is either a filtered state or an adjusted percentage, and is always
                // reported with error false.
                updateProgressBar(dataOrProgress, currentPart, totalParts, false);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                int errorCode =
                        intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                // Error codes skip the block filter and reach updateProgressBar as requestType
                // with error true.
                updateProgressBar(errorCode, 0, 0, true);
            }
        }
    };

    /**
     * Runs 5000 ms after a reconnect, when the fragment may already be detached, hence the
     * activity check.
     */
    private final Runnable mSuccessTask = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
                UpdateUiUtils.showAlertMessageSuccess(getActivity(),
                        R.string.update_success_message, mOkListener);
            }
        }
    };

    /**
     * Shared by the success, rejection, timeout and failure alerts; OK leaves the screen by
     * pressing back on the activity.
     */
    private final AlertUtils.AlertDialogClickListener mOkListener =
            new AlertUtils.AlertDialogClickListener() {
                @Override
                public void onClick() {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            };

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();
        final LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(getActivity());
        // Pairs with the unregister in onPause, so broadcasts sent while the fragment is paused
        // are not received.
        broadcastManager.registerReceiver(mDfuUpdateReceiver,
                makeDfuUpdateIntentFilter());
    }

    @Override
    public void onPause() {
        final LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.unregisterReceiver(mDfuUpdateReceiver);

        // Lets the screen sleep once the user leaves, even if the upgrade continues in the
        // service.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public boolean handleOnBackPressed() {
        // mIsRunning comes from BaseFragment; when it is false this returns false without
        // delegating to super.
        if (mIsRunning) {
            DittoService service = getService();
            // A missing service counts as no upgrade in progress; otherwise true is returned to
            // consume the back press.
            if (service == null || !service.isUpgradeInProgress()) {
                return super.handleOnBackPressed();
            } else {
                Toast.makeText(getActivity(), "Please wait till the update is completed",
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onUpdateStatusReceived(Bundle brdcstData) {
        // Bundle.getBoolean returns false for a missing key, so an absent status is shown as a
        // failure.
        boolean status = brdcstData.getBoolean(ServiceMessageConstants.KEY_DITTO_UPDATE_STATUS);
        if (status) {
            showUpdateSuccess();
        } else {
            showUpdateFailure();
        }
    }

    @Override
    public void onDeviceSignal(BluetoothDevice deviceTag, Bundle brdcstData) {
        super.onDeviceSignal(deviceTag, brdcstData);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice connectedDevice, Bundle brdcstData) {
        super.onDeviceConnected(connectedDevice, brdcstData);
        if (mIsUpdateDone) {
            // Removing first means repeated connections restart the 5000 ms delay instead of
            // queuing several success dialogs.
            mHandler.removeCallbacks(mSuccessTask);
            mHandler.postDelayed(mSuccessTask, UPDATE_RESTORE_SETTINGS_DELAY_MILLIS);
        }
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice connectingDevice, Bundle brdcstData) {
        super.onDeviceConnecting(connectingDevice, brdcstData);
    }

    @Override
    public void onDeviceUpgradeTimedout() {
        // Unlike a failure error, a timeout leaves the flipper on its current screen and only adds
        // the alert.
        if (getActivity() != null) {
            UpdateUiUtils.showAlertMessageError(getActivity(), R.string.update_failure_message,
                    mOkListener);
            ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onDeviceUpgradeFailureError() {
        if (getActivity() != null) {
            // Switches to the failed child before the alert, whose OK then leaves the screen.
            showUpdateFailure();
            UpdateUiUtils.showAlertMessageError(getActivity(), R.string.update_failure_message,
                    mOkListener);
            ActionBarUtils.enableBackButton((BaseActivity) getActivity(), true);
        }
    }

    @Override
    protected int getBackBtnDrawable() {
        return R.drawable.back_button_hamburger;
    }
}
