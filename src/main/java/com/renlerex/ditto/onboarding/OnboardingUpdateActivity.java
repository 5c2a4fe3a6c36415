/*
 * Shows a single firmware update fragment, chosen on first creation from two boolean intent
 * extras. One extra picks the repair fragment over the onboarding one. The other passes the
 * bundled firmware resource id as an argument instead of passing no arguments. When the activity
 * is recreated with saved state, nothing is added and the restored fragment stays in place.
 */
package com.renlerex.ditto.onboarding;

import android.os.Bundle;

import com.renlerex.ditto.R;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.onboarding.fragments.OnboardingUpdateFragment;
import com.renlerex.ditto.ui.BaseActivity;
import com.renlerex.ditto.ui.fragment.RepairUpdateFragment;

/**
 * This activity is a wrapper for the onboarding update fragment.
 */
public class OnboardingUpdateActivity extends BaseActivity {
    private static final String TAG = OnboardingUpdateActivity.class.getSimpleName();

    /**
     * When true, RepairUpdateFragment is shown; otherwise OnboardingUpdateFragment is shown.
     */
    public static final String EXTRA_UPDATE_IS_REPAIR = "EXTRA_UPDATE_IS_REPAIR";
    /**
     * When true, the chosen fragment receives the raw resource id from getUpdateFileResource under
     * the EXTRA_ARG_UPGRADE_FW key.
     */
    public static final String EXTRA_USE_BUNDLED_RESOURCE = "EXTRA_USE_BUNDLED_RESOURCE";

    /**
     * Request code under which this activity is started for a firmware repair.
     */
    public static final int REQUEST_CODE_REPAIR_FIRMWARE = 101;

    @Override
    protected String getName() {
       return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
        // Skipped on restore, so the update fragment is not added a second time.
        if (savedInstanceState == null) {
            boolean isRepair = getIntent().getBooleanExtra(EXTRA_UPDATE_IS_REPAIR, false);
            // use the firmware bundled in the app resources
            if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_USE_BUNDLED_RESOURCE, false)) {
                LogHelper.logD(TAG, "Adding the update fragment in onboarding update activity with bundled update");
                Bundle args = new Bundle();
                args.putInt("EXTRA_ARG_UPGRADE_FW", getUpdateFileResource());
                if (isRepair) {
                    addFragment(RepairUpdateFragment.getInstance(getSupportFragmentManager(), args), false);
                } else {
                    addFragment(OnboardingUpdateFragment.getInstance(getSupportFragmentManager(), args), false);
                }
            } else {
                LogHelper.logD(TAG, "Adding the update fragment in onboarding update activity");
                if (isRepair) {
                    addFragment(RepairUpdateFragment.getInstance(getSupportFragmentManager(), null), false);
                } else {
                    addFragment(OnboardingUpdateFragment.getInstance(getSupportFragmentManager(), null), false);
                }
            }
        }
    }

    @Override
    protected int getContainerViewId() {
        return R.id.fragment_container;
    }

    /**
     * Gets the firmware file to use for the the firmware update.
     *
     * @return raw resource id of the bundled firmware
     */

    public static int getUpdateFileResource() {
        // Always this one raw resource, so every bundled update uses the same firmware file.
        return R.raw.ditto_fw_97;
    }
}
