package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash-reporting kit, a remote service: the app only hands an
 * instance to Fabric.with, which logs it locally. Nothing is reported anywhere.
 */
public class Crashlytics extends Kit {
}
