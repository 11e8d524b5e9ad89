package com.zendavel.qmail.common;

import android.content.Context;

import com.lanmetro.common.library.util.QCL_NetworkCheck;

/**
 * Network check used by the mail screens before they call the NAS.
 */
public class ConnectionHelper {

    /**
     * True when the device has a usable network (the same check the service and the login use).
     */
    public static boolean isConnected(Context context) {
        return context != null && QCL_NetworkCheck.networkIsAvailable(context);
    }
}
