package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for the Firebase Storage client: objects are the files under the local folder named by
 * the system property "ditto.firebase.storage" (default java.io.tmpdir/ditto-firebase-storage).
 */
public class FirebaseStorage {
    private static FirebaseStorage sInstance;

    private final File mRoot = new File(System.getProperty("ditto.firebase.storage",
            new File(System.getProperty("java.io.tmpdir"), "ditto-firebase-storage").getPath()));

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    public StorageReference getReference() {
        return new StorageReference(mRoot);
    }
}
