/*
 * Small device checks that return false or "" instead of throwing when the context is null or the
 * lookup fails.
 */
package com.lanmetro.common.library.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

public class QCL_AndroidDevice {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /** True when Google Play services are installed and enabled on the device (push needs them). */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            // getApplicationInfo throws when the package is not installed, which the catch turns
            // into false; an installed but disabled package gives enabled == false.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(PLAY_SERVICES_PACKAGE, 0);
            return info.enabled;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getAndroidId(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }
}
