/*
 * Plain stand-in for the cloud push service's app object. The push cloud is not reachable here:
 * initializing it only makes the one default instance.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefaultApp;

    /** Creates the default instance once; later calls return it. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefaultApp == null) {
            sDefaultApp = new FirebaseApp();
        }
        return sDefaultApp;
    }
}
