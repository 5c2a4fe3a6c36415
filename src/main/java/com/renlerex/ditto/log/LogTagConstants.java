package com.renlerex.ditto.log;

/**
 * Log tag constants for particular features
 */
public class LogTagConstants {

	/**
	 * Feature tags; LogHelper puts the timestamp, thread id and app prefix in front of them.
	 */
	public static final String CONNECTION_TAG = "DittoConnection";
	public static final String UPGRADE_TAG = "DfuService";
	public static final String COMMUNICATION_TAG = "DittoCommunication";
}
