/*
 * Runs the onboarding page that compares the connected device's firmware version with an available
 * update and lets the user update, skip or continue. When the page becomes visible it asks the
 * service to fetch update data, unless DittoDevice already holds an update, and
 * mIsUpdateDataFetching stays true until onDeviceUpgradeRequestComplete clears it.
 * showUpdateDetails is the one redraw routine, called from lifecycle, visibility and device
 * callbacks. It picks downloaded or bundled file details and sets the buttons and text from them.
 * Tapping Update starts the update activity at once if a device is connected; otherwise it waits
 * five seconds, checks again, and either starts the update or goes back one page.
 */
package com.renlerex.ditto.onboarding.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlerex.ditto.R;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.onboarding.OnboardingConstants;
import com.renlerex.ditto.onboarding.OnboardingUpdateActivity;
import com.renlerex.ditto.upgrade.UpgradeUtils;

public class CheckForUpdatesFragment extends OnboardingBaseFragment implements View.OnClickListener {

    /**
     * Used as the log tag and returned as the page name.
     */
    private final static String TAG = CheckForUpdatesFragment.class.getSimpleName();

    /**
     * getInstance reuses any fragment the manager already holds under this tag.
     */
    private final static String FRAGMENT_TAG = "FRAGMENT_TAG_CHECK_FOR_UPDATE";

    private ProgressBar mProgressBar;

    private TextView mUpdateStateText;

    private Button mUpdateButton;

    private Button mSkipButton;

    private Button mNextButton;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. It
     * is used only for the delayed connection check.
     */
    private Handler mDelayedHandler = new Handler();

    /**
     * Null until showUpdateDetails first reaches its non-waiting branch. Read by getUpdateDetails
     * for the offered version and by startUpgrade for the bundled flag.
     */
    private UpgradeUtils.FileDetails mCurrentFileDetails;

    /**
     * True from the fetch request until onDeviceUpgradeRequestComplete. While true,
     * showUpdateDetails keeps every action button hidden.
     */
    private boolean mIsUpdateDataFetching = false;

