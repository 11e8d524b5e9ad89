/*
 * Runs background work for a mail client against a mail station server through MailStationAPI, on
 * three Thread subclasses owned by an Android Service. One thread asks the server for its push
 * service status. Another gathers device facts, the app version, an app id from a bundled asset
 * and the Firebase messaging token, then registers the device with the server. Both report back
 * through an IQmailServiceListener. The third walks every account folder, pages through its mail
 * list and caches lists, message bodies and attachment lists locally. It saves its place in shared
 * preferences so an interrupted sync resumes from the same folder and page. All three read the
 * outer service's fields, so the server, API and account list must be set before a thread starts.
 */
package com.zendavel.qmail.main;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.FirebaseApp;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;
import com.zendavel.qmail.MyFcmListenerService;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.common.ResultValue;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmail.model.AccountsModel;
import com.zendavel.qmail.serverlogin.ServerLoginActivity;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.talraren.filemanager.util.CommonUtils;

/**
 * Fields here are shared by the inner threads and read from their run methods, so any change to
 * them is seen by the thread that runs next.
 */
public class QmailService extends Service
{

    /**
     * Server being synced; its unique ID is the sid used to name cache files and to tag cached
     * rows, and the sync thread does nothing while it is null or has an empty ID.
     */
    private QCL_Server mSelServer = null;


    /**
     * Every server call goes through this object; each thread checks it for null before making its
     * first request.
     */
    private MailStationAPI mMailStationAPI = null;
    /**
     * Accounts with their folder lists, which loadSyncProgress flattens into the sync order.
     */
    private ArrayList<AccountsModel> mAccountModelList = new ArrayList<AccountsModel>();

    /**
     * Cleared by initialPushNotificationThread only after a run that raised no exception.
     */
    private Thread mInitialPushNotificationThread = null;


    /**
     * Cleared by createPushNotificationThread only after a run that raised no exception.
     */
    private Thread mCreatePNPairThread = null;


    private Context mContext = null;
    /**
     * Starts true, and SyncMailListThread returns at once while it is true, so it must be set to
     * false before the sync thread starts. The sync sets it back to true when done, which also
     * stops any content download loop still running.
     */
    private boolean mIsSyncMailTaskCompleted = true;

    /**
     * Fetches the push service status string once and hands it to the listener.
     */
    private class initialPushNotificationThread extends Thread
    {
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        private IQmailServiceListener mIQmailServiceListener = null;

        /**
         * The listener is called without a null check in run, so a null listener ends in the catch
         * block with no result delivered.
         */
        private initialPushNotificationThread(IQmailServiceListener iQmailServiceListener)
        {
            super();
            DebugLog.log("initialPushNotificationThread()");
            mIQmailServiceListener = iQmailServiceListener;
        }

        @Override
        public void run()
        {
            try
            {
                if (mMailStationAPI != null)
                {
                    ResultValue resultValue = new ResultValue();
                    QtsHttpCancelController cancelController = new QtsHttpCancelController();
                    String strVality = mMailStationAPI.getPushServiceStatus(resultValue, cancelController);
                    // The status string is passed on as it came back from the server, even if
                    // null; the two trailing zeros carry nothing here.
                    mIQmailServiceListener.onTaskComplete(true, strVality, 0, 0);
                }
                // The field is cleared only on this path; when an exception is thrown it keeps
                // pointing at this finished thread.
                mInitialPushNotificationThread = null;
                endThread();
            }
            catch (Exception e)
            {
                DebugLog.log(e);
                endThread();
            }
        }

        /**
         * Sets this thread's own cancel flag, logs, then interrupts the thread.
         */
        public void interrupt()
        {
            mCancelController.setCancel();

            DebugLog.log("Initial Push Notification, stop");
            endThread();
            super.interrupt();
        }

        /**
         * Only writes a log line; it releases nothing.
         */
        private void endThread()
        {
            DebugLog.log("endThread()");
        }
    }

