package com.zendavel.deviceicon.imp;

import android.content.Context;

import com.zendavel.deviceicon.QnapDeviceIcon;

/**
 * Settings of the device icon data: whether the debug (test) data source is used. Kept in the preferences
 * "qcl_device_icon" / "debug_mode".
 */
public class Setting {

    public static final String PREFERENCES_NAME = "qcl_device_icon";
    public static final String KEY_DEBUG_MODE = "debug_mode";

    public static boolean isNASIconDebugMode(Context context) {
        return context != null && context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_DEBUG_MODE, false);
    }

    /** Switches the debug data source on or off; observers are told when it changed. */
    public static void changeNASIconDebugMode(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        boolean old = isNASIconDebugMode(context);
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_DEBUG_MODE, enable).apply();
        QnapDeviceIcon.setDebugMode(enable);
        if (old != enable) {
            QnapDeviceIcon.notifyDataChanged();
        }
    }
}
