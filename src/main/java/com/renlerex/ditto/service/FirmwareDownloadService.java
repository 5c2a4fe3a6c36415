/*
 * Runs as a scheduled background task that reads the latest firmware record, a file name and a
 * version, from a Firebase Realtime Database node. It compares that version with the one the
 * device reports and downloads the file from Firebase Storage when the server is newer and no
 * matching file is already on disk. Both Firebase calls are asynchronous, so each is paired with a
 * one-shot CountDownLatch that blocks the task thread until a success or failure callback counts
 * it down. A downloaded file is renamed to firmware_update.hex and its version is stored in
 * preferences. That stored version and that file together decide whether a later run downloads
 * again.
 */
package com.renlerex.ditto.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.renlerex.ditto.BuildConfig;
import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoDevice;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.ui.SplashScreenActivity;
import com.renlerex.ditto.upgrade.DownloadFirmwareUtils;
import com.renlerex.ditto.upgrade.FirmwareDetails;
import com.renlerex.ditto.upgrade.UpgradeUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Checks for new Ditto firmware and downloads it
 */

public class FirmwareDownloadService extends GcmTaskService {
    private static final String TAG = FirmwareDownloadService.class.getSimpleName();
    /**
     * Minimum version gap, 0.01, that counts as newer firmware; the comparisons below scale it by
     * 1000 to 10 thousandths.
     */
    private static final double EPSILON_UPDATE = 0.01;
    /**
     * Size limit passed to StorageReference.getBytes: 256 * 1024 = 262144 bytes. A firmware object
     * larger than this makes the download task fail and go to the failure listener.
     */
    private static final long BUFFER_SIZE = 256 * 1024;

    /**
     * Written by the database callback and read by the task thread after the latch releases;
     * volatile makes the callback's write visible to that thread. The Storage success callback in
     * downloadFirmware also reads it.
     */
    private volatile FirmwareDetails mFirmwareDetails;

