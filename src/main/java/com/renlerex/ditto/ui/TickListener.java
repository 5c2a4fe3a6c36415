package com.renlerex.ditto.ui;

import com.renlerex.ditto.timer.TimerUtils;

/**
 * Callback for timer tick updates and completion.
 */
public interface TickListener {

    /**
     * Called on each tick with a millisecond value for the given timer type.
     */
    public void onTickUpdate(long millis, TimerUtils.TimerType type);

    public void onTickFinish(TimerUtils.TimerType type);

}
