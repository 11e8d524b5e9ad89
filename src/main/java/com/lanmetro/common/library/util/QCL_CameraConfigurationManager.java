/*
 * Finds out whether a front or a back camera exists by asking the legacy Camera API for the facing
 * of each camera.
 */
package com.lanmetro.common.library.util;

import android.hardware.Camera;

public class QCL_CameraConfigurationManager {

    public static boolean checkFrontFacingCameraExist() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static boolean checkBackFacingCameraExist() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @SuppressWarnings("deprecation")
    private static boolean hasCamera(int facing) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // One CameraInfo is refilled for each index; the first match ends the search, and an
            // error from the camera service gives false.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    return true;
                }
            }
        } catch (Exception e) {
            // no camera service
        }
        return false;
    }
}