    /**
     * A null bundle becomes an empty one. When a fragment is found under the tag, the given
     * arguments are ignored and the existing instance is returned unchanged.
     */
    public static CheckForUpdatesFragment getInstance(FragmentManager fragmentManager, Bundle arguments) {
        if (arguments == null) arguments = new Bundle();
        CheckForUpdatesFragment fragment = (CheckForUpdatesFragment)
                fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = newInstance(arguments);
        }
        return fragment;
    }

    private static CheckForUpdatesFragment newInstance(Bundle arguments) {
        CheckForUpdatesFragment instance = new CheckForUpdatesFragment();
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container attaches the returned view itself.
        return inflater.inflate(R.layout.onboarding_check_for_updates, container, false);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first: showUpdateDetails only checks getView() and then uses the
        // button and text fields that initViews assigns.
        initViews();
        showUpdateDetails();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on return, for example after the update activity, since device state may have
        // changed while paused.
        showUpdateDetails();
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        // Becoming visible shows the progress bar and starts a fetch if none is cached, then
        // redraws for the current state. The pager can mark the page visible before its view
        // exists; the progress bar is then left to initViews and the layout.
        if (isFragmentVisible) {
            if (getView() != null) {
                showProgressBar();
            }
            getUpdateData();
            showUpdateDetails();
        }
    }

    /**
     * Does nothing without a service, and skips the fetch when DittoDevice already holds an
     * update, so the flag stays false in that case.
     */
    private void getUpdateData() {
        if (getService() != null) {
            if (DittoDevice.getUpdate() == null) {
                mIsUpdateDataFetching = true;
                getService().fetchUpdateData();
            } else {
                LogHelper.logD(TAG, "Already got the update data");
            }
        }
    }

    private void showUpdateDetails() {
        if (getView() != null) {
            // Waiting state, while a fetch is running or the device version is still unknown.
            // Next, Update and Skip are all hidden and the text shows placeholders. The progress
            // bar is left as it is.
            if (mIsUpdateDataFetching || TextUtils.isEmpty(DittoDevice.getDittoVersion())) {
                disableNextButton();
                mUpdateButton.setVisibility(View.GONE);
                mSkipButton.setVisibility(View.GONE);
                mUpdateStateText.setText(getUpdateDetails());
            } else {
                // From here the state is known, so the spinner is hidden before any branch.
                hideProgressBar();
                if (DittoDevice.getUpdate() == null) {
                    LogHelper.logD(TAG, "Get update returned null, using local resource details");
                    // With no downloaded update, details come from the firmware bundled as a raw
                    // resource. Marking them bundled makes startUpgrade tell the update activity
                    // to use that resource.
                    mCurrentFileDetails = UpgradeUtils.getUpdateFileDetails(getActivity(), R.raw.ditto_fw_97);
                    mCurrentFileDetails.setIsBundled(true);
                } else {
                    LogHelper.logD(TAG, "Using downloaded file details for update");
                    mCurrentFileDetails = DittoDevice.getUpdate();
                }
                // When an update is available, Next is hidden so the user must update or skip.
                // Skip is hidden as well when a special update is required, leaving Update as the
                // only way forward.
                if (UpgradeUtils.isUpdateAvailable(mCurrentFileDetails)) {
                    disableNextButton();
                    mUpdateButton.setVisibility(View.VISIBLE);
                    if (DittoDevice.isSpecialUpdateNecessary()) {
                        mSkipButton.setVisibility(View.GONE);
                        mUpdateStateText.setText(getUpdateDetails() + getString(R.string.ob_update_firmware_available));
                    } else {
                        mSkipButton.setVisibility(View.VISIBLE);
                        mUpdateStateText.setText(getUpdateDetails() + getString(R.string.ob_update_skip_firmware_optional));
                    }
                } else {
                    enableNextButton();
                    mSkipButton.setVisibility(View.GONE);
                    // With the force-upgrade preference on, Update stays visible even when the
                    // firmware is already the latest.
                    if (DittoPreferences.isForceUpgradeEnabled(getActivity())) {
                        mUpdateButton.setVisibility(View.VISIBLE);
                    } else {
                        mUpdateButton.setVisibility(View.GONE);
                    }
                    mUpdateStateText.setText(getUpdateDetails() + getString(R.string.ob_update_firmware_is_latest));
                }
            }
        }
    }

    /**
     * Fills the ob_update_details format with two values, the device version and the offered
     * version. Each falls back to the ob_fetching_update string. Example: mid-fetch with an empty
     * device version, both slots show that placeholder.
     */
    private String getUpdateDetails() {
        String readableVersion = "";
        if (TextUtils.isEmpty(DittoDevice.getDittoVersion())) {
            readableVersion = getString(R.string.ob_fetching_update);
        } else {
            readableVersion = DittoDevice.getDittoVersion();
        }

        String updateAvailable = "";
        if (mIsUpdateDataFetching || mCurrentFileDetails == null) {
            updateAvailable = getString(R.string.ob_fetching_update);
        } else {
            if (TextUtils.isEmpty(mCurrentFileDetails.getReadableVersion())) {
                updateAvailable = getString(R.string.ob_fetching_update);
            } else {
                updateAvailable = mCurrentFileDetails.getReadableVersion();
            }
        }

        return String.format(getString(R.string.ob_update_details), readableVersion, updateAvailable);
    }

    /**
     * Next is shown or removed rather than disabled; GONE also frees its layout space.
     */
    private void enableNextButton() {
        mNextButton.setVisibility(View.VISIBLE);
    }

    private void disableNextButton() {
        mNextButton.setVisibility(View.GONE);
    }


    /**
     * Needs the inflated view. Update, Next and Skip all route to onClick.
     */
    private void initViews() {
        mProgressBar = getView().findViewById(R.id.sel_dev_frag_progressbar);
        mUpdateButton = getView().findViewById(R.id.update_firmware_button);
        mUpdateButton.setOnClickListener(this);
        mNextButton = getView().findViewById(R.id.continue_button);
        mNextButton.setOnClickListener(this);
        mSkipButton = getView().findViewById(R.id.skip_firmware_update_button);
        mSkipButton.setOnClickListener(this);
        mUpdateStateText = getView().findViewById(R.id.check_for_update_state);
    }

    /**
     * Runs after the five-second wait. The getActivity check skips all work if the fragment was
     * detached in the meantime.
     */
    private Runnable mValidateConnectionTask = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                hideProgressBar();
                if (hasDittoConnected()) {
                    startUpgrade();
                } else {
                    Toast.makeText(getActivity(), "There is no device connected", Toast.LENGTH_SHORT).show();
                    LogHelper.logD(TAG, "After waiting: Ditto is no connected ditto to upgrade");
                    if (mPageNavigator != null) {
                        mPageNavigator.showPrevious();
                    }
                }
            }
        }
    };


    @Override
    public OnboardingConstants.PageType getPageType() {
        return OnboardingConstants.PageType.CHECK_FOR_UPDATES;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update_firmware_button) {
            handleUpdateButtonClick();
        } else if (v.getId() == R.id.continue_button || v.getId() == R.id.skip_firmware_update_button) {
            continueNextScreen();
        }
    }

    private void continueNextScreen() {
        if (mPageNavigator != null) {
            mPageNavigator.showNext();
        }
    }

    private void handleUpdateButtonClick() {
        // Removing the pending check first means repeated taps never queue several checks; each
        // tap restarts the wait.
        mDelayedHandler.removeCallbacks(mValidateConnectionTask);
        if (hasDittoConnected()) {
            startUpgrade();
            hideProgressBar();
        } else {
            showProgressBar();
            // 5 * 1000 = 5000 ms before the connection is checked again.
            mDelayedHandler.postDelayed(mValidateConnectionTask, 5 * 1000);
        }
    }

    private void startUpgrade() {
        Intent intent = new Intent(getActivity(), OnboardingUpdateActivity.class);
        // The extra is added only when the bundled fallback was chosen, so downloaded details
        // leave it unset.
        if (mCurrentFileDetails != null && mCurrentFileDetails.isBundled()) {
            intent.putExtra(OnboardingUpdateActivity.EXTRA_USE_BUNDLED_RESOURCE, true);
        }
        startActivity(intent);
    }

    @Override
    public void onDeviceSignal(BluetoothDevice device, Bundle data) {
        super.onDeviceSignal(device, data);
        // Device signals can change the reported version, so the page redraws, for example leaving
        // the waiting state once a version arrives.
        showUpdateDetails();
    }

    @Override
    public void onDeviceUpgradeRequestComplete() {
        super.onDeviceUpgradeRequestComplete();
        // Clearing the flag before redrawing lets showUpdateDetails leave its waiting branch.
        mIsUpdateDataFetching = false;
        showUpdateDetails();
    }

    /**
     * Both progress helpers need initViews to have run; mProgressBar is null before that.
     */
    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }
}
