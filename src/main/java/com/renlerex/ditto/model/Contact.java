/*
 * Holds one contact's provider id, lookup key, display name, phone numbers, emails, and its
 * deletion, favourite and vibration-type flags. Both constructors create empty number and email
 * lists, so the add methods and JSON getters never meet a null list. The bulk add methods replace
 * the list contents, while the single add methods append to them.
 */
package com.renlerex.ditto.model;

import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.utils.ConversionUtils;

import java.util.ArrayList;

/**
 * Model class representing a Contact
 */
public class Contact {

	private String mId;
	private String mLookupKey;
	private String mContactName;
	private ArrayList<String> mContactNumbers;
	private ArrayList<String> mContactEmails;
	private boolean mMarkedToDelete;

	private VibrationType mVibrationType;
	private boolean mIsFavourited;
	private String mMetaData;

	public Contact() {
		mContactEmails = new ArrayList<>();
		mContactNumbers = new ArrayList<>();
	}

	public Contact(String providerId, String displayName) {
		mId = providerId;
		mContactName = displayName;
		mContactEmails = new ArrayList<>();
		mContactNumbers = new ArrayList<>();
	}

	public void addEmail(String email) {
		mContactEmails.add(email);
	}

	/**
	 * Clears the list before adding, so this replaces rather than merges: a contact with three
	 * emails given a list of one ends up with one.
	 */
	public void addEmails(ArrayList<String> emails) {
		mContactEmails.clear();
		for (String email : emails) {
			addEmail(email);
		}
	}

	public void addNumbers(ArrayList<String> numbers) {
		mContactNumbers.clear();
		for (String number : numbers) {
			addNumber(number);
		}
	}

	public void setMarkedToDelete(boolean isMarkedToDelete) {
		mMarkedToDelete = isMarkedToDelete;
	}

	public boolean isMarkedToDelete() {
		return mMarkedToDelete;
	}

	public String getProviderId() {
		return mId;
	}

	public void setProviderId(String id) {
		mId = id;
	}

	/**
	 * Returns the contact's own list, not a copy, so changes made through it change this contact.
	 */
	public ArrayList<String> getEmails() {
		return mContactEmails;
	}

	/**
	 * Converts the current email list with ConversionUtils and returns that result's string form;
	 * getNumbersJson does the same for numbers.
	 */
	public String getEmailsJson() {
		return ConversionUtils.getJsonArray(mContactEmails).toString();
	}

	public ArrayList<String> getNumbers() {
		return mContactNumbers;
	}

	public String getNumbersJson() {
		return ConversionUtils.getJsonArray(mContactNumbers).toString();
	}

	public void addNumber(String number) {
		mContactNumbers.add(number);
	}

	public void shouldSetAsFavourite(boolean isFav) {
		mIsFavourited = isFav;
	}

	public boolean isFavourite() {
		return mIsFavourited;
	}

	public String getLookupKey() {
		return mLookupKey;
	}

	public void setLookupKey(String lookupKey) {
		mLookupKey = lookupKey;
	}

	public String getDisplayName() {
		return mContactName;
	}

	public void setDisplayName(String displayName) {
		mContactName = displayName;
	}

	public void setMetaData(String metaData) {
		mMetaData = metaData;
	}

	public String getMetadata() {
		return "";
	}

	public void setVibrationtype(VibrationType vibrationType) {
		mVibrationType = vibrationType;
	}

	public VibrationType getVibrationType() {
		return mVibrationType;
	}
}
