/*
 * Builds a detailed tag for each Android log call and passes the text to Log.d or Log.e under it.
 * The tag puts the current time, the calling thread's kernel id and an application prefix in front
 * of the caller's tag.
 */
package com.renlerex.ditto.log;

import android.os.Process;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class for logging
 */
public class LogHelper {

	private static final String LOG_TIME_FORMAT = "[MM-dd-yyyy HH:mm:ss:SSS]";
	private static String APPLICATION_LOG_TAG = "Ditto: ";

	/**
	 * Debug log with thread id
	 */
	public static void logD(final String logTag, final String logText) {
		final String tag = getTag(logTag);
		Log.d(tag, logText);
	}

	/**
	 * Error log with thread id
	 */
	public static void logE(
			final String logTag,
			final String logText,
			final Exception e
	) {
		final String tag = getTag(logTag);
		Log.e(tag, logText, e);
	}

	/**
	 * For logTag "X" the result reads "[MM-dd-yyyy HH:mm:ss:SSS] TID:1234 Ditto: X", with the
	 * pattern filled in. A new formatter is made on each call, so no formatter state is shared
	 * between threads.
	 */
	private static String getTag(String tag) {
		final SimpleDateFormat format = new SimpleDateFormat(LOG_TIME_FORMAT);
		final Date date = new Date();
		final String formattedDate = format.format(date);
		final int tid = getThreadId();

		final String completeTag = APPLICATION_LOG_TAG + tag;

		return formattedDate +
				" TID:" +
				tid + " " +
				completeTag;
	}

	private static int getThreadId() {
		return Process.myTid();
	}
}
