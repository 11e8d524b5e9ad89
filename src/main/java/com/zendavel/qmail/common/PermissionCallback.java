/*
 * Receives the result of a permission request: granted or not.
 */
package com.zendavel.qmail.common;

public interface PermissionCallback {
    void getPermissionStatus(boolean isGranted);
}
