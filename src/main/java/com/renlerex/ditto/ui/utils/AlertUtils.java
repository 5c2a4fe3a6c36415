/*
 * Every public factory ends in buildDialog: the int overloads first turn resource ids into strings
 * with getString, with getTitle handling the title id. The builder then gets the message, the
 * cancel flag, a positive button, an optional negative button and an optional title. Button taps
 * go through getClickListener, which adapts the app's no-argument listener to the framework's
 * click listener.
 */
package com.renlerex.ditto.ui.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the app's alert dialogs. Dialogs are returned unshown. A button closes its dialog after
 * running its listener; a null listener only closes it. Only the dialog from
 * getCancellableAlertDialog can also be closed with back or an outside tap. A title resource of -1
 * means no title.
 */
public class AlertUtils {

    /**
     * Called when the alert button it was given to is tapped.
     */
    public interface AlertDialogClickListener {
        void onClick();
    }

    public static Dialog getAlertDialog(Context context, AlertDialogClickListener positiveListener,
                                        AlertDialogClickListener negativeListener, int positiveText,
                                        int negativeText, int message, int title) {
        // Resolves all four resources before delegating, so every id except the title must be a
        // real string resource; getString throws Resources.NotFoundException otherwise.
        return getAlertDialog(context, positiveListener, negativeListener, context.getString(positiveText),
                context.getString(negativeText), context.getString(message), getTitle(context, title));
    }

    public static Dialog getAlertDialog(Context context, AlertDialogClickListener positiveListener,
                                        AlertDialogClickListener negativeListener, String positiveText,
                                        String negativeText, String message, String title) {
        // Strings are used as given; a null negativeText drops the negative button and a null
        // title leaves the dialog untitled.
        return buildDialog(context, positiveListener, negativeListener, positiveText, negativeText,
                message, title, false);
    }

    public static Dialog getCancellableAlertDialog(Context context, AlertDialogClickListener positiveListener,
                                                   AlertDialogClickListener negativeListener, int positiveText,
                                                   int negativeText, int message, int title) {
        // Differs from the int getAlertDialog only in passing true as the cancel flag.
        return buildDialog(context, positiveListener, negativeListener, context.getString(positiveText),
                context.getString(negativeText), context.getString(message), getTitle(context, title), true);
    }

    /**
     * A single-button alert whose button only closes it.
     */
    public static Dialog getMessageAlert(Context context, int buttonText, String message, int title) {
        return getMessageAlert(context, buttonText, message, title, null);
    }

    public static Dialog getMessageAlert(Context context, int buttonText, String message, int title,
                                         AlertDialogClickListener listener) {
        // The null negative text means buildDialog adds no second button; the listener, if given,
        // runs on the one button.
        return buildDialog(context, listener, null, context.getString(buttonText), null, message,
                getTitle(context, title), false);
    }

    public static Dialog getMessageAlertWithListener(Context context, AlertDialogClickListener listener,
                                                     int buttonText, int message, int title) {
        // The argument order differs from getMessageAlert: the listener comes first, and the
        // message is a resource id here.
        return getMessageAlert(context, buttonText, context.getString(message), title, listener);
    }

    private static String getTitle(Context context, int title) {
        // -1 is checked before getString, so it never reaches the resource lookup.
        return title == -1 ? null : context.getString(title);
    }

    /**
     * A null negativeText leaves out the negative button.
     */
    private static Dialog buildDialog(Context context, AlertDialogClickListener positiveListener,
                                      AlertDialogClickListener negativeListener, String positiveText,
                                      String negativeText, String message, String title, boolean cancellable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancellable)
                .setPositiveButton(positiveText, getClickListener(positiveListener));
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, getClickListener(negativeListener));
        }
        if (title != null) {
            builder.setTitle(title);
        }
        // create builds the dialog without showing it; the caller must call show.
        return builder.create();
    }

    private static DialogInterface.OnClickListener getClickListener(final AlertDialogClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each button gets its own adapter, so the button index and the dialog argument
                // are not consulted.
                if (listener != null) {
                    listener.onClick();
                }
            }
        };
    }
}
