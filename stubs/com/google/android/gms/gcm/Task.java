package com.google.android.gms.gcm;

/**
 * Stand-in for the GCM Network Manager: a task for GcmNetworkManager to schedule, naming the
 * GcmTaskService to run and the conditions it needs.
 */
public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_ANY = 2;

    final String mServiceName;
    final String mTag;
    final boolean mUpdateCurrent;
    final int mRequiredNetwork;
    final boolean mRequiresCharging;

    Task(String serviceName, String tag, boolean updateCurrent, int requiredNetwork,
         boolean requiresCharging) {
        mServiceName = serviceName;
        mTag = tag;
        mUpdateCurrent = updateCurrent;
        mRequiredNetwork = requiredNetwork;
        mRequiresCharging = requiresCharging;
    }
}
