package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database client: why a read was cancelled (here, the local
 * database file could not be read or parsed).
 */
public class DatabaseError {
    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + mMessage;
    }
}
