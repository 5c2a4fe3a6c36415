package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Fabric SDK, whose kits are remote services: with() records the kits of the
 * first call and logs them locally; later calls change nothing.
 */
public class Fabric {
    private static final String TAG = "Fabric";
    private static List<Kit> sKits;

    public static synchronized void with(Context context, Kit... kits) {
        if (sKits != null) {
            return;
        }
        sKits = Arrays.asList(kits);
        for (Kit kit : kits) {
            Log.i(TAG, "Started kit " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
