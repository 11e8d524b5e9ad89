package com.lanmetro.common.library.util;

/**
 * Compares dotted version strings such as "4.2.2" or "1.4.0.0123" (any non-digit tail of a part is ignored).
 */
public class QCL_FirmwareParserUtil {

    /**
     * Returns a positive number when fwVersion is newer than baseVersion, 0 when equal and a negative one when older.
     * An empty or null version counts as 0.0.0.
     */
    public static int compareNASFWversion(String baseVersion, String fwVersion) {
        int[] base = parseVersion(baseVersion);
        int[] fw = parseVersion(fwVersion);
        int len = Math.max(base.length, fw.length);
        for (int i = 0; i < len; i++) {
            int a = i < base.length ? base[i] : 0;
            int b = i < fw.length ? fw[i] : 0;
            if (a != b) {
                return b > a ? 1 : -1;
            }
        }
        return 0;
    }

    /** True when fwVersion is at least minVersion. */
    public static boolean validNASFWversion(String minVersion, String fwVersion) {
        return compareNASFWversion(minVersion, fwVersion) >= 0;
    }

    /** Same rule as compareNASFWversion for app (station) versions: >= 0 when appVersion is at least minVersion. */
    public static int compareAPPversion(String minVersion, String appVersion) {
        return compareNASFWversion(minVersion, appVersion);
    }

    private static int[] parseVersion(String version) {
        if (version == null || version.trim().isEmpty()) {
            return new int[]{0};
        }
        String[] parts = version.trim().split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            int end = 0;
            while (end < p.length() && Character.isDigit(p.charAt(end))) {
                end++;
            }
            try {
                result[i] = end > 0 ? Integer.parseInt(p.substring(0, end)) : 0;
            } catch (NumberFormatException e) {
                result[i] = Integer.MAX_VALUE;
            }
        }
        return result;
    }
}
