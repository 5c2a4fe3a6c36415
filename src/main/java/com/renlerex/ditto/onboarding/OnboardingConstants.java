package com.renlerex.ditto.onboarding;

import android.os.Bundle;

import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.onboarding.fragments.CheckForUpdatesFragment;
import com.renlerex.ditto.onboarding.fragments.EnableNotificationFragment;
import com.renlerex.ditto.onboarding.fragments.InstallBatteryFragment;
import com.renlerex.ditto.onboarding.fragments.OnboardingBaseFragment;
import com.renlerex.ditto.onboarding.fragments.SelectDeviceFragment;
import com.renlerex.ditto.onboarding.fragments.SuccessFragment;
import com.renlerex.ditto.onboarding.fragments.WelcomeFragment;
import com.renlerex.ditto.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Defines the page type for fragments in the onboarding flow
 */
public class OnboardingConstants {
    /**
     * Defines the onboarding page type for fragment
     */
    public enum PageType {
        // page 1
        WELCOME_PAGE,
        // page 2
        INSTALL_BATTERY_PAGE,
        // page 3
        SELECT_DEVICE_PAGE,
        //page 4
        CHECK_FOR_UPDATES,
        //page 5
        ENABLE_NOTIFICATION,
        // page 6
        CONGRATULATIONS_PAGE,
    }

    /**
     * This class defines the flow type for Onboarding
     */
    public enum FlowType {
        FIRST_LAUNCH_ONBOARDING_FLOW,
        SETTING_ONBOARDING
    }

    /**
     * This method defines the onboarding flow
     * @param flowType
     * @return a list of pageType defining the onboarding flow
     */
    public static ArrayList<PageType> getOnboardingFlow(FlowType flowType) {
        // The order of this list sets pager positions, since OnboardingManager maps a position to
        // a page type by indexing into it. The enum order plays no part.
        ArrayList<PageType> pageList = new ArrayList<>();
        switch(flowType) {
            // both flows share the same pages
            case FIRST_LAUNCH_ONBOARDING_FLOW:
            case SETTING_ONBOARDING:
                pageList.add(PageType.WELCOME_PAGE);
                pageList.add(PageType.INSTALL_BATTERY_PAGE);
                pageList.add(PageType.SELECT_DEVICE_PAGE);
                pageList.add(PageType.CHECK_FOR_UPDATES);
                pageList.add(PageType.ENABLE_NOTIFICATION);
                pageList.add(PageType.CONGRATULATIONS_PAGE);
                break;
            // A flow type not handled here yields an empty list, so the pager shows no pages.
            default:
                break;
        }
        return pageList;
    }

    /**
     * @param flowType
     * @return total number of pages for flowType
     */
    public static int getPageCount(FlowType flowType) {
        int count = 0;
        switch(flowType) {
            case FIRST_LAUNCH_ONBOARDING_FLOW:
            case SETTING_ONBOARDING:
                // The count is taken from the list itself, so the two always agree: six for both
                // current flows, zero for any unhandled type.
                count = getOnboardingFlow(flowType).size();
                break;
            default:
                break;
        }
        return count;
    }

    /**
     * Returns the fragment associated with page type
     * @param activity
     * @param pageType
     * @param args
     * @return onboarding fragment
     */
    public static OnboardingBaseFragment getOnboardingFragment(BaseActivity activity, PageType pageType, Bundle args) {
        // Stays null for a page type not handled below.
        OnboardingBaseFragment fragment = null;
        switch (pageType) {
            case WELCOME_PAGE:
                // Each fragment receives the args from OnboardingManager, which carry its page
                // position.
                fragment = WelcomeFragment.getInstance(activity.getSupportFragmentManager(), args);
                break;
            case INSTALL_BATTERY_PAGE:
                fragment = InstallBatteryFragment.getInstance(activity.getSupportFragmentManager(), args);
                break;
            case SELECT_DEVICE_PAGE:
                fragment = SelectDeviceFragment.getInstance(activity.getSupportFragmentManager(), args);
                break;
            case CHECK_FOR_UPDATES:
                fragment = CheckForUpdatesFragment.getInstance(activity.getSupportFragmentManager(), args);
                break;
            case ENABLE_NOTIFICATION:
                fragment = EnableNotificationFragment.getInstance(activity.getSupportFragmentManager(), args);
                break;
            case CONGRATULATIONS_PAGE:
                // This is logged every time this fragment is requested, including from
                // OnboardingActivity.onPageSelected. It is not limited to once per finished flow.
                DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_COMPLETED_ONBOARDING);
                fragment = SuccessFragment.getInstance(activity.getSupportFragmentManager(), args);
                break;
            default:
                break;
        }
        return fragment;
    }
}
