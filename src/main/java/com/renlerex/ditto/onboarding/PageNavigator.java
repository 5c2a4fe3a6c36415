package com.renlerex.ditto.onboarding;

import com.renlerex.ditto.onboarding.OnboardingConstants.PageType;

/**
 * Defines screen navigation methods
 */
public interface PageNavigator {
    /**
     * Shows the next page
     * @return ret
     */
    boolean showNext();

    /**
     * Shows the previous page
     * @return ret
     */
    boolean showPrevious();

    /**
     * Returns the index of the current page
     * @return current page
     */
    int getCurrentIndex();

    /**
     * Sets the current page to pageType
     * @param pageType
     * @return ret
     */
    boolean setCurrentPage(PageType pageType);

    /**
     * This method can be used by the fragments to enable/disable
     * DittoViewPager's right swipe feature.
     * @param isEnable
     */
    void setRightSwipeEnabled(boolean isEnable);

    /**
     * same as setRightSwipeEnabled
     * @param isEnable
     */
    void setLeftSwipeEnabled(boolean isEnable);

}
