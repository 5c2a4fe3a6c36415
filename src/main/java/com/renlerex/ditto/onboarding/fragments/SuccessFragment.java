/*
 * Shows the final onboarding page, where one button marks onboarding as done, opens the home
 * screen and finishes the onboarding activity. Instances are reused through a FragmentManager tag,
 * in the same way as the other onboarding pages.
 */
package com.renlerex.ditto.onboarding.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renlerex.ditto.R;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.onboarding.OnboardingActivity;
import com.renlerex.ditto.onboarding.OnboardingConstants;
import com.renlerex.ditto.ui.utils.UiUtils;

/**
 * Last onboarding page; its button finishes onboarding and opens the home screen.
 */
public class SuccessFragment extends OnboardingBaseFragment implements View.OnClickListener {

    private static final String TAG = SuccessFragment.class.getSimpleName();
    /**
     * Looked up in getInstance so an existing fragment is returned instead of a duplicate.
     */
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_CONGRATULATION";

    /**
     * The extras are attached only when a new fragment is created; a fragment found by tag keeps
     * its own arguments.
     */
    public static SuccessFragment getInstance(FragmentManager fm, @Nullable Bundle extraData) {
        if (null == extraData) {
            extraData = new Bundle();
        }

        SuccessFragment fragment = (SuccessFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = newInstance(extraData);
        }
        return fragment;
    }

    private static SuccessFragment newInstance(Bundle extraData) {
        SuccessFragment fragment = new SuccessFragment();
        fragment.setArguments(extraData);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_fragment_success, container, false);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    /**
     * Views are wired here rather than in onCreateView, because getView() is set only after
     * onCreateView has returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        Button proceedButton = getView().findViewById(R.id.success_frag_button);
        proceedButton.setOnClickListener(this);
    }

    @Override
    public OnboardingConstants.PageType getPageType() {
        return OnboardingConstants.PageType.CONGRATULATIONS_PAGE;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.success_frag_button) {
            closeOnboarding((OnboardingActivity) getActivity());
        }
    }

    /**
     * Writes the done flag only when it is not already set. The home screen is started before this
     * activity finishes, so the user is not left without a screen in between.
     */
    public void closeOnboarding(OnboardingActivity parentActivity) {
        if (!DittoPreferences.isOnboardingDone(parentActivity)) {
            DittoPreferences.setOnboardingDone(parentActivity, true);
        }

        UiUtils.startHomeActivity(parentActivity);
        parentActivity.finish();
    }
}
