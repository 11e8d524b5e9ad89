/*
 * Queues one attachment download with the system DownloadManager into a public external folder
 * made from the download folder name, the server name and the stored account email. If a file with
 * the same name already exists in the app's download folder, a timestamp is appended to the name
 * first. It returns the DownloadManager id, or 0 when nothing was queued, and shows a toast when a
 * download starts.
 */
package com.zendavel.qmail.downloadfoldermanager;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.zendavel.qmail.R;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.openintents.filemanager.util.CommonUtils;

@Deprecated
public class AttachmentDownloadManager {
    private String downloadURL;
    private Context mContext;
    private DownloadManager downloadManager;
    private String fileName;
    private String mimeType;
    String folderPath = "";

    /**
     * Stays 0 until enqueue succeeds, so 0 is what callers get back when no download was queued.
     */
    private long downloadReference = 0;
    private QCL_Server mServer = null;
    public AttachmentDownloadManager(Context context, String downloadURL, String fileName, String mimeType, QCL_Server mServer){
        this.downloadURL =  downloadURL;
        this.mContext = context;
        this.fileName =  fileName;
        this.downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        this.mimeType = mimeType;
        this.mServer =  mServer;
    }

    public long downloadAttachment()
    {

        // A null server, URL or context skips the request entirely and returns 0.
        if(this.mServer!=null){
            if( this.downloadURL==null || this.mContext==null){
                return downloadReference;
            }

            Uri downloadUri = Uri.parse(this.downloadURL);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            // Mobile and Wi-Fi are both allowed, but roaming is not, so a download on a roaming
            // network waits.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            request.setTitle("QmailClient");
            request.setDescription(this.fileName);
            request.setVisibleInDownloadsUi(true);

            // The check is made against the original name, before any timestamp is added.
            if(checkFileExist(fileName))
            {
                SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyyMMdd_HHmmss");
                // The stamp goes after the whole name, extension included, for example
                // "report.pdf" followed by the yyyyMMdd_HHmmss digits.
                this.fileName+=simpleDateFormat.format(new Date());
            }
            // The path is relative to the public external directory and ends in a folder named
            // after the stored account email.
            String destination = SystemConfig.DOWNLOAD_FOLDER_NAME + File.separator + mServer.getName() + File.separator + CommonUtils.getSharedPreferenceStringValue(mContext, SystemConfig.KEY_ACCOUNT_EMAIL_NAME);
            DebugLog.log(destination);
            request.setDestinationInExternalPublicDir(destination, fileName);
            downloadReference = downloadManager.enqueue(request);
            Toast.makeText(mContext, mContext.getString(R.string.message_downloading_attachment), Toast.LENGTH_SHORT).show();
        }else{
            return downloadReference;
        }

        return downloadReference;
    }

    private boolean checkFileExist(String fileName)
    {
        String targetDir = QBW_ChooseFolderWithPermission.getDownloadPath(mContext,SystemConfig.DOWNLOAD_FOLDER_APP_NAME);
        // As a side effect this sets the folderPath field to the app's download folder for this
        // server.
        folderPath = FileListManagerUtil.getFolderPath(mContext, true, mServer, targetDir);
        DebugLog.log("" + new File(folderPath).exists());
        File folder = new File(folderPath + File.separator + fileName);
        if(folder.exists())
        {
            return true;
        }
        return false;
    }
}
