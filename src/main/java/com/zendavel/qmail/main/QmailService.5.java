/*
 * Loads one page of a mail folder's list in a background thread and reports each stage to a
 * listener. The thread first shows cached mails (unless web-only), then fetches the page from the
 * server, handles validation prompts and missing account or folder codes, and writes non-empty
 * results back to the cache before reporting the re-read cache. The public pn* fields and
 * mMailInfo are shared with the thread. After every run, the thread looks for a pending mail in
 * the latest list and repeats the query once if that mail is not found.
 */
package com.zendavel.qmail.main;

import android.app.Service;
import android.content.Context;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.common.ResultValue;
import com.zendavel.qmail.main.IQmailServiceListener.IQmailQueryMailListListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.database.QCL_QMailCacheDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;

/**
 * Service fields are read by the worker thread, so mSelServer, mMailStationAPI and mContext must
 * be set before a query thread is started.
 */
public class QmailService extends Service {
    private QCL_Server mSelServer = null;
    private MailStationAPI mMailStationAPI = null;
    private Context mContext = null;

    /**
     * When pnMailPairId matches the selected server's pair ID, the run's finally block searches
     * the latest list for pnMailUid, and all four pn* strings are cleared once it is found or the
     * retry limit is reached.
     */
    public String pnMailPairId = "";
    public String pnMailAccount = "";
    public String pnMailFolder = "";
    public String pnMailUid = "";
    /**
     * Incremented only in the finally block below, once per run whose pair ID matches; a second
     * miss clears the pending fields.
     */
    public int pnRetryCount = 0;
    /**
     * Overwritten at every cache read in run() and read again in its finally block, so it always
     * reflects the last list that was loaded.
     */
    public MMSMailInfo mMailInfo = null;

    private class QueryMailListThread extends Thread{
        private IQmailServiceListener mIQmailServiceListener = null;
        /**
         * The same controller is passed to the notification call and to getMailList, and it is
         * checked after the fetch to decide whether to report anything.
         */
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        private int mAccountID = 0;
        private int mPage = 0;
        private int mPageSize = 0;
        private int mFilterType = 0;
        private String mFolderName;
        /**
         * When true, the first cache read is skipped, so the local mailInfo stays null for the
         * later fallback paths.
         */
        private boolean mOnlyFromWeb = false;

