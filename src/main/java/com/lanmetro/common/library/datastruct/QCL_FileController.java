package com.lanmetro.common.library.datastruct;

import android.os.Environment;

import java.io.File;

/** Plain file checks on the shared storage; relative paths are taken under it. */
public class QCL_FileController {

    private static File resolve(String path) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(Environment.getExternalStorageDirectory(), path);
        }
        return file;
    }

    public static boolean isFileExist(String path) {
        return path != null && resolve(path).exists();
    }

    /** Creates the folder with its parents; true also when it is already there. */
    public static boolean mkdir(String path) {
        if (path == null) {
            return false;
        }
        File dir = resolve(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
