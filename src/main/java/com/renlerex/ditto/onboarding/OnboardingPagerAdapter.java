/*
 * Supplies the onboarding pager with its fragments and its page count by delegating both to a
 * shared OnboardingManager, so the manager's flow decides which pages appear and in what order.
 */
package com.renlerex.ditto.onboarding;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * This pager adapter is an adapter for the OnboardingActivity's view pager
 */
public class OnboardingPagerAdapter extends FragmentStatePagerAdapter {
    private OnboardingManager mOnboardingMgr;

    /**
     * Constructor
     * @param fm
     */
    public OnboardingPagerAdapter(FragmentManager fm, OnboardingManager onboardMgr) {
        super(fm);
        mOnboardingMgr = onboardMgr;
    }

    @Override
    public Fragment getItem(int position) {
         // Null for a position outside the flow.
         return mOnboardingMgr.getFragment(position);
    }

    @Override
    public int getCount() {
        return mOnboardingMgr.getPageCount();
    }

}
