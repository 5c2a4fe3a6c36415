/*
 * Runs the onboarding page that asks the user to grant the app notification-listener access. The
 * button opens the system access page and marks it as launched. On each later onResume, and
 * whenever the page becomes visible while attached, checkForNext reads the
 * enabled_notification_listeners secure setting. If the app's package name appears in it, the
 * pager advances after 400 ms.
 */
package com.renlerex.ditto.onboarding.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlerex.ditto.R;
import com.renlerex.ditto.onboarding.OnboardingConstants;
import com.renlerex.ditto.ui.BaseActivity;
import com.renlerex.ditto.ui.utils.UiUtils;

public class EnableNotificationFragment extends OnboardingBaseFragment implements View.OnClickListener {

    private final static String TAG = EnableNotificationFragment.class.getSimpleName();

    private final static String FRAGMENT_TAG = "FRAGMENT_TAG_ENABLE_NOTIFICATION";

    /**
     * Pause before advancing, in milliseconds.
     */
    private final static long GO_NEXT_DELAY_MILLIS = 400;

    /**
     * Set once the settings page has been opened and never reset. onResume checks access only
     * after that, so a plain resume before any tap does nothing.
     */
    private boolean mHasLaunched;

    public static EnableNotificationFragment getInstance(FragmentManager fragmentManager, Bundle arguments) {
        if (arguments == null) arguments = new Bundle();
        EnableNotificationFragment fragment = (EnableNotificationFragment)
                fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = newInstance(arguments);
        }
        return fragment;
    }

    private static EnableNotificationFragment newInstance(Bundle arguments) {
        EnableNotificationFragment instance = new EnableNotificationFragment();
        instance.setArguments(arguments);
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_fragment_enable_notification, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        View enableNotifications = view.findViewById(R.id.enable_notification_button);
        // Attaching the listener is skipped if the layout has no such button.
        if (enableNotifications != null) {
            enableNotifications.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mHasLaunched) {
            checkForNext();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Also checks on becoming visible, so the page is passed without interaction when access
        // is already granted. The pager can mark the page visible before it is attached; there is
        // nothing to check against then.
        if (isVisibleToUser && getActivity() != null) {
            checkForNext();
        }
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public OnboardingConstants.PageType getPageType() {
        return OnboardingConstants.PageType.ENABLE_NOTIFICATION;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.enable_notification_button) {
            UiUtils.showNotificationsAccessPage((BaseActivity)getActivity());
            mHasLaunched = true;
        }
    }

    private void checkForNext() {
        // The setting is read afresh on each call. A null result, meaning no listeners are
        // enabled, leaves the page in place.
        String enabledNotificationListeners = Settings.Secure.getString(getActivity().getContentResolver(), "enabled_notification_listeners");
        if (enabledNotificationListeners != null && enabledNotificationListeners.contains(getActivity().getPackageName())) {
            // Each matching check posts its own delayed advance on a Handler bound to the calling
            // thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPageNavigator.showNext();
                }
            }, GO_NEXT_DELAY_MILLIS);
        }
    }
}
