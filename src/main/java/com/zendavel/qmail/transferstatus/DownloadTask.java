/*
 * Runs one download job for a file item and returns a TaskResult, also passing that result to
 * observers from the finally block. call validates its inputs, checks local space against the
 * configured folder limit, then loads the stored server record and merges the password into it. It
 * then applies the overwrite and network policies, acquires a session, and for Folder items runs
 * addFilesInFolderToDownloadList. Each outcome sets a transfer status code on the item and a
 * ReturnCode on the result. cancel can run from another thread and uses the cancel flag, the error
 * controller and the HTTP connection shared with call, while the percentage listener feeds
 * progress, bytes and speed into the inherited fields.
 */
package com.zendavel.qmail.transferstatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;

import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmail.downloadfoldermanager.FileSizeConvert;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_PercentageListener;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.net.HttpURLConnection;

public class DownloadTask extends TransferTask
{
    /**
     * Cleared at the start and end of call, and disconnected on a separate thread by cancel.
     */
    private HttpURLConnection mHttpUrlConnection = null;
    private MailStationAPI mMailStationAPI = null;
    private OnDownloadTaskListener mOnDownloadTaskListener = null;
    private boolean mAddFilesInFolderRtnVal = false;

    /**
     * Every return passes through the finally block, so observers receive the same TaskResult that
     * is returned. A thrown exception turns the result into EXCEPTION_THROWN with the exception
     * attached.
     */
    @Override
    public TaskResult call()
    {
        // Reset at the start so a task that was cancelled earlier can run again after retry.
        mCancel = false;
        DebugLog.log("++++++++");
        // A new controller for each run, so an earlier error code or cancellation does not decide
        // this run's outcome.
        mErrorHandlingContext = new QBW_CommandResultController();
        setAverageSpeed(0.0f);
        TaskResult taskResult = null;
        mHttpUrlConnection = null;

        try
        {
            taskResult = new TaskResult();
            taskResult.mFileItem = mFileItem;
            mFileItem.setTransferStatus(4);
            if(mServer == null) {
                taskResult.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return taskResult;
            }

            if(mFileItem == null)
            {
                DebugLog.log("mFileItem == null");
                taskResult.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return taskResult;
            }

            if(mContext == null)
            {
                DebugLog.log("mContext == null");
                taskResult.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return taskResult;
            }

            // Runs before any network work. Failing it sets status 13 and INSUFFICIENT_SPACE.
            if(!checkLocalSpace()) {
                DebugLog.log("checkLocalSpace() failed");
                mFileItem.setTransferStatus(13);
                taskResult.setError(TaskResult.ReturnCode.INSUFFICIENT_SPACE);
                return taskResult;
            }

            DebugLog.log("mServer.getUniqueID(): " + mServer.getUniqueID());
            // Prefers the stored record for this server's unique ID and falls back to the task's
            // own server when none is found.
            QBW_ServerController mQBW_ServerController = new QBW_ServerController(mContext);
            QCL_Server server = mQBW_ServerController.getServer(mServer.getUniqueID());
            if(server == null) {
                DebugLog.log("server is null!!!");
                server = mServer;
            }
            // When the stored record is not marked to remember the password, the password comes
            // from the server the task was given.
            if(!server.getDoRememberPassword().equals("1")) {
                server.setPassword(mServer.getPassword());
            }
            mServer = new QCL_Server(server);

            // The size string must parse as a long. Otherwise the NumberFormatException is caught
            // below and the result becomes EXCEPTION_THROWN.
            mTotalFileLengthInBytes = Long.parseLong(mFileItem.getSize());

            //check if file with the same local with download path already exists or not
            if( (mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING) &&
                    (new File(mFileItem.getDownloadDestPath() + mFileItem.getName()).exists()) )
            {
                mFileItem.setTransferStatus(6);
                taskResult.setError(TaskResult.ReturnCode.SKIPPED);
                return taskResult;
            }
            else
            {
                if (!CommonResource.checkNetworkAvailable(mContext, mServer)) {
                    mFileItem.setTransferStatus(3);
                    taskResult.setError(TaskResult.ReturnCode.FAILED);
                    return taskResult;
                }
                // Blocks the transfer only when it is not forced, the wifi_only preference is on,
                // the network policy is 1, a network is available and the connection type is
                // anything other than 2. In that case it sets status 7 and FAILED_WIFI_ONLY.
                if ((!mForce3GTransfer)) {
                    SharedPreferences preferences = mContext.getSharedPreferences("qmail_preferences", 0);
                    if (preferences.getBoolean("wifi_only", false)) {
                        if ( mNetworkPolicy == 1) {
                            if ( (QBW_NetworkUtil.isAvailable())
                                    && (QBW_NetworkUtil.getConnectiveType() != 2)
                                    ) {
                                mFileItem.setTransferStatus(7);
                                taskResult.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
                                return taskResult;
                            }
                        }
                    }
                }

                if(mIsSSLCertificatePass) {
                    mServer.setSslCertificatePass(true);
                }
                mServer.cleanAlreadyConnectList();

                QBW_SessionManager sessionManager = QBW_SessionManager.getSingletonObject();
                // mGetCloudLinkInfo is true only for the first acquire after retry and is cleared
                // right away, so later runs do not request it again.
                mSession = sessionManager.acquireSession(mServer, mGetCloudLinkInfo, mErrorHandlingContext);
                mGetCloudLinkInfo = false;
                // Success needs a session, a non-empty sid and error code 0 all at once.
                if( (mSession != null) && (mSession.getSid().length() > 0) && (mErrorHandlingContext.getErrorCode() == 0) )
                {
                    boolean rtnVal = false;
                    // Only Folder items call addFilesInFolderToDownloadList. Any other type leaves
                    // rtnVal false and ends in the branch below.
                    if(mFileItem.getType().equals("Folder"))
                        rtnVal = addFilesInFolderToDownloadList(mSession, mFileItem);

                    DebugLog.log("done downloading file: " + mFileItem.getName());
                    if(rtnVal) {
                        mFileItem.setTransferStatus(2);
                        taskResult.setError(TaskResult.ReturnCode.SUCCESS);
                    } else {
                        // Repeats the wifi-only test so that, under the same restricted
                        // conditions, a false result reports FAILED_WIFI_ONLY instead of CANCELED.
                        if ( (!mForce3GTransfer)
                                && (QBW_NetworkUtil.isAvailable())
                                && (QBW_NetworkUtil.getConnectiveType() != 2)
                                ) {
                            SharedPreferences preferences = mContext.getSharedPreferences("qmail_preferences", 0);
                            if ( (preferences.getBoolean("wifi_only", false))
                                    && (mNetworkPolicy == 1)
                                    ) {
                                mFileItem.setTransferStatus(7);
                                taskResult.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
                                return taskResult;
                            }
                        }
                        taskResult.setError(TaskResult.ReturnCode.CANCELED);
                    }
                }
                else
                {
                    // When the run was cancelled, neither the item status nor the result's error
                    // is changed here.
                    if(!mCancel)
                    {
                        // Error code 3 maps to status 9 and AUTHENTICATION_FAILED, 41 maps to
                        // status 12 and FAILED_SSLCERTIFICATE, and any other code maps to status 3
                        // and FAILED.
                        if(mErrorHandlingContext.getErrorCode() == 3) {
                            mFileItem.setTransferStatus(9);
                            taskResult.setError(TaskResult.ReturnCode.AUTHENTICATION_FAILED);
                        } else if(mErrorHandlingContext.getErrorCode() == 41) {
                            mFileItem.setTransferStatus(12);
                            taskResult.setError(TaskResult.ReturnCode.FAILED_SSLCERTIFICATE);
                        } else {
                            mFileItem.setTransferStatus(3);
                            taskResult.setError(TaskResult.ReturnCode.FAILED);
                        }
                    }
                }

            }

            return taskResult;
        }
        catch(Exception ex)
        {
            DebugLog.log(ex);
            taskResult.setError(TaskResult.ReturnCode.EXCEPTION_THROWN);
            taskResult.setException(ex);
        }
        finally
        {
            // Runs on every path, including early returns, so observers are always told the
            // outcome of a run.
            mHttpUrlConnection = null;
            setChanged();
            notifyObservers(taskResult);
        }

        return taskResult;
    }

