/*
 * Checks where the app goes from its launcher activity, the splash screen, on three kinds of
 * phone: a fresh install, an onboarded phone that knows a device address, and one without
 * Bluetooth LE. Each test builds a new Host, which resets the app's statics and grants
 * permissions, and may set preferences before calling start. The last test checks that leaving a
 * second splash screen before the service binds adds no service binding.
 */
package com.renlerex.ditto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.onboarding.OnboardingActivity;
import com.renlerex.ditto.ui.HomeActivity;
import com.renlerex.ditto.ui.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start from its launcher activity; each case prints where the app went.
 * Run alone with: mvn -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static Activity start(Host host) {
        Activity first = host.launch();
        // Lets the main looper's clock run 1.5 s past the launch, so work posted with a delay up
        // to that long runs, and any activity it starts comes to the front.
        host.advance(1500);
        // Prints, for example, "App start: SplashScreenActivity -> SplashScreenActivity
        // (finished)" when the phone has no Bluetooth LE.
        System.out.println("App start: " + first.getClass().getSimpleName() + " -> "
                + host.current().getClass().getSimpleName()
                + (host.current().isFinishing() ? " (finished)" : ""));
        // May differ from first, because Host swaps the front activity when the app starts another
        // one.
        return host.current();
    }

    @Test
    public void freshInstallAppliesFlavourDefaultsAndOpensOnboarding() {
        Host host = new Host(true);
        assertEquals(OnboardingActivity.class, start(host).getClass());
        assertTrue(DittoDataWrapper.isNotificationEnabled(host.app, NotificationCategory.NOTIFICATION_TYPE_NTOUCH));
        assertEquals(VibrationType.VIBRATION_TYPE_FAST_FIVE, DittoDataWrapper
                .getNotificationVibrationType(host.app, NotificationCategory.NOTIFICATION_TYPE_NTOUCH));
    }

    @Test
    public void onboardedPhoneWithKnownDeviceOpensHome() {
        Host host = new Host(true);
        // Set before launch so the start already sees an onboarded phone with a known device.
        DittoPreferences.setOnboardingDone(host.app, true);
        DittoPreferences.setLastKnownAddress(host.app, "C0:11:22:33:44:55");
        assertEquals(HomeActivity.class, start(host).getClass());
    }

    @Test
    public void phoneWithoutBluetoothLeShowsToastAndFinishes() {
        // False both removes the Bluetooth LE system feature and leaves the adapter switched off.
        Host host = new Host(false);
        Activity activity = start(host);
        assertEquals(SplashScreenActivity.class, activity.getClass());
        assertTrue(activity.isFinishing());
        assertEquals(host.app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingBeforeTheServiceIsBoundLeavesNoBinding() {
        Host host = new Host(true);
        host.launch();
        // Counts the bindings after the first start, so only bindings added by the second splash
        // screen can change it.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        // The app is opened again from the launcher and left at once, before its service binds.
        Robolectric.buildActivity(SplashScreenActivity.class).create().start().resume().pause().stop();
        // Runs any work the second splash screen posted before it stopped; a bind started there
        // would raise the count.
        host.run();
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
    }
}
