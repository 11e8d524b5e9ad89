package com.zendavel.qmail.downloadfoldermanager;

import java.io.File;

/**
 * Sizes on the device's storage, in bytes: of a file, or of everything under a folder.
 */
public class FileSizeConvert {

    /**
     * The summed size of every file under a folder (the file's own size for a file; 0 when it
     * does not exist).
     */
    public static long getFileListSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileListSize(child);
            }
        }
        return size;
    }

    /**
     * The size of a file, or of a whole folder.
     */
    public static long getFileSize(File file) {
        return getFileListSize(file);
    }
}
