package com.renlerex.ditto.ui.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.renlerex.ditto.model.Contact;

import java.util.ArrayList;

/**
 * Reads contacts from the phone's contacts provider. fetchAll gives id, lookup key and name only;
 * numbers and emails are read on demand with fetchContactDetails.
 */
public class ContactFetcher {

    private static final String[] CONTACT_PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME
    };

    private final ContentResolver mContentResolver;

    public ContactFetcher(Context context) {
        mContentResolver = context.getContentResolver();
    }

    /**
     * Every contact that has a display name, sorted by name.
     */
    public ArrayList<Contact> fetchAll() {
        return queryContacts(ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL", null);
    }

    /**
     * The contact with this lookup key, with its numbers and emails, or null when the provider no
     * longer has it.
     */
    public Contact getContactByLookupKey(String lookupKey) {
        ArrayList<Contact> contacts = queryContacts(ContactsContract.Contacts.LOOKUP_KEY + " = ?",
                new String[] {lookupKey});
        if (contacts.isEmpty()) {
            return null;
        }
        Contact contact = contacts.get(0);
        fetchContactDetails(contact);
        return contact;
    }

    /**
     * Replaces the contact's numbers and emails with the ones the provider holds for its id.
     */
    public void fetchContactDetails(Contact contact) {
        String[] contactId = {contact.getProviderId()};
        contact.addNumbers(queryColumn(Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID + " = ?", contactId));
        contact.addEmails(queryColumn(Email.CONTENT_URI, Email.ADDRESS, Email.CONTACT_ID + " = ?", contactId));
    }

    private ArrayList<Contact> queryContacts(String selection, String[] selectionArgs) {
        ArrayList<Contact> contacts = new ArrayList<>();
        Cursor cursor = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION,
                selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Contact contact = new Contact(cursor.getString(0), cursor.getString(2));
                    contact.setLookupKey(cursor.getString(1));
                    contacts.add(contact);
                }
            } finally {
                cursor.close();
            }
        }
        return contacts;
    }

    private ArrayList<String> queryColumn(Uri uri, String column, String selection, String[] selectionArgs) {
        ArrayList<String> values = new ArrayList<>();
        Cursor cursor = mContentResolver.query(uri, new String[] {column}, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    values.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return values;
    }
}
