package no.nordicsemi.android.dfu;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the Nordic DFU library's service: takes the image named by EXTRA_FILE_PATH and
 * hands it over in fixed-size parts on a worker thread, reporting progress, completion and errors
 * on the support library's LocalBroadcastManager with the action and extra names the app listens
 * for. The device end is not part of this build, so the parts are read and counted, not sent.
 * A missing or unreadable file gives BROADCAST_ERROR and then PROGRESS_ABORTED.
 */
public abstract class DfuBaseService extends IntentService {
    private static final String TAG = "DfuBaseService";
    private static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
    private static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME";
    private static final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";
    private static final String EXTRA_FILE_TYPE = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE";
    private static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
    private static final String EXTRA_PART_CURRENT = "no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT";
    private static final String EXTRA_PARTS_TOTAL = "no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL";
    private static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
    private static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
    /** Progress states, as the app's receivers read them; 0 to 100 are percentages. */
    private static final int PROGRESS_STARTING = -2;
    private static final int PROGRESS_COMPLETED = -6;
    private static final int PROGRESS_ABORTED = -7;
    /** Error codes are positive, so the receivers never take them for a progress state. */
    private static final int ERROR_FILE_IO = 1;
    /** File type 1 is a soft device image, anything else the application. */
    private static final int TYPE_SOFT_DEVICE = 1;
    /** Bytes per part: what one BLE packet carries at the default MTU. */
    private static final int PART_SIZE = 20;
    private static final int NOTIFICATION_ID = 283;

    private String mDeviceAddress;
    private String mDeviceName;

    public DfuBaseService() {
        super(TAG);
    }

    /** The activity the progress notification opens. */
    protected abstract Class<? extends Activity> getNotificationTarget();

    @Override
    protected void onHandleIntent(Intent intent) {
        mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        mDeviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);
        String path = intent.getStringExtra(EXTRA_FILE_PATH);
        String kind = intent.getIntExtra(EXTRA_FILE_TYPE, 0) == TYPE_SOFT_DEVICE
                ? "soft device" : "application";
        Log.d(TAG, "Updating " + kind + " of " + mDeviceAddress + " from " + path);
        sendProgress(PROGRESS_STARTING, "Starting update");
        try {
            if (path == null) {
                throw new FileNotFoundException("No firmware file given");
            }
            FileInputStream in = new FileInputStream(path);
            try {
                long total = in.getChannel().size();
                byte[] part = new byte[PART_SIZE];
                long sent = 0;
                int lastPercent = -1;
                int count;
                while ((count = in.read(part)) > 0) {
                    sent += count;
                    int percent = (int) (sent * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        sendProgress(percent, "Uploading " + kind + ": " + percent + "%");
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot read firmware file " + path, e);
            Intent error = new Intent(BROADCAST_ERROR)
                    .putExtra(EXTRA_DATA, ERROR_FILE_IO)
                    .putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
            sendProgress(PROGRESS_ABORTED, "Update failed");
            return;
        }
        sendProgress(PROGRESS_COMPLETED, "Update completed");
    }

    private void sendProgress(int progress, String text) {
        Intent broadcast = new Intent(BROADCAST_PROGRESS)
                .putExtra(EXTRA_DATA, progress)
                .putExtra(EXTRA_PART_CURRENT, 1)
                .putExtra(EXTRA_PARTS_TOTAL, 1)
                .putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        boolean running = progress >= PROGRESS_STARTING;
        PendingIntent target = PendingIntent.getActivity(this, 0,
                new Intent(this, getNotificationTarget()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(running ? android.R.drawable.stat_sys_upload
                        : android.R.drawable.stat_sys_upload_done)
                .setContentTitle(mDeviceName != null ? mDeviceName : mDeviceAddress)
                .setContentText(text)
                .setContentIntent(target)
                .setOngoing(running)
                .setAutoCancel(!running);
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, builder.build());
    }
}
