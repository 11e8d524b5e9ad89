/*
 * Prepares local storage for uploads. It creates the Qmail folder and a folder per server through
 * QCL_FileController. It also names camera capture files by the current time inside an
 * app-specific temp directory. The folder creation is synchronized, so concurrent callers do not
 * interleave their checks and mkdir calls.
 */
package com.zendavel.qmail.controller;

import android.content.Context;

import com.zendavel.qmail.R;
import com.lanmetro.common.library.datastruct.QCL_FileController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUploadController {


    /**
     * Uses 24-hour "HH", so captures made 12 hours apart on the same day get distinct names.
     */
    private static final String TIME_FORMATE = "yyyy-MM-dd HH.mm.ss";

    public static final String APP_FOLDER_NAME = "Qmail";

    /**
     * Used as the temp path only when no context is available to read the app name.
     */
    public static final String TEMP_FOLDER_PATH = "/Qmail/tmp/";

    /**
     * Returns false for a null session or when either mkdir reports failure. The parent folder is
     * created first, and only when it is missing.
     */
    public static synchronized boolean createDefaultUploadExternalSystemDictories(QCL_Session session)
    {
        if(session == null)
        {
            return false;
        }

        final String MY_QLABEL_DIR ="Qmail/";
        final String GMAIL_DIR = "Qmail/"+session.getServerName()+"/";
        if(!QCL_FileController.isFileExist(MY_QLABEL_DIR))
        {
            if(!QCL_FileController.mkdir(MY_QLABEL_DIR))
            {
                return false;
            }
        }
        if(!QCL_FileController.mkdir(GMAIL_DIR))
        {
            return false;
        }

        return true;
    }

    public static File getVideoCameraUploadFile(Context context)
    {
        return getCameraUploadFile(context, "mp4");
    }

    public static File getPhotoCameraUploadFile(Context context)
    {
        return getCameraUploadFile(context, "jpg");
    }

    /**
     * Returns null when the context is null. Otherwise it returns a file under the external "temp"
     * files directory plus "/<app name>/tmp/", creating that directory if needed.
     */
    public static File getCameraUploadFile(Context context, String fileExtension)
    {
        File photoUploadFile = null;
        if(context != null) {
            QCL_File saveDirectory = new QCL_File(context, context.getExternalFilesDir("temp") + getTempFolderPath(context));
            if (!saveDirectory.exists()) {
                saveDirectory.mkdirs();
            }

            // Example: a "jpg" capture taken at 14:05:09 is named "yyyy-MM-dd 14.05.09.jpg", with
            // the date filled in. Two captures in the same second get the same name. The fixed
            // locale keeps the digits and format independent of the device locale.
            String destPath = new SimpleDateFormat(TIME_FORMATE, Locale.TAIWAN).format(new Date()) + "." + fileExtension;
            DebugLog.log("destPath: " + destPath);

            photoUploadFile = new QCL_File(context, saveDirectory + "/" + destPath);
            DebugLog.log("getPhotoameraUploadFilephotoUploadFile.getAbsolutePath(): " + photoUploadFile.getAbsolutePath() + " photoUploadFile.getPath(): " + photoUploadFile.getPath());
        }

        return photoUploadFile;
    }

    public static String getTempFolderPath(Context context)
    {
        String path = TEMP_FOLDER_PATH;

        if(context != null)
        {
            // The folder name comes from the app_name string resource, so it follows the app's
            // label rather than the constant.
            path = "/" + context.getString(R.string.app_name) + "/tmp/";
        }

        return path;
    }
}
