/*
 * Stores the application singleton, starts Crashlytics, the database and analytics, and tracks
 * foreground state by counting started activities. The lifecycle callbacks raise and lower the
 * counter. When an activity start lifts it from zero to one, a BaseActivity is told the app
 * resumed and notifications are cleared.
 */
package com.renlerex.ditto.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.ui.BaseActivity;
import com.renlerex.ditto.ui.utils.NotificationBarUtils;

import io.fabric.sdk.android.Fabric;

public class DittoApplication extends Application implements Application.ActivityLifecycleCallbacks {

  private static String TAG = DittoApplication.class.getName();

  /**
   * Assigned in onCreate. getAppContext, and any caller that reaches it, such as DittoAnalytics'
   * static initializer, fails until then.
   */
  @NonNull
  private static DittoApplication sInstance;
  /**
   * Counts started activities minus stopped ones, and never goes below zero because
   * decrementCounter skips when it is already zero.
   */
  private static int sActivityCounter;

  public DittoApplication() {
    super();
  }

  @NonNull
  public static Context getAppContext() {
    return sInstance.getApplicationContext();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Fabric.with(this, new Crashlytics());
    // Must be set before DittoAnalytics.init, which loads DittoAnalytics and so calls
    // getAppContext.
    sInstance = this;
    registerActivityLifecycleCallbacks(this);
    DittoDataWrapper.initDatabase(getApplicationContext());
    DittoAnalytics.init(this);
  }

  private void incrementCounter() {
    sActivityCounter++;
  }

  private void decrementCounter() {
    if (sActivityCounter != 0) {
      sActivityCounter--;
    }
  }

  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    LogHelper.logD(TAG, "onActivityCreated " + activity.getLocalClassName());
  }

  public void onActivityStarted(Activity activity) {
    LogHelper.logD(TAG, "onActivityStarted " + activity.getLocalClassName());
    incrementCounter();
    // The counter was just incremented, so 1 means no other activity is started. Opening A gives 1
    // and counts as foreground, while A launching B reaches 2 before A stops, so B does not.
    if (IsAppBroughtToForeGround(activity)) {
      ((BaseActivity) activity).onApplicationResumed();
      NotificationBarUtils.removeNotifications(DittoApplication.this);
    }
  }


  public void onActivityResumed(Activity activity) {
    LogHelper.logD(TAG, "onActivityResumed " + activity.getLocalClassName());
  }

  public void onActivityPaused(Activity activity) {
  }

  public void onActivityStopped(Activity activity) {
    decrementCounter();
  }

  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  public void onActivityDestroyed(Activity activity) {
  }

  public static boolean isApplicationInForeGround() {
    return sActivityCounter > 0;
  }


  private boolean IsAppBroughtToForeGround(Activity activity) {
    return sActivityCounter == 1 && (activity instanceof BaseActivity);
  }
}
