/*
 * Shows the notification options for other apps in a fragment that is reused through the fragment
 * manager's tag lookup. getInstance returns the fragment already registered under FRAGMENT_TAG, or
 * builds a new one with the given arguments. Once the activity exists, the view setup hides the
 * layout's toggle switch and relabels its header. A RecyclerView adapter is then filled from
 * AdapterDataFactory, and tapping an item builds a vibration fragment for that item's category and
 * asks the host to switch to it.
 */
package com.renlerex.ditto.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.adapter.AdapterDataFactory;
import com.renlerex.ditto.ui.adapter.NotificationOptionsAdapter;
import com.renlerex.ditto.ui.adapter.model.NotificationListItem;
import com.renlerex.ditto.ui.utils.UiUtils;

public class OtherAppsNotificationFragment extends BaseFragment {

    private static final String TAG = OtherAppsNotificationFragment.class.getSimpleName();
    /**
     * Tag that getInstance looks up and that getFragmentTag reports, so a fragment added under it
     * is found again on the next call.
     */
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_OTHER_APPS_NOTIFICATION";

    private Switch mNotificationToggle;
    private RecyclerView mNotificationOptionsList;

    /**
     * Make a call to this API in order to get instance of {@link com.renlerex.ditto.ui.fragment.OtherAppsNotificationFragment}
     *
     * @param supportFragmentManager instance of {@link android.support.v4.app.FragmentManager}
     * @param bundle Optional bundle object for arguments
     *
     * @return If a fragment with tag {@link #FRAGMENT_TAG} already exists in activity, returns the same otherwise creates a new one
     */
    public static OtherAppsNotificationFragment getInstance(FragmentManager supportFragmentManager, Bundle bundle) {
        // A null bundle is replaced with an empty one so a newly created fragment always gets a
        // Bundle as its arguments.
        if (bundle == null) {
            bundle = new Bundle();
        }

        // When a fragment is already registered under the tag, the bundle passed in is not applied
        // to it; the bundle is only used for a freshly created fragment.
        OtherAppsNotificationFragment otherAppsNotificationFragment =
                (OtherAppsNotificationFragment) supportFragmentManager.findFragmentByTag(FRAGMENT_TAG);

        if (otherAppsNotificationFragment == null) {
            otherAppsNotificationFragment = newInstance(bundle);
        }
        return otherAppsNotificationFragment;
    }

    /**
     * A private instance creation method
     */
    private static OtherAppsNotificationFragment newInstance(Bundle bundle) {
        OtherAppsNotificationFragment fragment = new OtherAppsNotificationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are looked up only once the fragment's view exists, and initializeViews must
        // run before setAdapter because setAdapter uses mNotificationOptionsList.
        initializeViews();
        setAdapter();
    }

    private void initializeViews() {
        mNotificationOptionsList = getView().findViewById(R.id.notification_options);

        mNotificationToggle = getView().findViewById(R.id.notification_toggle_button);
        // The switch in this layout is hidden, so only the header text and the option list are
        // visible here.
        mNotificationToggle.setVisibility(View.GONE);
        TextView headerText = getView().findViewById(R.id.notification_toggle_text);
        headerText.setText(getString(R.string.master_controller_notification_apps));
    }

    /**
     * Does necessary actions for list item click and sets the adapter
     */
    private void setAdapter() {
        // The adapter gets two lists built for this activity, the regular options and the featured
        // options, plus the click listener below.
        NotificationOptionsAdapter notificationOptionsAdapter = new NotificationOptionsAdapter(
                getActivity(), AdapterDataFactory.getOtherAppsNotificationOptions(getActivity()),
                AdapterDataFactory.getFeaturedOtherAppsNotificationOptions(getActivity()),
                new NotificationOptionsAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(NotificationListItem notificationListItem) {
                // The title comes from the item's string resource id and the subtitle from its
                // category; both go with the category to UiUtils, which returns the fragment to
                // show next.
                String title = getString(notificationListItem.optionTextId);
                String subTitle = AdapterDataFactory.getVibrationSubtitle(notificationListItem.category);
                BaseFragment fragment = UiUtils.getVibrationFragmentForNotification(
                        getActivity(), getSupportFragmentManager(), title, subTitle, notificationListItem.category);
                requestFragmentSwitch(fragment, true);
            }
        });

        // A LinearLayoutManager lays the options out as a single vertical list, its default
        // orientation.
        mNotificationOptionsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mNotificationOptionsList.setAdapter(notificationOptionsAdapter);
    }
}
