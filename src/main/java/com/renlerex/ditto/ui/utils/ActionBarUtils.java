package com.renlerex.ditto.ui.utils;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlerex.ditto.R;
import com.renlerex.ditto.ui.BaseActivity;

/**
 * Sets up and adjusts the app's custom action bar (R.layout.custom_action_bar). Every method does
 * nothing when the activity has no action bar, as on the onboarding screens.
 */
public class ActionBarUtils {

    /**
     * Replaces the action bar's content with the custom view, stretched across the whole bar.
     */
    public static void setActionBar(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        View customView = LayoutInflater.from(actionBar.getThemedContext())
                .inflate(R.layout.custom_action_bar, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Mode 0, used by the home screen, shows the app icon as logo before the custom view. Any other
     * mode shows the custom view alone.
     */
    public static void setLogoMode(Activity activity, int mode) {
        ActionBar actionBar = getActionBar(activity);
        if (actionBar == null) {
            return;
        }
        if (mode == 0) {
            actionBar.setLogo(R.drawable.app_icon);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_USE_LOGO);
        } else {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }

    /**
     * Enables or disables the custom view's back button, e.g. while a firmware update runs. The
     * system back key is left to the fragments.
     */
    public static void enableBackButton(BaseActivity activity, boolean enable) {
        ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            actionBar.getCustomView().findViewById(R.id.back_button).setEnabled(enable);
        }
    }

    private static ActionBar getActionBar(Activity activity) {
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }
}
