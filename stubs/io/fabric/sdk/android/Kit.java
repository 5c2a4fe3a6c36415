package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK: a service (such as Crashlytics) that Fabric.with starts.
 */
public abstract class Kit {
}
