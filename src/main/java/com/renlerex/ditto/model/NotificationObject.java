/*
 * Plain holder for one notification category's settings. It keeps the default vibration type and
 * enabled flag beside the current ones, plus a free-form extra string. No method links current
 * values to defaults, so the caller sets each pair; unset fields stay null or false.
 */
package com.renlerex.ditto.model;

import com.renlerex.ditto.device.model.VibrationType;

/**
 * Model class representing a Notification
 */
public class NotificationObject {

	// Notification category
	private NotificationCategory category;

	// What vibration to use initially
	private VibrationType defaultVibrationType;

	// Vibration type
	private VibrationType vibrationType;

	// Whether enabled by default
	private boolean defaultEnabled;

	// Notification enabled
	private boolean enabled;

	// Miscellaneous data for each Item
	private String extraData;

	public void setCategory(NotificationCategory category) {
		this.category = category;
	}

	public void setDefaultVibType(VibrationType defVibType) {
		this.defaultVibrationType = defVibType;
	}

	/**
	 * Writes the current vibration type, which getVibType reads back; the default one is separate
	 * and set through setDefaultVibType.
	 */
	public void setCurrentVibType(VibrationType vibType) {
		vibrationType = vibType;
	}

	public void setDefaultEnabled(boolean defaultEnabled) {
		this.defaultEnabled = defaultEnabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public String getExtraData() {
		return extraData;
	}

	public NotificationCategory getCategory() {
		return category;
	}

	public VibrationType getDefVibType() {
		return defaultVibrationType;
	}

	public boolean isDefaultEnabled() {
		return defaultEnabled;
	}

	public VibrationType getVibType() {
		return vibrationType;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
