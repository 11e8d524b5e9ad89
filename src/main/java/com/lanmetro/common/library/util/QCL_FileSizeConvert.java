/*
 * Divides by 1024 until the value is below 1024 or the unit is TB, then formats it: bytes as a
 * whole number, larger units with two decimals.
 */
package com.lanmetro.common.library.util;

import android.content.Context;

import com.zendavel.qmail.R;

import java.util.Locale;

/**
 * Turns a byte count into a short readable text, e.g. 1288490 -> "1.23 MB" (unit words from the resources).
 */
public class QCL_FileSizeConvert {

    private static final int[] UNIT_RES = {R.string.qcl_str_size_b, R.string.qcl_str_size_kb, R.string.qcl_str_size_mb,
            R.string.qcl_str_size_gb, R.string.qcl_str_size_tb};
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String convertToStringRepresentation(Context context, long bytes) {
        // Negative counts are clamped to 0; 1288490 / 1024 / 1024 = 1.2288 gives "1.23 MB".
        double value = Math.max(bytes, 0);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Without a context, the English unit names in UNITS are used.
        String unitText = context != null ? context.getString(UNIT_RES[unit]) : UNITS[unit];
        if (unit == 0) {
            return (long) value + " " + unitText;
        }
        // Locale.US keeps the decimal separator a dot whatever the device language.
        return String.format(Locale.US, "%.2f %s", value, unitText);
    }
}
