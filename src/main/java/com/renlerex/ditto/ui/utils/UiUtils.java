/*
 * Static helpers that activities and fragments call for small UI tasks: toasts, launching
 * onboarding, the home screen, settings and web pages, building the vibration settings fragment
 * for a notification category or a contact, and hiding the keyboard. updateActionBarStatus maps
 * each DittoStatusType to a background colour, an icon and an optional circle background, pushes
 * them into the status views through setActionBarStatus, and then asks AnimUtils for an enter and
 * exit animation. showLowBatteryAlertIfRequired checks the device battery level and a timestamp
 * kept in DittoPreferences. That timestamp is written when the dialog is shown and again by either
 * button listener, so it throttles the next alert.
 */
package com.renlerex.ditto.ui.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.renlerex.ditto.R;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.Contact;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.model.NotificationCategoryFactory;
import com.renlerex.ditto.onboarding.OnboardingActivity;
import com.renlerex.ditto.onboarding.OnboardingConstants;
import com.renlerex.ditto.service.ServiceMessageConstants;
import com.renlerex.ditto.ui.BaseActivity;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.HomeActivity;
import com.renlerex.ditto.ui.fragment.VibrationSettingsFragment;

public class UiUtils {

    private static final String TAG = UiUtils.class.getSimpleName();

    /**
     * Passed to AnimUtils as the visibility time for cases that end in PULSE_EFFECT; the other
     * cases pass either the 300 flash time or the 2000 slow fade time.
     */
    private static final long FADE_OUT_NOT_REQUIRED = -1;
    private static final long FLASH_STATUS_VISIBILITY_TIME = 300;
    private static final long SLOW_FADEOUT_STATUS_VISIBILITY_TIME = 2000;

    /**
     * Inclusive upper bound of the battery range that triggers the low-battery alert: a level of
     * 20 still alerts, 21 does not.
     */
    private static final int MIN_BATTERY_LEVEL = 20;

