/*
 * Runs as a long-lived background Android service that owns the Bluetooth link to a Ditto device
 * through a CentralConnectionGateway. It turns app events (timer expiry, incoming notifications,
 * phone calls, Bluetooth on/off, network status) into DittoDataRequest objects sent over that
 * gateway. Clients bind through DittoServiceBinder or reach the running instance through
 * getInstance, register ServiceMessageClientResultReceiver listeners, and receive ServiceMessage
 * objects through ServiceMessageHandler. onCreate must run before the gateway, message handler and
 * notification manager are usable; it also reconnects the last known device, schedules periodic
 * battery and firmware tasks, and subscribes to a Firebase database node that supplies firmware
 * details. Those details feed fetchUpdateData, whose results return through the UpdateDataListener
 * callbacks, and onDestroy removes the listeners and receiver that onCreate registered.
 */
package com.renlerex.ditto.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renlerex.ditto.BuildConfig;
import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.connectivity.CentralConnectionGateway;
import com.renlerex.ditto.connectivity.ConnectionConfiguration;
import com.renlerex.ditto.connectivity.DittoBluetoothDevice;
import com.renlerex.ditto.connectivity.services.DittoDataRequest;
import com.renlerex.ditto.connectivity.services.request.DittoServiceRequestFactory;
import com.renlerex.ditto.connectivity.utils.ConnectivityBTUtils;
import com.renlerex.ditto.data.ResetDefaultDataUtils;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.DittoTimer;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.model.NotificationCategoryFactory;
import com.renlerex.ditto.notification.DittoNotificationManager;
import com.renlerex.ditto.service.ServiceMessageClientResultReceiver.ServiceMessage;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.SplashScreenActivity;
import com.renlerex.ditto.ui.utils.ContactUtils;
import com.renlerex.ditto.ui.utils.NotificationBarUtils;
import com.renlerex.ditto.ui.utils.TetherUtils;
import com.renlerex.ditto.upgrade.DownloadFirmwareUtils;
import com.renlerex.ditto.upgrade.FirmwareDetails;
import com.renlerex.ditto.upgrade.UpdateDataListener;
import com.renlerex.ditto.upgrade.UpgradeRequest;
import com.renlerex.ditto.upgrade.UpgradeUtils;
import com.renlerex.ditto.utils.NetworkUtils;

import java.util.concurrent.TimeUnit;

/**
 * Implements UpdateDataListener so DownloadFirmwareUtils can call back into this service after
 * checking for or downloading a firmware file.
 */
public class DittoService extends Service implements UpdateDataListener {

  /**
   * Extra keys for the intents built by getDittoServiceIntent and getCancelAlarmIntent; the timer
   * type travels as the TimerType ordinal and the notification id as an int, and both are read
   * back with -1 meaning absent.
   */
  public static final String EXTRA_TIMER_TYPE = "EXTRA_TIMER_TYPE";
  public static final String EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";

  public static final String EXTRA_INTENT_NOTIFICATION_TYPE = "EXTRA_INTENT_NOTIFICATION_TYPE";
  public static final String EXTRA_INTENT_NOTIFICATION_BUNDLE = "EXTRA_INTENT_NOTIFICATION_BUNDLE";

  /**
   * Actions dispatched by handleIncomingIntent; any other action, or an intent without an action,
   * is ignored.
   */
  public static final String INTENT_ACTION_NOTIFICATION_RECEIVED =
          "INTENT_ACTION_NOTIFICATION_RECEIVED";

  public static final String INTENT_ACTION_TIMER_EXPIRED = "INTENT_ACTION_TIMER_EXPIRED";
  public static final String INTENT_ACTION_CANCEL_ALARM =
          "com.renlerex.ditto.service.ACTION_CANCEL_ALARM";

  /**
   * Tags identify the two periodic tasks scheduled in onCreate; with setUpdateCurrent(true),
   * scheduling again under the same tag updates the existing task instead of adding a second one.
   */
  private static final String BATTERY_MONITORING_TASK_TAG = "battery_monitoring_task";
  private static final String FIRMWARE_DOWNLOAD_TASK_TAG = "firmware_download_task";

  /**
   * Minimum battery level for Ditto to show the notification.
   */
  private static final int MIN_BATTERY_LEVEL_FOR_NOTIFICATIONS = 10;

  /**
   * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service
   * instance is alive.
   */
  private static DittoService sInstance = null;

  public static DittoService getInstance() {
    return sInstance;
  }

