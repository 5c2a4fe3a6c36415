package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database client: receives the value at a path, on the main
 * looper.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
