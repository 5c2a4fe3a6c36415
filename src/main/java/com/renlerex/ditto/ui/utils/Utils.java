package com.renlerex.ditto.ui.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.CookieManager;

/**
 * Small text and web helpers.
 */
public class Utils {

    /**
     * Upper-cases the first character, e.g. "samsung" gives "Samsung". Null or empty text is
     * returned as it is.
     */
    public static String capitalizeFirst(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * True when the whole text is one email address.
     */
    public static boolean isValidEmail(CharSequence text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Removes every cookie the app's web views have stored.
     */
    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
