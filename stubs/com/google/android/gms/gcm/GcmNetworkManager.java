/*
 * Schedules only periodic tasks: schedule casts any Task to PeriodicTask, so a OneoffTask, which
 * the real GcmNetworkManager also accepts, throws ClassCastException here.
 */
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Stand-in for the GCM Network Manager: schedules a periodic task as a repeating AlarmManager
 * alarm that starts the task's GcmTaskService with ACTION_TASK_READY and the task's tag.
 */
public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 2;

    static final String ACTION_TASK_READY = "com.google.android.gms.gcm.ACTION_TASK_READY";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_REQUIRED_NETWORK = "requiredNetwork";
    static final String EXTRA_REQUIRES_CHARGING = "requiresCharging";

    private final Context mContext;

    private GcmNetworkManager(Context context) {
        mContext = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(Task task) {
        PeriodicTask periodic = (PeriodicTask) task;
        Intent intent = new Intent(ACTION_TASK_READY)
                .setComponent(new ComponentName(mContext, periodic.mServiceName))
                .putExtra(EXTRA_TAG, periodic.mTag)
                .putExtra(EXTRA_REQUIRED_NETWORK, periodic.mRequiredNetwork)
                .putExtra(EXTRA_REQUIRES_CHARGING, periodic.mRequiresCharging);
        // One PendingIntent per service and tag: the request code tells tags apart.
        int requestCode = periodic.mTag.hashCode();
        if (!periodic.mUpdateCurrent && PendingIntent.getService(mContext, requestCode, intent,
                PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getService(mContext, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        long periodMillis = periodic.mPeriodSeconds * 1000L;
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + periodMillis, periodMillis, pendingIntent);
    }
}
