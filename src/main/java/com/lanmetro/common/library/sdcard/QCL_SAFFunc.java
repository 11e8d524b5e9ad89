package com.lanmetro.common.library.sdcard;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Storage Access Framework helpers.
 */
public class QCL_SAFFunc {

    /**
     * The file system path of a folder or file picked through the document picker of the external storage
     * provider, e.g. tree "primary:Download/Qmail" -> "/storage/emulated/0/Download/Qmail",
     * "1234-5678:DCIM" -> "/storage/1234-5678/DCIM". isTreeUri: the uri came from ACTION_OPEN_DOCUMENT_TREE.
     */
    public static String getAbsolutePath(Context context, Uri uri, boolean isTreeUri) {
        if (uri == null) {
            return "";
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String docId = isTreeUri ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        if (docId == null) {
            return "";
        }
        int colon = docId.indexOf(':');
        String volume = colon >= 0 ? docId.substring(0, colon) : docId;
        String relative = colon >= 0 ? docId.substring(colon + 1) : "";
        String root;
        if ("primary".equalsIgnoreCase(volume)) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else if ("home".equalsIgnoreCase(volume)) {
            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        } else {
            root = "/storage/" + volume;
        }
        return relative.isEmpty() ? root : root + "/" + relative;
    }
}
