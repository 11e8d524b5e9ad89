/*
 * Plain stand-in for the cloud push service's message: the key/value push data. The messages
 * made here are data messages, without a display part (notification body).
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;

    /** A data message built from push data. */
    public RemoteMessage(Map<String, String> data) {
        mData = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return mData;
    }

    /** The display part of a notification message; a data message has none. */
    public Notification getNotification() {
        return null;
    }

    @Override
    public String toString() {
        return "RemoteMessage{data=" + mData + "}";
    }

    public abstract static class Notification {
        public abstract String getBody();
    }
}