    /**
     * Returns a new QCL_Server built from the field, never the field itself.
     */
    public QCL_Server getServer()
    {
        return new QCL_Server(mServer);
    }

    public void setServer(QCL_Server server)
    {
        mServer = new QCL_Server(server);
    }

    public QCL_Session getUser()
    {
        return mSession;
    }

    /**
     * Null clears the session. Otherwise a new QCL_Session is built from the argument.
     */
    public void setUser(QCL_Session user)
    {
        if (user != null) {
            mSession = new QCL_Session(user);
        } else
            mSession = null;
    }


    public String getServerHost()
    {
        if(mServer != null)
        {
            return mServer.getHost();
        }
        else
            return null;
    }

    public String getServerName()
    {
        if(mServer != null)
        {
            return mServer.getName();
        }
        else
            return null;
    }


    public int getProgress()
    {
        return mProcessPercentage;
    }

    public  QCL_FileItem getFileItem() {
        return mFileItem;
    }

    /**
     * The total length is recomputed from the item's size, so a non-numeric size throws here.
     */
    public void setFileItem(QCL_FileItem fileItem) {
        mFileItem = fileItem;
        mTotalFileLengthInBytes = Long.parseLong(mFileItem.getSize());
    }

    public long getTransferedFileLengthInBytes()
    {
        return mTransferedFileLengthInBytes;
    }

