/*
 * Builds the settings screen: a list of device options, header rows linking to videos, FAQ and
 * email contact, and a footer of social links. onActivityCreated wires the views, then sets the
 * adapter; list clicks either open other fragments, show confirm dialogs, or toast when the device
 * must be connected. Connection events and service attachment push the current connected state
 * into the adapter through refreshBatteryView. onStart binds a Custom Tabs service, when one of
 * two browser packages offers it, and prefetches the support page. Confirming "forget" wipes the
 * stored device data and restarts onboarding in a fresh task.
 */
package com.renlerex.ditto.ui.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.onboarding.OnboardingActivity;
import com.renlerex.ditto.onboarding.OnboardingConstants;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.adapter.AdapterDataFactory;
import com.renlerex.ditto.ui.adapter.SettingsOptionsAdapter;
import com.renlerex.ditto.ui.adapter.model.SettingsListItem;
import com.renlerex.ditto.ui.utils.AlertUtils;
import com.renlerex.ditto.ui.utils.TetherUtils;
import com.renlerex.ditto.ui.utils.UiUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DittoSettingFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = DittoSettingFragment.class.getSimpleName();
    /**
     * Used both by getFragmentTag and by the getInstance lookup, so the manager hands back an
     * existing instance instead of creating a second one.
     */
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_DEVICE_SETTING";
    private SettingsOptionsAdapter mSettingAdapter;
    private ListView mSettingsListView;
    /**
     * Set only by the service connection callback and cleared on disconnect; onStart binds again
     * only while mSession is null.
     */
    private CustomTabsClient mCustomTabsClient;
    private CustomTabsSession mSession;
    /**
     * Checked before the dev package in onStart, so when both support Custom Tabs this one is
     * bound.
     */
    private static final String CUSTOM_TAB_CHROME_PACKAGE_NAME = "com.android.chrome";
    private static final String CUSTOM_TAB_CHROME_DEV_PACKAGE_NAME = "com.chrome.dev";

    /**
     * Kept in fields so the positive-button listeners can dismiss them; each show call replaces
     * the stored dialog.
     */
    private Dialog mForgetDeviceDialog;
    private Dialog mResetDeviceAlert;

    private final CustomTabsServiceConnection mCustomTabsServiceConnection =
            new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    //Pre-warming
                    mCustomTabsClient = client;
                    // Zero passes no warmup flags; the call only asks the browser process to start
                    // ahead of a launch.
                    mCustomTabsClient.warmup(0L);
                    //Initialize session
                    mSession = mCustomTabsClient.newSession(null);
                    // newSession can return null, in which case no prefetch happens and mSession
                    // stays null, so the next onStart will try binding again.
                    if (mSession != null) {
                        // Hints that the support page is likely to be opened, letting the browser
                        // prefetch it.
                        mSession.mayLaunchUrl(Uri.parse("http://vendor.example/support/"), null, null);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Dropping both references makes onStart rebind on its next run.
                    mCustomTabsClient = null;
                    mSession = null;
                }
            };

    private final View.OnClickListener mHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Uri uri;
            Intent intent;

            // No default branch, so clicks from any other view do nothing.
            switch (view.getId()) {
                case R.id.videos_container:
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage(NotificationCategory.PACKAGE_NAME_YOUTUBE);
                    intent.setData(Uri.parse("https://www.youtube.com/channel/example-channel"));
                    // Only launches when an app in the video package can handle the link;
                    // otherwise execution falls into the FAQ case.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                        // The break sits inside the if, so the fallthrough happens only when the
                        // video app is missing.
                        break;
                    }
                    //else fallthrough

                case R.id.faq_container:
                    // Reached by both the FAQ row and the videos fallthrough; for videos the same
                    // channel URL is opened with no package set, so any handler such as a browser
                    // can take it.
                    uri = Uri.parse(view.getId() == R.id.videos_container ?
                            "https://www.youtube.com/channel/example-channel" :
                            "https://help.vendor.example/hc/en-us/categories/200402888-FAQ");
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    getActivity().startActivity(intent);
                    break;

                case R.id.contact_container:
                    // ACTION_SENDTO with a mailto URI matches only apps that handle mail, which is
                    // why the resolve check below can fail and show a toast instead.
                    intent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "support@vendor.example", null));
                    // open an email app with recipient and subject pre-filled
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_ditto));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.no_email_app_installed, Toast.LENGTH_SHORT).show();
                    }
            }
        }
    };

    /**
     * Maps each footer button to a fixed URL and opens it with a plain VIEW intent.
     */
    private final View.OnClickListener mSocialLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String url = null;
            switch (view.getId()) {
                case R.id.fb_button:
                    url = "https://www.facebook.com/example-page/";
                    break;
                case R.id.twitter_button:
                    url = "https://twitter.com/example-page/";
                    break;
                case R.id.ig_button:
                    url = "https://www.instagram.com/example-page/";
                    break;
            }

            // url stays null for any id not handled above, so an unexpected view launches nothing.
            if (null != url) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
            }
        }
    };

    private final AlertUtils.AlertDialogClickListener positiveListener = new AlertUtils.AlertDialogClickListener() {
        @Override
        public void onClick() {
            // Runs in a fixed order: log, wipe stored device data (including resetting the
            // onboarding-done flag), launch onboarding, then dismiss the stored dialog.
            DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_FORGOT_DITTO);
            forgetDitto();
            startOnBoarding();
            mForgetDeviceDialog.dismiss();
        }
    };

    private final AlertUtils.AlertDialogClickListener resetDevicePositiveListener = new AlertUtils.AlertDialogClickListener() {
        @Override
        public void onClick() {
            // Connection is checked again here because it can drop while the dialog is open; when
            // disconnected the user gets the same toast as from the list row.
            mResetDeviceAlert.dismiss();
            if (hasDittoConnected()) {
                updateFactorySettings();
            } else {
                UiUtils.showToast(getActivity(), getString(R.string.setting_reset_msg));
            }
        }
    };

    /**
     * Null arguments become an empty Bundle, but that bundle is applied only when a new fragment
     * is created; a fragment found by tag keeps its original arguments.
     */
    public static BaseFragment getInstance(FragmentManager fragmentManager, Bundle fragmentArguments) {
        if (null == fragmentArguments) {
            fragmentArguments = new Bundle();
        }
        DittoSettingFragment fragment = (DittoSettingFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (null == fragment) {
            fragment = (DittoSettingFragment) newInstance(fragmentArguments);
        }

        return fragment;
    }

    private static BaseFragment newInstance(Bundle fragmentArguments) {
        DittoSettingFragment fragment = new DittoSettingFragment();
        fragment.setArguments(fragmentArguments);
        return fragment;
    }

    /**
     * Asks the service for firmware information only while a device is connected, then refreshes
     * the adapter whether or not one is.
     */
    @Override
    public void addedServiceListener() {
        super.addedServiceListener();
        if (hasDittoConnected()) {
            LogHelper.logD(TAG, "Getting firmware revision");
            // First get the firmware revision
            getService().getFirmwareInformation();
        }
        refreshBatteryView();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.ditto_setting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before setAdapter, which uses the list view found here.
        initializeViews();
        setAdapter();

    }

    @Override
    protected String getName() {
        return TAG;
    }

    /**
     * Finds browsers that handle a plain http VIEW intent and keeps only those that also expose a
     * Custom Tabs service. For example, if both preferred packages qualify, the first constant
     * wins; if neither does, nothing is bound and links open through ordinary intents.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mSession == null) {
            PackageManager packageManager = getActivity().getPackageManager();
            // specify a URL we know browsers will handle
            Intent activityIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://vendor.example/support/"));

            // getting all activities that can handle the intent
            List<ResolveInfo> resolvedActivityList = packageManager.queryIntentActivities(activityIntent, 0);
            Set<String> supportedPackageNames = new HashSet<String>();

            for (ResolveInfo info : resolvedActivityList) {
                Intent serviceIntent = new Intent();
                // Standard Custom Tabs service action; a package counts as supporting Custom Tabs
                // only if it resolves a service for it.
                serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
                serviceIntent.setPackage(info.activityInfo.packageName);
                if (packageManager.resolveService(serviceIntent, 0) != null) {
                    //packages that support Custom Tabs
                    supportedPackageNames.add(info.activityInfo.packageName);
                }
            }

            String packageName = null;
            // Check if preferred browser(Chrome) supports Custom Tabs
            if (supportedPackageNames.contains(CUSTOM_TAB_CHROME_PACKAGE_NAME)) {
                packageName = CUSTOM_TAB_CHROME_PACKAGE_NAME;
            } else if (supportedPackageNames.contains(CUSTOM_TAB_CHROME_DEV_PACKAGE_NAME)) {
                packageName = CUSTOM_TAB_CHROME_DEV_PACKAGE_NAME;
            }

            if (null != packageName) {
                CustomTabsClient.bindCustomTabsService(getActivity(), packageName, mCustomTabsServiceConnection);
            }
        }
    }

    private void setAdapter() {
        // The connected state is passed at construction and set again through the setter, the same
        // setter refreshBatteryView later uses.
        mSettingAdapter = new SettingsOptionsAdapter(getActivity(), R.layout.ditto_settings_row_item,
                AdapterDataFactory.getDittoSettingOptions(), hasDittoConnected());
        mSettingAdapter.setDittoConnectedState(hasDittoConnected());
        mSettingsListView.setAdapter(mSettingAdapter);
    }


    private void initializeViews() {
        // getView is non-null here because this runs from onActivityCreated, after onCreateView
        // returned the layout.
        View view = getView();
        mSettingsListView = view.findViewById(R.id.settings_list);
        mSettingsListView.setOnItemClickListener(this);

        view.findViewById(R.id.videos_container).setOnClickListener(mHeaderClickListener);
        view.findViewById(R.id.faq_container).setOnClickListener(mHeaderClickListener);
        view.findViewById(R.id.contact_container).setOnClickListener(mHeaderClickListener);

        // Inflated with no parent, so it gets its layout params only when added to the list as a
        // footer.
        View footer = View.inflate(getActivity(), R.layout.settings_list_footer, null);
        footer.findViewById(R.id.fb_button).setOnClickListener(mSocialLinkClickListener);
        footer.findViewById(R.id.twitter_button).setOnClickListener(mSocialLinkClickListener);
        footer.findViewById(R.id.ig_button).setOnClickListener(mSocialLinkClickListener);
        // The guard keeps the list at a single footer even if this method runs again on the same
        // list view.
        if (mSettingsListView.getFooterViewsCount() == 0) {
            mSettingsListView.addFooterView(footer);
        }
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        SettingsListItem settingOptions = (SettingsListItem) (parent.getItemAtPosition(position));
        // the footer row carries no item
        if (settingOptions == null) {
            return;
        }
        LogHelper.logD(TAG, " Item clicked = " + settingOptions.options);

        Intent intent;
        // Register, forget, device info and developer options act regardless of connection;
        // battery, reset, do-not-disturb and update need a connected device and otherwise show a
        // toast.
        switch (settingOptions.options) {
            case SETTING_REGISTER_DITTO:
                Uri uri = Uri.parse("https://shop.vendor.example/pages/product-registration");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                this.getActivity().startActivity(intent);
                break;
            case SETTING_FORGET_DEVICE:
                showForgetDeviceAlert();
                break;
            case SETTING_DEVICE_INFO:
                requestFragmentSwitch(DeviceInfoFragment.getInstance(getSupportFragmentManager(), null), true);
                break;
            case SETTING_BATTERY:
                if (hasDittoConnected()) {
                    requestFragmentSwitch(BatteryIndicatorFragment.getInstance(getSupportFragmentManager(), null), true);
                } else {
                    UiUtils.showToast(getActivity(), getString(R.string.setting_show_battery_msg));
                }
                break;
            case SETTING_DEVELOPER_OPTION:
                requestFragmentSwitch(DeveloperFragment.getInstance(getSupportFragmentManager(), null), true);
                break;
            case SETTING_RESET_DEFAULT:
                if (hasDittoConnected()) {
                    showResetDeviceAlert();
                } else {
                    UiUtils.showToast(getActivity(), getString(R.string.setting_reset_msg));
                }
                break;
            case SETTING_DO_NOT_DISTURB:
                if (hasDittoConnected()) {
                    requestFragmentSwitch(DoNotDisturbFragment.getInstance(getSupportFragmentManager(), null), true);
                } else {
                    UiUtils.showToast(getActivity(), getString(R.string.setting_show_battery_msg));
                }
                break;
            case SETTING_UPDATE:
                if (hasDittoConnected()) {
                    requestFragmentSwitch(UpdateFragment.getInstance(getSupportFragmentManager(), null), true);
                } else {
                    UiUtils.showToast(getActivity(), getString(R.string.setting_show_battery_msg));
                }
                break;
        }
    }

    private void startOnBoarding() {
        // The intent targets the onboarding activity by class through the application context, and
        // carries the settings flow type as a serializable extra.
        Intent onboardingIntent = new Intent(this.getActivity().getApplicationContext(), OnboardingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(OnboardingActivity.EXTRA_ONBOARDING_FLOW_TYPE, OnboardingConstants.FlowType.SETTING_ONBOARDING);
        onboardingIntent.putExtras(bundle);
        // NEW_TASK together with CLEAR_TASK replaces the current task, so the activity hosting
        // this fragment is removed and back does not return here.
        onboardingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        onboardingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(onboardingIntent);
    }

    /**
     * Clears the stored device details in preferences, resets the onboarding flag, clears the
     * device update data and turns phone tethering off.
     */
    private void forgetDitto() {
        Context context = this.getActivity();
        DittoPreferences.clearDeviceTitle(context);
        DittoPreferences.clearLastKnownDeviceVersion(context);
        DittoPreferences.setOnboardingDone(context, false);
        DittoPreferences.clearLastKnownAddress(context);
        DittoPreferences.clearLastKnownSoftDeviceVersion(context);
        DittoPreferences.clearLastKnownBootLoaderVersion(context);
        DittoPreferences.clearLastKnownBattery(context);
        DittoPreferences.clearSerialNumber(context);
        DittoDevice.clearUpdateData();
        TetherUtils.setPhoneTetherEnabled(getContext(), false);

    }

    private void showForgetDeviceAlert() {

        // A null second listener is passed for the cancel button; the title and message come from
        // the last two string ids.
        mForgetDeviceDialog = AlertUtils.getAlertDialog(this.getActivity(), positiveListener, null, R.string.forget,
                R.string.cancel_string, R.string.forget_ditto_alert_message,
                R.string.forget_ditto_alert_title);
        mForgetDeviceDialog.show();

    }

    private void showResetDeviceAlert() {

        // Its positive listener checks the connection again before calling updateFactorySettings.
        mResetDeviceAlert = AlertUtils.getAlertDialog(this.getActivity(), resetDevicePositiveListener, null, R.string.reset_string,
                R.string.cancel_string, R.string.setting_reset_factory_msg,
                R.string.setting_reset_factory);
        mResetDeviceAlert.show();
    }


    /**
     * Reached only from the reset dialog's positive listener, after it confirmed a device is
     * connected, so getService is used only then.
     */
    private void updateFactorySettings() {
        getService().factoryReset();
    }

    @Override
    protected int getBackBtnDrawable() {
        return R.drawable.back_button_hamburger;
    }

    /**
     * Every device signal refreshes the adapter so the rows reflect the current connection.
     */
    @Override
    public void onDeviceSignal(BluetoothDevice device, Bundle extraData) {
        super.onDeviceSignal(device, extraData);
        LogHelper.logD(TAG, "Notifying adapter to change battery");
        refreshBatteryView();
    }

    /**
     * Refreshing here lets the adapter switch to its disconnected state as soon as the link drops.
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice device, Bundle extraData) {
        super.onDeviceDisconnected(device, extraData);
        refreshBatteryView();
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device, Bundle extraData) {
        super.onDeviceConnected(device, extraData);
        refreshBatteryView();
    }

    /**
     * Does nothing until setAdapter has created the adapter, so device events arriving earlier are
     * safely ignored; afterwards it updates the connected flag and redraws the list.
     */
    public void refreshBatteryView() {
        if (mSettingAdapter != null) {
            mSettingAdapter.setDittoConnectedState(hasDittoConnected());
            mSettingAdapter.notifyDataSetChanged();
        }
    }
}
