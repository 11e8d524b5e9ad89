/*
 * Small screen helpers: hiding the keyboard of a given window, measuring the physical screen
 * diagonal, and reading the size class from the configuration.
 */
package com.lanmetro.common.library.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class QCL_ScreenUtil {

    public static void hideSoftInput(Context context, IBinder windowToken) {
        if (context == null || windowToken == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 hides the keyboard however it was shown, not only when it was shown
            // implicitly.
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /** Diagonal of the screen in inches. */
    public static double getScreenInch(WindowManager windowManager) {
        if (windowManager == null) {
            return 0;
        }
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the system bars, so the size covers the whole panel; xdpi and
        // ydpi are the physical densities per axis.
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        if (dm.xdpi <= 0 || dm.ydpi <= 0) {
            return 0;
        }
        // Example: 1080x2340 px at 400 dpi on both axes gives 2.7 by 5.85 inches, so the diagonal
        // is about 6.44.
        double x = dm.widthPixels / (double) dm.xdpi;
        double y = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    /** Configuration.SCREENLAYOUT_SIZE_SMALL / NORMAL / LARGE / XLARGE. */
    public static int getScreenLayoutSize(Context context) {
        if (context == null) {
            return Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
        }
        // The mask keeps only the size bits of screenLayout and drops the other layout flags.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
