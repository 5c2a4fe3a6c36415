/*
 * Holds the settings for one connection attempt: whether the user started it, how many reconnect
 * attempts are allowed, how long to sleep between attempts, and how long to wait before the first
 * connect. The values are set only in the constructors and read only through getters. Unless a
 * value is given, retries default to 2, the sleep to 5000 ms and the pre-connect wait to 0.
 */
package com.renlerex.ditto.connectivity;

public class ConnectionConfiguration {
    private static final int DEFAULT_MAXIMUM_RECONNECT_ATTEMPTS = 2;
    private static final int DEFAULT_CONNECTION_THREAD_SLEEP_TIME = 5000;
    private static final int DEFAULT_BEFORE_CONNECT_WAIT_PERIOD = 5000;

    private boolean mIsUserInitiated;
    private int mRetryCount;
    private long mSleepInMs;
    private long mPreConnectSleepInMs;

    /**
     * Stores the caller's values as given, with no range checks, so zero or negative values pass
     * through unchanged; the pre-connect wait is always 0 here.
     */
    public ConnectionConfiguration(boolean isUserInitiated,
                                   int maximumReconnectAttempts,
                                   long connectionThreadSleepTime) {
        this.mIsUserInitiated = isUserInitiated;
        this.mRetryCount = maximumReconnectAttempts;
        this.mSleepInMs = connectionThreadSleepTime;
        this.mPreConnectSleepInMs = 0;
    }

    public ConnectionConfiguration(boolean isUserInitiated) {
        this.mIsUserInitiated = isUserInitiated;
        this.mRetryCount = DEFAULT_MAXIMUM_RECONNECT_ATTEMPTS;
        this.mSleepInMs = DEFAULT_CONNECTION_THREAD_SLEEP_TIME; // 5 seconds
        this.mPreConnectSleepInMs = 0;
    }

    /**
     * Example: new ConnectionConfiguration(true, 3000) gives retryCount() 2, sleepInMs() 5000 and
     * preSleepInMs() 3000.
     */
    public ConnectionConfiguration(boolean isUserInitiated, long sleepBeforeConnect) {
        this.mIsUserInitiated = isUserInitiated;
        this.mRetryCount = DEFAULT_MAXIMUM_RECONNECT_ATTEMPTS;
        this.mSleepInMs = DEFAULT_CONNECTION_THREAD_SLEEP_TIME; // 5 seconds
        this.mPreConnectSleepInMs = sleepBeforeConnect;
    }

    public boolean isUserInitiated() {
        return mIsUserInitiated;
    }

    public int retryCount() {
        return mRetryCount;
    }

    public long sleepInMs() {
        return mSleepInMs;
    }

    public long preSleepInMs() {
        return mPreConnectSleepInMs;
    }
}
