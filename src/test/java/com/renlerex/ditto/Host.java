package com.renlerex.ditto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.connectivity.DittoBluetoothDevice;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.service.DittoService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The host part of the app's start under Robolectric, which binds nothing and runs no started
 * service by itself: it plays Android's part and no more. It creates a service the first time it
 * is bound or started, hands DittoService's binder to bindService, delivers started-service
 * intents to onStartCommand, and brings each activity the app starts to the front (pausing,
 * stopping and, when finishing, destroying the one it leaves), and the one below back when the
 * front one finishes, with its result, as the system would.
 */
public final class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private ActivityController<? extends Activity> mCurrent;
    /** The activities below the front one, the nearest first. */
    private final Deque<ActivityController<? extends Activity>> mBelow = new ArrayDeque<>();
    /** The front activity is stopped: the user left the app. */
    private boolean mInBackground;
    private int mStartId;

    /** A phone with Bluetooth LE (switched on when {@code ble}) and every runtime permission. */
    public Host(boolean ble) {
        freshProcess();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(ble);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.RECEIVE_SMS,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Android calls onServiceDisconnected only when a bound service dies, not on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Each test is a new start of the app's process, but this JVM keeps the statics of the app
     * and its libraries from an earlier test: the database handle, the count of started
     * activities and the broadcast manager go, and the app's data is opened anew.
     */
    private void freshProcess() {
        SQLiteDatabase database = ReflectionHelpers.getStaticField(DittoDataWrapper.class, "sDatabase");
        if (database != null) {
            database.close();
        }
        ReflectionHelpers.setStaticField(DittoDataWrapper.class, "sDatabase", null);
        DittoDataWrapper.initDatabase(app);
        ReflectionHelpers.setStaticField(DittoApplication.class, "sActivityCounter", 0);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The app's service of that class, created as Android creates it on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = mServices.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            mServices.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Starts the launcher activity that the manifest declares, and runs until the app is idle. */
    public Activity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * An onboarded phone that knows the stand-in device: starts the app, which opens Home, and
     * waits until the device is connected and its data is read.
     */
    public StandInDitto startConnected(String address) throws InterruptedException {
        return startConnected(new StandInDitto(address));
    }

    /** As above, with a stand-in device set up by the caller. */
    public StandInDitto startConnected(StandInDitto ditto) throws InterruptedException {
        DittoPreferences.setOnboardingDone(app, true);
        DittoPreferences.setLastKnownAddress(app, ditto.device.getAddress());
        launch();
        advance(1500);
        ditto.awaitConnection(this);
        advance(1000);
        return ditto;
    }

    public Activity launch(Intent intent) {
        if (!mServices.containsKey(DittoService.class.getName())) {
            Intent bind = new Intent(app, DittoService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, DittoService.class), service(DittoService.class).onBind(bind));
        }
        ActivityController<? extends Activity> previous = mCurrent;
        if (previous != null && !mInBackground) {
            previous.pause();
        }
        try {
            mCurrent = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        mCurrent.setup();
        if (previous != null) {
            if (!mInBackground) {
                previous.stop();
            }
            if (previous.get().isFinishing()) {
                previous.destroy();
            } else {
                mBelow.push(previous);
            }
        }
        mInBackground = false;
        run();
        return current();
    }

    public Activity current() {
        return mCurrent == null ? null : mCurrent.get();
    }

    /**
     * Runs what is due, which may start connect attempts; then waits (real time) until the app's
     * Bluetooth connect attempts, which run on their own threads, have ended, and runs what they
     * posted.
     */
    public void awaitConnectAttempts() throws InterruptedException {
        run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DittoBluetoothDevice.ConnectThread) {
                thread.join(15000);
            }
        }
        run();
    }

    /** The user leaves the app (Home key): the front activity is paused and stopped. */
    public void background() {
        mCurrent.pause().stop();
        mInBackground = true;
        run();
    }

    /** The user comes back to the app: the front activity is restarted and resumed. */
    public void foreground() {
        mCurrent.restart().resume();
        mInBackground = false;
        run();
    }

    /** Runs posted work, started services and started activities until nothing more is due. */
    public void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                if (service.getComponent() != null
                        && service.getComponent().getPackageName().equals(app.getPackageName())) {
                    deliver(service);
                }
                continue;
            }
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (activity == null) {
                if (mCurrent != null && mCurrent.get().isFinishing() && !mBelow.isEmpty()) {
                    returnFromFinished();
                    continue;
                }
                return;
            }
            if (activity.getComponent() != null
                    && activity.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(activity);
                return;
            }
        }
    }

    /**
     * The front activity has finished: the one below is restarted and started, gets the result if
     * it asked for one, and is resumed; then the finished one is stopped and destroyed.
     */
    private void returnFromFinished() {
        ActivityController<? extends Activity> finished = mCurrent;
        mCurrent = mBelow.pop();
        finished.pause();
        mCurrent.restart();
        Intent request = finished.get().getIntent();
        Object asked = ReflectionHelpers.callInstanceMethod(Shadow.extract(InstrumentationRegistry.getInstrumentation()),
                "getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, request));
        if (ReflectionHelpers.<Integer>getField(asked, "requestCode") >= 0) {
            shadowOf(mCurrent.get()).receiveResult(request, shadowOf(finished.get()).getResultCode(),
                    shadowOf(finished.get()).getResultIntent());
        }
        mCurrent.resume();
        finished.stop().destroy();
    }

    /** Lets the clock run on by {@code millis}, then runs until idle. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** Hands a started-service intent to its service's onStartCommand. */
    public void deliver(Intent intent) {
        try {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type);
            mServices.get(type.getName()).withIntent(intent).startCommand(0, ++mStartId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android posts a ResultReceiver's result to the receiver's handler; Robolectric's shadow calls
     * onReceiveResult at once, on the sender's thread and inside DittoService's loop over its
     * listeners. This shadow posts it, as Android does (robolectric.properties names it).
     */
    @Implements(ResultReceiver.class)
    public static class PostingResultReceiver {
        @RealObject
        private ResultReceiver mReal;

        @Implementation
        protected void send(final int resultCode, final Bundle resultData) {
            Handler handler = ReflectionHelpers.getField(mReal, "mHandler");
            handler.post(() -> ReflectionHelpers.callInstanceMethod(mReal, "onReceiveResult",
                    ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                    ReflectionHelpers.ClassParameter.from(Bundle.class, resultData)));
        }
    }
}
