/*
 * Small static converters: lists of strings to and from JSON array text, doubles to two-decimal
 * strings, and strings to doubles with empty input rejected.
 */
package com.renlerex.ditto.utils;

import android.text.TextUtils;

import com.renlerex.ditto.log.LogHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ConversionUtils {

    private static final String HH_MM_SS = " %02d  :  %02d :  %02d ";
    private static final String HH_MM = " %02d : %02d ";
    private static final String TAG = ConversionUtils.class.getSimpleName();

    /**
     * Null input gives an empty array. Otherwise each string is put in list order.
     */
    public static JSONArray getJsonArray(ArrayList<String> groupNotificationPreferenceList) {
        JSONArray notifPrefJSONArray;
        if (groupNotificationPreferenceList == null) {
            notifPrefJSONArray = new JSONArray();
        } else {
            notifPrefJSONArray = new JSONArray();
            for (String number : groupNotificationPreferenceList) {
                notifPrefJSONArray.put(number);
            }
        }
        return notifPrefJSONArray;
    }

    /**
     * Null or empty text gives an empty list. Text that is not a JSON array is logged and also
     * gives an empty list, but a failure partway through the loop keeps the items already added.
     */
    public static ArrayList<String> getListFromJsonArrayString(
            String notifPrefsListJsonString) {

        ArrayList<String> notifPrefsList = new ArrayList<>();
        if (!TextUtils.isEmpty(notifPrefsListJsonString)) {
            try {
                JSONArray notifStringArray = new JSONArray(notifPrefsListJsonString);
                for (int i = 0; i < notifStringArray.length(); i++) {
                    notifPrefsList.add(notifStringArray.getString(i));
                }
            } catch (JSONException je) {
                LogHelper.logD(TAG, "Cannot convert to array of numbers");
            }
        }
        return notifPrefsList;
    }

    /**
     * Uses the "#0.00" pattern, so 0.5 becomes "0.50" and 12 becomes "12.00". If formatting
     * throws, as it does for null, the result is String.valueOf(number).
     */
    public static String convertToTwoDecimalNumber(Double number) {
        String formattedDoubleNumber;
        try {
            DecimalFormat df = new DecimalFormat("#0.00");
            formattedDoubleNumber = df.format(number);
        } catch (Exception e) {
            LogHelper.logD(TAG, "Exception in convertToTwoDecimalNumber " + e);
            formattedDoubleNumber = String.valueOf(number);
        }
        return formattedDoubleNumber;
    }

    /**
     * Null or empty input throws a bare Exception. Other text goes to Double.parseDouble, which
     * throws NumberFormatException for non-numbers.
     */
    public static double stringToDouble(String string) throws Exception  {
        double returnValue;
        if (TextUtils.isEmpty(string)) {
            throw new Exception();
        } else {
            returnValue = Double.parseDouble(string);
        }
        return returnValue;
    }
}
