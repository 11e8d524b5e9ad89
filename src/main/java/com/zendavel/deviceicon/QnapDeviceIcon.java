package com.zendavel.deviceicon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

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
                if (context instanceof Activity && !sObservers.containsKey(context)) {
                    removeOnDestroy((Activity) context);
                }
                sObservers.put(context, callback);
            }
        }
    }

    private static void removeOnDestroy(final Activity activity) {
        final Application app = activity.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    synchronized (QnapDeviceIcon.class) {
                        sObservers.remove(a);
                    }
                    app.unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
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
