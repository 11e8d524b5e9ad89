/*
 * Compares the device's Android API level with fixed thresholds, 33 for the second method.
 */
package com.lanmetro.common.library.util;

import android.os.Build;

public class QCL_AndroidVersion {

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isTiramisuOrLatter() {
        return Build.VERSION.SDK_INT >= 33;
    }
}