    /**
     * Registers this device with the server for push notifications and reports the pairing ID.
     * Progress goes to the listener as 0 at the start and 100 at the end, and also 100 on failure,
     * so a progress display always closes.
     */
    private class createPushNotificationThread extends Thread
    {
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        private IQmailServiceListener mIQmailServiceListener = null;

        private createPushNotificationThread(IQmailServiceListener iQmailServiceListener)
        {
            super();
            DebugLog.log("createPushNotificationThread()");
            mIQmailServiceListener = iQmailServiceListener;
        }

        @Override
        public void run()
        {
            try
            {
                // Stays empty unless a messaging token is found, and an empty token is still sent
                // to createDevice.
                String str_device_and_app_id = "";
                if (mIQmailServiceListener != null)
                {
                    mIQmailServiceListener.onTaskProgress(0);
                }

                if (mMailStationAPI != null)
                {
                    ResultValue resultValue = new ResultValue();
                    QtsHttpCancelController cancelController = new QtsHttpCancelController();
                    String str_app_name = "Android";
                    // Fallback version, kept only if the installed package's version cannot be
                    // read.
                    String str_app_version = "1.0.9";
                    String str_app_id = "";
                    // The asset holds lines of the form key=value; everything after the first '='
                    // is taken as the value. A line with no '=' gives indexOf -1, so the whole
                    // line becomes the value.
                    try
                    {
                        String start = mContext.getString(R.string.PUSH_NOTIFICATION_SITE);
                        InputStream inputStream = mContext.getAssets().open("Vlink_Info_1_1.txt");
                        if (inputStream != null)
                        {
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                            String line;
                            while ((line = bufferedReader.readLine()) != null)
                            {
                                String getLine = line.substring(line.indexOf("=") + 1);
                                // The PUSH_NOTIFICATION_SITE resource picks which key is read:
                                // app_alpha_id when it is alpha, in any case, otherwise app_id.
                                // When several lines match, the last one read wins.
                                if (start.equalsIgnoreCase("alpha"))
                                {
                                    if (line.contains("app_alpha_id"))
                                    {
                                        str_app_id = getLine;
                                    }
                                }
                                else
                                {
                                    if (line.contains("app_id"))
                                    {
                                        str_app_id = getLine;
                                    }
                                }

                            }
                        }
                    }
                    catch (Exception e)
                    {
                        DebugLog.log(e);
                    }
                    DebugLog.log("str_app_id = " + str_app_id);
                    PackageInfo packageInfo = new PackageInfo();
                    // Device model is sent as the app name; it stays "Android" when the model is
                    // empty.
                    if (android.os.Build.MODEL != null && android.os.Build.MODEL.length() > 0)
                    {
                        str_app_name = android.os.Build.MODEL;
                    }
                    String str_app_os_version = "";
                    if (android.os.Build.VERSION.RELEASE != null)
                    {
                        str_app_os_version = android.os.Build.VERSION.RELEASE;
                    }
                    String str_app_make = "";
                    if (android.os.Build.MANUFACTURER != null)
                    {
                        str_app_make = android.os.Build.MANUFACTURER;
                    }

                    try
                    {
                        PackageManager manager = getPackageManager();
                        packageInfo = manager.getPackageInfo(getPackageName(), 0);
                        String[] str_app_versionArray = packageInfo.versionName.split("\\.");
                        if (str_app_versionArray != null && str_app_versionArray.length > 0)
                        {
                            str_app_version = "";
                        }
                        for (int i = 0; i < 3; i++)
                        {
                            if (str_app_version.length() == 0)
                            {
                                str_app_version = str_app_versionArray[i];
                            }
                            else
                            {
                                str_app_version = str_app_version + "." + str_app_versionArray[i];
                            }

                        }
                        DebugLog.log("str_app_version = " + str_app_version);

                    }
                    catch (Exception e)
                    {
                        DebugLog.log(e);
                    }

                    // The token is read from the preferences MyFcmListenerService writes to. If it
                    // is missing, Firebase is initialised and the preferences are read once more.
                    try
                    {
                        str_device_and_app_id = MyFcmListenerService.getTokenFromPrefs(mContext);
                        DebugLog.log(" str_device_and_app_id = " + str_device_and_app_id);
                    }
                    catch (Exception e)
                    {
                        DebugLog.log(e);
                    }

                    if (str_device_and_app_id == null || str_device_and_app_id.length() == 0)
                    {
                        try
                        {
                            FirebaseApp.initializeApp(getApplicationContext());
                            str_device_and_app_id = MyFcmListenerService.getTokenFromPrefs(mContext);
                            DebugLog.log("  str_device_and_app_id = " + str_device_and_app_id);
                        }
                        catch (Exception e)
                        {
                            DebugLog.log(e);
                        }
                    }

                    // Registers the collected device facts and returns the pairing ID. The fixed
                    // "0" and "1" arguments are sent on every call.
                    String pairID = mMailStationAPI.createDevice(resultValue, str_device_and_app_id, str_app_make, "0", str_app_id, str_app_version, str_app_name, str_app_os_version, "1", cancelController);
                    DebugLog.log("paidID = " + pairID);
                    // Reached only when mMailStationAPI is non-null; otherwise no progress of 100
                    // and no completion is reported.
                    mIQmailServiceListener.onTaskProgress(100);
                    mIQmailServiceListener.onTaskComplete(true, pairID, 0, 0);
                }
                mCreatePNPairThread = null;
                endThread();
            }
            catch (Exception e)
            {
                // The failure path reports progress 100 but never calls onTaskComplete, so a
                // listener waiting for completion gets no result.
                if (mIQmailServiceListener != null)
                {
                    mIQmailServiceListener.onTaskProgress(100);
                }

                DebugLog.log(e);
                endThread();
            }
        }