        @Override
        public void run(){
            MMSMailInfo webMailList = null;

            String cacheKey = null;
            try{
                // resetServiceInfo is tried once; if the server is still null, the thread ends
                // without calling any listener method.
                if(mSelServer == null) {
                    resetServiceInfo();
                }

                if(mSelServer == null){
                    DebugLog.log("QueryMailListThread mSelServer == null");
                    return;
                }

                String ServerUniqueID = mSelServer.getUniqueID();

                // An empty ID returns before onTaskStart, so the listener sees no start or
                // completion for this run.
                if(ServerUniqueID == null || ServerUniqueID.equals("")){
                    DebugLog.log("QueryMailListThread ServerUniqueID == null");
                    return;
                }

                mIQmailServiceListener.onTaskStart();

                stopSyncMailList();

                MMSMailInfo mailInfo = null;

                if(mOnlyFromWeb == false){
                    // The count argument grows with the page: page 2 with page size 20 passes 40
                    // here and 60 in the re-read after the web fetch.
                    mailInfo = getCacheMailList(ServerUniqueID, mAccountID, mFolderName, mFilterType, mPage * mPageSize, CommonResource.getCurrentZoneType(mContext));
                    mMailInfo = mailInfo; //map cache

                    // A cache hit is reported with the cached flag true and total -1; a miss
                    // reports progress 0 instead.
                    if(mailInfo != null)
                        mIQmailServiceListener.onTaskComplete(true, mailInfo, mPage, -1);
                    else
                        mIQmailServiceListener.onTaskProgress(0);
                }

                notificationNASItemStatusChange(ServerUniqueID, mAccountID, mFolderName, mCancelController);

                int resultCode = 0;

                ResultValue resultValue = new ResultValue();

                // Offline, webMailList stays null and resultValue keeps its default code, so the
                // flow falls through to the fallback reporting.
                if(CommonResource.checkNetworkAvailable(mContext, mSelServer)) {
                    long nStartTime = System.currentTimeMillis();

                    DebugLog.log("QueryTask, getMailList start, folder:" + mFolderName);
                    // The session manager singleton is set up only once, with the mail API as its
                    // authentication API and redirect support enabled.
                    if(!QBW_SessionManager.getSingletonObject().isInited())
                    {
                        DebugLog.log("[DEBUG][QmailService]--mContext = "+ mContext +", mMailStationAPI = "+mMailStationAPI);
                        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext).setAuthenticationAPI(mMailStationAPI).seLoginStatusListener(null).setSupportRedirect(true).build());
                    }
                    webMailList = mMailStationAPI.getMailList(resultValue, mAccountID, mPage, mPageSize, 0, mFilterType, mFolderName, CommonResource.getCurrentZoneType(mContext), mCancelController);
                    DebugLog.log("QueryTask, getMailList end, resultCode: " + resultValue.getResultCode() + ", during:" + (System.currentTimeMillis() - nStartTime) + ", folder:" + mFolderName);

                    if(webMailList != null) {
                        // A list that fails validation makes the listener show the validation UI
                        // and start the step with the returned username and URL; every other
                        // outcome hides it.
                        if (!webMailList.isValidateValid()) {
                            if (mIQmailServiceListener != null) {
                                ((IQmailQueryMailListListener) mIQmailServiceListener).showValidateInfo(true);
                                ((IQmailQueryMailListListener) mIQmailServiceListener).invokeValidateStep(webMailList.getValidateUsername(), webMailList.getValidateUrl());
                            } else {
                                ((IQmailQueryMailListListener) mIQmailServiceListener).showValidateInfo(false);
                            }
                        } else {
                            ((IQmailQueryMailListListener) mIQmailServiceListener).showValidateInfo(false);
                        }
                    }else {
                        ((IQmailQueryMailListListener) mIQmailServiceListener).showValidateInfo(false);
                    }
                }else{
                    ((IQmailQueryMailListListener) mIQmailServiceListener).showValidateInfo(false);
                }

                resultCode = resultValue.getResultCode();

                //no this account
                if(resultCode == 6001){
                    ((IQmailQueryMailListListener)mIQmailServiceListener).accountNotExist();
                    endThread();
                    return;
                }
                //no this folder
                else if(resultCode == 6002){
                    ((IQmailQueryMailListListener)mIQmailServiceListener).folderNotExist();
                    endThread();
                    return;
                }

                // A cancelled fetch only hides the swipe refresh and returns, without calling
                // endThread.
                if(mCancelController.isCancelled() == true){
                    ((IQmailQueryMailListListener)mIQmailServiceListener).showSwipeRefresh(false);
                    return;
                }

                // Only on page 0 or 1, while online and with an empty web list, the folder's
                // cached mails are deleted, and the cached result is emptied so the fallback below
                // reports no mails.
                if(CommonResource.checkNetworkAvailable(mContext, mSelServer) && mPage <= 1 && webMailList != null && webMailList.getMailList() != null && webMailList.getMailList().size() == 0) {
                    //when web list is empty, clear the cached mails of this folder
                    QCL_QMailCacheDatabaseManager databaseManager = new QCL_QMailCacheDatabaseManager(mContext);
                    databaseManager.deleteMailItemByFolder(mAccountID, mFolderName, ServerUniqueID, -1);

                    if(mailInfo != null){
                        mailInfo.setTotal(0);
                        mailInfo.setMailList(new ArrayList<MMSMailEntry>());
                        mMailInfo = mailInfo; //map cache
                    }
                }

