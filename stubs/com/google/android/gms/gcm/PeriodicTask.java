package com.google.android.gms.gcm;

/**
 * Stand-in for the GCM Network Manager: a task run once every period (in seconds).
 */
public class PeriodicTask extends Task {
    final long mPeriodSeconds;

    private PeriodicTask(Builder builder) {
        super(builder.mServiceName, builder.mTag, builder.mUpdateCurrent, builder.mRequiredNetwork,
                builder.mRequiresCharging);
        mPeriodSeconds = builder.mPeriodSeconds;
    }

    public static class Builder {
        private String mServiceName;
        private String mTag;
        private long mPeriodSeconds;
        private boolean mUpdateCurrent;
        private int mRequiredNetwork = NETWORK_STATE_CONNECTED;
        private boolean mRequiresCharging;

        public Builder setService(Class<? extends GcmTaskService> service) {
            mServiceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setPeriod(long seconds) {
            mPeriodSeconds = seconds;
            return this;
        }

        /**
         * The schedule lives in AlarmManager, which forgets it at reboot whatever this says; the
         * app schedules again when its service starts after boot.
         */
        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            mRequiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            mRequiresCharging = requiresCharging;
            return this;
        }

        /** If false, a task already scheduled under the same tag is kept as it is. */
        public Builder setUpdateCurrent(boolean updateCurrent) {
            mUpdateCurrent = updateCurrent;
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
