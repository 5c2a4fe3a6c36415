/*
 * Hosts the onboarding pages in a view pager whose pages come from an OnboardingManager built for
 * the flow type read from the launching intent. The adapter asks that same manager for each
 * position's fragment. When a page change is reported, the activity writes the selected page's
 * type back into the manager. Fragments move through the flow with the PageNavigator methods,
 * which step the pager, jump to a page type or toggle swiping, and both swipe directions start
 * disabled. A back press steps back a page where allowed and leaves the activity only from the
 * first page.
 */
package com.renlerex.ditto.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.onboarding.OnboardingConstants.FlowType;
import com.renlerex.ditto.onboarding.OnboardingConstants.PageType;
import com.renlerex.ditto.onboarding.fragments.OnboardingBaseFragment;
import com.renlerex.ditto.onboarding.widgets.DittoViewPager;
import com.renlerex.ditto.onboarding.widgets.DittoViewPagerIndicator;
import com.renlerex.ditto.ui.BaseActivity;

/**
 * <p> This activity starts the onboarding process and acts as a container for
 * all the onboarding pages
 */
public class OnboardingActivity extends BaseActivity implements ViewPager.OnPageChangeListener, PageNavigator {
    private static final String TAG = OnboardingActivity.class.getSimpleName();
    /**
     * Intent extra key for a serializable FlowType; when it is absent or null,
     * FIRST_LAUNCH_ONBOARDING_FLOW is used.
     */
    public static String EXTRA_ONBOARDING_FLOW_TYPE = "EXTRA_ONBOARDING_FLOW_TYPE";
    private OnboardingPagerAdapter mAdapter;
    private DittoViewPager mViewPager;
    /**
     * Shared with the adapter, so the activity and the pager see the same page list and current
     * page type.
     */
    private OnboardingManager mOnboardMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_BEGAN_ONBOARDING);
        setContentView(R.layout.onboarding_main_activity);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
        initViews();
    }

    @Override
    public boolean hasActionBar() {
        return false;
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    protected void onBindService() {
        super.onBindService();
        // In the settings flow, the service's devices are disconnected as soon as it is bound.
        if (getOnboardingFlowType().equals(FlowType.SETTING_ONBOARDING)) {
            mDittoService.disconnectDevices();
        }
    }

    /**
     * Left empty, so this activity takes no action for this callback.
     */
    @Override
    protected void onNoDeviceConnected() {
    }

    /*
     * Initialise views
     */
    private void initViews() {
        mViewPager = (DittoViewPager) findViewById(R.id.onboarding_viewpager);
        // Runs before the indicator is attached, so the pager already has its adapter when
        // setViewPager is called.
        setupViewPager();

        // page indicator
        DittoViewPagerIndicator viewPagerIndicator = (DittoViewPagerIndicator) findViewById(R.id.onboarding_page_indicator);
        viewPagerIndicator.setViewPager(mViewPager);
        // The listener is registered on the indicator, not on the pager, so page changes reach
        // onPageSelected through it.
        viewPagerIndicator.setOnPageChangeListener(this);
    }

    /*
     * Set up the view pager with adapter
     */
    private void setupViewPager() {
        // set up the onboarding pages adapter
        mOnboardMgr = new OnboardingManager(this, getOnboardingFlowType());
        mAdapter = new OnboardingPagerAdapter(getSupportFragmentManager(), mOnboardMgr);
        mViewPager.setAdapter(mAdapter);
        // Both directions start off, so pages move only through PageNavigator calls until a
        // fragment enables swiping.
        mViewPager.setLeftSwipeEnabled(false);
        mViewPager.setRightSwipeEnabled(false);
    }

    /*
     * Get onboarding flow type - should be passed in as an extra
     * if it's not defined in intent, we will assume we are using FIRST_LAUNCH_ONBOARDING_FLOW
     */
    private FlowType getOnboardingFlowType() {
        FlowType flowType;
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // Null when the key is missing, which falls through to the default flow below.
            flowType = (FlowType) bundle.getSerializable(EXTRA_ONBOARDING_FLOW_TYPE);
            if (flowType != null) {
                return flowType;
            }
        }
        return FlowType.FIRST_LAUNCH_ONBOARDING_FLOW;
    }

    @Override
    public boolean showNext() {
        boolean ret = false;
        if (mViewPager != null) {
            int currentIndex = mViewPager.getCurrentItem();
            // With the six-page flow, index 5 returns false and leaves the pager put, while index
            // 4 moves to 5.
            if (currentIndex != mAdapter.getCount() - 1) {
                mViewPager.setCurrentItem(currentIndex + 1, true);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean showPrevious() {
        boolean ret = false;
        if (mViewPager != null) {
            int currentIndex = mViewPager.getCurrentItem();
            // Index 0 returns false, which onBackPressed relies on to fall back to the default
            // back behaviour.
            if (currentIndex >= 1) {
                mViewPager.setCurrentItem(currentIndex - 1, true);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public int getCurrentIndex() {
        return mViewPager.getCurrentItem();
    }

    @Override
    public boolean setCurrentPage(PageType pageType) {
        boolean ret = false;
        int index = mOnboardMgr.getPositionForPageType(pageType);
        // An index of -1 means the page type is not in this flow, so the pager stays put and false
        // is returned.
        if (index != -1) {
            mViewPager.setCurrentItem(index, true);
            ret = true;
        }
        return ret;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // This goes through OnboardingConstants.getOnboardingFragment, so selecting the
        // congratulations page also logs the completed-onboarding analytics event from here.
        Fragment frag = mAdapter.getItem(position);
        if (frag instanceof OnboardingBaseFragment) {
            mOnboardMgr.setCurrentPageType(((OnboardingBaseFragment) frag).getPageType());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    /**
     * PageNavigator, this method can be used by the fragments to enable/disable
     * DittoViewPager's right swipe feature.
     * @param isEnable
     */
    @Override
    public void setRightSwipeEnabled(boolean isEnable) {
        if (mViewPager != null) {
            mViewPager.setRightSwipeEnabled(isEnable);
        }
    }

    /**
     * PageNavigator, same as setRightSwipeEnabled
     * @param isEnable
     */
    @Override
    public void setLeftSwipeEnabled(boolean isEnable) {
        if (mViewPager != null) {
            mViewPager.setLeftSwipeEnabled(isEnable);
        }
    }


    @Override
    public void onBackPressed() {
        // When left swipe is off, back is ignored on every page but the first. Example: at index 3
        // nothing happens, while at index 0 the else branch runs.
        if (!mViewPager.isLeftSwipeEnabled() && getCurrentIndex() != 0) {
            LogHelper.logD(TAG, "left swipe is disabled, do nothing");
        } else {
            // showPrevious returns false only at index 0, and only then is the activity closed by
            // the default handling.
            if (!showPrevious()) {
                super.onBackPressed();
            }
        }
    }
}