        public void interrupt()
        {
            mCancelController.setCancel();

            DebugLog.log("Initial Push Notification, stop");
            endThread();
            super.interrupt();
        }

        private void endThread()
        {
            DebugLog.log("endThread()");
        }
    }

    /**
     * Downloads mail into the local cache for every folder of every account, in the order built by
     * loadSyncProgress. Interrupting it sets mCancelController, which is passed to each server
     * call here, so a running request can stop and every loop checks the flag.
     */
    private class SyncMailListThread extends Thread {
        private final String TAG = "SyncMailList";
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        /**
         * Copy-on-write list, so the for-each in run walks a snapshot. When endThread clears it
         * from another thread during an interrupt, the loop keeps its items and does not throw.
         */
        private CopyOnWriteArrayList<AccountFolderItem> mMailList = null;


        /**
         * One-based page of the current folder's mail list; after a page is cached it holds the
         * next page to fetch, and that is the value saved for resume.
         */
        private int mMailPage = 0;
        private int mMailPageSize = 100;
        private final int filterType = 0;
        /**
         * MIME type and unseen status passed to every getMailContent request.
         */
        private final String mContentMimeType = SystemConfig.EMAIL_CONTENT_MIMETYPE;
        private final int mContentReadStatus = SystemConfig.EMAIL_CONTENT_UNSEEN;

