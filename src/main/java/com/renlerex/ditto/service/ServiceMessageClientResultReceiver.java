/*
 * Carries service messages to a client through Android's ResultReceiver. sendNotification encodes
 * a ServiceMessage as its type's ordinal plus its Bundle, and onReceiveResult rebuilds the message
 * and hands it to the subclass's onServiceMessage. Because a Handler is passed in, results are
 * delivered on that handler's thread rather than the sender's.
 */
package com.renlerex.ditto.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;

public abstract class ServiceMessageClientResultReceiver extends ResultReceiver {
    private static final String TAG = ServiceMessageClientResultReceiver.class.getSimpleName();
    private final String mName;

    public ServiceMessageClientResultReceiver(@NonNull Handler handler, @NonNull String name) {
        super(handler);
        mName = name;
    }

    protected void sendNotification(ServiceMessage message) {
        // The result code is the enum ordinal, so sender and receiver must agree on the
        // MessageType order; reordering the constants changes what each code means.
        send(message.getMessageType().ordinal(), message.getMessageBundle());
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // A result code outside 0 to 13, the range of the fourteen MessageType values, throws
        // ArrayIndexOutOfBoundsException here.
        ServiceMessage.MessageType type = ServiceMessage.MessageType.values()[resultCode];
        ServiceMessage serviceMessage = new ServiceMessage(type, resultData);
        onServiceMessage(serviceMessage);
    }

    public String getName() {
        return mName;
    }

    public abstract void onServiceMessage(ServiceMessage message);

    public static class ServiceMessage {
        private MessageType mType;
        private Bundle mBundle;
        public enum MessageType {
            DEVICE_DISCOVERED,
            DEVICE_CONNECTED,
            DEVICE_DISCONNECTED,
            DEVICE_CONNECTING,
            DEVICE_ERROR_IN_CONNECTING,
            DEVICE_MESSAGE,
            GENERIC_ALARM_EXPIRED,
            BT_STATE_CHANGE,
            DEVICE_STATE_CHANGE,
            DEVICE_DFU_UPGRADE_TIMEOUT,
            DEVICE_DFU_UPGRADE_FAILURE_ERROR,
            DEVICE_UPGRADE_AVAILABLE,
            DEVICE_SYNC_STATUS,
            ONGOING_UPDATE_STATUS
        }

        public ServiceMessage(MessageType type, Bundle bundle) {
            mType = type;
            mBundle = bundle;
        }

        public MessageType getMessageType() {
            return mType;
        }

        public Bundle getMessageBundle() {
            return mBundle;
        }
    }
}
