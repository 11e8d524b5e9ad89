package com.lanmetro.common.library.util;

import android.content.Context;

/**
 * Whether the app looks for a newer version on its own at start (preference "qcl_software_update" /
 * "auto_update_check", on by default).
 */
public class QCL_SoftwareUpdateHelper {

    public static final String PREFERENCES_NAME = "qcl_software_update";
    public static final String KEY_AUTO_UPDATE_CHECK = "auto_update_check";

    public static boolean isAutoSoftwareUpdateEnabled(Context context) {
        if (context == null) {
            return false;
        }
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_UPDATE_CHECK, true);
    }
}
