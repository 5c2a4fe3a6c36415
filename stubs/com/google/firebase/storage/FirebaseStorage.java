package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for the Firebase Storage client: objects are the files under the local folder named by
 * the system property "ditto.firebase.storage" (default java.io.tmpdir/ditto-firebase-storage).
 */
public class FirebaseStorage {
    private static FirebaseStorage sInstance;

    private final File mRoot = root();

    /** A new instance when the property names another folder than the current instance's. */
    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null || !sInstance.mRoot.equals(root())) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    private static File root() {
        return new File(System.getProperty("ditto.firebase.storage",
                new File(System.getProperty("java.io.tmpdir"), "ditto-firebase-storage").getPath()));
    }

    public StorageReference getReference() {
        return new StorageReference(mRoot);
    }
}