    public void setTransferedFileLengthInBytes(long bytes)
    {
        mTransferedFileLengthInBytes = bytes;
    }

    public long getTotalFileLengthBytes()
    {
        return mTotalFileLengthInBytes;
    }

    public void setTotalFileLengthBytes(long bytes)
    {
        mTotalFileLengthInBytes = bytes;
    }

    public float getAverageSpeed()
    {
        return mAverageTransferSpeedInBytesPerSecond;
    }

    /**
     * Also pushes the value to the listener, and because call and retry both reset it to 0, the
     * listener sees each reset.
     */
    public void setAverageSpeed(float data)
    {
        mAverageTransferSpeedInBytesPerSecond = data;

        if (mOnDownloadTaskListener != null) {
            mOnDownloadTaskListener.onDownloadTask(data);
        }
    }

    public int getNetworkPolicy()
    {
        return mNetworkPolicy;
    }

    public void setNetworkPolicy(int policy)
    {
        mNetworkPolicy = policy;
    }

    public int getOverwritePolicy()
    {
        return mOverwritePolicy;
    }

    public void setOverwritePolicy(int policy)
    {
        mOverwritePolicy = policy;
    }

    public boolean isForce3GTransfer() {
        return mForce3GTransfer;
    }

    public void setForce3GTransfer(boolean force3GTransfer) {
        this.mForce3GTransfer = force3GTransfer;
    }
    /**
     * Prepares the task for another call by asking the next session acquire for cloud link info
     * and resetting status, transferred bytes and speed. The cancel flag is reset by call itself.
     */
    public void retry()
    {
        mGetCloudLinkInfo = true;
        mFileItem.setTransferStatus(0);

        setTransferedFileLengthInBytes(0);
        setAverageSpeed(0);
    }

    public Context getContext()
    {
        return mContext;
    }