  /**
   * START_STICKY asks the system to recreate the service after it is killed; such a restart may
   * deliver a null intent, which handleIncomingIntent ignores.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    handleIncomingIntent(intent);

    return Service.START_STICKY;
  }

  public void handleIncomingIntent(Intent intent) {
    if (intent == null || intent.getAction() == null) {
      return;
    }

    switch (intent.getAction()) {
      case INTENT_ACTION_TIMER_EXPIRED:
        handleTimerExpired(intent);
        break;

      case INTENT_ACTION_NOTIFICATION_RECEIVED:
        handleIncomingNotification(intent);
        break;

      case INTENT_ACTION_CANCEL_ALARM:
        handleCancelAlarm(intent);
        break;
    }
  }

  /**
   * ServiceUtils builds the request from the notification intent; a null result means nothing is
   * sent to the device.
   */
  public void handleIncomingNotification(Intent intent) {
    DittoDataRequest request = ServiceUtils.getDataRequestFromNotification(this, intent);

    if (request != null) {
      sendDittoServiceRequest(request);
    }
  }

  /**
   * Starts a firmware upgrade and reports whether it began. NORMAL and SPECIAL both require a
   * connected device, stop any running discovery and then call startUpgrade; without a connection
   * they log and return false.
   */
  public boolean initializeUpgradeRequest(final UpgradeRequest request) {
    boolean upgradeStarted = false;
    switch (request.getRequestType()) {

      case NORMAL:
        if (!hasDittoConnected()) {
          LogHelper.logD(TAG, "Device is not connected, cannot initiate normal upgrade request");
          break;
        }

        mCentralConnectionGateway.stopDiscovery();

        mCentralConnectionGateway.startUpgrade(request);
        upgradeStarted = true;
        break;

      // REPAIR skips the connection check; the special bootloader state is set on the request
      // before the DFU upgrade path is started.
      case REPAIR:
        LogHelper.logD(TAG, "Initiating f/w repair");
        request.setSpecialUpgradeState(UpgradeRequest.UpgradeBlockState
                .UPGRADE_SPECIAL_BOOTLOADER_REQUEST);

        mCentralConnectionGateway.startUpgradeWithDFU(request);
        upgradeStarted = true;
        break;

      case SPECIAL:
        if (!hasDittoConnected()) {
          LogHelper.logD(TAG, "Device is not connected, cannot initiate normal upgrade request");
          break;
        }

        mCentralConnectionGateway.stopDiscovery();

        mCentralConnectionGateway.startUpgrade(request);
        upgradeStarted = true;
        break;
    }

    return upgradeStarted;
  }

  /**
   * Reports false when no device is connected, without asking the gateway.
   */
  public boolean isSyncInProgress() {
    boolean isSyncInProgress = false;
    if (!hasDittoConnected()) {
      return isSyncInProgress;
    }

    isSyncInProgress = mCentralConnectionGateway.isSyncInProgress();
    return isSyncInProgress;
  }

  /**
   * Delegates straight to the gateway's backup upgrade flow; no connection check is made here.
   */
  public void initializeBackupUpgradeRequest() {
    mCentralConnectionGateway.onUpgradeDeviceBackupFlow();
  }

  /**
   * Restores defaults both locally and on the device. Local data is reset first; the pattern and
   * enables/tether requests are built after that reset and tagged RESET_DEFAULT. Then the alarms,
   * DND and the countdown timer are all cancelled.
   */
  public void factoryReset() {
    DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_RESTORED_TO_FACTORY_DEFAULTS);
    ResetDefaultDataUtils.resetToFactoryDefaults(this);

    DittoDataRequest patternsRequest = DittoServiceRequestFactory.getSetPatternRequest(this);
    patternsRequest.setCommandGroupType(DittoDataRequest.CommandGroupType.RESET_DEFAULT);

    sendDittoServiceRequest(patternsRequest);

    DittoDataRequest enablesRequest = DittoServiceRequestFactory.getEnablesAndTetherRequest(this);
    enablesRequest.setCommandGroupType(DittoDataRequest.CommandGroupType.RESET_DEFAULT);

    sendDittoServiceRequest(enablesRequest);
    // Cancel requests go to the device for each of the three alarm slots.
    cancelAlarm(TimerUtils.TimerType.TYPE_ALARM_0);
    cancelAlarm(TimerUtils.TimerType.TYPE_ALARM_1);
    cancelAlarm(TimerUtils.TimerType.TYPE_ALARM_2);

    // Stop any android alarm timers if they are scheduled
    TimerUtils.cancelTimer(DittoApplication.getAppContext(), TimerUtils.TimerType.TYPE_ALARM_0);
    TimerUtils.cancelTimer(DittoApplication.getAppContext(), TimerUtils.TimerType.TYPE_ALARM_1);
    TimerUtils.cancelTimer(DittoApplication.getAppContext(), TimerUtils.TimerType.TYPE_ALARM_2);

