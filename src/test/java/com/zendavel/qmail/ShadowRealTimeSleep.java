package com.zendavel.qmail;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep as on a device: off the main thread it waits in real time (the paused clock
 * alone returns at once, so a worker's short wait for another thread, as the login's address
 * queue does, passes before that thread had its turn), and it moves the clock on as before.
 */
@Implements(SystemClock.class)
public class ShadowRealTimeSleep extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
