package com.lanmetro.common.library.sdcard;

import android.content.Context;

import java.io.File;

/**
 * A local file or folder of the app (download folder, caches). existsAndPermission() tells whether the app
 * can use the path.
 */
public class QCL_File extends File {

    public static final int PERMISSION_DENIED = -1;
    public static final int NOT_EXIST_CREATABLE = 0;
    public static final int EXIST_WITH_PERMISSION = 1;

    private final transient Context mContext;

    public QCL_File(Context context, String path) {
        super(path);
        mContext = context;
    }

    /**
     * 1 when the path exists and the app can read and write it, 0 when it does not exist yet but can be
     * created (its nearest existing parent is writable), -1 when the app has no access.
     */
    public int existsAndPermission() {
        if (exists()) {
            return (canRead() && canWrite()) ? EXIST_WITH_PERMISSION : PERMISSION_DENIED;
        }
        File parent = getAbsoluteFile().getParentFile();
        while (parent != null && !parent.exists()) {
            parent = parent.getParentFile();
        }
        return (parent != null && parent.canWrite()) ? NOT_EXIST_CREATABLE : PERMISSION_DENIED;
    }
}
