/*
 * Plain stand-in for the cloud push service's app object. The push cloud is not reachable here:
 * this only keeps the application context the app hands over.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefaultApp;

    private final Context mApplicationContext;

    private FirebaseApp(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /** Creates the default instance once; later calls return it. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefaultApp == null) {
            Context appContext = context.getApplicationContext();
            sDefaultApp = new FirebaseApp(appContext != null ? appContext : context);
        }
        return sDefaultApp;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
