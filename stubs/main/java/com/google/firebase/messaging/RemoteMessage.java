/*
 * Plain stand-in for the cloud push service's message: the key/value push data, and optionally a
 * display part (notification body).
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;
    private final Notification mNotification;

    /** A data message built from push data. */
    public RemoteMessage(Map<String, String> data) {
        this(data, null);
    }

    /** A message with push data and a display part whose body is notificationBody (null: none). */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        mData = Collections.unmodifiableMap(data != null ? new HashMap<>(data) : new HashMap<String, String>());
        mNotification = notificationBody != null ? new Notification(notificationBody) : null;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    @Override
    public String toString() {
        return "RemoteMessage{data=" + mData + (mNotification != null ? ", body=" + mNotification.getBody() : "") + "}";
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