        @Override
        public void run() {
            try {
                if (mSelServer != null) {
                    String sid = mSelServer.getUniqueID();
                    if (sid != null && !sid.equals("")) {
                        if(mAccountModelList != null) {

                            // Also prevents a second sync once one has finished.
                            if(mIsSyncMailTaskCompleted) {
                                DebugLog.log(TAG + ", sync task is completed");
                                return;
                            }

                            loadSyncProgress();
                            int syncDays = 0;
                            // A stored value of 0 means no choice was saved, so
                            // SystemConfig.DEFAULT_SYNC_DAYS is used; it limits how far back
                            // getMailList reaches.
                            syncDays = CommonUtils.getSharedPreferenceIntValue(mContext, "mail_sync_days");
                            syncDays = syncDays == 0 ? SystemConfig.DEFAULT_SYNC_DAYS : syncDays;

                            // Empty when no account has folders or when loadSyncProgress threw
                            // early.
                            if(mMailList == null || mMailList.size() == 0) {
                                endThread();
                                return;
                            }
                            for(AccountFolderItem item : mMailList) {

                                // Checked once per folder; an interrupted run returns without
                                // clearing the saved progress, so the next run resumes where this
                                // one stopped.
                                if (mCancelController.isCancelled()) {
                                    endThread();
                                    return;
                                }

                                MMSAccountFolderEntry folder = item.getFolderEntry();
                                if(folder != null) {
                                    getMailListAndAddToCache(item.getAccountId(), folder.getFolderName(), folder.getSize(), syncDays, sid, folder.getZone());
                                }
                            }

                            // Saved resume keys are cleared only after every folder has been
                            // walked, so the next sync starts from the first folder again.
                            clearSyncMailSharedPreferenceKey();

                            mIsSyncMailTaskCompleted = true;
                            boolean isActivityRunning = ServerLoginActivity.activityIsRunning();
                            DebugLog.log(TAG + ", completed, isActivityRunning:" + isActivityRunning);
                            // If the login screen is not running, the service stops itself and
                            // System.exit(0) ends the whole app process once the sync is done.
                            if(!isActivityRunning) {
                                DebugLog.log(TAG + ", unbind service");
                                stopSelf();
                                System.exit(0);
                            }
                        }
                        endThread();
                    }
                }
            } catch (Exception e) {
                endThread();
                DebugLog.log(e);
            }
        }

        /**
         * Saves where the sync has reached: account, folder, next page and page size.
         * loadSyncProgress reads these back to rebuild the folder order.
         */
        private void updateSyncProgress(int accountID, String folderName) {

            CommonUtils.putSharedPreferenceValue(mContext, "key_sync_account_id", accountID);
            CommonUtils.putSharedPreferenceValue(mContext, "key_sync_mail_folder", folderName);
            CommonUtils.putSharedPreferenceValue(mContext, "key_sync_mail_list_page", mMailPage);
            CommonUtils.putSharedPreferenceValue(mContext, "key_sync_mail_list_pagesize", mMailPageSize);

        }