    @Override
    public int onRunTask(TaskParams taskParams) {
        LogHelper.logD(TAG, "Start checking for new firmware");

        // Reads the node named by the build configuration once; its children are expected to hold
        // the keys "fileName" and "version".
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(BuildConfig.FIREBASE_DATABASE_NODE);
        // A count of one means whichever callback fires first, onDataChange or onCancelled,
        // releases the waiting task thread.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    FirmwareDetails.Builder builder  = new FirmwareDetails.Builder();
                    String key;
                    // Each child is matched by its key. Keys other than "fileName" and "version"
                    // are ignored, and a missing key leaves that builder field unset.
                    for (DataSnapshot child: dataSnapshot.getChildren()) {
                        key = child.getKey();
                        switch (key) {
                            case "fileName": {
                                String fileName = child.getValue(String.class);
                                builder.setFilename(fileName);
                                break;
                            }
                            case "version": {
                                Double version = child.getValue(Double.class);
                                builder.setVersion(version);
                                break;
                            }
                        }
                    }
                    // Reached only if reading the children did not throw; whether the built
                    // details are usable is checked later with isValid.
                    mFirmwareDetails = builder.build();
                }
                finally {
                    // This is in finally so the task thread is released even if a value fails to
                    // convert; otherwise await would stay blocked.
                    countDownLatch.countDown();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read does not assign mFirmwareDetails here; the check after await
                // decides what happens next.
                countDownLatch.countDown();
            }
        });

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that was cleared by the caught exception before
            // reporting failure to the scheduler.
            Thread.currentThread().interrupt();
            return GcmNetworkManager.RESULT_FAILURE;
        }

        // With no record, or an invalid one, the task ends as a success without checking the
        // device or downloading anything.
        if (null != mFirmwareDetails && mFirmwareDetails.isValid()) {
            String version = DittoDevice.getDittoVersion();
            if (TextUtils.isEmpty(version)) {
                return GcmNetworkManager.RESULT_FAILURE;
            }

            double currentVersion;
            try {
                currentVersion = Double.parseDouble(version);
            }
            catch (NumberFormatException e) {
                // A device version that is not a plain decimal number such as "1.2" cannot be
                // compared, so the run fails.
                return GcmNetworkManager.RESULT_FAILURE;
            }

            // Differences under EPSILON_UPDATE count as the same version. For example, server 1.25
            // against device 1.2 gives 0.05 and triggers an update, while 1.204 against 1.2 does
            // not. The versions are compared in whole thousandths, as neither is exact in binary
            // (and the stored one is a float): 0.57 against 0.56 is 10 apart and triggers one.
            if (Math.round(mFirmwareDetails.getVersion() * 1000) - Math.round(currentVersion * 1000) >= EPSILON_UPDATE * 1000) {
                LogHelper.logD(TAG, "New firmware [" + mFirmwareDetails.getVersion() + "] newer than existing [" + currentVersion + "]") ;
                // Second gate: the server version is compared with the version saved after the
                // last successful download, so a file already fetched for this version is not
                // fetched again.
                double uploadedVersion = DittoPreferences.getLastDownloadedFirmwareVersion(getApplicationContext());
                // Downloads when the server version is at least 10 thousandths ahead of the stored
                // one, or when the hex file is missing. Example: server 1.3, stored 1.3 and the
                // file present gives 1300 - 1300 = 0, so nothing happens. Deleting the file alone
                // forces a new download.
                if (Math.round(mFirmwareDetails.getVersion() * 1000) - Math.round(uploadedVersion * 1000) >= EPSILON_UPDATE * 1000 || !new File(DownloadFirmwareUtils.getFirmwarePath(getApplicationContext()), "firmware_update.hex").exists()) {
                    LogHelper.logD(TAG,"Starting download of new firmware file");
                    // Blocks until the Storage download has finished or failed.
                    downloadFirmware();
                }
                else {
                    LogHelper.logD(TAG,"New firmware file already downloaded");
                }
            }
            else {
                LogHelper.logD(TAG, "New firmware [" + mFirmwareDetails.getVersion() + "], current firmware [" + currentVersion + "]") ;
            }
        }

        // Success is reported whether or not a download was needed or succeeded; download errors
        // only reach analytics.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    /**
     * Downloads the file named in mFirmwareDetails and blocks until one of its callbacks finishes.
     * It must be called from the task thread after mFirmwareDetails has been set, and it returns
     * true in every case, including failure.
     */
    private boolean downloadFirmware() {
        final Context context = getApplicationContext();
        // Clears the stored version and deletes the old hex file before downloading. If the
        // download then fails, the next run finds no matching file and tries again rather than
        // relying on a stale file and version.
        DittoPreferences.clearLastDownloadedFirmwareVersion(context);
        new File(DownloadFirmwareUtils.getFirmwarePath(context), "firmware_update.hex").delete();

        final FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        // The file name from the database record is used as a path relative to the root of the
        // default storage bucket.
        StorageReference firmwareRef = storageRef.child(mFirmwareDetails.getFilename());

        final CountDownLatch countDownLatch = new CountDownLatch(1);
        firmwareRef.getBytes(BUFFER_SIZE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    UpgradeUtils.FileDetails fileDetails = new UpgradeUtils.FileDetails();
                    fileDetails.fwVersion = String.valueOf(mFirmwareDetails.getVersion());
                    // Writes the bytes as dittoFirmwareFile.zip in the firmware directory. The
                    // written path is read back from fileDetails.filePath below, and an empty path
                    // means there is nothing to rename.
                    DownloadFirmwareUtils.saveFile(bytes, DownloadFirmwareUtils.getFirmwarePath(context), "dittoFirmwareFile.zip", fileDetails);

                    if (!TextUtils.isEmpty(fileDetails.filePath)) {
                        File zipFirmwareFile = new File(fileDetails.filePath);
                        if (zipFirmwareFile.exists()) {
                            File hexFirmwareFile = new File(DownloadFirmwareUtils.getFirmwarePath(context), "firmware_update.hex");
                            // Any existing hex file is removed first, because File.renameTo may
                            // fail when the target already exists.
                            hexFirmwareFile.delete();
                            if (zipFirmwareFile.renameTo(hexFirmwareFile)) {
                                // The version is recorded only after the rename succeeds, so the
                                // preference and the file stay in step for the check in onRunTask.
                                DittoPreferences.setLastDownloadedFirmwareVersion(context, mFirmwareDetails.getVersion());

                                // A notification is posted only when the app is in the background;
                                // while it is in the foreground nothing is shown from here.
                                if (!DittoApplication.isApplicationInForeGround()) {
                                    Intent notificationIntent = new Intent(context, SplashScreenActivity.class);
                                    // The same number, 2001, serves as the request code here and
                                    // as the notification id below. A later download therefore
                                    // replaces both the pending intent and any notification still
                                    // showing, instead of adding another.
                                    PendingIntent contentIntent = PendingIntent.getActivity(context, 2001, notificationIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT);

                                    Notification notification = new NotificationCompat.Builder(context)
                                     .setSmallIcon(R.drawable.ic_notification)
                                     .setContentTitle(getString(R.string.new_firmware_available_title))
                                     .setContentText(getString(R.string.new_firmware_available_body))
                                     .setContentIntent(contentIntent)
                                     .setCategory(Notification.CATEGORY_RECOMMENDATION)
                                     .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                     .setAutoCancel(true)
                                     .build();

                                    NotificationManager notificationManager =
                                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.notify(2001, notification);
                                }
                            }
                            else {
                                // When the rename fails the zip is removed, leaving no hex file
                                // and no stored version, so the next run downloads again.
                                zipFirmwareFile.delete();
                            }
                        }
                    }
                } catch (IOException e) {
                    // A failed save is reported to analytics under the error key with the
                    // exception text, and no file or version is recorded.
                    Bundle fwUpgradeErrorBundle = new Bundle(1);
                    fwUpgradeErrorBundle.putString(DittoAnalytics.ERROR, "downloadUpdate: " + e.toString());
                    DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_ERRORS, fwUpgradeErrorBundle);
                }
                finally {
                    countDownLatch.countDown();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    Bundle fwUpgradeErrorBundle = new Bundle(1);
                    fwUpgradeErrorBundle.putString(DittoAnalytics.ERROR, "downloadUpdate: " + e.toString());
                    DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_ERRORS, fwUpgradeErrorBundle);
                }
                finally {
                    // Released in finally so the blocked task thread resumes even if logging the
                    // error throws.
                    countDownLatch.countDown();
                }
            }});

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }
}
