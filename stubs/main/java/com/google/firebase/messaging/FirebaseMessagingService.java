/*
 * Plain stand-in for the cloud push service's receiving service. No push cloud is reachable here:
 * a message reaches the app when a RemoteMessage (built from push data) is handed to
 * onMessageReceived of the subclass.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each message delivered to this device. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when a new registration token is issued. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
