/*
 * Wraps permission checks used for helpdesk uploads and reports the outcome through
 * PermissionCallback. Both methods act only when the activity is a QBU_Toolbar; otherwise they
 * return without calling the callback. The camera check installs a QBU_DynamicPermission on the
 * host and asks it to check, so the result arrives later through its callback. The SD card check
 * reports true immediately without asking for anything.
 */
package com.zendavel.helpdesk.util;

import android.app.Activity;
import android.widget.Toast;

import com.zendavel.helpdesk.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.util.QCL_HelperUtil;

import java.util.ArrayList;

public class QHL_PermissionUtil {
    public static void checkUploadFromCameraPermission(Activity activity, PermissionCallback callback) {
        if (activity instanceof QBU_Toolbar) {
            QBU_Toolbar mHostActivity = ((QBU_Toolbar) activity);
            // The permission helper is stored on the host first, because the check below reads it
            // back through getQbuDynamicPermission.
            mHostActivity.setQbuDynamicPermission(new QBU_DynamicPermission(activity, new QBU_DynamicPermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    if (callback != null) {
                        callback.getPermissionStatus(true);
                    }
                }

                @Override
                public void onPermissionsDenied(ArrayList<Integer> arrayList) {
                    // The toast is shown even when callback is null.
                    Toast.makeText(activity, activity.getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.getPermissionStatus(false);
                    }
                }
            }));
            // Both messages include the application name, and the third argument is passed as
            // null.
            mHostActivity.getQbuDynamicPermission().checkPermission(130, activity.getString(R.string.qbu_permission_camera_tip_msg, QCL_HelperUtil.getApplicationName(activity)), null, activity.getString(R.string.qbu_permission_camera_permanently_denied_msg, QCL_HelperUtil.getApplicationName(activity)));
        }
    }

    public static void checkOpenSDCardPermission(Activity activity, PermissionCallback callback) {
        if (activity instanceof QBU_Toolbar) {
            if (callback != null) {
                callback.getPermissionStatus(true);
            }
        }
    }

    /**
     * Receives true when permissions are granted and false when they are denied. It may never be
     * called when the activity is not a QBU_Toolbar.
     */
    public interface PermissionCallback {
        void getPermissionStatus(boolean status);
    }
}
