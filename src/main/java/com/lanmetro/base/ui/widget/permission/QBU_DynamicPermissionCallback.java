package com.lanmetro.base.ui.widget.permission;

import java.util.ArrayList;

/**
 * Result of QBU_DynamicPermission.checkPermission. The denied list holds the permission codes
 * (QBU_DynamicPermission.PERMISSION_*) that were not granted.
 */
public interface QBU_DynamicPermissionCallback {
    void onPermissionsGranted();

    void onPermissionsDenied(ArrayList<Integer> deniedPermissions);
}