    cancelDND();
    cancelTimer();
  }

  /**
   * Like the other request helpers below, this only builds one request from the factory and hands
   * it to sendDittoServiceRequest; it returns nothing, and the request is dropped if the gateway
   * does not exist yet.
   */
  public void updateDittoPatternList() {
    DittoDataRequest serviceRequest = DittoServiceRequestFactory.getSetPatternRequest(this);
    sendDittoServiceRequest(serviceRequest);
  }

  public void updateEnablesList() {
    DittoDataRequest serviceRequest = DittoServiceRequestFactory.getEnablesAndTetherRequest(this);
    sendDittoServiceRequest(serviceRequest);
  }

  public void getBattery() {
    DittoDataRequest request = DittoServiceRequestFactory.getBatteryRequest(this);
    sendDittoServiceRequest(request);
  }

  public void getFirmwareInformation() {
    DittoDataRequest request = DittoServiceRequestFactory.getFirmwareRevisionRequest(this);
    sendDittoServiceRequest(request);
  }

  /**
   * Returns the details last built by mDatabaseListener, or null until the first snapshot arrives.
   */
  public FirmwareDetails getFirmwareDetails() {
    return mFirmwareDetails;
  }

  /**
   * Runs the sync with the stored force flag and then clears the flag, so each forced full sync
   * happens once. Example: a stored true runs syncDeviceData and stores false; the next call only
   * sends the revision-and-sync request.
   */
  public void syncDataIfNeeded() {
    boolean force = DittoPreferences.isSyncDeviceDataForce(this);
    LogHelper.logD(TAG, "Syncing Device data if needed " + force);

    syncDataForce(force);
    DittoPreferences.syncDeviceDataForce(this, false);
  }

  /**
   * True asks the gateway for a full device data sync; false instead sends the revision-and-sync
   * request through the usual request path.
   */
  public void syncDataForce(boolean isForce) {
    LogHelper.logD(TAG, "Syncing Device data force");

    if (isForce) {
      mCentralConnectionGateway.syncDeviceData();
    } else {
      DittoDataRequest request = DittoServiceRequestFactory.getRevisionAndSync(this);
      sendDittoServiceRequest(request);
    }
  }

  public void sendOtaCommand() {
    DittoDataRequest request = DittoServiceRequestFactory.getOTARequest(this);
    sendDittoServiceRequest(request);
  }

  /**
   * Posts a low-battery notification only when no client is listening and the level is at or below
   * MIN_BATTERY_LEVEL_FOR_NOTIFICATIONS. Example: level 10 with zero observers continues, while
   * level 11, or any registered listener, returns early.
   */
  public void onBatteryChanged(int batteryLevel) {
    int activityCount = mMessageHandler.getObserversCount();
    if (activityCount != 0 || batteryLevel > MIN_BATTERY_LEVEL_FOR_NOTIFICATIONS) {
      return;
    }

    // A stored time of 0 means no alert was shown before, so the first alert always goes out;
    // otherwise another alert waits until more than LOW_BATTERY_ALERT_TIME_INTERVAL milliseconds
    // have passed. Example: with an interval of 3600000 and the last alert 3000000 ms ago, nothing
    // is shown.
    long lastAlertTime = DittoPreferences.getLowBatteryAlertTime(this);
    long now = System.currentTimeMillis();

    long timeSinceLastAlert = now - lastAlertTime;
    if (lastAlertTime != 0 && timeSinceLastAlert <= BuildConfig.LOW_BATTERY_ALERT_TIME_INTERVAL) {
      return;
    }

    // Tapping the notification opens the splash screen through mPendingIntent and auto-cancels it.
    Notification notification = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.battery_warning_notification_title))
            .setContentText(getString(R.string.battery_warning_notification_body, batteryLevel))
            .setContentIntent(mPendingIntent)
            .setCategory(Notification.CATEGORY_RECOMMENDATION)
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setAutoCancel(true).build();

    // Id 2000 is the same id that addServiceMessageListener cancels; the alert time is saved only
    // after the notification is posted.
    mNotificationManager.notify(2000, notification);
    DittoPreferences.setLowBatteryAlertTime(this, now);
  }

  /**
   * Builds the intent that a scheduled timer fires back into this service. The timer type is
   * stored as its enum ordinal, so the decoding in handleTimerExpired depends on TimerType keeping
   * the same order.
   */
  @NonNull
  public static Intent getDittoServiceIntent(@NonNull Context context,
          @NonNull DittoTimer timer) {

    Intent intent = new Intent(context, DittoService.class);
    intent.setAction(INTENT_ACTION_TIMER_EXPIRED);
    intent.putExtra(EXTRA_TIMER_TYPE, timer.getTimerType().ordinal());

    return intent;
  }

  /**
   * Carries both the timer type ordinal and the notification to dismiss; handleCancelAlarm handles
   * each extra on its own.
   */
  @NonNull
  public static Intent getCancelAlarmIntent(@NonNull Context context,
          @NonNull DittoTimer timer, int notificationId) {

    Intent intent = new Intent(context, DittoService.class);
    intent.setAction(INTENT_ACTION_CANCEL_ALARM);
    intent.putExtra(EXTRA_TIMER_TYPE, timer.getTimerType().ordinal());
    intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);

    return intent;
  }

  /**
   * On expiry, ServiceUtils handles the timer and the gateway gets the matching status type. The
   * stored timer is then deleted, and listeners get GENERIC_ALARM_EXPIRED with the type ordinal
   * and a display message. An intent without the extra (-1) does nothing.
   */
  private void handleTimerExpired(Intent intent) {

    int timerTypeOrd = intent.getIntExtra(EXTRA_TIMER_TYPE, -1);
    if (timerTypeOrd != -1) {
      LogHelper.logD(TAG, "Timer of type: " + TimerUtils.TimerType.values()[timerTypeOrd]+ " expired");
      ServiceUtils.onTimerExpired(this, timerTypeOrd);
      final ServiceMessageConstants.DittoStatusType statusType =
              ServiceUtils.getStatusType(timerTypeOrd);
      mCentralConnectionGateway.onDeviceStateChanged(new Bundle(), statusType);

      //inform activity that the timer has expired so that it can take further action
      TimerUtils.TimerType timerType = TimerUtils.TimerType.values()[timerTypeOrd];
      TimerUtils.deleteTimer(this, timerType);

      Bundle bundle = new Bundle();
      bundle.putInt(ServiceMessageConstants.KEY_DITTO_TIMER_TYPE,
              TimerUtils.TimerType.values()[timerTypeOrd].ordinal());
      bundle.putString(ServiceMessageConstants.KEY_DITTO_TIMER_MESSAGE,
              NotificationBarUtils.getTimerMessage(timerType, this));
      sendServiceMessage(new ServiceMessage(ServiceMessage.MessageType.GENERIC_ALARM_EXPIRED,
              bundle));
    }
  }

  /**
   * For timer types with an alarm index of 0 or more, the repeat end time is reset to 0 before the
   * device alarm is cancelled; other types only get the cancel request. Separately, a notification
   * id of 0 or more is dismissed, so an intent may carry either extra or both.
   */
  private void handleCancelAlarm(@NonNull Intent intent) {
    int timerTypeOrd = intent.getIntExtra(EXTRA_TIMER_TYPE, -1);
    if (timerTypeOrd != -1) {
      TimerUtils.TimerType type = TimerUtils.TimerType.values()[timerTypeOrd];
      if (type.getAlarmIndex() >= 0) {
        DittoPreferences.setAlarmEndRepeatTime(this, type, 0);
      }
      cancelAlarm(type);
    }

    int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
    if (notificationId >= 0) {
      NotificationManager manager = (NotificationManager) getSystemService(Context
              .NOTIFICATION_SERVICE);
      manager.cancel(notificationId);
    }
  }

  /**
   * Two alarm forms: one takes a single expiry time, the other an on time plus snooze minutes;
   * both pass the factory-built request to the gateway.
   */
  public void setAlarm(@NonNull TimerUtils.TimerType alarmType, long expiryTimeMills) {
    DittoDataRequest request =
            DittoServiceRequestFactory.getDittoAlarmRequest(this, alarmType, expiryTimeMills);
    sendDittoServiceRequest(request);
  }

  public void setAlarm(@NonNull TimerUtils.TimerType alarmType, long alarmOnTime, int snoozeMinutes) {
    DittoDataRequest request =
            DittoServiceRequestFactory.getDittoAlarmRequest(this, alarmType, alarmOnTime, snoozeMinutes);
    sendDittoServiceRequest(request);
  }

  /**
   * Cancels a single alarm slot on the device; factoryReset and handleCancelAlarm both use it.
   */
  public void cancelAlarm(@NonNull TimerUtils.TimerType alarmType) {
    DittoDataRequest request = DittoServiceRequestFactory.getDittoCancelAlarmRequest(this,
            alarmType);
    sendDittoServiceRequest(request);
  }

  /**
   * dndEndTime is passed unchanged to the factory; cancelDND sends the matching cancel request.
   */
  public void setDND(long dndEndTime) {
    DittoDataRequest request = DittoServiceRequestFactory.getDittoDNDRequest(this,
            dndEndTime);
    sendDittoServiceRequest(request);
  }

  /**
   * Defaults overrideDND to false; only the three-argument form can set it, as sendVibrateNow
   * does.
   */
  public void sendVibrationRequest(VibrationType vibrationType, int numVibrations) {
    sendVibrationRequest(vibrationType, numVibrations, false);
  }

  public void sendVibrationRequest(VibrationType vibrationType,
          int numVibrations, boolean overrideDND) {
    DittoDataRequest request = DittoServiceRequestFactory.getVibrationRequest(this,
            vibrationType, numVibrations, overrideDND);
    sendDittoServiceRequest(request);
  }

  public void cancelDND() {
    DittoDataRequest request = DittoServiceRequestFactory.getDittoCancelDNDRequest(this);
    sendDittoServiceRequest(request);
  }

  public void setTimer(long timerTime) {
    LogHelper.logD(TAG, "Starting timer for " + timerTime);
    DittoDataRequest request = DittoServiceRequestFactory.getDittoTimerRequest(this, timerTime);
    sendDittoServiceRequest(request);
  }

  public void cancelTimer() {
    DittoDataRequest request = DittoServiceRequestFactory.getDittoCancelTimerRequest(this);
    sendDittoServiceRequest(request);
  }

  /**
   * Local binder: clients in the same process get the service object itself from onBind and call
   * its methods directly.
   */
  public class DittoServiceBinder extends Binder {
    public DittoService getDittoService() {
      return DittoService.this;
    }
  }

  /**
   * The gateway, message handler and phone listener are created in onCreate, so members that use
   * them without a null check depend on onCreate having run.
   */
  private static final String TAG = DittoService.class.getSimpleName();
  private final IBinder mBinder = new DittoServiceBinder();
  private CentralConnectionGateway mCentralConnectionGateway;
  private ServiceMessageHandler mMessageHandler;
  private MyPhoneStateListener mMyPhoneStateListener;

  private NotificationManager mNotificationManager;
  private PendingIntent mPendingIntent;
  private FirmwareDetails mFirmwareDetails;
  private DatabaseReference mDatabaseReference;

  private ServiceMessageConstants.DittoStatusType mCurrentStatusType;

  /**
   * Created while the service object is constructed, so it uses that thread's looper;
   * mDisconnectedRunnable is posted and removed through it.
   */
  private final Handler mHandler = new Handler();
  /**
   * Starts true so a disconnected state at startup never queues the tether vibration; it becomes
   * false once a connection is seen and true again when the vibration runs.
   */
  private boolean mHasVibrated = true;

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  /**
   * Order matters: the gateway and message handler must exist before
   * sendConnectionStatusNotification and connectLastKnownDitto use them.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    sInstance = this;
    LogHelper.logD(TAG, "On Create Ditto service called");

    mCentralConnectionGateway = new CentralConnectionGateway(this);
    mMessageHandler = new ServiceMessageHandler(this);
    mMyPhoneStateListener = new MyPhoneStateListener(this);

    registerBluetoothStateChangeReceiver();
    TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    telephonyManager.listen(mMyPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    sendConnectionStatusNotification();

    connectLastKnownDitto(false);
    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    Intent intent = new Intent(this, SplashScreenActivity.class);

    // Request code 0 with FLAG_UPDATE_CURRENT gives one pending intent for the splash screen;
    // onBatteryChanged attaches it to its notification.
    mPendingIntent = PendingIntent.getActivity(this, 0,
            intent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Schedule the periodic task for battery status
    GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(this);

    // Service that is called will monitor the device battery in a periodic interval.
    PeriodicTask periodic = new PeriodicTask.Builder().setService(BatteryMonitorService.class)
            .setTag(BATTERY_MONITORING_TASK_TAG)
            .setPeriod(BuildConfig.BATTERY_MONITOR_INTERVAL)
            .setPersisted(true)
            .setRequiredNetwork(Task.NETWORK_STATE_ANY)
            .setRequiresCharging(false)
            .setUpdateCurrent(true)
            .build();

    // Scheduling failures are swallowed so onCreate still completes; the battery task runs on any
    // network state, while the firmware task below needs a connected network.
    try {
      gcmNetworkManager.schedule(periodic);
    } catch (Exception e) {
      // ignore
    }

    PeriodicTask periodicDownload = new PeriodicTask.Builder()
            .setService(FirmwareDownloadService.class)
            .setTag(FIRMWARE_DOWNLOAD_TASK_TAG)
            .setPeriod(BuildConfig.FIRMWARE_CHECK_INTERVAL)
            .setPersisted(true)
            .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
            .setRequiresCharging(false)
            .setUpdateCurrent(true)
            .build();

    try {
      gcmNetworkManager.schedule(periodicDownload);
    } catch (Exception e) {
      // ignore
    }

    // Listens on the configured database node for as long as the service lives; onDestroy removes
    // this same listener.
    mDatabaseReference = FirebaseDatabase.getInstance().getReference(BuildConfig.FIREBASE_DATABASE_NODE);
    mDatabaseReference.addValueEventListener(mDatabaseListener);
  }

  /**
   * Rebuilds FirmwareDetails from scratch on every change, reading only the version child (as a
   * Double) and the fileName child; other keys are skipped, and fetchUpdateData checks isValid
   * before using the result. A cancelled read leaves the last details in place.
   */
  private final ValueEventListener mDatabaseListener = new ValueEventListener() {

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
      FirmwareDetails.Builder builder = new FirmwareDetails.Builder();

      for (DataSnapshot childSnapShot : dataSnapshot.getChildren()) {
        String key = childSnapShot.getKey();
        switch (key) {
          case "version":
            builder.setVersion(childSnapShot.getValue(Double.class));
            break;

          case "fileName":
            builder.setFilename(childSnapShot.getValue(String.class));
            break;
        }
      }

      mFirmwareDetails = builder.build();
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
      // ignore
    }
  };

  /**
   * Runs after the tether delay unless a later status update removed it first. It marks the
   * vibration as done so it does not repeat for the same disconnect, then plays the tether
   * category pattern once; -1 means no repeat.
   */
  private final Runnable mDisconnectedRunnable = new Runnable() {
    @Override
    public void run() {
      mHasVibrated = true;
      final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      if (vibrator != null) {
        VibrationType vibrationType =
                NotificationCategoryFactory.getNotificationVibrationType(DittoService.this,
                        NotificationCategory.NOTIFICATION_TYPE_TETHER);
        vibrator.vibrate(vibrationType.getVibrationPattern(), -1);
      }
    }
  };

  /**
   * Registered in onCreate and unregistered in onDestroy.
   */
  private void registerBluetoothStateChangeReceiver() {
    final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    registerReceiver(mBluetoothStateChangeReceiver, filter);
  }

  /**
   * Only the full off and on states act: off releases the device, and on reconnects the last known
   * device as not user-initiated; both then send BT_STATE_CHANGE. Transitional states are ignored.
   */
  private final BroadcastReceiver mBluetoothStateChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter
                .ERROR);

        switch (state) {

          case BluetoothAdapter.STATE_OFF:
            disconnectDevices();
            notifyBTStateChange();
            break;

          case BluetoothAdapter.STATE_ON:
            connectLastKnownDitto(false);
            notifyBTStateChange();
            break;
        }
      }
    }
  };

  /**
   * Releases any current device before starting a new scan; with Bluetooth off only a log line is
   * written.
   */
  public void startDittoDiscovery() {
    if (!ConnectivityBTUtils.isBluetoothOn(DittoService.this)) {
      LogHelper.logD(TAG, "Bluetooth is NOT ON. Not connecting to Ditto device");
    } else {
      mCentralConnectionGateway.releaseDevice();
      mCentralConnectionGateway.startDiscovery();
    }
  }

  public void stopDiscovery() {
    mCentralConnectionGateway.stopDiscovery();
  }

  /**
   * With Bluetooth off the attempt is skipped with only a log entry; connectLastKnownDitto goes
   * through this check.
   */
  public void connectDevice(BluetoothDevice device, ConnectionConfiguration config) {
    if (!ConnectivityBTUtils.isBluetoothOn(DittoService.this)) {
      LogHelper.logD(TAG, "Bluetooth is NOT ON. Not connecting to Ditto device");
    } else {
      mCentralConnectionGateway.connectDevice(device, config);
    }
  }

  /**
   * When details are missing or invalid, or there is no network, it still sends
   * DEVICE_UPGRADE_AVAILABLE with an empty bundle and returns false, so listeners hear back either
   * way. Otherwise it starts the download with the version as text (1.2 becomes "1.2"), and this
   * service receives the UpdateDataListener callbacks.
   */
  public boolean fetchUpdateData() {

    if (mFirmwareDetails == null
            || !mFirmwareDetails.isValid()
            || !NetworkUtils.isNetworkAvailable(this)) {
      Bundle bundle = new Bundle();
      sendServiceMessage(new ServiceMessage(ServiceMessage.MessageType.DEVICE_UPGRADE_AVAILABLE,
              bundle));
      LogHelper.logD(TAG, "No network available, return");

      return false;
    }

    DownloadFirmwareUtils.downloadUpdate(this, mFirmwareDetails.getFilename(),
            String.valueOf(mFirmwareDetails.getVersion()), this);
    return true;
  }

  /**
   * Stays DISCONNECTED unless Bluetooth is on, a last known device exists and the gateway tracks
   * it; for a tracked device, connected is checked before connecting.
   */
  public DittoBluetoothDevice.DittoConnectionState getConnectionState() {
    DittoBluetoothDevice.DittoConnectionState connectionState =
            DittoBluetoothDevice.DittoConnectionState.DISCONNECTED;
    if (!ConnectivityBTUtils.isBluetoothOn(DittoService.this)) {
      LogHelper.logD(TAG, "Bluetooth is NOT ON. Not connecting to Ditto device");
      return connectionState;
    }

    BluetoothDevice device = ConnectivityBTUtils.getLastKnownBTDevice(DittoService.this);
    if (device == null) {
      return connectionState;
    }

    // if the device doesn't exist in our tracked list, then return DISCONNECTED
    DittoBluetoothDevice dittoDevice = mCentralConnectionGateway.getTrackedDittoBTDevice(device);
    if (dittoDevice == null) {
      return connectionState;
    }

    if (dittoDevice.isConnected()) {
      connectionState = DittoBluetoothDevice.DittoConnectionState.CONNECTED;
    } else if (dittoDevice.isConnecting()) {
      connectionState = DittoBluetoothDevice.DittoConnectionState.CONNECTING;
    }

    return connectionState;
  }

  /**
   * userInitiated is carried into the ConnectionConfiguration; onCreate and the Bluetooth STATE_ON
   * path pass false.
   */
  public void connectLastKnownDitto(boolean userInitiated) {
    BluetoothDevice device = ConnectivityBTUtils.getLastKnownBTDevice(DittoService.this);
    if (device == null) {
      LogHelper.logD(TAG, "There is no last known device to connect");
    } else {
      LogHelper.logD(TAG, "Connecting last known ditto");
      connectDevice(device, new ConnectionConfiguration(userInitiated));
    }
  }

  public void addServiceMessageListener(ServiceMessageClientResultReceiver receiver) {
    mMessageHandler.addListener(receiver);
    // A client is now listening, so the low battery notification (id 2000) from onBatteryChanged
    // is withdrawn; its content intent stays for the next one.
    mNotificationManager.cancel(2000);
  }

  public void removeServiceMessageListener(ServiceMessageClientResultReceiver receiver) {
    mMessageHandler.removeListener(receiver);
  }

  /**
   * Every ServiceMessage sent by this class goes through this one method to the message handler.
   */
  public void sendServiceMessage(@NonNull ServiceMessage message) {
    mMessageHandler.sendServiceMessage(message);
  }

  /**
   * Detaches the database listener, tears down the gateway, flushes observers, unregisters the
   * Bluetooth receiver and stops call-state updates with LISTEN_NONE, then clears sInstance.
   */
  @Override
  public void onDestroy() {
    LogHelper.logD(TAG, "On destroy service called");
    mDatabaseReference.removeEventListener(mDatabaseListener);
    mCentralConnectionGateway.teardown();
    mMessageHandler.flushObservers();
    unregisterReceiver(mBluetoothStateChangeReceiver);
    TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    telephonyManager.listen(mMyPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    mMyPhoneStateListener = null;
    sInstance = null;
    super.onDestroy();
  }

  public boolean hasDittoConnected() {
    return mCentralConnectionGateway.isAnyDeviceConnected();
  }

  /**
   * Null when the gateway has no current device.
   */
  public BluetoothDevice getConnectedDevice() {
    DittoBluetoothDevice dittoDevice = mCentralConnectionGateway.getCurrentDittoDevice();
    return (dittoDevice != null) ? dittoDevice.getBTDevice() : null;
  }

  public DittoBluetoothDevice getConnectedDittoDevice() {
    return mCentralConnectionGateway.getCurrentDittoDevice();
  }

  public void sendVibrateNow() {
    sendVibrationRequest(VibrationType.VIBRATION_TYPE_TRIPLE, 1, true); //sending notification
    // test, override DND
  }

  /**
   * Builds the vibration from the test notification category instead of an explicit vibration type
   * and count.
   */
  public void sendOldVibrateNow() {
    DittoDataRequest request =
            DittoServiceRequestFactory.getVibrationRequest(this, NotificationCategory
                    .NOTIFICATION_TYPE_TEST);
    sendDittoServiceRequest(request);
  }


  /**
   * The gateway is null until onCreate; requests sent before then are dropped without error.
   */
  public void sendDittoServiceRequest(DittoDataRequest dataRequest) {
    if (mCentralConnectionGateway != null) {
      mCentralConnectionGateway.sendServiceRequest(dataRequest);
    }
  }

  public void disconnectDevices() {
    if (mCentralConnectionGateway != null) {
      mCentralConnectionGateway.releaseDevice();
    }
  }

  /**
   * Wraps one string in a Bundle; the phone listener uses it to pass the caller's number.
   */
  private static Bundle getBundle(String key, String value) {
    Bundle bundle = new Bundle();
    bundle.putString(key, value);
    return bundle;
  }

  /**
   * The message carries an empty bundle; it only signals that the Bluetooth state changed.
   */
  private void notifyBTStateChange() {
    Bundle bundle = new Bundle();
    sendServiceMessage(new ServiceMessage(ServiceMessage.MessageType.BT_STATE_CHANGE, bundle));
  }

  /**
   * Both return false while the gateway does not exist.
   */
  public boolean isUpgradeInProgress() {
    return ((mCentralConnectionGateway != null) && (mCentralConnectionGateway
            .isUpgradeInProgress()));
  }

  public boolean isUpgradeStarting() {
    return ((mCentralConnectionGateway != null) && (mCentralConnectionGateway
            .isUpgradeCreatingEnv()));
  }

  /**
   * Static, so it reaches the service only through mContext. Only the ringing state acts: the
   * incoming number is bundled and forwarded as a call notification, and every other state is only
   * logged.
   */
  private static class MyPhoneStateListener extends PhoneStateListener {

    private Context mContext;

    MyPhoneStateListener(Context context) {
      mContext = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      LogHelper.logD(TAG, "New Phone Call Event. State : " + state);

      if (state == TelephonyManager.CALL_STATE_RINGING) {
        LogHelper.logD(TAG, "New Phone Call Event. Incoming Number : " + incomingNumber);

        DittoNotificationManager.onNotificationReceived(mContext,
                NotificationCategory.NOTIFICATION_TYPE_CALL,
                DittoService.getBundle(DittoNotificationManager.EXTRA_PHONE_NUMBER,
                        incomingNumber));
      }
    }
  }

  /**
   * Holds the last status passed in by callers; getStatusType returns null until the first call.
   */
  public void setStatusType(ServiceMessageConstants.DittoStatusType status) {
    mCurrentStatusType = status;
  }

  public ServiceMessageConstants.DittoStatusType getStatusType() {
    return mCurrentStatusType;
  }

  /**
   * Both push a network status to the gateway with an empty bundle, the same path
   * handleTimerExpired uses for timer status.
   */
  public void onNetworkUnavailable() {
    mCentralConnectionGateway.onDeviceStateChanged(new Bundle(),
            ServiceMessageConstants.DittoStatusType.NETWORK_UNAVAILABLE);
  }

  public void onNetworkCommunicating() {
    mCentralConnectionGateway.onDeviceStateChanged(new Bundle(),
            ServiceMessageConstants.DittoStatusType.NETWORK_COMMUNICATING);
  }


  /**
   * Call back from DownloadFirmwareUtils after determining if update is available
   */
  @Override
  public void isUpdateDataAvailable(UpgradeUtils.FileDetails fileDetails) {
    // The availability message is sent before the result is checked, so listeners hear back even
    // when the check failed; only a non-null result is stored.
    Bundle bundle = new Bundle();
    sendServiceMessage(new ServiceMessage(ServiceMessage.MessageType.DEVICE_UPGRADE_AVAILABLE
            , bundle));
    if (fileDetails == null) {
      LogHelper.logD(TAG, "Check for Updates Failed");
    } else {
      DittoDevice.setCurrentUpdate(fileDetails);
    }
  }

  /**
   * Call back from DownloadFirmwareUtils after downloading update file
   * Currently if any error occurs in file download then we are saying here there is no update available.
   */
  @Override
  public void onUpdateFileDownloaded(UpgradeUtils.FileDetails fileDetails) {
    // Unlike isUpdateDataAvailable, the result is stored even when null, and only then is the
    // message sent.
    if (fileDetails == null) {
      LogHelper.logD(TAG, "Check for Updates Failed");
    }
    DittoDevice.setCurrentUpdate(fileDetails);
    Bundle bundle = new Bundle();
    sendServiceMessage(new ServiceMessage(ServiceMessage.MessageType.DEVICE_UPGRADE_AVAILABLE
            , bundle));
  }

  /**
   * Short-circuits when nothing is connected, so getConnectedDevice is only consulted while a
   * device is connected.
   */
  public boolean isDeviceConnected(BluetoothDevice device) {
    return hasDittoConnected() && getConnectedDevice().equals(device);
  }

  /**
   * Posts the status notification, then manages the delayed tether vibration. Any pending
   * vibration is removed first so posts never stack, a connected state re-arms it, and a
   * disconnect after a connection queues it only if phone tether is enabled. Example: a preferred
   * delay of 5 seconds becomes 5000 ms before postDelayed.
   */
  public void sendConnectionStatusNotification() {
    final boolean isDeviceConnected = hasDittoConnected();
    ServiceUtils.sendConnectionStatusNotification(this, isDeviceConnected);
    mHandler.removeCallbacks(mDisconnectedRunnable);
    if (isDeviceConnected) {
      mHasVibrated = false;
    } else if (!mHasVibrated) {
      boolean tetherEnabled = TetherUtils.isPhoneTetherEnabled(this);
      if (tetherEnabled) {
        long delay = TimeUnit.MILLISECONDS.convert(TetherUtils.getPreferredDelaySeconds(this),
                TimeUnit.SECONDS);
        LogHelper.logD(TAG, "Ditto disconnected, queueing runnable");
        mHandler.postDelayed(mDisconnectedRunnable, delay);
      }
    }
  }

  /**
   * Runs the contact sync on its own thread; each syncContacts call starts a new thread, so
   * overlapping calls run in parallel.
   */
  private class SyncFavContactsTask implements Runnable {
    @Override
    public void run() {
      LogHelper.logD(TAG, "Syncing update data");
      ContactUtils.syncContacts(DittoService.this);
    }
  }

  public void syncContacts() {
    LogHelper.logD(TAG, "Syncing contacts with the contacts application");

    Thread t = new Thread(new SyncFavContactsTask());
    t.start();
  }

}
