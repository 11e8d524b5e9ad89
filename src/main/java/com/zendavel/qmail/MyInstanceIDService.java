/*
 * Receives Firebase instance ID token refreshes: each time the token changes it fetches the
 * current token from FirebaseInstanceId, writes it to the debug log, and hands it to
 * sendRegistrationToServer.
 */
package com.zendavel.qmail;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lanmetro.debugtools.DebugLog;

public class MyInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Prefix put before every debug log message from this service, so its lines can be picked out
     * of the shared log.
     */
    public final static String TAG = "[QNAP][Firebase InstanceID Service] -- ";

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.log(TAG + "onCreate");

    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        DebugLog.log(TAG + "Token:" + refreshedToken);

         sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        // TODO: Implement this method to send token to your app server.
    }
}
