package com.renlerex.ditto.service;

import android.app.Activity;

import com.renlerex.ditto.ui.SplashScreenActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Tapping the DFU progress notification opens SplashScreenActivity.
 */
public class DittoDFUService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        /*
 		 * As a target activity the SplashScreen activity has been returned.
 		 */
        return SplashScreenActivity.class;
    }
}
