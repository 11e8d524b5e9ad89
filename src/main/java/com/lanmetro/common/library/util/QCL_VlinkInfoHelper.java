/*
 * Parses a bundled asset line by line into a new QCL_VlinkInfo. Each line is trimmed and split at
 * its first '=', and the trimmed key selects a field. Keys that never appear leave the object's
 * defaults, and a repeated key keeps its last value.
 */
package com.lanmetro.common.library.util;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_VlinkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cloud link settings of the app from the asset Vlink_Info_1_1.txt ("key=value" lines, '#' comments).
 */
public class QCL_VlinkInfoHelper {

    public static final String ASSET_NAME = "Vlink_Info_1_1.txt";

    /**
     * Throws IOException when the asset is missing or unreadable, and a null context fails as
     * well. The reader is closed in finally, even when parsing stops early.
     */
    public static QCL_VlinkInfo loadDataFromAsset(Context context) throws IOException {
        QCL_VlinkInfo info = new QCL_VlinkInfo();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(ASSET_NAME), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                // eq <= 0 skips lines without '=' and lines that begin with it, so a key is never
                // empty. A value may be empty: "app_name=" stores "".
                if (line.isEmpty() || line.startsWith("#") || eq <= 0) {
                    continue;
                }
                // Splitting at the first '=' keeps any later ones in the value: "redirect_url=a=b"
                // gives "a=b".
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                switch (key) {
                    case "app_package_name":
                        info.mAppPackageName = value;
                        break;
                    case "app_name":
                        info.mAppName = value;
                        break;
                    case "redirect_url":
                        info.mRedUrl = value;
                        break;
                    case "app_id":
                        info.mAppId = value;
                        break;
                    case "app_key":
                        info.mAppKey = value;
                        break;
                    case "fetch_qid_info_version":
                        try {
                            // A value that is not a whole number, such as "1.1", makes parseInt
                            // fail.
                            info.mFetchQidInfoVerion = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            // keep the default
                        }
                        break;
                    // Unknown keys are ignored, so extra lines in the asset do no harm.
                    default:
                        break;
                }
            }
        } finally {
            reader.close();
        }
        return info;
    }
}
