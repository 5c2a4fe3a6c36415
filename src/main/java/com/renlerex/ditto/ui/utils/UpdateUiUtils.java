/*
 * Shows a one-button OK dialog for a firmware update result, titled with the update success or
 * failure string, with the message looked up from the given resource id.
 */
package com.renlerex.ditto.ui.utils;

import android.content.Context;

import com.renlerex.ditto.R;

/**
 * Contains utility methods for showing the result of a firmware update
 */
public class UpdateUiUtils {

    public static void showAlertMessageSuccess(Context context, int messageResourceID) {
        AlertUtils.getMessageAlert(context, R.string.ok_string, context.getString(messageResourceID),
                R.string.ditto_update_success).show();
    }

    public static void showAlertMessageError(Context context, int messageResourceID) {
        AlertUtils.getMessageAlert(context, R.string.ok_string, context.getString(messageResourceID),
                R.string.ditto_update_failed).show();
    }

    /**
     * These overloads hand a click listener through to AlertUtils.getMessageAlert, so the caller
     * can react when the dialog's button is used.
     */
    public static void showAlertMessageSuccess(Context context, int messageResourceID, AlertUtils.AlertDialogClickListener
            clickListener) {
        AlertUtils.getMessageAlert(context, R.string.ok_string, context.getString(messageResourceID),
                R.string.ditto_update_success, clickListener).show();
    }

    public static void showAlertMessageError(Context context, int messageResourceID, AlertUtils.AlertDialogClickListener
            clickListener) {
        AlertUtils.getMessageAlert(context, R.string.ok_string, context.getString(messageResourceID),
                R.string.ditto_update_failed, clickListener).show();
    }
}
