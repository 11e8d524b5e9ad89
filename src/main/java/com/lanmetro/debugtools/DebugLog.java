package com.lanmetro.debugtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's debug log. While enabled, lines go to logcat (tag TAG) and to a log file in the app's
 * files folder, which LogReporter zips for a support ticket. Errors (logE) always reach logcat.
 */
public class DebugLog {

    public static final String TAG = "DEBUG_LOG";
    static final String PREFERENCES_NAME = "qbu_preferences";
    static final String KEY_DEBUG_LOG_ENABLE = "debug_log_enable";
    private static final String LOG_DIR = "debug_log";
    private static final long MAX_LOG_FILE_SIZE = 2L * 1024 * 1024;

    private static volatile boolean sEnable = false;
    private static volatile File sLogDir = null;
    private static final HashMap<String, Long> sLoginTimeStart = new HashMap<String, Long>();

    /** The folder the log files are written to, or null before any call gave a context. */
    static File getLogDir(Context context) {
        if (context != null) {
            sLogDir = new File(context.getApplicationContext() != null
                    ? context.getApplicationContext().getFilesDir() : context.getFilesDir(), LOG_DIR);
        }
        return sLogDir;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getEnable() {
        return sEnable;
    }

    public static void setEnable(boolean enable) {
        sEnable = enable;
    }

    /** Turns the log on or off and keeps the choice for the next start (see isEnableDebugMode). */
    public static void setEnable(Context context, boolean enable) {
        sEnable = enable;
        if (context != null) {
            getLogDir(context);
            prefs(context).edit().putBoolean(KEY_DEBUG_LOG_ENABLE, enable).apply();
        }
    }

    /**
     * Whether debug mode is on: the kept choice of setEnable(Context, boolean), or diagnostics
     * turned on from the help desk; defaultValue when neither was ever set.
     */
    public static boolean isEnableDebugMode(Context context, boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        getLogDir(context);
        SharedPreferences p = prefs(context);
        if (p.getBoolean(LogReporter.KEY_DIAGNOSTIC_ENABLE, false)) {
            return true;
        }
        return p.getBoolean(KEY_DEBUG_LOG_ENABLE, defaultValue);
    }

    public static void log(String message) {
        if (!sEnable) {
            return;
        }
        Log.d(TAG, String.valueOf(message));
        writeToFile("D", String.valueOf(message));
    }

    public static void log(Throwable t) {
        if (!sEnable || t == null) {
            return;
        }
        Log.d(TAG, String.valueOf(t.getMessage()), t);
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        writeToFile("D", sw.toString());
    }

    public static void logE(String message) {
        Log.e(TAG, String.valueOf(message));
        if (sEnable) {
            writeToFile("E", String.valueOf(message));
        }
    }

    /** Starts timing a step of the login; logLoginTimeEnd logs how long it took. */
    public static void logLoginTimeStart(String step) {
        synchronized (sLoginTimeStart) {
            sLoginTimeStart.put(step, System.currentTimeMillis());
        }
        log("[LoginTime] start: " + step);
    }

    public static void logLoginTimeEnd(String step, String result) {
        Long start;
        synchronized (sLoginTimeStart) {
            start = sLoginTimeStart.remove(step);
        }
        String during = start != null ? (System.currentTimeMillis() - start) + "ms" : "unknown";
        log("[LoginTime] end: " + step + ", during: " + during + ", result: " + result);
    }

    private static synchronized void writeToFile(String level, String message) {
        File dir = sLogDir;
        if (dir == null) {
            return;
        }
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            File file = new File(dir, TAG + ".log");
            if (file.length() > MAX_LOG_FILE_SIZE) {
                File old = new File(dir, TAG + ".1.log");
                old.delete();
                file.renameTo(old);
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            FileWriter writer = new FileWriter(file, true);
            try {
                writer.write(time + " " + level + "/" + Thread.currentThread().getName() + ": " + message + "\n");
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "log file: " + e.getMessage());
        }
    }
}
