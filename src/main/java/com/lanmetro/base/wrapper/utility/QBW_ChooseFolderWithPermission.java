package com.lanmetro.base.wrapper.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.wrapper.R;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;

/**
 * The download folder and, from Android 11 on, the folder access the user grants through the
 * system folder picker. The picker result comes back to the caller with request code 102; the
 * caller then checks the folder (isPermissionChooseTargetFolder), stores it
 * (setAsDownloadFolderPath) and keeps the grant (shouldSetDocumentFolderPermission).
 */
public class QBW_ChooseFolderWithPermission {

    public static final int REQUEST_CODE_CHOOSE_FOLDER = 102;
    private static final String PREFERENCES_NAME = "filelist_manager_preferences";
    private static final String KEY_DOWNLOAD_FOLDER_PATH = "download_folder_path";

    /** Told when the user declines to pick the folder. */
    public interface IChooseFolderCallback {
        void onCancel();
    }

    private static IChooseFolderCallback sCallback = null;
    private static String sPermissionChooseFolder = "";

    public static void setChooseFolderCallback(IChooseFolderCallback callback) {
        sCallback = callback;
    }

    /** Ends with "/", e.g. "/storage/emulated/0/Download" gives "/storage/emulated/0/Download/". */
    public static String formatDir(String path) {
        if (path == null) {
            return "";
        }
        String dir = path.trim();
        if (!dir.isEmpty() && !dir.endsWith("/")) {
            dir = dir + "/";
        }
        return dir;
    }

    /** The public Download folder, with a sub-folder named appName when one is given; ends with "/". */
    public static String getDefaultDownloadPath(Context context, String appName) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String path = formatDir(downloads.getAbsolutePath());
        if (appName != null && !appName.isEmpty()) {
            path = formatDir(path + appName);
        }
        return path;
    }

    /** The folder the user chose for downloads, else the default one; ends with "/". */
    public static String getDownloadPath(Context context, String appName) {
        String defaultPath = getDefaultDownloadPath(context, appName);
        if (context == null) {
            return defaultPath;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String path = prefs.getString(KEY_DOWNLOAD_FOLDER_PATH, "");
        return (path == null || path.isEmpty()) ? defaultPath : formatDir(path);
    }

    public static void setAsDownloadFolderPath(Context context, String path) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_DOWNLOAD_FOLDER_PATH, formatDir(path)).apply();
    }

    /** The folder the user was asked to pick. */
    public static String getPermissionChooseFolder() {
        return sPermissionChooseFolder;
    }

    /** True when the picked folder is the one asked for, or a folder that contains it. */
    public static boolean isPermissionChooseTargetFolder(String path) {
        String chosen = formatDir(path);
        if (chosen.isEmpty()) {
            return false;
        }
        if (sPermissionChooseFolder == null || sPermissionChooseFolder.isEmpty()) {
            return true;
        }
        return sPermissionChooseFolder.equals(chosen) || sPermissionChooseFolder.startsWith(chosen);
    }

    /** Keeps the access granted by the folder picker across restarts. */
    public static boolean shouldSetDocumentFolderPermission(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity == null || requestCode != REQUEST_CODE_CHOOSE_FOLDER || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return false;
        }
        try {
            activity.getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return true;
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * Explains which folder to allow, then opens the system folder picker from the fragment or
     * activity given, so its onActivityResult gets request code 102.
     */
    public static void showChooseDownloadFolderForPermission(final Object caller, String folderPath) {
        final Activity activity;
        if (caller instanceof Fragment) {
            activity = ((Fragment) caller).getActivity();
        } else if (caller instanceof Activity) {
            activity = (Activity) caller;
        } else {
            activity = null;
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }
        sPermissionChooseFolder = formatDir(folderPath);
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.qbw_choose_folder_permission_message, sPermissionChooseFolder))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openFolderPicker(caller, activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (sCallback != null) {
                            sCallback.onCancel();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    private static void openFolderPicker(Object caller, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        String root = formatDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && sPermissionChooseFolder.startsWith(root)) {
            // start the picker in the folder asked for
            String relative = sPermissionChooseFolder.substring(root.length());
            if (relative.endsWith("/")) {
                relative = relative.substring(0, relative.length() - 1);
            }
            Uri initial = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + relative);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
        }
        try {
            if (caller instanceof Fragment) {
                ((Fragment) caller).startActivityForResult(intent, REQUEST_CODE_CHOOSE_FOLDER);
            } else {
                activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_FOLDER);
            }
        } catch (Exception e) {
            DebugLog.log(e);
            if (sCallback != null) {
                sCallback.onCancel();
            }
        }
    }
}
