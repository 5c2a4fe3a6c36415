package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * Stand-in for the Firebase Cloud Messaging client: one received message, made from the extras of
 * the messaging intent. The app reads nothing from it.
 */
public class RemoteMessage {
    private final Bundle mExtras;

    RemoteMessage(Bundle extras) {
        mExtras = extras;
    }
}
