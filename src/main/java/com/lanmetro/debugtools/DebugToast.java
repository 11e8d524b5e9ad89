/*
 * Shows a developer toast only while the static switch is on. Callers on any thread end up showing
 * it on the main thread, and the message also goes to DebugLog.
 */
package com.lanmetro.debugtools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Toasts meant for developers: shown only while enabled (debug builds), from any thread. */
public class DebugToast {

    /**
     * volatile, so a switch flipped on one thread is seen by callers of show() on any other
     * thread.
     */
    private static volatile boolean sEnable = false;

    public static boolean getEnable() {
        return sEnable;
    }

    public static void setEnable(boolean enable) {
        sEnable = enable;
    }

    public static void show(final Context context, final String message, final int duration) {
        if (!sEnable || context == null) {
            return;
        }
        DebugLog.log("DebugToast: " + message);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(context, message, duration).show();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        };
        // On the main thread the toast is shown at once. From any other thread it is posted to the
        // main looper, because a Toast needs a looper thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