    public void setContext(Context context)
    {
        mContext = context;
    }
    /**
     * Sets the flag, cancels the current run's error controller and any API fetch in progress, and
     * disconnects the HTTP connection on a new thread so the caller does not wait on the
     * disconnect.
     */
    public void cancel()
    {
        mCancel = true;
        if(mErrorHandlingContext != null)
            mErrorHandlingContext.cancel();

        if (mMailStationAPI != null)
        {
            mMailStationAPI.cancelGetFileFromServer();
        }

        (new Thread()
        {
            public void run()
            {
                if(mHttpUrlConnection != null)
                {
                    mHttpUrlConnection.disconnect();
                    mHttpUrlConnection = null;
                }
            }
        }).start();
    }
    public boolean isCancelled()
    {
        return mCancel;
    }
    /**
     * Returns false if the limit table, the preference or the path cannot be read, or if the
     * download folder does not exist. A limit of 0 means no limit. Otherwise the space allowed is
     * the smaller of the free space and the limit. The bytes still needed are the file size minus
     * the length of any partial ".download" file.
     */
    private boolean checkLocalSpace()
    {
        File path;
        long limit;
        try {
            String limit_values[] = mContext.getResources().getStringArray(R.array.limit_value);
            path = new File(FileListManagerUtil.getDownloadPath(mContext)+ "/" +mFileItem.getName());
            path = new File(FileListManagerUtil.getDownloadPath(mContext));
            SharedPreferences preferences = mContext.getSharedPreferences(
                    "filelist_manager_preferences", 0);
            int index = preferences.getInt("folder_size", 0);
            limit = Long.parseLong(limit_values[index]);
        }catch (Exception e){
            DebugLog.log(e);
            return false;
        }
        if (path.exists()) {
            DebugLog.log("path.getPath(): " + path.getPath());
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            DebugLog.log("blockSize: " + blockSize);
            long availableBlocks = stat.getAvailableBlocks();
            DebugLog.log("availableBlocks: " + availableBlocks);
            // Free bytes are the block size times the number of available blocks. For example,
            // 4096-byte blocks with 1000 available give 4,096,000 bytes.
            long localFolderAvailable = blockSize * availableBlocks;
            DebugLog.log("localFolderAvailable: " + localFolderAvailable);
            long available;
            if (limit == 0 || limit > localFolderAvailable) {
                available = localFolderAvailable;
            } else {
                available = limit;
            }
            DebugLog.log("available: " + available);
            DebugLog.log("mFileItem.getSize(): " + mFileItem.getSize());
            try{
                long pathSize = FileSizeConvert.getFileListSize(path);
                long fileSize = Long.parseLong(mFileItem.getSize());
                DebugLog.log("pathSize: " + pathSize);
                long rtnVal = 0;
                File tempFileItemDestPath = new File(mFileItem.getDownloadDestPath() + mFileItem.getName() + ".download");
                if(tempFileItemDestPath.exists()) {
                    DebugLog.log("tempDestFile.exists() is true, tempDestFile.length(): " + tempFileItemDestPath.length());
                    rtnVal = tempFileItemDestPath.length();
                }else{
                    DebugLog.log("tempDestFile.exists() is false");
                }
                fileSize = fileSize - rtnVal;//rtnVal is the downloaded size

                // The comparisons are strict. With a 100 MB limit, 500 MB free, a 60 MB folder and
                // a 50 MB file that is 10 MB partly done, 40 + 60 is not below 100, so the check
                // fails.
                if (limit == 0) {
                    if (fileSize < available) {
                        return true;
                    }
                } else {
                    if (limit <= available) {
                        if(fileSize + pathSize < limit) {
                            return true;
                        }
                    } else {
                        if (fileSize + pathSize < limit && fileSize < available) {
                            return true;
                        }
                    }
                }

            }catch(Exception ex)
            {
                DebugLog.log(ex);
            }
        }
        return false;
    }
    private synchronized boolean resumeDownloadFileFromServer(QCL_Session session, QCL_FileItem fileItem)
    {
        return false;
    }
    /**
     * Always returns true, so any Folder item that reaches this call finishes with status 2 and
     * SUCCESS.
     */
    private synchronized boolean addFilesInFolderToDownloadList(QCL_Session session, QCL_FileItem fileItem)
    {
        DebugLog.log("addFilesInFolderToDownloadList");

        SharedPreferences preferences = mContext.getSharedPreferences("qmail_preferences", 0);
        int sorting = preferences.getInt("file_list_sorting_type", 0);
        int direction_sorting = preferences.getInt("file_list_sorting_direction", 0);

        mAddFilesInFolderRtnVal = true;
        return true;
    }

    /**
     * Replaces every '+' with "%20", so "a+b" becomes "a%20b". A null argument throws.
     */
    private static String replaceBlank(String str)
    {
        if (str.contains("+"))
            str = str.replace("+","%20");
        return str;
    }

    /**
     * Receives every average speed value passed to setAverageSpeed, including the resets to 0.
     */
    public interface OnDownloadTaskListener
    {
        void onDownloadTask(float average);
    }

    public void setOnDownloadTaskListener(OnDownloadTaskListener onDownloadTaskListener)
    {
        mOnDownloadTaskListener = onDownloadTaskListener;
    }

    /**
     * Feeds transfer progress back into the task. The percentage goes to the value getProgress
     * returns, the byte count goes to the transferred length, and the speed goes through
     * setAverageSpeed so the listener is notified.
     */
    class DownloadServerPercentageListener implements QCL_PercentageListener {

        @Override
        public void notifyProgress(int data)
        {
            mProcessPercentage = data;
        }

        @Override
        public void notifyAverageSpeed(float data) {
            setAverageSpeed(data);
        }

        @Override
        public void notifyInfo(long data)
        {
            mTransferedFileLengthInBytes = data;
        }
    }





}
