package com.renlerex.ditto.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.DittoTimer;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.timer.TimerUtils;

import java.util.List;

/**
 * A broadcast receiver for getting the phone boot complete. When ever user switches on the phone
 * this receiver receives the event sent by system, sets the saved running timers again and
 * starts the DittoService.
 */
public class PhoneBootCompleteReceiver extends BroadcastReceiver {

    /**
     * Tag used for this receiver's debug logs.
     */
    private static final String TAG = PhoneBootCompleteReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Set all the running timers when phone restarts
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            LogHelper.logD(TAG, "Boot completed received");
            // Each saved timer that is still running is set again with its original start, expiry,
            // metadata and snooze time. Saved timers that are no longer running are deleted.
            List<DittoTimer> runningTimers = TimerUtils.getSavedTimers(context);
            for(DittoTimer timer : runningTimers) {
                if(TimerUtils.isTimerRunning(context, timer.getTimerType())) {
                    LogHelper.logD(TAG, "Timer of type: " + timer.getTimerType() + " set.");
                    TimerUtils.setTimer(context, timer.getTimerType(), timer.getStartTime(),
                            timer.getExpiryTime(), timer.getMetaData(), timer.getSnoozeTime());
                } else {
                    TimerUtils.deleteTimer(context, timer.getTimerType());
                }
            }
            // Make sure the service is running
            Intent i = new Intent(context, DittoService.class);
            // Started after the timers are restored, so the service sees the restored timers.
            context.startService(i);
        }
    }
}
