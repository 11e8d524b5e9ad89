package com.lanmetro.common.library.sdcard;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * The storage volumes of the device (internal shared storage and SD cards), found from the app's external
 * files folders.
 */
public class QCL_StorageHelper {

    private static String[] sPaths = null;

    public static synchronized void determineStorageOptions(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null && primary.exists()) {
            paths.add(primary.getAbsolutePath());
        }
        if (context != null) {
            File[] dirs = context.getExternalFilesDirs(null);
            if (dirs != null) {
                for (File dir : dirs) {
                    if (dir == null) {
                        continue;
                    }
                    String path = dir.getAbsolutePath();
                    int index = path.indexOf("/Android/data/");
                    String root = index > 0 ? path.substring(0, index) : path;
                    if (!paths.contains(root) && new File(root).exists()) {
                        paths.add(root);
                    }
                }
            }
        }
        sPaths = paths.isEmpty() ? null : paths.toArray(new String[0]);
    }

    /** The volume roots found by the last determineStorageOptions (null when none). */
    public static synchronized String[] getPaths() {
        return sPaths;
    }

    /** True when files can be written at path (or, if it does not exist yet, in its nearest existing parent). */
    public static boolean canWrite(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file != null && file.canWrite();
    }
}
