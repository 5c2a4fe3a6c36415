/*
 * Plain holder for one timer's type, start and expiry times, metadata string and snooze value.
 * Values are set through the full constructor or one field at a time. Nothing here checks them, so
 * nothing keeps the expiry after the start.
 */
package com.renlerex.ditto.model;

import com.renlerex.ditto.timer.TimerUtils;

/**
 * Model representing a timer of Ditto
 */
public class DittoTimer {

	private TimerUtils.TimerType mTimerType;
	private long mStartTime;
	private long mExpiryTime;
	private String mMetaData;
	private int mSnoozeTime;

	public DittoTimer(
			TimerUtils.TimerType timerType,
			long startTime,
			long expiryTime,
			String metaData,
			int snoozeTime
	) {
		mTimerType = timerType;
		mStartTime = startTime;
		mExpiryTime = expiryTime;
		mMetaData = metaData;
		mSnoozeTime = snoozeTime;
	}

	/**
	 * Leaves the type and metadata null and the three numbers at zero until the setters run.
	 */
	public DittoTimer() {
	}

	public void setTimerType(TimerUtils.TimerType timerType) {
		mTimerType = timerType;
	}

	public TimerUtils.TimerType getTimerType() {
		return mTimerType;
	}

	public void setStartTime(long startTime) {
		mStartTime = startTime;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setExpiryTime(long expiryTime) {
		mExpiryTime = expiryTime;
	}

	public long getExpiryTime() {
		return mExpiryTime;
	}

	public void setMetaData(String metaData) {
		mMetaData = metaData;
	}

	public String getMetaData() {
		return mMetaData;
	}

	public void setSnoozeTime(int snoozeTime) {
		mSnoozeTime = snoozeTime;
	}

	public int getSnoozeTime() {
		return mSnoozeTime;
	}
}
