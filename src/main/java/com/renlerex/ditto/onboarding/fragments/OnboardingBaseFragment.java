/*
 * Holds what all onboarding pages share: the action bar is hidden, the host activity is kept as a
 * PageNavigator when it implements that interface, and each page must report its PageType.
 */
package com.renlerex.ditto.onboarding.fragments;

import android.app.Activity;

import com.renlerex.ditto.onboarding.OnboardingConstants;
import com.renlerex.ditto.onboarding.PageNavigator;
import com.renlerex.ditto.ui.BaseFragment;

public abstract class OnboardingBaseFragment extends BaseFragment {

    /**
     * Stays null when the host activity does not implement PageNavigator.
     */
    PageNavigator mPageNavigator;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof  PageNavigator) {
            mPageNavigator = (PageNavigator)activity;
        }
    }

    @Override
    protected boolean hideActionBar() {
        return true;
    }


    public abstract OnboardingConstants.PageType getPageType();

}
