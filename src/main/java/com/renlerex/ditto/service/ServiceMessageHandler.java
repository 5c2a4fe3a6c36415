/*
 * Keeps a list of client receivers and broadcasts each service message to all of them. Every
 * change to the list, and every walk over it, happens under one private lock, so registration on
 * one thread and notification on another do not interleave.
 */
package com.renlerex.ditto.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ServiceMessageHandler {
    private static final String TAG = ServiceMessageHandler.class.getSimpleName();
    private final Object OBSERVER_LIST_LOCK_OBJECT = new Object();
    private List<ServiceMessageClientResultReceiver> mObservers = new ArrayList<>();

    private Context mContext;

    public ServiceMessageHandler(Context context) {
        mContext = context;
    }

    // Registers a receiver for messages sent by the service
    public void addListener(ServiceMessageClientResultReceiver serviceMessageReceiver) {
        synchronized (OBSERVER_LIST_LOCK_OBJECT) {
            // The contains check keeps each receiver in the list at most once, so registering
            // twice does not cause duplicate deliveries.
            if (!getObservers().contains(serviceMessageReceiver)) {
                getObservers().add(serviceMessageReceiver);
            }
        }
    }

    public void removeListener(ServiceMessageClientResultReceiver serviceMessageReceiver) {
        synchronized (OBSERVER_LIST_LOCK_OBJECT) {
            if (getObservers().contains(serviceMessageReceiver)) {
                getObservers().remove(serviceMessageReceiver);
            }
        }
    }

    /**
     * Returns the stored list itself, not a copy, and does not take the lock.
     */
    public List<ServiceMessageClientResultReceiver> getObservers() {
        return mObservers;
    }

    /**
     * Holds the lock for the whole loop, so add and remove calls wait until every observer has
     * been sent the message. Each send goes through the receiver's handler, so observer code runs
     * later on that handler's thread.
     */
    public void notifyObservers(ServiceMessageClientResultReceiver.ServiceMessage serviceMessage) {
        synchronized (OBSERVER_LIST_LOCK_OBJECT) {
            if (mObservers != null) {
                for (ServiceMessageClientResultReceiver observer : mObservers) {
                    observer.sendNotification(serviceMessage);
                }
            }
        }
    }

    /**
     * Drops every receiver at once; later messages reach no one until listeners are added again.
     */
    public void flushObservers() {
        synchronized (OBSERVER_LIST_LOCK_OBJECT) {
            mObservers.clear();
        }
    }

    public void sendServiceMessage(ServiceMessageClientResultReceiver.ServiceMessage serviceMessage) {
        notifyObservers(serviceMessage);
    }

    public int getObserversCount() {
        synchronized (OBSERVER_LIST_LOCK_OBJECT) {
            return mObservers.size();
        }
    }
}
