/*
 * Downloads one file in an AsyncTask and shows a toast with the outcome. doInBackground yields -7
 * when CommonResource.checkFile returns true, -1 on any exception, and otherwise whatever
 * MailStationAPI.downloadFile returns. onPostExecute shows a success toast for 0, no toast for -7
 * and a failure toast for every other value.
 */
package com.zendavel.qmail.common;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zendavel.qdk.qtshttp.IQtsHttpTransferedProgressListener;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qmail.R;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;

public class DownloadFile extends AsyncTask<Void, Integer, Integer> {
    private Context mContext;
    private QCL_Server mServer;
    private String downloadFileURL;
    private String downloadFileName;
    /**
     * Stays empty when the file check returns true, because the destination path is only resolved
     * on the download branch.
     */
    private String downloadFileDestPath = "";
    /**
     * Passed with the file name to CommonResource.checkFile to decide whether the download is
     * skipped.
     */
    private long downloadFileSize ;

    String folderPath = "";

    public DownloadFile(Context context, QCL_Server server, String download_filename, long downloadFileSize, String download_file_URL) {
        this.mContext = context;
        this.mServer = server;
        this.downloadFileName = download_filename;
        this.downloadFileURL = download_file_URL;
        this.downloadFileSize = downloadFileSize;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int result;
        try {
            if(CommonResource.checkFile(mContext,downloadFileName,downloadFileSize)){
                // file already exists
                result = -7;
            }else{
                downloadFileDestPath = CommonResource.getDestFilePath(mContext,mServer,downloadFileName);
            DebugLog.log("Download File Dest path: " + downloadFileDestPath);
            MailStationAPI mailStationAPI = new MailStationAPI(mContext, mServer);
            QBW_SessionManager sessionMgr = QBW_SessionManager.getSingletonObject();
            QBW_CommandResultController cmdController = new QBW_CommandResultController();
            // A session is acquired for the server before the download request is sent.
            sessionMgr.acquireSession(mServer, cmdController);
                // The cancel controller is a fresh one that nothing else holds, and the progress
                // listener is empty. The transfer therefore can be neither cancelled nor tracked
                // from outside.
                result = mailStationAPI.downloadFile(downloadFileURL, downloadFileDestPath, new QtsHttpCancelController(), new IQtsHttpTransferedProgressListener() {
                    @Override
                    public void onProgress(long transfered) {
                    }
                });
            }
        } catch (Exception e) {
            // Any exception, including a failed session or path lookup, becomes -1 and therefore
            // leads to the failure toast.
            DebugLog.log(e.getMessage());
            result = -1;
        }
        return result;
    }

    /**
     * onPostExecute runs on the main thread, where the toast has to be shown.
     */
    @Override
    protected void onPostExecute(Integer result) {
        if (result == 0) {
            Toast.makeText(mContext, mContext.getString(R.string.message_download_complete), Toast.LENGTH_LONG).show();
        } else if (result != -7) {
            Toast.makeText(mContext, mContext.getString(R.string.alert_failed_to_download_attachment), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Checks whether downloadFileName exists directly under the given folder.
     */
    private boolean checkFileExist(String folderPath) {
        File file = new File(folderPath + File.separator + downloadFileName);
        return file.exists();
    }
}