        /**
         * Builds mMailList as every account folder in a rotated order, starting at the saved
         * folder and wrapping round. With accounts 1:[Inbox, Sent] and 2:[Inbox] and the saved
         * start 1/Sent, the list becomes 1/Sent, 2/Inbox, 1/Inbox. It also records or applies the
         * saved last folder.
         */
        private void loadSyncProgress() {
            try {
                if (mMailList == null) {
                    mMailList = new CopyOnWriteArrayList<>();
                } else {
                    mMailList.clear();
                }

                AccountsModel accountModel;
                ArrayList<MMSAccountFolderEntry> list;
                MMSAccountFolderEntry firstFolder = null;

                ArrayList<AccountFolderItem> tmpList = new ArrayList<>();

                // A missing int preference reads as 0 and is treated as no saved start.
                int firstAccountID = CommonUtils.getSharedPreferenceIntValue(mContext, "key_sync_account_id");
                int lastAccountID = CommonUtils.getSharedPreferenceIntValue(mContext, "key_sync_account_id_last_one");

                String firstFolderName = CommonUtils.getSharedPreferenceStringValue(mContext, "key_sync_mail_folder");
                String lastFolderName = CommonUtils.getSharedPreferenceStringValue(mContext, "key_sync_mail_folder_last_one");

                mMailPage = CommonUtils.getSharedPreferenceIntValue(mContext, "key_sync_mail_list_page");
                mMailPageSize = CommonUtils.getSharedPreferenceIntValue(mContext, "key_sync_mail_list_pagesize");

                // 0 means not saved, so a fresh sync begins at page 1 with 100 mails per page. The
                // saved page applies only to the first folder, because getMailListAndAddToCache
                // resets the page to 1 after each folder.
                mMailPage = mMailPage == 0 ? 1 : mMailPage;
                mMailPageSize = mMailPageSize == 0 ? 100 : mMailPageSize;
                boolean firstFlag = false;
                boolean lastFlag = false;
                Iterator<AccountsModel> iterator = mAccountModelList.iterator();
                while (iterator.hasNext()) {
                    accountModel = iterator.next();
                    list = accountModel.getFolderList();
                    if(list == null) continue;
                    for (MMSAccountFolderEntry folder : list) {
                        // Breaks only the inner folder loop; the outer loop still moves on to the
                        // next account.
                        if (mCancelController.isCancelled()) {
                            DebugLog.log(TAG + ", loadSyncProgress is canceled");
                            break;
                        }
                        if (folder == null) continue;
                        // With no saved start, the first non-null folder seen becomes the start,
                        // so the list keeps its natural order.
                        if (firstFolder == null) {
                            firstFolder = folder;
                        }
                        if (firstAccountID == 0 || firstFolderName == null) {
                            firstAccountID = accountModel.getAccountNo();
                            firstFolderName = firstFolder.getFolderName();
                        }

                        // Once the start folder is matched the flag stays true, so it and every
                        // later folder go to the front part of the list.
                        if (!firstFlag) {
                            firstFlag = (firstAccountID == accountModel.getAccountNo()) && (folder.getFolderName().equals(firstFolderName));
                        }

                        if (!lastFlag) {
                            lastFlag = (lastAccountID == accountModel.getAccountNo()) && (folder.getFolderName().equals(lastFolderName));
                        }

                        // Folders from the saved resume point on come first, the ones before it are appended after them
                        AccountFolderItem item = new AccountFolderItem();
                        item.setAccountId(accountModel.getAccountNo());
                        item.setFolderEntry(folder);
                        if(firstFlag) {
                            mMailList.add(item);
                        } else {
                            tmpList.add(item);
                        }
                    }
                }

                // On cancel the folders before the start are dropped, leaving only the front part.
                if(!mCancelController.isCancelled())
                    mMailList.addAll(tmpList);

                // A list of one folder neither records a last folder nor gets trimmed, because
                // both branches need size greater than 1.
                int size = mMailList != null ? mMailList.size() : 0;

                if(lastFolderName == null || !lastFlag) {
                    // No known last folder yet: remember the current last one
                    int accountID = 0 ;
                    String folderName = null;
                    if(size > 1) {
                        int index = size - 1;
                        accountID = mMailList.get(index).getAccountId();
                        folderName = mMailList.get(index).getFolderEntry().getFolderName();
                    }
                    // Storing the last folder ends this method early; the list is left as built.
                    if(folderName != null) {
                        CommonUtils.putSharedPreferenceValue(mContext, "key_sync_account_id_last_one", accountID);
                        CommonUtils.putSharedPreferenceValue(mContext, "key_sync_mail_folder_last_one", folderName);
                        return;
                    }
                } else if(size > 1) {
                    // Drop the folders that follow the remembered last folder
                    for(int i=size - 1; i >= 0; i--) {
                        if (mCancelController.isCancelled())
                            break;
                        int accountID = mMailList.get(i).getAccountId();
                        String folderName = mMailList.get(i).getFolderEntry().getFolderName();

                        // Walks back from the end and removes entries until the saved last folder
                        // is reached. With 1/Sent, 2/Inbox, 1/Inbox and saved last 2/Inbox, only
                        // 1/Inbox is removed.
                        if(lastAccountID == accountID && lastFolderName.equals(folderName)) {
                            break;
                        } else {
                            mMailList.remove(i);
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }


        /**
         * Fetches one folder page by page and caches each page's mail list, bodies and attachment
         * lists. size is the folder's mail count from the folder entry, and the loop runs while
         * page times page size is at most size.
         */
        private void
        getMailListAndAddToCache(int accountID, String folderName, int size, int days, String sid, int zoneType) {
            MMSMailInfo mailInfo = null;
            ResultValue resultvalue = new ResultValue();
            try {
                do {
                    // Returning here keeps mMailPage unchanged, so the saved progress points at
                    // the page not yet done.
                    if (mCancelController.isCancelled()) {
                        DebugLog.log(TAG + ", getMailListAndAddToCache is canceled");
                        return;
                    }
                    // With no network no request is made, and the page still moves on through the
                    // else branch below.
                    if (CommonResource.checkNetworkAvailable(mContext, mSelServer)) {
                        notificationNASItemStatusChange(mSelServer.getUniqueID(), accountID, folderName, mCancelController);
                        // The session manager singleton is set up once, with this API as its
                        // authentication API and redirects allowed, before the first list request
                        // that needs it.
                        if(!QBW_SessionManager.getSingletonObject().isInited()) {
                            DebugLog.log("[DEBUG][QmailService]--mContext = "+mContext+", mMailStationAPI = "+mMailStationAPI);
                            QBW_SessionManagerConfiguration configuration = new QBW_SessionManagerConfiguration
                                    .Builder(mContext)
                                    .setAuthenticationAPI(mMailStationAPI)
                                    .seLoginStatusListener(null)
                                    .setSupportRedirect(true)
                                    .build();
                            QBW_SessionManager.getSingletonObject().init(configuration);
                        }

                        mailInfo = mMailStationAPI.getMailList(resultvalue, accountID, mMailPage, mMailPageSize, days, filterType, folderName, zoneType, mCancelController);
                    }

                    // An empty page, or no page at all, still moves the page forward, but progress
                    // is not saved for it.
                    if (mailInfo != null && mailInfo.getTotal() != 0) {
                        if (mCancelController.isCancelled()) {
                            return;
                        }
                        // A non-null return from insertCacheMailList is passed on to
                        // syncCacheMailList along with this thread's name from Thread.getName.
                        String mSpamFolderName = insertCacheMailList(mailInfo.getMailList(), accountID, folderName, sid);
                        if (mSpamFolderName != null) {
                            syncCacheMailList(mailInfo.getMailList(), mMailPage, zoneType, accountID, folderName, getName(), mSpamFolderName, "");
                        }
                        getMailContentAndAddToCache(mailInfo.getMailList(), accountID, folderName, sid);
                        // Progress is saved only when the page finished without cancel, so a
                        // cancelled page is fetched again on resume.
                        if (!mCancelController.isCancelled()) {
                            mMailPage++;
                            updateSyncProgress(accountID, folderName);
                        }
                    } else {
                        mMailPage++;
                    }
                } while (mMailPage * mMailPageSize <= size);


                // Reset only after a folder completes, so the next folder starts at page 1.
                mMailPage = 1;
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        /**
         * Downloads each mail body into the cache directory and records its file path; for mails
         * that have attachments it then caches the attachment list as well.
         */
        private void getMailContentAndAddToCache(ArrayList<MMSMailEntry> mailList, int accountID, String folderName, String sid) {
            try {
                if (mailList != null && mSelServer != null) {
                    for (MMSMailEntry mailEntry : mailList) {
                        // Also stops when the sync is marked complete.
                        if (mCancelController.isCancelled() || mIsSyncMailTaskCompleted) {
                            DebugLog.log(TAG + ", getMailContentAndAddToCache is canceled");
                            break;
                        }
                        // Mails without a content path are skipped, and so is each mail checked
                        // while the network is down.
                        if (mailEntry == null || mailEntry.getMailContentPath() == null) continue;
                        long time = mailEntry.getTimeStamp();
                        long uid = mailEntry.getUid();
                        if (!CommonResource.checkNetworkAvailable(mContext, mSelServer)) continue;

                        // When the cache has no room left, reduceCacheByRequestSize(250) runs
                        // before the download.
                        if (!FileListManagerUtil.checkCacheAvailableLocalSize(mContext, 0L)) {
                            reduceCacheByRequestSize(250);
                        }
                        int zoneType = CommonResource.getCurrentZoneType(mContext);

                        // The zone type is read from CommonResource for each mail, not taken from
                        // the folder, while the cached path row uses the mail entry's own zone
                        // type.
                        String mailContentURL = mMailStationAPI.getMailContent(uid, accountID, mContentMimeType, mContentReadStatus, folderName, zoneType, mCancelController);
                        String rootFileName = FileListManagerUtil.getMailContentFileName(accountID, sid, uid, folderName, time);
                        // A failed download, or a file that is missing or empty afterwards, skips
                        // the mail, so no path is recorded for a body that was not saved.
                        if (!mMailStationAPI.fetchMailContent(mContext, mailContentURL, rootFileName, mCancelController))
                            continue;
                        String path = FileListManagerUtil.getCachePath(mContext);
                        path = path + "/" + rootFileName;
                        File file = new File(path);
                        if (!file.exists() || file.length() <= 0L)
                            continue;
                        insertCacheMailContentPath(mailEntry, accountID, uid, folderName, path, mailEntry.getZoneType());
                        if (mailEntry.isHasAttachment()) {
                            getMailAttachmentUrlAndAddToCache(uid, accountID, folderName, sid);
                        }

                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        /**
         * Fetches the attachment list for one mail, logs each file name and size, and stores the
         * list in the cache. It does nothing on cancel, with no network, or when the list is null
         * or empty.
         */
        private void getMailAttachmentUrlAndAddToCache(long uid, int accountID, String folderName, String sid) {
            try {
                if (mCancelController.isCancelled()) {
                    return;
                }
                MMSMailAttachmentInfo mailAttachmentInfo = null;
                if (CommonResource.checkNetworkAvailable(mContext, mSelServer)) {
                    if (mMailStationAPI != null) {
                        mailAttachmentInfo = mMailStationAPI.getAttachmentList(uid, accountID, folderName, mCancelController);
                    }
                }
                if (mailAttachmentInfo == null) {
                    return;
                } else {
                    if (mailAttachmentInfo.getMailList() == null || mailAttachmentInfo.getMailList().size() == 0) {
                        return;
                    }
                }

                ArrayList<MMSMailAttachmentEntry> attachModelList;
                attachModelList = mailAttachmentInfo.getMailList();

                for (MMSMailAttachmentEntry item : attachModelList) {
                    DebugLog.log(TAG + ", [" + accountID + "] > [" + folderName + "] > [" + uid + "] > [Attachment:] > [" + item.getFileName() + "(" + item.getSize() + ")]");
                }
                insertCacheMailAttachmentList(attachModelList, accountID, folderName, uid, sid);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        /**
         * Sets the shared cancel flag first, so loops and the server calls that take
         * mCancelController can stop, then clears the folder list and interrupts the thread.
         */
        public void interrupt() {
            mCancelController.setCancel();
            endThread();
            super.interrupt();
        }

        /**
         * Clearing mMailList does not disturb a for-each already walking it, since that walks a
         * copy-on-write snapshot.
         */
        private void endThread()
        {
            if(mMailList != null) {
                mMailList.clear();
                mMailList = null;
            }
        }

        /**
         * Pairs an account number with one of its folders; it is the element type of the flattened
         * sync order.
         */
        private final class AccountFolderItem {
            private int accountId;
            private MMSAccountFolderEntry folderEntry;

            public int getAccountId() {
                return accountId;
            }

            public void setAccountId(int accountId) {
                this.accountId = accountId;
            }

            public MMSAccountFolderEntry getFolderEntry() {
                return folderEntry;
            }

            public void setFolderEntry(MMSAccountFolderEntry folderEntry) {
                this.folderEntry = folderEntry;
            }
        }
    }


}
