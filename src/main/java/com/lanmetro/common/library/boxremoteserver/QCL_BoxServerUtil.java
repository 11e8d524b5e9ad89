package com.lanmetro.common.library.boxremoteserver;

import android.os.Build;
import android.os.Environment;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.net.InetAddress;
import java.util.Locale;

/**
 * Helpers for the app running on a NAS's own Android box (its model name begins with "BOX-"): there the NAS is reached by name
 * from the box itself.
 */
public class QCL_BoxServerUtil {

    private static final String TAS_MODEL_PREFIX = "BOX-";

    public static boolean isTASDevice() {
        String model = Build.MODEL;
        return model != null && model.toUpperCase(Locale.US).startsWith(TAS_MODEL_PREFIX);
    }

    /** On a box, a host name is resolved to its IP (the box's HTTP stack is given addresses); elsewhere the host is kept. */
    public static String transferHostNameToIP(String host) {
        if (host == null || !isTASDevice() || host.isEmpty() || host.matches("^[0-9.]+$") || host.contains(":")) {
            return host;
        }
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            DebugLog.log(e);
            return host;
        }
    }

    /** The local folder the NAS's sync app uses on this device. */
    public static String getQsyncLocalPath() {
        return new File(Environment.getExternalStorageDirectory(), "Qsync").getAbsolutePath();
    }
}
