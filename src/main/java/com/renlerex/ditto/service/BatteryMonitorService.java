/*
 * Runs as a scheduled Google Cloud Messaging task that asks the running DittoService, if there is
 * one, to read the device battery. It reports success every time, so the scheduler never retries a
 * run.
 */
package com.renlerex.ditto.service;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.renlerex.ditto.log.LogHelper;

public class BatteryMonitorService extends GcmTaskService {
    private static final String TAG = BatteryMonitorService.class.getSimpleName();

    @Override
    public int onRunTask(TaskParams taskParams) {
        LogHelper.logD(TAG, "Task running");
        DittoService dittoService = DittoService.getInstance();
        if (null != dittoService) {
            dittoService.getBattery();
        }

        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
