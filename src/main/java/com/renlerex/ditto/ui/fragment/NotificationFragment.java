/*
 * Notification settings screen: a master switch that turns the notification setting on or off,
 * above a list of notification categories that each open a vibration screen. onActivityCreated
 * binds the views and sets the switch from the stored setting before building the list adapter.
 * While the setting is off, an overlay is drawn over the list. Toggling the switch logs analytics,
 * stores the value, refreshes the service's enables list and updates the overlay.
 */
package com.renlerex.ditto.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.device.DittoControllerSettings;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.adapter.AdapterDataFactory;
import com.renlerex.ditto.ui.adapter.NotificationOptionsAdapter;
import com.renlerex.ditto.ui.adapter.model.NotificationListItem;
import com.renlerex.ditto.ui.utils.UiUtils;

public class NotificationFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = NotificationFragment.class.getSimpleName();
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_NOTIFICATION";
    private RecyclerView mNotificationOptionsList;
    private Switch mNotificationToggle;
    private View mOverlayView;

    /**
     * Reuses the instance already registered under FRAGMENT_TAG, ignoring the bundle in that case;
     * otherwise it creates one with the bundle, or an empty bundle when null is passed, as its
     * arguments.
     */
    public static NotificationFragment getInstance(FragmentManager fragmentManager, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        NotificationFragment fragment = (NotificationFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);

        if (fragment == null) {
            fragment = newInstance(bundle);
        }

        return fragment;
    }

    private static NotificationFragment newInstance(Bundle bundle) {
        NotificationFragment fragment = new NotificationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are bound first because setAdapter uses mNotificationOptionsList.
        initializeViews();
        setAdapter();
    }

    private void initializeViews() {
        mNotificationOptionsList = getView().findViewById(R.id.notification_options);
        mNotificationToggle = getView().findViewById(R.id.notification_toggle_button);
        mOverlayView = getView().findViewById(R.id.notification_overlay_view);

        // The stored state is applied to the switch before the listener is attached, so this
        // setChecked does not run onCheckedChanged, store the value again or log analytics.
        boolean isSettingEnabled = DittoControllerSettings.isNotificationSettingActive(getActivity());
        mNotificationToggle.setChecked(isSettingEnabled);
        LogHelper.logD(TAG, "Setting type notification enabled = " + isSettingEnabled);
        setOverlay(isSettingEnabled);

        mNotificationToggle.setOnCheckedChangeListener(this);
    }

    /**
     * showList true hides the overlay; false shows it and raises it so it draws above the list.
     */
    private void setOverlay(final boolean showList) {
        if (!showList) {
            // Notifications are disabled -> show the overlay above the list
            mOverlayView.setVisibility(View.VISIBLE);
            mOverlayView.bringToFront();
        } else {
            // Notifications are enabled -> hide the overlay
            mOverlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Each list item carries a string resource id and a category. A click turns these into a title
     * and a subtitle and switches to the vibration fragment for that category.
     */
    private void setAdapter() {
        NotificationOptionsAdapter adapter = new NotificationOptionsAdapter(getActivity(),
                AdapterDataFactory.getNotificationOptions(getActivity()), null,
                new NotificationOptionsAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClicked(NotificationListItem item) {
                        final String title = getString(item.optionTextId);
                        final String subTitle = AdapterDataFactory.getVibrationSubtitle(item.category);
                        BaseFragment fragmentAtTop = UiUtils.getVibrationFragmentForNotification(getActivity(),
                                getSupportFragmentManager(), title, subTitle, item.category);
                        requestFragmentSwitch(fragmentAtTop, true);
                    }
                });
        mNotificationOptionsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mNotificationOptionsList.setAdapter(adapter);
    }

    /**
     * Runs only on user toggles, since the listener is attached after the initial state is set.
     * The order is analytics (+1 on, -1 off), then the stored setting, then the service refresh,
     * then the overlay.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final int analyticsEventCount = isChecked ? 1 : -1;
        DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_TOGGLED_ALL_NOTIFICATIONS, analyticsEventCount);

        DittoControllerSettings.activateNotificationSetting(getActivity(), isChecked);
        getService().updateEnablesList();
        setOverlay(isChecked);
    }

    @Override
    protected int getBackBtnDrawable() {
        return R.drawable.back_button_hamburger;
    }
}