                // The condition admits a null list or a non-empty list. An empty list skips this
                // block and goes to the fallback reporting.
                if(webMailList != null && (webMailList.getMailList() == null || webMailList.getMailList().size() != 0)) {

                    cacheKey = insertCacheMailList(webMailList.getMailList(), mAccountID, mFolderName, ServerUniqueID);

                    // Syncing runs only when the insert returned a key.
                    if(cacheKey != null)
                        syncCacheMailList(webMailList.getMailList(), mPage, mFilterType, mAccountID, mFolderName, getName(), cacheKey, "");

                    int nTotalCount = webMailList.getTotal();

                    // Folder totals are updated only for page 1, not page 0.
                    if(mPage == 1){
                        updateMailFolderItems(ServerUniqueID, mAccountID, mFolderName, nTotalCount, CommonResource.getCurrentZoneType(mContext));
                    }

                    mailInfo = getCacheMailList(ServerUniqueID, mAccountID, mFolderName, mFilterType, (mPage+1)*mPageSize, CommonResource.getCurrentZoneType(mContext));
                    mMailInfo = mailInfo; //map cache

                    if(mailInfo != null)
                        mIQmailServiceListener.onTaskComplete(false, mailInfo, mPage, nTotalCount);

                    endThread();
                    return;
                }

                // Fallback reporting with total 0. On page 0 or 1 while online, a failed fetch
                // returns the cached list and an empty fetch returns null. Offline, the cached
                // list is returned. Later pages always return null.
                if(mPage <= 1) {
                    if(CommonResource.checkNetworkAvailable(mContext, mSelServer)) {
                        if (webMailList == null) {
                            mIQmailServiceListener.onTaskComplete(false, mailInfo, mPage, 0);
                        }else{
                            mIQmailServiceListener.onTaskComplete(false, null, mPage, 0);
                        }
                    }else {
                        mIQmailServiceListener.onTaskComplete(false, mailInfo, mPage, 0);
                    }
                }else {
                    mIQmailServiceListener.onTaskComplete(false, null, mPage, 0);
                }
                endThread();
            }catch(Exception e){
                endThread();
                DebugLog.log(e);
            }finally {
                // This block runs after every return above. Any exception here, including one from
                // parsing pnMailUid, is only logged.
                try {
                    if (pnMailPairId != null && pnMailPairId.equalsIgnoreCase(mSelServer.getPairID())) {
                        DebugLog.log("pnMailPairId :" + pnMailPairId);
                        boolean isnoitificationReset = false;
                        if (pnMailUid != null && pnMailUid.length() > 0) {
                            DebugLog.log("pnMailUid :" + pnMailUid);

                            if (mMailInfo != null && mMailInfo.getTotal() != 0) {
                                // Entries are scanned from index 0 up to the reported total. The
                                // first entry whose UID equals the parsed pnMailUid is passed to
                                // the listener by its index.
                                for (int k = 0; k < mMailInfo.getTotal(); k++) {
                                    if (mMailInfo.getMailList().get(k).getUid() == Long.parseLong(pnMailUid)) {
                                        DebugLog.log("mailItem.getUid() == Long.parseLong(pnMailUid :");
                                                isnoitificationReset = true;
                                        ((IQmailQueryMailListListener) mIQmailServiceListener).onNotificationCompleted(k);

                                        break;
                                    }
                                }
                            }
                        } else {
                            // An empty UID counts as handled, so the pending fields are cleared
                            // without a search.
                            isnoitificationReset = true;
                        }
                        pnRetryCount++;
                        DebugLog.log("pnRetryCount:" + pnRetryCount);
                        if (isnoitificationReset) {
                            pnMailPairId = "";
                            pnMailAccount = "";
                            pnMailFolder = "";
                            pnMailUid = "";
                        } else {
                            // The first miss raises the count to 1 and repeats the query for page
                            // 1 with the same settings. On the next miss the count is 2, so the
                            // fields are cleared.
                            if (pnRetryCount > 1) {
                                pnMailPairId = "";
                                pnMailAccount = "";
                                pnMailFolder = "";
                                pnMailUid = "";
                            } else {
                                DebugLog.log("pnRetryCount >=1 :" + pnRetryCount);
                                queryMailList(mAccountID, 1, mPageSize, mFilterType, mFolderName, mOnlyFromWeb, mIQmailServiceListener);
                            }
                        }
                    }
                }catch (Exception e){
                    DebugLog.log(e);
                }
            }
        }
    }
}
