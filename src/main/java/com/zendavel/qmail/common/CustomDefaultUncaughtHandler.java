/*
 * Logs every uncaught exception to standard output and DebugLog. It then hands the exception to
 * the earlier default handler, but only when the crash happened on the main thread.
 */
package com.zendavel.qmail.common;

import android.os.Looper;

import com.lanmetro.debugtools.DebugLog;

public class CustomDefaultUncaughtHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    /**
     * Keeps whichever default handler exists at construction, so building this before installing
     * it preserves the previous handler as the delegate.
     */
    public CustomDefaultUncaughtHandler() {
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override public void uncaughtException(Thread t, Throwable e) {
        //Log Information to Console for adb.
        System.out.println("You crashed thread " + t.getName());
        System.out.println("Exception was: " + e);

        DebugLog.log(e);
        e.printStackTrace();

        //On the main thread, pass the control to the original handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if(defaultUncaughtExceptionHandler != null){
                defaultUncaughtExceptionHandler.uncaughtException(t, e);
            }
        }
    }

}
