/*
 * Manages the user's favourite contacts on top of DittoDataWrapper storage and the device contacts
 * read through ContactFetcher. Favourites are loaded and sorted by display name, then searched one
 * by one by lookup key, name, email or phone number. The name, email and number lookups reload and
 * resort the whole stored list on every call. getFilteredContacts returns the device contacts not
 * yet chosen as favourites. syncContacts refreshes each stored favourite from the device, or
 * deletes it when its lookup key no longer resolves.
 */
package com.renlerex.ditto.ui.utils;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactUtils {
    private final static String TAG = ContactUtils.class.getSimpleName();

    /**
     * Returns the stored favourites sorted in place, case-insensitively, by display name. The
     * by-name, by-email and by-number lookups all go through here, so when several favourites
     * match, the alphabetically first one wins.
     */
    public static List<Contact> getFavoriteContacts(Context context) {
        List<Contact> favoriteContacts = DittoDataWrapper.getFavouriteContacts(context);
        sortContacts(favoriteContacts);

        return favoriteContacts;
    }

    /**
     * Sorts the given list in place. Collections.sort is stable, so names that are equal ignoring
     * case, such as "anna" and "Anna", keep their stored order.
     */
    private static void sortContacts(List<Contact> contacts) {

        Comparator<Contact> ALPHABETICAL_ORDER = new Comparator<Contact>() {
            @Override
            public int compare(Contact object1, Contact object2) {
                return String.CASE_INSENSITIVE_ORDER.compare(object1.getDisplayName(), object2.getDisplayName());
            }
        };

        // sort alphabetically.
        Collections.sort(contacts, ALPHABETICAL_ORDER);
    }

    public static void addToFavoriteContacts(Context context, Contact contact) {
        LogHelper.logD(TAG, "Saving contact: " + contact.getDisplayName());
        DittoDataWrapper.saveFavouriteContacts(context, contact);
    }

    public static void deleteFromFavoriteContacts(Context context, Contact contact) {
        LogHelper.logD(TAG, "Removing contact: " + contact.getDisplayName());
        DittoDataWrapper.deleteFromFavoriteContacts(context, contact);
    }

    /**
     * Delegates straight to storage, so, unlike the other lookups, the list is neither loaded
     * whole nor sorted here.
     */
    public static Contact getFavoriteContactByLookUpKey(Context context, String lookUpKey) {
        return DittoDataWrapper.getFavouriteContact(context, lookUpKey);
    }

    /**
     * Copies all fetched device contacts, then, for each favourite, removes the first fetched
     * entry with the same lookup key; a favourite with no match leaves the copy unchanged. For
     * example, 10 fetched contacts and 3 favourites, 2 of them still on the device, give 8.
     */
    public static ArrayList<Contact> getFilteredContacts(Context context) {
        List<Contact> favoriteContacts = getFavoriteContacts(context);
        LogHelper.logD(TAG, "Saved Favorite contacts: " + favoriteContacts.size());
        ArrayList<Contact> originalList = new ContactFetcher(context).fetchAll();
        LogHelper.logD(TAG, "All contacts from fetcher: " + originalList.size());

        ArrayList<Contact> filteredList = new ArrayList<>();
        filteredList.addAll(originalList);

        // The size check skips the nested loop when either list is empty; the copy then holds
        // every fetched contact.
        if (favoriteContacts.size() > 0 && originalList.size() > 0) {
            for (Contact favContact : favoriteContacts) {
                for (Contact c : originalList) {
                    if (c.getLookupKey().equals(favContact.getLookupKey())) {
                        filteredList.remove(c);
                        break;
                    }
                }
            }
        }
        LogHelper.logD(TAG, "Returning filtered contacts: " + filteredList.size());
        return filteredList;
    }

    /**
     * Stores the enum ordinal, not the name, so the position of each VibrationType constant is
     * what gets persisted.
     */
    public static void addVibrationTypeForContact(Context context, String lookupKey, VibrationType vibrationType) {
        DittoDataWrapper.modifyVibrationForSavedContact(context, lookupKey, vibrationType.ordinal());
    }

    /**
     * Compares display names ignoring case and returns null when no favourite matches.
     */
    public static Contact getFavoriteContactByName(Context context, String contactName) {
        Contact favContact = null;
        List<Contact> favContacts = getFavoriteContacts(context);
        for (Contact contact : favContacts) {
            if (contact.getDisplayName().equalsIgnoreCase(contactName)) {
                favContact = contact;
                break;
            }
        }
        return favContact;
    }

    public static Contact getFavoriteContactByEmail(Context context, String emailAddress) {
        Contact favContact = null;
        List<Contact> favContacts = getFavoriteContacts(context);
        for (Contact contact : favContacts) {
            ArrayList<String> emails = contact.getEmails();
            if (emails.size() > 0) {
                for (String email : emails) {
                    if (!TextUtils.isEmpty(email)) {
                        // Drops the first and last character of the stored value before the exact,
                        // case-sensitive comparison, so a 7-character entry is compared by its
                        // middle 5 characters.
                        String formattedEmail = email.substring(1, email.length() - 1);
                        if (formattedEmail.equals(emailAddress)) {
                            favContact = contact;
                            break;
                        }
                    }
                }
            }
            // The first matching favourite wins.
            if (favContact != null) {
                break;
            }
        }
        return favContact;
    }

    public static Contact getFavoriteContactByNumber(Context context, String number) {
        LogHelper.logD(TAG, "getFavoriteContactByNumber: " + number);

        Contact favContact = null;
        List<Contact> favContacts = getFavoriteContacts(context);
        for (Contact contact : favContacts) {
            LogHelper.logD(TAG, "contact: " + contact.getDisplayName());


            ArrayList<String> contactNumbers = contact.getNumbers();
            if (contactNumbers.size() > 0) {

                for (String contactNumber : contactNumbers) {
                    LogHelper.logD(TAG, "no: " + contactNumber);


                    if (!TextUtils.isEmpty(contactNumber)) {
                        // PhoneNumberUtils.compare matches numbers loosely rather than as exact
                        // strings, so differently formatted forms of one number can still match.
                        if (PhoneNumberUtils.compare(contactNumber, number)) {
                            LogHelper.logD(TAG, "same no");

                            favContact = contact;
                            break;
                        }
                    }
                }
            }
            // The first matching favourite wins.
            if (favContact != null) {
                break;
            }
        }
        LogHelper.logD(TAG, "returning: " + favContact);
        return favContact;
    }

    /**
     * Reads storage directly, unsorted, and runs one fresh ContactFetcher query per saved
     * favourite; null entries are skipped.
     */
    public static void syncContacts(Context context) {
        LogHelper.logD(TAG, "syncing contacts");
        List<Contact> favoriteContacts = DittoDataWrapper.getFavouriteContacts(context);
        for (Contact contact : favoriteContacts) {
            if (contact != null) {
                Contact modifiedContact = new ContactFetcher(context).getContactByLookupKey(contact.getLookupKey());
                if (modifiedContact != null) {
                    LogHelper.logD(TAG, "Sync: Modifying saved contact: " + contact.getDisplayName());
                    LogHelper.logD(TAG, "Sync: Previous numbers: " + contact.getNumbers());
                    LogHelper.logD(TAG, "Sync: Previous emails: " + contact.getEmails());

                    // The saved record is replaced by the freshly fetched contact, keyed by the
                    // fetched lookup key.
                    DittoDataWrapper.updateContactAfterSync(context, modifiedContact.getLookupKey(), modifiedContact);

                } else {
                    LogHelper.logD(TAG, "Could not find contact, deleting from favorites");
                    DittoDataWrapper.deleteFromFavoriteContacts(context, contact);
                }
            }
        }
    }


}
