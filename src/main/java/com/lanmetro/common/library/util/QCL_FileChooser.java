/*
 * Opens the system document picker for one or more files and turns the picked documents into local
 * file paths. onActivityResult has to be fed the activity's result; it collects the URIs from the
 * multi-select ClipData or from the single data URI, and toLocalPath returns file: URIs unchanged
 * and copies any other content into a unique file under the app's cache folder. The class is used
 * as a lazily created singleton.
 */
package com.lanmetro.common.library.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lets the user pick one or more files with the system document picker (request code 25879) and turns the
 * result into local file paths (content is copied into the cache folder "file_chooser").
 */
public class QCL_FileChooser {

    /**
     * Checked in onActivityResult, so results of other requests give an empty list.
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 25879;
    private static final String CACHE_FOLDER = "file_chooser";

    private static QCL_FileChooser sInstance = null;

    public static synchronized QCL_FileChooser getInstance() {
        if (sInstance == null) {
            sInstance = new QCL_FileChooser();
        }
        return sInstance;
    }

    /** mimeType null = any file. */
    public void openChooser(Activity activity, String mimeType) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A null or empty type lets the picker offer files of any type.
        intent.setType(TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /** The local paths of the chosen files; empty when cancelled or not this request. */
    public ArrayList<String> onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        ArrayList<String> paths = new ArrayList<>();
        // Another request code, a cancel, missing data or a null context each give an empty list.
        if (requestCode != REQUEST_CODE_FILE_CHOOSER || resultCode != Activity.RESULT_OK || data == null || context == null) {
            return paths;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // With multiple selection the picker puts the URIs in ClipData, and a single pick may only
        // set getData, so both are read, ClipData first.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            String path = toLocalPath(context, uri);
            // A document that could not be copied is left out, so the list can be shorter than the
            // selection.
            if (path != null) {
                paths.add(path);
            }
        }
        return paths;
    }

    private String toLocalPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = queryDisplayName(context, uri);
        if (TextUtils.isEmpty(name)) {
            // When the provider gives no display name, a name is made from the current time.
            name = "file_" + System.currentTimeMillis();
        }
        File dir = new File(context.getCacheDir(), CACHE_FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Keeps only the last path element, so a name like "a/b.txt" is written as "b.txt"
        // directly in the cache folder.
        String fileName = new File(name).getName();
        File dest = new File(dir, fileName);
        // A file of the same name from an earlier pick is not overwritten; the copy goes into a
        // new subfolder named by System.nanoTime().
        if (dest.exists()) {
            File sub = new File(dir, String.valueOf(System.nanoTime()));
            sub.mkdirs();
            dest = new File(sub, fileName);
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream out;
            // If the output file can't be opened, the input stream is closed before the error
            // reaches the outer catch.
            try {
                out = new FileOutputStream(dest);
            } catch (Exception e) {
                in.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return dest.getAbsolutePath();
        } catch (Exception e) {
            DebugLog.log(e);
            // Removes a partly written copy, so a failed copy leaves no file behind.
            dest.delete();
            return null;
        }
    }

    private String queryDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // When the query throws or returns no row, the URI's last path segment is used as the
        // name.
        return uri.getLastPathSegment();
    }
}
