package com.zendavel.deviceicon;

import android.content.Context;

import com.zendavel.deviceicon.imp.IDeviceIcon;
import com.zendavel.deviceicon.imp.Setting;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Entry point of the device icon data: its region (global or China data source), its debug setting, and the
 * observers told when the data changes. One observer per context; a context registering again replaces it.
 */
public class QnapDeviceIcon {

    private static final Map<Object, IDeviceIcon.DataChangeCallback> sObservers = new WeakHashMap<>();
    private static boolean sChina = false;
    private static Boolean sDebugMode = null;

    public static synchronized void setChina(boolean china) {
        boolean changed = sChina != china;
        sChina = china;
        if (changed) {
            notifyDataChanged();
        }
    }

    public static void observeDataChange(Context context, IDeviceIcon.DataChangeCallback callback) {
        if (context == null) {
            return;
        }
        synchronized (QnapDeviceIcon.class) {
            if (sDebugMode == null) {
                sDebugMode = Setting.isNASIconDebugMode(context);
            }
            if (callback == null) {
                sObservers.remove(context);
            } else {
                sObservers.put(context, callback);
            }
        }
    }

    /** The debug setting while the debug data source is on, else null. */
    public static synchronized Setting getDebugConfig() {
        return (sDebugMode != null && sDebugMode) ? new Setting() : null;
    }

    public static synchronized void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static void notifyDataChanged() {
        ArrayList<IDeviceIcon.DataChangeCallback> callbacks;
        synchronized (QnapDeviceIcon.class) {
            callbacks = new ArrayList<>(sObservers.values());
        }
        for (IDeviceIcon.DataChangeCallback callback : callbacks) {
            callback.onDeviceIconDataChanged();
        }
    }
}
