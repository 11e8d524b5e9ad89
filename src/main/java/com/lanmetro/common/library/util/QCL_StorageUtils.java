package com.lanmetro.common.library.util;

import android.content.Context;

import java.io.File;

public class QCL_StorageUtils {

    /** A sub folder of the app's internal cache folder, created when missing. */
    public static File getInternalCacheDir(Context context, String name) {
        if (context == null) {
            return null;
        }
        File dir = (name == null || name.isEmpty()) ? context.getCacheDir() : new File(context.getCacheDir(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
