/*
 * Counts down on Android's CountDownTimer with one-second ticks and forwards each tick, and the
 * finish, to the registered listeners, tagged with the timer type given at construction. isRunning
 * reports true from construction until onFinish runs or stopTimer is called.
 */
package com.renlerex.ditto.ui.utils;

import android.os.CountDownTimer;

import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.TickListener;

import java.util.ArrayList;

public class DittoCountDownTimer extends CountDownTimer {


    /**
     * Tick interval in milliseconds, so onTick fires about once a second.
     */
    private static final long DEFAULT_COUNT_DOWN_INTERVAL = 1000;
    private ArrayList<TickListener> mTickListeners = new ArrayList<TickListener>();
    private TimerUtils.TimerType mTimerType;
    private boolean mIsCountDownTimerRunning;

    public DittoCountDownTimer(long millisInFuture, TimerUtils.TimerType timerType, TickListener tickListener) {
        super(millisInFuture, DEFAULT_COUNT_DOWN_INTERVAL);
        mTimerType = timerType;
        addTickListener(tickListener);
        mIsCountDownTimerRunning = true;
    }

    @Override
    public void onFinish() {
        mIsCountDownTimerRunning = false;
        // A copy is walked, as listeners remove themselves in onTickFinish.
        for (TickListener listener : new ArrayList<>(mTickListeners)) {
            listener.onTickFinish(mTimerType);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        for (TickListener listener : mTickListeners) {
            listener.onTickUpdate(millisUntilFinished, mTimerType);
        }
    }

    /**
     * Ignores null and listeners already registered, so a listener receives each callback at most
     * once.
     */
    public void addTickListener(TickListener tickListener) {
        if (tickListener != null) {
            if (!mTickListeners.contains(tickListener))
                mTickListeners.add(tickListener);
        }
    }

    public void removeTickListener(TickListener tickListener) {
        if (tickListener != null) {
            if (mTickListeners.contains(tickListener))
                mTickListeners.remove(tickListener);
        }
    }

    /**
     * cancel() stops further Android callbacks, so after this call listeners get no onTickFinish.
     */
    public void stopTimer() {
        mIsCountDownTimerRunning = false;
        this.cancel();
    }

    public boolean isRunning() {
        return mIsCountDownTimerRunning;
    }
}
