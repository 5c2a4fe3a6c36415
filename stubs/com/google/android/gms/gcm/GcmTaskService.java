/*
 * Runs each task once per alarm and only logs what onRunTask returns, whereas the real
 * GcmTaskService has a task that returns RESULT_RESCHEDULE run again later; nothing here acts on
 * the result.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for the GCM Network Manager: the service GcmNetworkManager's alarms start. Each
 * ACTION_TASK_READY start runs onRunTask on a worker thread, when the task's network and charging
 * conditions hold (otherwise that period is skipped), then stops itself.
 */
public abstract class GcmTaskService extends Service {
    private static final String TAG = "GcmTaskService";

    public abstract int onRunTask(TaskParams taskParams);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || !GcmNetworkManager.ACTION_TASK_READY.equals(intent.getAction())
                || !conditionsMet(intent)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String tag = intent.getStringExtra(GcmNetworkManager.EXTRA_TAG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = onRunTask(new TaskParams(tag));
                    Log.d(TAG, "Task " + tag + " finished with result " + result);
                } finally {
                    stopSelf(startId);
                }
            }
        }, "GcmTask-" + tag).start();
        return START_NOT_STICKY;
    }

    private boolean conditionsMet(Intent intent) {
        if (intent.getIntExtra(GcmNetworkManager.EXTRA_REQUIRED_NETWORK, Task.NETWORK_STATE_ANY)
                == Task.NETWORK_STATE_CONNECTED) {
            NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                return false;
            }
        }
        if (intent.getBooleanExtra(GcmNetworkManager.EXTRA_REQUIRES_CHARGING, false)) {
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
