package com.renlerex.ditto.onboarding;

import android.os.Bundle;

import com.renlerex.ditto.onboarding.OnboardingConstants.FlowType;
import com.renlerex.ditto.onboarding.OnboardingConstants.PageType;
import com.renlerex.ditto.onboarding.fragments.OnboardingBaseFragment;
import com.renlerex.ditto.ui.BaseActivity;

import java.util.ArrayList;

/**
 * This class is responsible to manage onboarding flows and fragments
 */
public class OnboardingManager {
    // key for page position
    public static final String EXTRA_POSITION = "com.renlerex.ditto.onboarding.PAGE_POSITION";
    private BaseActivity mActivity;
    // The flow type defines the onboarding pages
    private FlowType mFlowType;
    // The page type defines the page we are currently at
    private PageType mCurrentPageType;
    // pages in the flow
    private ArrayList<PageType> mPages;
    // page count
    private int mTotalPagesCount;

    /**
     * Constructor
     * @param activity
     * @param flowType
     */
    public OnboardingManager(BaseActivity activity, FlowType flowType) {
        mActivity = activity;
        init(flowType);
    }

    private void init(FlowType flowType) {
        mFlowType = flowType;
        mPages = OnboardingConstants.getOnboardingFlow(flowType);
        // Computed once at construction. init is only called from the constructor, so mPages and
        // this count stay in step.
        mTotalPagesCount = OnboardingConstants.getPageCount(flowType);
    }

    /**
     * Returns number of pages in the flow
     * @return number of pages
     */
    public int getPageCount() {
        return mTotalPagesCount;
    }

    /**
     * Set current page type
     */
    public void setCurrentPageType(PageType currentPageType) {
        // Stays null until the first onPageSelected call sets it.
        mCurrentPageType = currentPageType;
    }

    /**
     * Returns the current page type
     * @return current page type
     */
    public PageType getCurrentPageType() {
        return mCurrentPageType;
    }

    /**
     * Returns the onboarding fragment at position
     * @param position
     * @return onboarding fragment
     */
    public OnboardingBaseFragment getFragment(int position) {
        OnboardingBaseFragment fragment = null;
        // The position goes into the args before the range check, but out-of-range positions never
        // use them.
        Bundle args = new Bundle();
        args.putInt(EXTRA_POSITION, position);
        // Out-of-range positions, such as -1 or 6 with six pages, return null.
        if (isValid(position)) {
            fragment = OnboardingConstants.getOnboardingFragment(mActivity, mPages.get(position), args);
        }
        return fragment;
    }

    /**
     * Returns page position for page type
     * @param pageType
     * @return -1 if pageType doesn't exist in the flow
     */
    public int getPositionForPageType(PageType pageType) {
        // Gives the first occurrence. Page types are unique in both current flows.
        return (mPages.contains(pageType)) ? mPages.indexOf(pageType) : -1;
    }

    private boolean isValid(int position) {
        return  (position >= 0) && (position < getPageCount());
    }
}
