package com.lanmetro.common.library.sdcard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uris for handing local files to other apps (camera, viewers): a FileProvider content uri with the read and
 * write grant on the intent. The provider's authority is "&lt;package&gt;.qcl.fileprovider" (see the manifest,
 * paths in res/xml/qcl_file_paths.xml).
 */
public class QCL_Uri {

    public static final String AUTHORITY_SUFFIX = ".qcl.fileprovider";

    private static final ConcurrentHashMap<String, String> sUriToPath = new ConcurrentHashMap<>();

    public static Uri fromFile(File file, Context context, Intent intent) {
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + AUTHORITY_SUFFIX, file);
        } catch (Exception e) {
            DebugLog.log(e);
            uri = Uri.fromFile(file);
        }
        sUriToPath.put(uri.toString(), file.getAbsolutePath());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        return uri;
    }

    /** The local file path behind a uri made by fromFile (or of a file:// uri). */
    public static String getPath(Uri uri) {
        if (uri == null) {
            return "";
        }
        String path = sUriToPath.get(uri.toString());
        if (path != null) {
            return path;
        }
        return uri.getPath() != null ? uri.getPath() : "";
    }
}