    /**
     * Intent action for the system screen that grants notification listener access; it is passed
     * as an action string and is not parsed as a URI.
     */
    private static final String NOTIFICATION_ACCESS_URI = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    public static void showComingSoonToast(Context context) {
        Toast.makeText(context, R.string.coming_soon, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showNotificationsAccessPage(BaseActivity activity) {
        Intent intent = new Intent(NOTIFICATION_ACCESS_URI);
        activity.startActivity(intent);
    }

    /**
     * The vibration type currently selected for the category is read through
     * NotificationCategoryFactory. Title, subtitle, that selection, the category and the
     * NOTIFICATION fragment type all travel to the fragment in one argument bundle, which is
     * handed to VibrationSettingsFragment.getInstance along with the manager.
     */
    public static BaseFragment getVibrationFragmentForNotification(Context context, FragmentManager manager,
                                                                   String title, String subTitle, NotificationCategory category) {

        VibrationType selectedType = NotificationCategoryFactory.getNotificationVibrationType(context, category);

        Bundle bundle = new Bundle();
        bundle.putString(VibrationSettingsFragment.EXTRA_TITLE, title);
        bundle.putString(VibrationSettingsFragment.EXTRA_SUB_TITLE, subTitle);
        bundle.putSerializable(VibrationSettingsFragment.EXTRA_SELECTED_VIBRATION_TYPE, selectedType);
        bundle.putSerializable(VibrationSettingsFragment.EXTRA_NOTIFICATION_CATEGORY, category);
        bundle.putSerializable(VibrationSettingsFragment.EXTRA_VIBRATION_FRAGMENT_TYPE,
                VibrationSettingsFragment.VibrationFragmentType.NOTIFICATION);

        return VibrationSettingsFragment.getInstance(manager, bundle);
    }

    /**
     * Contact variant of the builder. The title is the contact's display name, and the subtitle is
     * the localised format string with that name substituted. The contact's lookup key is sent in
     * place of a category, with fragment type CONTACT. The contact must not be null.
     */
    public static BaseFragment getVibrationFragmentForContact(Context context, FragmentManager manager, Contact contact) {

        String title = contact.getDisplayName();
        String subTitle = String.format(context.getString(R.string.vibration_setting_contact_subtitle), title);
        VibrationType type = contact.getVibrationType();
        Bundle bundle = new Bundle();
        bundle.putSerializable(VibrationSettingsFragment.EXTRA_SELECTED_VIBRATION_TYPE, type);
        bundle.putString(VibrationSettingsFragment.EXTRA_TITLE, title);
        bundle.putString(VibrationSettingsFragment.EXTRA_SUB_TITLE, subTitle);
        bundle.putSerializable(VibrationSettingsFragment.EXTRA_FAVORITE_CONTACT_LOOKUP_KEY, contact.getLookupKey());
        bundle.putSerializable(VibrationSettingsFragment.EXTRA_VIBRATION_FRAGMENT_TYPE,
                VibrationSettingsFragment.VibrationFragmentType.CONTACT);

        return VibrationSettingsFragment.getInstance(manager, bundle);
    }

    public static void hideKeyboard(View view) {
        // The keyboard is hidden for the window that this view belongs to, found through its
        // window token; flags 0 asks for no special hide behaviour.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSaved(Context context) {
        Toast.makeText(context, R.string.saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * The calling activity is finished after onboarding starts, so pressing back from onboarding
     * does not return to it.
     */
    public static void launchFirstOnboarding(BaseActivity activity) {
        launchOnboarding(activity, OnboardingConstants.FlowType.FIRST_LAUNCH_ONBOARDING_FLOW);
        activity.finish();
    }

    public static void launchOnboarding(BaseActivity activity, OnboardingConstants.FlowType type) {
        Intent intent = new Intent(activity, OnboardingActivity.class);
        Bundle bundle = new Bundle();
        // The flow type goes in as a serializable extra under
        // OnboardingActivity.EXTRA_ONBOARDING_FLOW_TYPE.
        bundle.putSerializable(OnboardingActivity.EXTRA_ONBOARDING_FLOW_TYPE, type);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public static void startHomeActivity(BaseActivity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Each handled case resolves its colours and drawables from the context, applies them, starts
     * the animation and returns at once. Cases that end in PULSE_EFFECT pass
     * FADE_OUT_NOT_REQUIRED. The others pass a flash or fade exit with a visibility time of 300 or
     * 2000. Only an unhandled status falls through to the hide step at the end.
     */
    public static void updateActionBarStatus(Context context, View statusContainer, ImageView statusView, View statusBackgroundView, ServiceMessageConstants.DittoStatusType dittoStatusType){
        // A switch on a null enum throws, so a null status type returns here before any view is
        // touched, as does a null container.
        if (statusContainer == null || dittoStatusType == null) {
            return ;
        }

        LogHelper.logD(TAG, " Status type to be updated = " + dittoStatusType);
        // -1 and null mean that no case applied; they are still set only after the default branch
        // has run.
        int statusBgColor =  -1;
        Drawable statusIconDrawable = null;
        Drawable background = null;
        switch (dittoStatusType) {
            case STATUS_OK:
                statusBgColor = ContextCompat.getColor(context, R.color.actionbar_status_green);
                // mutate gives this drawable its own state, so the dark grey colour filter does
                // not tint other users of the same resource.
                statusIconDrawable = ContextCompat.getDrawable(context, R.drawable.ditto_connect).mutate();
                statusIconDrawable.setColorFilter(ContextCompat.getColor(context, R.color.dark_grey), PorterDuff.Mode.SRC_IN);
                setActionBarStatus(statusContainer, statusView, statusBackgroundView, statusBgColor, statusIconDrawable, background);
                AnimUtils.startAnimation(context, statusContainer, statusBackgroundView, AnimUtils.AnimationType.FLASH_IN,
                    AnimUtils.AnimationType.FLASH_OUT, FLASH_STATUS_VISIBILITY_TIME);
                return ;
            case STATUS_WARNING:
                statusBgColor = ContextCompat.getColor(context, R.color.actionbar_status_yellow);
                statusIconDrawable = ContextCompat.getDrawable(context, R.drawable.ditto_connect).mutate();
                statusIconDrawable.setColorFilter(ContextCompat.getColor(context, R.color.dark_grey), PorterDuff.Mode.SRC_IN);
                setActionBarStatus(statusContainer, statusView, statusBackgroundView, statusBgColor, statusIconDrawable, background);
                AnimUtils.startAnimation(context, statusContainer, statusBackgroundView, AnimUtils.AnimationType.FLASH_IN,
                        AnimUtils.AnimationType.PULSE_EFFECT, FADE_OUT_NOT_REQUIRED);
                return ;
            case NETWORK_UNAVAILABLE:
                statusBgColor = ContextCompat.getColor(context, R.color.actionbar_status_red);
                statusIconDrawable = ContextCompat.getDrawable(context, R.drawable.wifi_icon).mutate();
                statusIconDrawable.setColorFilter(ContextCompat.getColor(context, R.color.dark_grey), PorterDuff.Mode.SRC_IN);
                setActionBarStatus(statusContainer, statusView, statusBackgroundView, statusBgColor, statusIconDrawable, background);
                AnimUtils.startAnimation(context, statusContainer, statusBackgroundView, AnimUtils.AnimationType.FADE_IN,
                        AnimUtils.AnimationType.FADE_OUT, SLOW_FADEOUT_STATUS_VISIBILITY_TIME);
                return ;
            case NETWORK_COMMUNICATING:
                statusBgColor = ContextCompat.getColor(context, R.color.actionbar_status_orange);
                // The circle drawable goes into statusBackgroundView behind the icon. Cases
                // without a circle pass null, which clears any background left over from an
                // earlier status.
                background = ContextCompat.getDrawable(context, R.drawable.orange_circle_bg).mutate();
                statusIconDrawable = ContextCompat.getDrawable(context, R.drawable.wifi_icon).mutate();
                statusIconDrawable.setColorFilter(ContextCompat.getColor(context, R.color.dark_grey), PorterDuff.Mode.SRC_IN);
                setActionBarStatus(statusContainer, statusView, statusBackgroundView, statusBgColor, statusIconDrawable, background);
                AnimUtils.startAnimation(context, statusContainer, statusBackgroundView, AnimUtils.AnimationType.FLASH_IN,
                        AnimUtils.AnimationType.PULSE_EFFECT, FADE_OUT_NOT_REQUIRED);
                return ;
            // A disconnect and a connection error share one red flash that goes away after the
            // short visibility time.
            case STATUS_DISCONNECTED:
            case BT_ERROR_CONNECTING:
                statusBgColor = ContextCompat.getColor(context, R.color.actionbar_status_red);
                statusIconDrawable = ContextCompat.getDrawable(context, R.drawable.ditto_connect).mutate();
                statusIconDrawable.setColorFilter(ContextCompat.getColor(context, R.color.dark_grey), PorterDuff.Mode.SRC_IN);
                setActionBarStatus(statusContainer, statusView, statusBackgroundView, statusBgColor, statusIconDrawable, background);
                AnimUtils.startAnimation(context, statusContainer, statusBackgroundView, AnimUtils.AnimationType.FLASH_IN,
                        AnimUtils.AnimationType.FLASH_OUT, FLASH_STATUS_VISIBILITY_TIME);
                return ;
            case BT_CONNECTING:
                statusBgColor = ContextCompat.getColor(context, R.color.actionbar_status_orange);
                background = ContextCompat.getDrawable(context, R.drawable.orange_circle_bg);
                statusIconDrawable = ContextCompat.getDrawable(context, R.drawable.activity_indicator).mutate();
                statusIconDrawable.setColorFilter(ContextCompat.getColor(context, R.color.dark_grey), PorterDuff.Mode.SRC_IN);
                setActionBarStatus(statusContainer, statusView, statusBackgroundView, statusBgColor, statusIconDrawable, background);
                AnimUtils.startAnimation(context, statusContainer, statusBackgroundView, AnimUtils.AnimationType.FLASH_IN,
                        AnimUtils.AnimationType.PULSE_EFFECT, FADE_OUT_NOT_REQUIRED);
                return ;
            case BT_COMMUNICATING:
                statusBgColor = ContextCompat.getColor(context, R.color.actionbar_status_orange);
                background = ContextCompat.getDrawable(context, R.drawable.orange_circle_bg);
                statusIconDrawable = ContextCompat.getDrawable(context, R.drawable.ditto_connect).mutate();
                statusIconDrawable.setColorFilter(ContextCompat.getColor(context, R.color.dark_grey), PorterDuff.Mode.SRC_IN);
                setActionBarStatus(statusContainer, statusView, statusBackgroundView, statusBgColor, statusIconDrawable, background);
                AnimUtils.startAnimation(context, statusContainer, statusBackgroundView, AnimUtils.AnimationType.FLASH_IN,
                        AnimUtils.AnimationType.PULSE_EFFECT, FADE_OUT_NOT_REQUIRED);
                return ;
            // An upgrade or reset in progress shows red with a red circle and keeps pulsing; the
            // other communicating states use orange.
            case BT_COMMUNICATING_UPGRADE:
            case BT_COMMUNICATING_RESET:
                statusBgColor = ContextCompat.getColor(context, R.color.actionbar_status_red);
                background = ContextCompat.getDrawable(context, R.drawable.red_circle_bg);
                statusIconDrawable = ContextCompat.getDrawable(context, R.drawable.ditto_connect).mutate();
                statusIconDrawable.setColorFilter(ContextCompat.getColor(context, R.color.dark_grey), PorterDuff.Mode.SRC_IN);
                setActionBarStatus(statusContainer, statusView, statusBackgroundView, statusBgColor, statusIconDrawable, background);
                AnimUtils.startAnimation(context, statusContainer, statusBackgroundView, AnimUtils.AnimationType.FLASH_IN,
                        AnimUtils.AnimationType.PULSE_EFFECT, FADE_OUT_NOT_REQUIRED);
                return ;
            // This case and both battery cases set the icon without mutate or a colour filter, so
            // no dark grey tint is applied to it.
            case TIMER_EXPIRED:
                statusBgColor = ContextCompat.getColor(context, R.color.actionbar_status_green);
                statusIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_alarm_on_black_24dp);
                setActionBarStatus(statusContainer, statusView, statusBackgroundView, statusBgColor, statusIconDrawable, background);
                AnimUtils.startAnimation(context, statusContainer, statusBackgroundView, AnimUtils.AnimationType.FADE_IN, 
                        AnimUtils.AnimationType.FADE_OUT, SLOW_FADEOUT_STATUS_VISIBILITY_TIME);
                return ;
            case ALARM_EXPIRED:
                statusBgColor = ContextCompat.getColor(context, R.color.actionbar_status_green);
                statusIconDrawable = ContextCompat.getDrawable(context, R.drawable.alarms_icon).mutate();
                statusIconDrawable.setColorFilter(ContextCompat.getColor(context, R.color.dark_grey), PorterDuff.Mode.SRC_IN);
                setActionBarStatus(statusContainer, statusView, statusBackgroundView, statusBgColor, statusIconDrawable, background);
                AnimUtils.startAnimation(context, statusContainer, statusBackgroundView, AnimUtils.AnimationType.FADE_IN,
                        AnimUtils.AnimationType.FADE_OUT, SLOW_FADEOUT_STATUS_VISIBILITY_TIME);
                return ;
            case DND_TIMER_EXPIRED:
                statusBgColor = ContextCompat.getColor(context, R.color.actionbar_status_green);
                statusIconDrawable = ContextCompat.getDrawable(context, R.drawable.do_not_disturb_icon).mutate();
                statusIconDrawable.setColorFilter(ContextCompat.getColor(context, R.color.dark_grey), PorterDuff.Mode.SRC_IN);
                setActionBarStatus(statusContainer, statusView, statusBackgroundView, statusBgColor, statusIconDrawable, background);
                AnimUtils.startAnimation(context, statusContainer, statusBackgroundView, AnimUtils.AnimationType.FADE_IN, 
                        AnimUtils.AnimationType.FADE_OUT, SLOW_FADEOUT_STATUS_VISIBILITY_TIME);
                return ;
            // The battery warning and battery low cases differ only in background colour, yellow
            // or red; both use the same icon and the slow fade.
            case BATTERY_WARNING:
                statusBgColor = ContextCompat.getColor(context, R.color.actionbar_status_yellow);
                statusIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_add_circle_outline_black_24dp);
                setActionBarStatus(statusContainer, statusView, statusBackgroundView, statusBgColor, statusIconDrawable, background);
                AnimUtils.startAnimation(context, statusContainer, statusBackgroundView, AnimUtils.AnimationType.FADE_IN,
                        AnimUtils.AnimationType.FADE_OUT, SLOW_FADEOUT_STATUS_VISIBILITY_TIME);
                return ;

            case BATTERY_LOW:
                statusBgColor = ContextCompat.getColor(context, R.color.actionbar_status_red);
                statusIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_add_circle_outline_black_24dp);
                setActionBarStatus(statusContainer, statusView, statusBackgroundView, statusBgColor, statusIconDrawable, background);
                AnimUtils.startAnimation(context, statusContainer, statusBackgroundView, AnimUtils.AnimationType.FADE_IN,
                        AnimUtils.AnimationType.FADE_OUT, SLOW_FADEOUT_STATUS_VISIBILITY_TIME);
                return ;
            case UPDATE_AVAILABLE:
                statusBgColor = ContextCompat.getColor(context, R.color.actionbar_status_orange);
                statusIconDrawable = ContextCompat.getDrawable(context, R.drawable.update_icon).mutate();
                statusIconDrawable.setColorFilter(ContextCompat.getColor(context, R.color.dark_grey), PorterDuff.Mode.SRC_IN);
                setActionBarStatus(statusContainer, statusView, statusBackgroundView, statusBgColor, statusIconDrawable, background);
                AnimUtils.startAnimation(context, statusContainer, statusBackgroundView, AnimUtils.AnimationType.FADE_IN,
                        AnimUtils.AnimationType.FADE_OUT, SLOW_FADEOUT_STATUS_VISIBILITY_TIME);
                return ;
            default:
                LogHelper.logD(TAG, " No status to be shown ");
        }

        // Only the default branch reaches this check, so an unhandled status hides the whole strip
        // rather than leaving the previous status on screen.
        if (statusBgColor == -1 && statusIconDrawable == null) {
            statusContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the resolved look: container colour, icon drawable and circle background. Only the
     * container is null-checked, so the icon and background views must exist whenever the
     * container does.
     */
    private static void setActionBarStatus(View containerView, ImageView statusView, View backGroundView, int statusBgColor, Drawable statusIconDrawable, Drawable background){
        if(containerView != null) {
            containerView.setBackgroundColor(statusBgColor);
            statusView.setImageDrawable(statusIconDrawable);
            backGroundView.setBackground(background);

        }
    }

    public static void openSupportLink(Context context){
        // Opens the support page with ACTION_VIEW in whichever app handles web links.
        Intent openSupportLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/support/"));
        context.startActivity(openSupportLink);
    }

    /**
     * The dialog appears only when the reported level is between 1 and 20 and the last alert is
     * old enough. For example, a level of 15 with the last alert 50 hours ago passes both checks,
     * while a level of 0 or 35 returns at once.
     */
    public static void showLowBatteryAlertIfRequired(Context context){
        if(DittoDevice.getBatteryLevel()<=0 || DittoDevice.getBatteryLevel() > MIN_BATTERY_LEVEL){
            LogHelper.logD(TAG, "The battery level is more than the minimum battery level");
            return ;
        }

        // A stored 0 means no alert has been shown yet. Otherwise, the time elapsed since the last
        // alert decides.
        long lastLowBatteryAlertDisplayTime = DittoPreferences.getLowBatteryAlertTime(context);
        long diff = System.currentTimeMillis()-lastLowBatteryAlertDisplayTime;
        LogHelper.logD(TAG, "Calculating the time difference to be "+diff);
        // 172800000 ms is 48 hours (48 × 3,600,000), the shortest allowed gap between two alerts.
        long lowBatteryAlertTimeInterval = 172800000l;
        try{
            // An alert shown 30 hours ago (diff 108,000,000) is still inside the window, so this
            // returns; at 49 hours the dialog is shown. A diff of exactly 48 hours still counts as
            // inside.
            if(lastLowBatteryAlertDisplayTime!=0L && diff<=lowBatteryAlertTimeInterval){
                LogHelper.logD(TAG, "The battery alert time interval is still running "+diff);
                return ;
            }
            // display alert
            Resources resources = context.getResources();
            LogHelper.logD(TAG, "The alert has reached its time interval and will show");
            // The timestamp is written before the dialog appears, so the 48-hour window starts
            // even if the dialog is dismissed without pressing a button.
            DittoPreferences.setLowBatteryAlertTime(context, System.currentTimeMillis());

            // The buy-now and buy-later listeners are passed with the positive and negative button
            // texts, and the message string is formatted with the current battery level.
            Dialog dialog = AlertUtils.getAlertDialog(context, getBuyNowClickListener(context),
                    getBuyLaterClickListener(context), resources.getString(R.string.battery_alert_positive_button_text),
                    resources.getString(R.string.battery_alert_negative_button_text), resources.getString(R.string.battery_alert_message, DittoDevice.getBatteryLevel()),
                    resources.getString(R.string.battery_alert_title));
            dialog.show();
        } catch(NumberFormatException e) {
            LogHelper.logD(TAG, "Error occurred while parsing the time interval");
        }
    }

    /**
     * Stamps the current time again, restarting the 48-hour window from the click, and then opens
     * the purchase link with ACTION_VIEW.
     */
    private static AlertUtils.AlertDialogClickListener getBuyNowClickListener(final Context context){
        return new AlertUtils.AlertDialogClickListener() {
            @Override
            public void onClick() {
                DittoPreferences.setLowBatteryAlertTime(context, System.currentTimeMillis());
                Uri uri = Uri.parse("http://amzn.to/1Vrgfoj");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        };
    }

    /**
     * Buy later only restarts the window, so the next alert comes no sooner than 48 hours after
     * the click.
     */
    private static AlertUtils.AlertDialogClickListener getBuyLaterClickListener(final Context context){
        return new AlertUtils.AlertDialogClickListener() {
            @Override
            public void onClick() {
                DittoPreferences.setLowBatteryAlertTime(context, System.currentTimeMillis());
            }
        };
    }
}
