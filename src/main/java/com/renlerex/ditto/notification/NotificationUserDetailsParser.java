/*
 * Pulls a sender string out of a Notification's extras for several mail apps and Android versions.
 * It also has helpers that parse a contacts lookup key from a people URI and a name from "Message
 * from" ticker text. Each public method tries its sources in a fixed order and returns null when
 * none has text, so callers must handle null. The KitKat methods read the first EXTRA_TEXT_LINES
 * entry through one shared helper and fall back to tickerText, while the Lollipop method relies
 * only on EXTRA_TITLE.
 */
package com.renlerex.ditto.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;
import android.text.TextUtils;

import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.utils.DeviceUtils;

public class NotificationUserDetailsParser {

    private static final String SUBSTRING_START = "/lookup/";
    private static final String TAG = NotificationUserDetailsParser.class.getSimpleName();

    /**
     * Returns the first text line or else the whole ticker text, unparsed. The result is null only
     * when both are empty.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getSenderForGmailKitkat(Notification notification) {
        // Falls back to the ticker text when the text lines are empty.
        String senderName = getSenderFromTextLines(notification);

        LogHelper.logD(TAG, "Checking text lines for user details");

        if (TextUtils.isEmpty(senderName)) {
            LogHelper.logD(TAG, "Text lines empty, checking for ticker text");
            CharSequence tickerText = notification.tickerText;
            if (TextUtils.isEmpty(tickerText)) {
                LogHelper.logD(TAG, "Not sending gmail notification for kitkat, text lines and ticker text empty");
                return null;
            }
            senderName = tickerText.toString();
        }

        LogHelper.logD(TAG, "Got a new gmail notification.");
        return senderName;
    }

    /**
     * The result is the first text line, or the ticker text when there are no lines. It is null
     * when both are empty.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getSenderForDefaultEmailKitkat(Notification notification) {

        String senderName = notification.extras.getString(Notification.EXTRA_SUB_TEXT);

        LogHelper.logD(TAG, "Checking subtext for user details");

        if (!TextUtils.isEmpty(senderName)) {
            LogHelper.logD(TAG, "Subtext empty, checking textlines");
        }

        senderName = getSenderFromTextLines(notification);

        if (TextUtils.isEmpty(senderName)) {
            LogHelper.logD(TAG, "subtext empty, checking ticker text");

            CharSequence tickerText = notification.tickerText;
            if (TextUtils.isEmpty(tickerText)) {
                LogHelper.logD(TAG, "Not sending gmail notification for kitkat," +
                        "subtext, text lines and ticker text empty");
                return null;
            }
            senderName = tickerText.toString();
        }

        LogHelper.logD(TAG, "Got a new notification in default mail.");
        return senderName;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getOutlookSenderAddress(Notification notification) {

        String senderName = notification.extras.getString(Notification.EXTRA_TEXT);

        if (TextUtils.isEmpty(senderName)) {
            LogHelper.logD(TAG, "Bundle extra text null for outlook, checking text lines ");
            senderName = getSenderFromTextLines(notification);
        }

        // On Lollipop and later the sender is the part before the first colon.
        String senderEmailAddress = null;
        if (DeviceUtils.isAtleastLollipop() && senderName != null) {
            int toIndex = senderName.indexOf(":");
            if (toIndex != -1) {
                senderEmailAddress = senderName.substring(0, toIndex);
            }
        }
        LogHelper.logD(TAG, "Outlook notification sender: " + senderName);
        if (senderEmailAddress == null) {
            return senderName;
        } else {
            return senderEmailAddress;
        }
    }

    /**
     * Gives null when the extras hold no text lines array or the array is empty.
     * notification.extras must be non-null, because it is dereferenced directly.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getSenderFromTextLines(Notification notification) {
        CharSequence[] textLines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (textLines != null) {
            // Only read the first line when there is one.
            if (textLines.length > 0) {
                return textLines[0].toString();
            }
        }

        return null;
    }

    /**
     * Takes the segment between "/lookup/" and the last slash. For example,
     * ".../contacts/lookup/ABC/42" gives "ABC". Null or empty input, or a URI without "/lookup/",
     * yields null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getSenderLookUpKey(String senderPeopleUri) {
        String senderLookUpKey = null;
        if (TextUtils.isEmpty(senderPeopleUri)) {
            LogHelper.logD(TAG, "People Uri is null, hence sending null lookUpKey");
        } else if (senderPeopleUri.contains(SUBSTRING_START)) {
            // Uses the first "/lookup/" and the last slash, so any segments between them stay in
            // the key: ".../lookup/A/B/7" gives "A/B".
            int startIndex = senderPeopleUri.indexOf(SUBSTRING_START) + SUBSTRING_START.length();
            int lastIndex = senderPeopleUri.lastIndexOf("/");
            senderLookUpKey = senderPeopleUri.substring(startIndex, lastIndex);
            LogHelper.logD(TAG, "LookUp key of sender: " + senderLookUpKey);
        }

        return senderLookUpKey;
    }

    /**
     * Returns the trimmed text after "Message from", so "Message from Ann" gives "Ann". Null or
     * empty input, or text without "Message from", yields null.
     */
    public static String getSenderNameFromTickerText(String tickerText) {
        String senderName = null;
        if (!TextUtils.isEmpty(tickerText)) {
			/* Message from <Name> */
            String startKey = "Message from";
            int startIndex = tickerText.indexOf(startKey);
            if (startIndex != -1) {
                // Only the first occurrence counts, and any text before it is dropped: "New:
                // Message from  Ann " gives "Ann".
                senderName = tickerText.substring(startIndex + startKey.length()).trim();
            }
        }
        LogHelper.logD(TAG, "Sender name: " + senderName);
        return senderName;
    }

    /**
     * Returns EXTRA_TITLE as it is, mapping an empty title to null so that callers see a single
     * "no sender" value.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getSenderForLollipop(Notification notification) {

        String senderName = notification.extras.getString(Notification.EXTRA_TITLE);
        LogHelper.logD(TAG, "Notification title: " + senderName);

        if (TextUtils.isEmpty(senderName)) {
            LogHelper.logD(TAG, "Bundle extras title is null for default/gmail message");
            senderName = null;
        }

        return senderName;
    }
}
