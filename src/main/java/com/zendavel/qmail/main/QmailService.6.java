/*
 * Runs mail-server work on background threads of a service: loading one mail's content, loading a
 * mail's attachment list, searching mail lists, and sending a status-change notice for every
 * folder of every known account. Every thread reads the service fields mSelServer,
 * mMailStationAPI, mContext and mAccountModelList, so these must be set before a thread starts.
 * Threads that do work call stopSyncMailList before their requests and startSyncMailList when they
 * finish. Results go to an IQmailServiceListener through onTaskStart, onTaskProgress at 0 and 100,
 * and onTaskComplete, and cached data is often reported before fresher server data. Each thread's
 * interrupt sets its QtsHttpCancelController so that requests already running can stop.
 */
package com.zendavel.qmail.main;

import android.app.Service;
import android.content.Context;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSSearchFilterEntry;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmail.model.AccountsModel;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class QmailService extends Service {

    /**
     * Every thread returns early while this is null, and its getUniqueID keys every cache lookup
     * and cache file name.
     */
    private QCL_Server mSelServer = null;
    private MailStationAPI mMailStationAPI = null;
    /**
     * Only the folder-notify thread reads this. It walks each account's folder list in order.
     */
    private ArrayList<AccountsModel> mAccountModelList = new ArrayList<>();
    /**
     * Set outside the shown code. The notify thread sets it back to null only after a pass that
     * ends without an exception.
     */
    private Thread mNotifyNASItemChangeThread = null;
    /**
     * Used for zone type, network checks, cache size checks and cache paths, so it must be
     * non-null before any thread runs.
     */
    private Context mContext = null;

    private class QueryMailContentThread extends Thread {

        private long mMailId;
        private int mAccountId;
        private String mMimeType;
        private int mReadStatus;
        private String mFolderName;
        private IQmailServiceListener mIQmailServiceListener = null;
        /**
         * The same controller goes to every request of this thread, so interrupt can cancel
         * whichever request is running.
         */
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        private int mZoneType;

        public QueryMailContentThread(long id, int accountId, String mimeType, int readStatus, String folder_Name, IQmailServiceListener iQmailServiceListener) {
            mMailId = id;
            mAccountId = accountId;
            mMimeType = mimeType;
            mReadStatus = readStatus;
            mFolderName = folder_Name;
            mIQmailServiceListener = iQmailServiceListener;
            // The zone type is read once here for getMailContent. The cache insert reads the zone
            // type again at the moment it runs.
            mZoneType = CommonResource.getCurrentZoneType(mContext);
        }

        @Override
        public void run() {

            try {
                if (mSelServer == null) {
                    DebugLog.log("SelServer is null");
                    return;
                }
                // An empty or missing pair ID returns before stopSyncMailList, so sync is never
                // paused and nothing has to restart it.
                String pairID = mSelServer.getUniqueID();
                if (pairID == null || pairID.equals("")) {
                    return;
                }
                //get mail content
                stopSyncMailList();
                // Sync has already been paused at this point, so listeners see onTaskStart only
                // once this task owns the connection.
                if (mIQmailServiceListener != null) {
                    mIQmailServiceListener.onTaskStart();
                }
                MMSMailEntry mailEntry = null;
                String contentFilePath = null;
                long originalLength = 0;
                // A cached entry with a non-blank content path sends the run to the cached branch
                // below. A missing or blank path, with the network up, sends it to the download
                // branch.
                mailEntry = getCacheMailContent(pairID, mAccountId, mFolderName, mMailId);
                if (mailEntry != null) {
                    contentFilePath = mailEntry.getMailContentPath();
                }
                originalLength = mailEntry.getTimeStamp();
                // Download branch: the network must be available and no cached path may exist.
                // Every other case, including offline with a cached path, takes the else branch.
                if (CommonResource.checkNetworkAvailable(mContext, mSelServer) == true && (contentFilePath == null || contentFilePath.trim().equals(""))) {
                    if (mIQmailServiceListener != null) {
                        mIQmailServiceListener.onTaskProgress(0);
                    }
                    // When the cache size check fails, reduceCacheByRequestSize is asked for 250
                    // before the download, so the new file has room.
                    if(FileListManagerUtil.checkCacheAvailableLocalSize(mContext, 0) == false) {
                        int reduceSize = 250;
                        reduceCacheByRequestSize(reduceSize);
                    }
                    long tStart = System.currentTimeMillis();
                    DebugLog.log("QueryTask, getMailContent start, mailId:" + mMailId);
                    String resultStr = mMailStationAPI.getMailContent(mMailId, mAccountId, mMimeType, mReadStatus, mFolderName, mZoneType, mCancelController);
                    DebugLog.log("QueryTask, getMailList end, mailId:" + mMailId + ", during:" + (System.currentTimeMillis() - tStart));

                    // A null path means fetchMailContent failed. saveContentFile has then already
                    // sent progress 100 and the raw content, so the thread only restarts sync.
                    contentFilePath = saveContentFile(resultStr, originalLength);
                    if (contentFilePath == null) {
                        endThread();
                        return;
                    }
                    File mailContentFile = new File(contentFilePath);
                    //save file path
                    if (mailContentFile.exists() && mailContentFile.length() > 0) {
                        insertCacheMailContentPath(mailEntry, mAccountId, mMailId, mFolderName, contentFilePath, CommonResource.getCurrentZoneType(mContext));
                        if (mIQmailServiceListener != null) {
                            // The fourth argument is 0 for freshly downloaded content and 1 on the
                            // cached-file path below.
                            mIQmailServiceListener.onTaskComplete(true, "file://" + contentFilePath, 0, 0);
                        }
                    } else {
                        if (mIQmailServiceListener != null) {
                            mIQmailServiceListener.onTaskComplete(true, resultStr, 0, 0);
                        }
                    }
                } else {
                    File zipMailContentFile = new File(contentFilePath);
                    if (zipMailContentFile.exists() && zipMailContentFile.length() > 0) {
                        if (mIQmailServiceListener != null) {
                            mIQmailServiceListener.onTaskComplete(true, "file://" + contentFilePath, 0, 1);
                        }
                        //set mail read
                        if (mReadStatus == SystemConfig.EMAIL_CONTENT_SEEN) {
                            if(CommonResource.checkNetworkAvailable(mContext, mSelServer)){
                                ArrayList<MMSMailEntry> selList = new ArrayList<>();
                                selList.add(mailEntry);
                                mMailStationAPI.markMail(selList, mAccountId, "read", mCancelController);
                            }
                        }
                    } else if (CommonResource.checkNetworkAvailable(mContext, mSelServer)) {
                        if(FileListManagerUtil.checkCacheAvailableLocalSize(mContext, 0) == false) {
                            int reduceSize = 250;
                            reduceCacheByRequestSize(reduceSize);
                        }
                        if (mIQmailServiceListener != null) {
                            mIQmailServiceListener.onTaskProgress(0);
                        }
                        String resultStr = mMailStationAPI.getMailContent(mMailId, mAccountId, mMimeType, mReadStatus, mFolderName, mZoneType, mCancelController);
                        contentFilePath = saveContentFile(resultStr, originalLength);
                        if (contentFilePath == null) {
                            endThread();
                            return;
                        }
                        final File mailContentFile = new File(contentFilePath);
                        //save file path
                        if (mailContentFile.exists() && mailContentFile.length() > 0) {
                            insertCacheMailContentPath(mailEntry, mAccountId, mMailId, mFolderName, contentFilePath, CommonResource.getCurrentZoneType(mContext));
                            if (mIQmailServiceListener != null) {
                                mIQmailServiceListener.onTaskComplete(true, "file://" + contentFilePath, 0, 0);
                            }
                        } else {
                            if (mIQmailServiceListener != null) {
                                mIQmailServiceListener.onTaskComplete(true, resultStr, 0, 0);
                            }
                        }
                    }
                }
                // Every path that reaches here ends with progress 100. A caught exception also
                // sends 100 before sync restarts.
                if (mIQmailServiceListener != null) {
                    mIQmailServiceListener.onTaskProgress(100);
                }
            } catch (Exception e) {
                if (mIQmailServiceListener != null) {
                    mIQmailServiceListener.onTaskProgress(100);
                }
                DebugLog.log(e);
            }
            // Runs after success and after caught exceptions, so sync paused at the start is
            // resumed. The early return after a failed save calls endThread on its own.
            endThread();
        }

        /**
         * Builds a cache-relative name from account, server ID, mail ID, folder and timestamp, and
         * has fetchMailContent write the content to it. The result is the absolute path made from
         * getCachePath plus that name. On failure it reports progress 100 and completes with the
         * raw content, then returns null.
         */
        private String saveContentFile(String content, long timeStamp) {
            String fileNamePath = null;
            String filePath = null;

            fileNamePath = FileListManagerUtil.getMailContentFileName(mAccountId, mSelServer.getUniqueID(), mMailId, mFolderName, timeStamp);
            boolean result = mMailStationAPI.fetchMailContent(mContext, content, fileNamePath, mCancelController);
            if (result == false) {
                if (mIQmailServiceListener != null) {
                    mIQmailServiceListener.onTaskProgress(100);
                    mIQmailServiceListener.onTaskComplete(true, content, 0, 0);
                }
                return null;
            }
            filePath = FileListManagerUtil.getCachePath(mContext) + "/" + fileNamePath;
            return filePath;
        }

        /**
         * Cancels any running request and tells the listener with an empty message before the
         * normal Thread interrupt. Sync is restarted by run's own endThread, not here.
         */
        @Override
        public void interrupt() {
            try {
                if (mCancelController != null) {
                    mCancelController.setCancel();
                }
                if (mIQmailServiceListener != null) {
                    mIQmailServiceListener.onTaskInterrupted("");
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
            super.interrupt();
        }

        private void endThread() {
            startSyncMailList();
        }
    }

    /**
     * Loads a mail's attachment list. Any cached list is reported first, then the list is fetched
     * from the server, cached, and reported again.
     */
    private class QueryMailAttachmentThread extends Thread {

        private long mMailId;
        private int mAccountId;
        private String mFolderName;
        private IQmailServiceListener mIQmailServiceListener = null;
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();

        /**
         * The caller's controller replaces the default one, so the caller can cancel the request
         * without holding this thread.
         */
        public QueryMailAttachmentThread(long mailId, int accountId, String folderName, IQmailServiceListener iQmailServiceListener, QtsHttpCancelController cancelController) {
            mMailId = mailId;
            mAccountId = accountId;
            mFolderName = folderName;
            mIQmailServiceListener = iQmailServiceListener;
            mCancelController = cancelController;
        }

        @Override
        public void run() {
            try {
                // Without a listener there is no one to report to, so the thread returns before
                // pausing sync.
                if (mIQmailServiceListener == null) {
                    return;
                }
                if(mSelServer == null) {
                    return;
                }
                String pairID = mSelServer.getUniqueID();
                if (pairID == null || pairID.equals("")) {
                    return;
                }
                stopSyncMailList();
                mIQmailServiceListener.onTaskStart();
                MMSMailAttachmentInfo attachmentInfo = null;
                // A cached list is delivered at once. Without one, progress 0 signals that the
                // thread is waiting on the server.
                attachmentInfo = getCacheMailAttachment(pairID, mAccountId, mFolderName, mMailId);
                if (attachmentInfo != null) {
                    mIQmailServiceListener.onTaskComplete(true, attachmentInfo, 0, 0);
                } else {
                    mIQmailServiceListener.onTaskProgress(0);
                }
                // Offline, or with no API object, the server step is skipped. The thread then ends
                // with progress 100 below, and any cached list stays the last result.
                if (CommonResource.checkNetworkAvailable(mContext, mSelServer) == true &&
                        mMailStationAPI != null) {
                    attachmentInfo = mMailStationAPI.getAttachmentList(mMailId, mAccountId, mFolderName, mCancelController);
                } else {
                    attachmentInfo = null;
                }
                // An empty server list is treated like no result, so it never overwrites a cached
                // list the listener already has.
                if (attachmentInfo == null || attachmentInfo.getMailList() == null || attachmentInfo.getMailList().size() == 0) {
                    mIQmailServiceListener.onTaskProgress(100);
                    return;
                }
                // The server list is cached even if a cancel arrived during the request.
                // Completion is reported only when not cancelled, but progress 100 is always sent.
                insertCacheMailAttachmentList(attachmentInfo.getMailList(), mAccountId, mFolderName, mMailId, pairID);
                if (mCancelController.isCancelled() == false) {
                    mIQmailServiceListener.onTaskComplete(true, attachmentInfo, 0, 0);
                }
                mIQmailServiceListener.onTaskProgress(100);
            } catch (Exception e) {
                if (mIQmailServiceListener != null) {
                    mIQmailServiceListener.onTaskProgress(100);
                }
                DebugLog.log(e);
            }
            endThread();
        }

        @Override
        public void interrupt() {
            if (mCancelController != null) {
                mCancelController.setCancel();
            }
            if (mIQmailServiceListener != null) {
                mIQmailServiceListener.onTaskInterrupted("");
            }
            super.interrupt();
        }

        private void endThread() {
            startSyncMailList();
        }
    }

    /**
     * Holds only a listener and a cancel controller. Interrupting it cancels, notifies the
     * listener, reports progress 100 and restarts sync.
     */
    private class QueryMailListThread extends Thread {

        private IQmailServiceListener mIQmailServiceListener = null;
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();

        @Override
        public void interrupt() {
            mCancelController.setCancel();
            mIQmailServiceListener.onTaskInterrupted("");
            endThread();
            super.interrupt();
        }

        private void endThread() {
            mIQmailServiceListener.onTaskProgress(100);
            startSyncMailList();
        }
    }

    /**
     * Searches mail. Unless onlyFromWeb is set, cached matches are reported first. Then it asks
     * the server, caches the hits and reports a cache re-query across the folders those hits came
     * from.
     */
    private class SearchMailListThread extends Thread {

        private IQmailServiceListener mIQmailServiceListener = null;
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        private int  mAccountID;
        private String mFolderName;
        private int  mFilterType;
        private String mFilterString;
        private MMSSearchFilterEntry mFilterEntry;
        private int mFilterFolderType;
        private int  mPage;
        private int  mPageSize;
        private boolean mOnlyFromWeb;

        /**
         * Page and page size are multiplied to get the cache query argument, so page numbers
         * should count from 1 for the later page checks to match.
         */
        public SearchMailListThread(int accountID, String folder_Name, int filterType, String str, MMSSearchFilterEntry mmsSearchFilterEntry, int filterFolderType, int page, int pageSize, boolean onlyFromWeb, IQmailServiceListener iQmailServiceListener) {
            mAccountID = accountID;
            mFolderName = folder_Name;
            mFilterType = filterType;
            mFilterString = str;
            mFilterEntry = mmsSearchFilterEntry;
            mFilterFolderType = filterFolderType;
            mPage = page;
            mPageSize = pageSize;
            mOnlyFromWeb = onlyFromWeb;
            mIQmailServiceListener = iQmailServiceListener;
        }

        @Override
        public void run() {
            try {
                if (mSelServer == null) {
                    return;
                }
                String pairID = mSelServer.getUniqueID();
                if (pairID == null || pairID.equals("")) {
                    return;
                }
                mIQmailServiceListener.onTaskStart();
                //stop sync task
                stopSyncMailList();
                //call db
                MMSMailInfo cachemailList = null;
                MMSMailInfo resultList = null;
                int searchTotal = -1;
                String cacheId = null;

                // One condition string, built from the filter entry and text, keys both the cached
                // search and the later syncCacheMailList call.
                String searchCondition = getSearchConditionStr(mFilterEntry, mFilterString);
                if (mOnlyFromWeb == false) {
                    // The cache is asked with mPage * mPageSize, so page 2 of size 20 passes 40. A
                    // hit is reported with total -1 because the server total is not yet known.
                    cachemailList = getSearchCacheMailList(pairID, mAccountID, quoteFolderName(mFolderName), mFilterType, searchCondition, mFilterFolderType, mPage * mPageSize, CommonResource.getCurrentZoneType(mContext));
                    if (cachemailList != null) {
                        mIQmailServiceListener.onTaskComplete(true, cachemailList, mPage, searchTotal);
                    } else {
                        mIQmailServiceListener.onTaskProgress(0);
                    }
                }

                if (CommonResource.checkNetworkAvailable(mContext, mSelServer) == true) {
                    long tStart = System.currentTimeMillis();
                    DebugLog.log("QueryTask, searchMailList start, folder:" + mFolderName);
                    resultList = mMailStationAPI.searchMailList(mAccountID, mFolderName, 0, mFilterType, mFilterString, mFilterEntry, mFilterFolderType, mPage, mPageSize, CommonResource.getCurrentZoneType(mContext), mCancelController);
                    DebugLog.log("QueryTask, searchMailList end, during:" + (System.currentTimeMillis() - tStart) + ", folder:" + mFolderName);
                }

                // The server result is used unless its list is non-null and empty. An empty server
                // list falls through to the cache-only reporting below.
                if (resultList != null && (resultList.getMailList() == null || (resultList.getMailList() != null && resultList.getMailList().size() != 0))) {
                    // When the current zone type is 1, every entry is tagged with zone 1 before
                    // caching.
                    if(CommonResource.getCurrentZoneType(mContext) == 1) {
                        for (MMSMailEntry item : resultList.getMailList()) {
                            item.setZoneType(1);
                        }
                    }
                    //save to db
                    cacheId = insertCacheMailList(resultList.getMailList(), mAccountID, "", pairID);
                    if(cacheId != null) {
                        syncCacheMailList(resultList.getMailList(), mPage, mFilterType, mAccountID, "", getName(), cacheId, searchCondition);
                    }
                    searchTotal = resultList.getTotal();
                    // Only the first page updates the folder item count, which uses the server's
                    // total.
                    if (mPage == 1) {
                        updateMailFolderItems(pairID, mAccountID, mFolderName, searchTotal, CommonResource.getCurrentZoneType(mContext));
                    }
                    // The LinkedHashSet keeps each result folder once, in first-seen order. The
                    // cache is then re-queried with (mPage + 1) * mPageSize, so page 1 of size 20
                    // passes 40, and the result is reported with the server total.
                    LinkedHashSet<String> folderSet = new LinkedHashSet<>();
                    for (MMSMailEntry resultMail: resultList.getMailList()) {
                        folderSet.add(resultMail.getFolder());
                    }
                    ArrayList<String> folderList = new ArrayList<>();
                    folderList.addAll(folderSet);
                    cachemailList = getSearchCacheMailList(pairID, mAccountID, folderList, mFilterType, searchCondition, mFilterFolderType, (mPage + 1) * mPageSize, CommonResource.getCurrentZoneType(mContext));
                    if (cachemailList != null) {
                        mIQmailServiceListener.onTaskComplete(false, cachemailList, mPage, searchTotal);
                    }
                    endThread();
                    return;
                }
                // With no usable server result, page 1 or lower reports the cached list, which may
                // be null, with total 0. Later pages report null so that nothing extra is
                // appended.
                if (mPage <= 1) {
                    mIQmailServiceListener.onTaskComplete(false, cachemailList, mPage, 0);
                } else {
                    mIQmailServiceListener.onTaskComplete(false, null, mPage, 0);
                }
                endThread();
            } catch (Exception e) {
                // This path only prints the trace. It sends no progress and no endThread.
                e.printStackTrace();
            }
        }

        /**
         * Unlike the content thread, interrupt here calls endThread itself, so the listener gets
         * progress 100 and sync restarts at once.
         */
        @Override
        public void interrupt() {
            mCancelController.setCancel();
            mIQmailServiceListener.onTaskInterrupted("");
            endThread();
            super.interrupt();
        }

        private void endThread() {
            mIQmailServiceListener.onTaskProgress(100);
            startSyncMailList();
        }
    }

    /**
     * Collects an (account, folder) pair for every non-null folder of every account. With sync
     * paused, it then calls notificationNASItemStatusChange once per pair, stopping early when
     * cancelled.
     */
    private class notifyNASNoNetworkProcessThread extends Thread {
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        /**
         * Rebuilt on each run and dropped by endThread. The copy-on-write list lets the loop run
         * while endThread clears it from another thread.
         */
        private CopyOnWriteArrayList<AccountFolderItem> mMailList = null;
        /**
         * Pairs an account number with one of its folder entries, so the second loop needs no
         * second walk through the accounts.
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

        @Override
        public void run() {
            try {
                if (mAccountModelList != null) {
                    // A leftover list from an earlier run is cleared rather than replaced.
                    if (mMailList == null){
                        mMailList = new CopyOnWriteArrayList<>();
                    } else {
                        mMailList.clear();
                    }
                    //collect every folder of every account
                    for (AccountsModel accountsModel: mAccountModelList) {
                        ArrayList<MMSAccountFolderEntry> folderList =  accountsModel.getFolderList();
                        if (folderList == null) {
                            continue;
                        }
                        for (MMSAccountFolderEntry folderEntry : folderList){
                            if (folderEntry == null){
                                continue;
                            }
                            // break only leaves the current account's folders. Later accounts
                            // break at their first non-null folder, and the check after the loops
                            // ends the run.
                            if (mCancelController.isCancelled()){
                                break;
                            }

                            AccountFolderItem item = new AccountFolderItem();
                            item.setAccountId(accountsModel.getAccountNo());
                            item.setFolderEntry(folderEntry);
                            mMailList.add(item);
                        }
                    }
                    // Nothing collected, or cancelled during collection: the thread ends without
                    // ever pausing sync.
                    if (mMailList == null || mMailList.size() == 0 || mCancelController.isCancelled()){
                        endThread();
                        return;
                    }
                    stopSyncMailList();//avoid running task simultaneously
                    for (AccountFolderItem item : mMailList) {
                        // Cancellation is checked before and after each notice, so at most one
                        // request runs after a cancel.
                        if (mCancelController.isCancelled()){
                            break;
                        }
                        MMSAccountFolderEntry folderEntry = item.getFolderEntry();
                        if (folderEntry != null){
                            // Each notice uses the server's unique ID, the account number and the
                            // folder name, and shares this thread's cancel controller.
                            notificationNASItemStatusChange(mSelServer.getUniqueID(), item.getAccountId(), folderEntry.getFolderName(), mCancelController);
                        }

                        if (mCancelController.isCancelled()) {
                            break;
                        }
                    }
                }
                // Clearing the service's reference here, before endThread, marks that no notify
                // pass is running. The exception path below does not clear it.
                mNotifyNASItemChangeThread = null;
                endThread();
            } catch (Exception e) {
                DebugLog.log(e);
                endThread();
            }
        }

        @Override
        public void interrupt() {
            // Cancel stops the loops at their next check. endThread then drops the list and
            // restarts sync at once.
            mCancelController.setCancel();
            DebugLog.log("SyncMailList, stop");
            endThread();
            super.interrupt();
        }

        /**
         * Drops the collected pairs so the next run starts empty, then resumes the sync that was
         * paused.
         */
        private void endThread() {
            if (mMailList!=null) {
                mMailList.clear();
                mMailList = null;
            }

            startSyncMailList();
        }
    }
}
