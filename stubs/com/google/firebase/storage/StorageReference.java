package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the Firebase Storage client: one object, a file under the storage folder.
 */
public class StorageReference {
    private final File mFile;

    StorageReference(File file) {
        mFile = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(mFile, path));
    }

    /**
     * Reads the object on a worker thread. The task fails if the object is missing, unreadable or
     * larger than maxDownloadSizeBytes; its listeners run on the main thread.
     */
    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        final TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RandomAccessFile in = new RandomAccessFile(mFile, "r");
                    try {
                        if (in.length() > maxDownloadSizeBytes) {
                            throw new IOException("Object " + mFile.getName() + " is " + in.length()
                                    + " bytes, over the limit of " + maxDownloadSizeBytes);
                        }
                        byte[] bytes = new byte[(int) in.length()];
                        in.readFully(bytes);
                        source.setResult(bytes);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    source.setException(e);
                }
            }
        }, "StorageGetBytes").start();
        return source.getTask();
    }
}
