package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database client: a path in the tree that FirebaseDatabase
 * keeps in its local JSON file.
 */
public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mDatabase, FirebaseDatabase.normalize(mPath + "/" + path));
    }

    /** Stores a String, number or boolean here (null removes the node) and saves the file. */
    public void setValue(Object value) {
        mDatabase.write(mPath, value);
    }

    /** Called back once now and again after every write at, above or below this path. */
    public void addValueEventListener(ValueEventListener listener) {
        mDatabase.addListener(mPath, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeListener(mPath, listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.deliver(mPath, listener);
    }
}
