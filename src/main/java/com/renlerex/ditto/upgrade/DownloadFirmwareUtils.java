package com.renlerex.ditto.upgrade;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.upgrade.UpgradeUtils.FileDetails;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a zipped firmware image from Firebase Storage and unpacks it into the app cache
 * directory.
 */
public class DownloadFirmwareUtils {
    private static String TAG = DownloadFirmwareUtils.class.getSimpleName();

    public static void downloadUpdate(@NonNull final Context context, @NonNull String filename,
                                      @NonNull final String version, @NonNull final UpdateDataListener listener) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();

        // Create a reference with an initial file path and name
        StorageReference releaseRef = storageRef.child(filename);

        // 256 * 1024 = 262144 bytes; getBytes fails, reaching the failure listener, if the stored
        // file is larger than this.
        final long MAX_FILE_SIZE = 256 * 1024;
        releaseRef.getBytes(MAX_FILE_SIZE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // Data got successfully, now save to file
                FileDetails details = new FileDetails();
                details.fwVersion = version;

                try {
                    // saveFile sets details.filePath to the last root-level file unpacked from the
                    // zip.
                    saveFile(bytes, getFirmwarePath(context), "dittoFirmwareFile.zip", details);
                    LogHelper.logD(TAG, "Notifying Firmware file data downloaded: Size: " + bytes.length);

                    // The unpacked file is moved to this fixed name, replacing any earlier
                    // download.
                    File targetFile = new File(getFirmwarePath(context), "firmware_update.hex");
                    targetFile.delete();    // Delete file so renameTo will not fail if already exists.
                    // A zip with no root-level file (or no zip at all) leaves filePath null.
                    boolean result = details.filePath != null && new File(details.filePath).renameTo(targetFile);
                    if (result) {
                        details.filePath = targetFile.getAbsolutePath();
                        listener.onUpdateFileDownloaded(details);

                    } else {
                        // The listener gets null on every failure path: rename, IO error or failed
                        // download.
                        listener.onUpdateFileDownloaded(null);
                    }
                } catch (IOException e) {
                    listener.onUpdateFileDownloaded(null);

                    Bundle bundle = new Bundle(1);
                    bundle.putString(DittoAnalytics.ERROR, "downloadUpdate: " + e.toString());
                    DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_ERRORS, bundle);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle any error
                listener.onUpdateFileDownloaded(null);

                Bundle bundle = new Bundle(1);
                bundle.putString(DittoAnalytics.ERROR, "downloadUpdate: " + exception.toString());
                DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_ERRORS, bundle);

            }
        });
    }

    /**
     * Writes the bytes to path/filename, unpacks them into the same folder, then removes the zip.
     */
    public static void saveFile(@NonNull byte[] bArray, @NonNull String path,
                                @NonNull String filename, @NonNull FileDetails details) throws IOException {

        File dittoFile = new File(path, filename);
        try (FileOutputStream fos = new FileOutputStream(dittoFile)) {
            fos.write(bArray);
        }

        unpackZip(path, filename, details);
        dittoFile.delete(); // Delete zip file to save space.
    }

    /**
     * Unpack the zipped file
     *
     * @param path     - Path of the zipped file
     * @param zipName  - zip file to unpack
     * @param details  - receives the path of the unpacked file
     */
    private static void unpackZip(@NonNull String path, @NonNull String zipName,
                                  @NonNull FileDetails details) throws IOException {

        InputStream inputStream = new FileInputStream(path + File.separator + zipName);
        ZipInputStream zipInputstream = new ZipInputStream(new BufferedInputStream(inputStream));
        ZipEntry zipEntry;
        int count;

        // 64 KiB copy buffer, reused for every entry.
        byte[] buffer = new byte[65536];
        // Closed in finally, so a corrupt archive or a failed read or write does not leak it.
        try {
            while ((zipEntry = zipInputstream.getNextEntry()) != null) {

                String filename = zipEntry.getName();
                String filepath = path + File.separator + filename;

                // Entries whose canonical path leaves path, such as names starting with "../", abort
                // the whole unpack before anything is written for them.
                if (!isInsideDirectory(new File(path), new File(filepath))) {
                    throw new IOException("Zip entry outside target folder: " + filename);
                }

                LogHelper.logD(TAG, "Name of the zipped file is " + filepath);
                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (zipEntry.isDirectory()) {
                    File fileDirectory = new File(filepath);
                    // Directory entries only create the folder; nothing is recorded in details.
                    fileDirectory.mkdirs();
                    //No directory on root, nothing to do here.
                    continue;
                }

                // read returns -1 at the end of the current entry, not of the whole archive.
                try (FileOutputStream fileOS = new FileOutputStream(filepath)) {
                    while ((count = zipInputstream.read(buffer)) != -1) {
                        fileOS.write(buffer, 0, count);
                    }
                }
                zipInputstream.closeEntry();

                // We are expecting the bin file to be in the root of the zip, i.e. no folder
                // Some compression application may create an additional '_MACOSX' folder when zipping.
                // We should ignore those

                // if the direct parent directory name is different from the origin directory, this
                // must be MAC os compressed folder, ignore files of these folders
                String parentDirectory = filepath.substring(0, filepath.lastIndexOf(File.separator));
                // Plain string comparison, so path must have no trailing separator. Files in
                // subfolders are still written but never recorded.
                if (!parentDirectory.equals(path)) {
                    LogHelper.logD(TAG, "filepath from mac folder, ignore " + filepath);
                    continue;
                }

                // With several root-level files, the last one in the archive wins.
                details.filePath = filepath;
                LogHelper.logD(TAG, "Set details filepath: " + details.filePath);
            }
        } finally {
            zipInputstream.close();
        }
    }

    private static boolean isInsideDirectory(@NonNull File directory, @NonNull File file)
            throws IOException {
        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The appended separator stops a sibling such as "/cache2" from matching "/cache". The
        // directory itself does not count as inside.
        return filePath.startsWith(directoryPath + File.separator);
    }

    /**
     * Firmware files live in the app cache, which the system may clear.
     */
    public static String getFirmwarePath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }
}
