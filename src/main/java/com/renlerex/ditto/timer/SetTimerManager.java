/*
 * Schedules and cancels the device alarm behind a single DittoTimer by wrapping the DittoService
 * intent in a PendingIntent. The request code comes from the timer's type, so each type owns one
 * slot in AlarmManager. A later setTimer for the same type replaces the earlier alarm, and
 * deleteTimer removes it. Both rely on rebuilding an equal intent for that timer.
 */
package com.renlerex.ditto.timer;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;

import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.DittoTimer;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.utils.DeviceUtils;

class SetTimerManager {

    private static final String TAG = SetTimerManager.class.getSimpleName();
    /**
     * Distinct PendingIntent request codes, one per TimerType; reusing a code for two types would
     * make one type's alarm replace or cancel the other's.
     */
    private static final int TIMER_ID_TYPE_TIMER = 1001;
    private static final int TIMER_ID_TYPE_ALARM_0 = 1002;
    private static final int TIMER_ID_TYPE_DO_NOT_DISTURB = 1003;
    private static final int TIMER_ID_TYPE_ALARM_1 = 1004;
    private static final int TIMER_ID_TYPE_ALARM_2 = 1005;

    /**
     * Fires DittoService at the timer's wall-clock expiry time, waking the device if it is asleep.
     */
    static void setTimer(@NonNull Context context, @NonNull DittoTimer dittoTimer) {

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent intent = DittoService.getDittoServiceIntent(context, dittoTimer);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
        // equal intent, replacing its extras with this timer's.
        PendingIntent pendingIntent = PendingIntent.getService(context,
                getTimerIdForType(dittoTimer.getTimerType()), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From KitKat on, set() may be delivered late in a batch, so setExact is used there to
        // keep the expiry precise.
        if (DeviceUtils.isAtleastKitkat()) {
            startTimerKitkat(dittoTimer, alarmManager, pendingIntent);
        } else {
            /*
            overwrites timer if one exists
             */
            alarmManager.set(AlarmManager.RTC_WAKEUP, dittoTimer.getExpiryTime(),
                    pendingIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void startTimerKitkat(DittoTimer dittoTimer , AlarmManager alarmManager, PendingIntent pendingIntent) {
        LogHelper.logD(TAG, "Setting timer in alarm manager: " + dittoTimer.getExpiryTime());
        /*
        overwrites timer if one exists
        */
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, dittoTimer.getExpiryTime(),
                pendingIntent);
    }

    /**
     * AlarmManager.cancel only matches if the intent rebuilt here equals the one used when
     * scheduling and the request code is the same, so it must be built the same way as in
     * setTimer.
     */
    static void deleteTimer(Context context, DittoTimer dittoTimer) {
        LogHelper.logD(TAG, "Cancelling timer with id: " + getTimerIdForType(dittoTimer.getTimerType()) + " type: " + dittoTimer.getTimerType());
        final AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = DittoService.getDittoServiceIntent(context, dittoTimer);
        PendingIntent pendingIntent = PendingIntent.getService(context, getTimerIdForType(dittoTimer.getTimerType()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    public static int getTimerIdForType(TimerUtils.TimerType timerType) {
        // Stays -1 only for a type without a case below; every current TimerType constant has one.
        int timerTypeId = -1;
        switch (timerType) {
            case TYPE_ALARM_0:
                timerTypeId = TIMER_ID_TYPE_ALARM_0;
                break;
            case TYPE_DO_NOT_DISTURB:
                timerTypeId = TIMER_ID_TYPE_DO_NOT_DISTURB;
                break;
            case TYPE_TIMER:
                timerTypeId = TIMER_ID_TYPE_TIMER;
                break;
            case TYPE_ALARM_1:
                timerTypeId = TIMER_ID_TYPE_ALARM_1;
                break;
            case TYPE_ALARM_2:
                timerTypeId = TIMER_ID_TYPE_ALARM_2;
                break;
        }
        return timerTypeId;
    }
}
