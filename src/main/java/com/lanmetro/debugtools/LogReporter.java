package com.lanmetro.debugtools;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Usage diagnostics for support tickets: whether they are on, and the debug log files of
 * DebugLog zipped into one file to attach.
 */
public class LogReporter {

    /** Set by the help desk when the user turns usage diagnostics on. */
    public static final String KEY_DIAGNOSTIC_ENABLE = "diagnostic_log_enable_internal_debug_mode";
    private static final String ZIP_NAME = "debug_log.zip";

    private static boolean isDiagnosticOn(Context context) {
        return context != null && context.getSharedPreferences(DebugLog.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_DIAGNOSTIC_ENABLE, false);
    }

    /** Whether the developer section (log switch, problem report) is shown: while logging is on. */
    public static boolean isShowLogReportUI(Context context) {
        DebugLog.getLogDir(context);
        return DebugLog.getEnable() || isDiagnosticOn(context);
    }

    /**
     * Whether diagnostics are collected for a report, i.e. the debug log is on. filter is the log
     * tag the report wants; only DebugLog.TAG is written.
     */
    public static boolean isLogReorterEnabled(Context context, String filter) {
        DebugLog.getLogDir(context);
        boolean tagMatches = filter == null || filter.isEmpty() || DebugLog.TAG.equals(filter);
        return tagMatches && (DebugLog.getEnable() || isDiagnosticOn(context));
    }

    /** Turns diagnostics off: the developer section hides and logging stops. */
    public static void closeLogReportUI(Context context) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(DebugLog.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_DIAGNOSTIC_ENABLE).apply();
        DebugLog.setEnable(context, false);
    }

    /** Deletes the log files and an earlier zip of them. */
    public static void cleanLoggerFile(Context context) {
        File dir = DebugLog.getLogDir(context);
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
        if (context != null) {
            new File(context.getCacheDir(), ZIP_NAME).delete();
        }
    }

    /**
     * Zips the log files into the cache folder and returns a file:// Uri of the zip, or null when
     * there is no log or the zip cannot be written.
     */
    public static Uri zipLogger(Context context) {
        if (context == null) {
            return null;
        }
        File dir = DebugLog.getLogDir(context);
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null || files.length == 0) {
            return null;
        }
        File zip = new File(context.getCacheDir(), ZIP_NAME);
        byte[] buffer = new byte[8192];
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
            try {
                for (File f : files) {
                    if (!f.isFile()) {
                        continue;
                    }
                    out.putNextEntry(new ZipEntry(f.getName()));
                    FileInputStream in = new FileInputStream(f);
                    try {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    out.closeEntry();
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            DebugLog.logE("zipLogger: " + e.getMessage());
            return null;
        }
        return Uri.fromFile(zip);
    }
}
