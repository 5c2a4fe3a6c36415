package com.renlerex.ditto.ui;

import android.os.Bundle;

import com.renlerex.ditto.R;
import com.renlerex.ditto.ui.fragment.DittoSettingFragment;

/**
 * Settings screen, opened from the home screen's menu button. It hosts DittoSettingFragment and
 * the screens that fragment switches to, in the home layout's fragment container.
 */
public class DittoSettingActivity extends BaseActivity {

    private static final String TAG = DittoSettingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
        // As in HomeActivity, a recreated activity gets its fragment back from the fragment
        // manager, so it is added only on first creation.
        if (savedInstanceState == null) {
            addFragment(DittoSettingFragment.getInstance(getSupportFragmentManager(), null), false);
        }
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    protected int getContainerViewId() {
        return R.id.fragment_container;
    }
}
