/*
 * A background Android service that loads mail accounts and their folders for the selected server,
 * first from a local cache keyed by the server's unique ID and then from the mail server, and
 * reports every step to listener callbacks. QueryMailAccountThread shows the cached accounts and
 * their folders, fetches the online account list, drops account models and cached accounts that
 * are gone or renamed online, writes the online list back, and then either starts a folder query
 * for one account or asks the listener to reset its accounts. QueryFolderListThread fetches one
 * account's folder list, stores it in the models and the cache, and deletes cached folders of the
 * current zone that are missing online; in all-folders mode it then goes on to every other
 * account. The threads share the selected server, the API object, the account info and the account
 * models through the service's fields, so folder queries rely on the account query having filled
 * the account info first.
 */
package com.zendavel.qmail.main;

import android.app.Service;
import android.content.Context;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountInfo;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.model.AccountsModel;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.database.QCL_QMailCacheDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.talraren.filemanager.util.CommonUtils;

/**
 * Holds the server, session and account state that the inner query threads read and replace while
 * they run.
 */
public class QmailService extends Service {

    /**
     * Server whose unique ID keys every cache read and write; when it is null the account thread
     * calls resetServiceInfo once and stops with a failure callback if it is still null.
     */
    private QCL_Server mSelServer = null;
    /**
     * Replaced with a freshly acquired session on each online account query, just before the
     * account list request.
     */
    private QCL_Session mSession = null;
    /**
     * Passed to the session manager together with the server whenever a session is acquired.
     */
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    /**
     * Serves both as the authentication API when the session manager is initialised and as the
     * client for account and folder list requests; when it is null the account thread shows the
     * "no account in cache" message and stops.
     */
    private MailStationAPI mMailStationAPI = null;

    /**
     * One model per account carrying its folder list; it is cleared when the login server changes
     * and an entry is removed when its account no longer appears in the account list.
     */
    private ArrayList<AccountsModel> mAccountModelList = new ArrayList<AccountsModel>();
    /**
     * -1 means no selection; the account thread only uses it when it is at least 1 and the account
     * still exists in the current account list, otherwise it falls back to the default account.
     */
    private int mSelectedAccountId = -1;

    /**
     * Starts as the cached account info and is replaced by the online list whenever the server
     * reports a non-zero total; folder queries read its default account ID and account list.
     */
    private MMSMailAccountInfo mMailAccountInfoList;

    private Context mContext = null;

    /**
     * Runs one account refresh: cache first for a fast display, then the server, then
     * reconciliation of the two and a follow-up folder query or account reset.
     */
    private class QueryMailAccountThread extends Thread {
        /**
         * When true, the cached default account's ID and the name of its first cached folder are
         * written to shared preferences while the cached folders are reported.
         */
        private boolean mIsFirstQuery = false;
        private IQmailServiceListener mIQmailServiceListener = null;
        /**
         * Receives each account's folder list, tagged with the account number, separately from the
         * account-level callbacks.
         */
        private IQmailServiceListener mIQueryFolderListListener = null;
        /**
         * Cancelled by interrupt(); loops check it between steps and it is handed to the HTTP
         * calls so a running request can stop as well.
         */
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();

        public QueryMailAccountThread(boolean isFirstQuery,
                                      IQmailServiceListener IQmailServiceListener,
                                      IQmailServiceListener IQueryFolderListListener) {
            mIsFirstQuery = isFirstQuery;
            mIQmailServiceListener = IQmailServiceListener;
            mIQueryFolderListListener = IQueryFolderListListener;
        }

        @Override
        public void interrupt() {
            // Cancel is set before the listener is told, so loops still running see the cancelled
            // state; the account listener must be non-null here or this throws.
            mCancelController.setCancel();
            mIQmailServiceListener.onTaskInterrupted("");
            super.interrupt();
        }

        /**
         * Linear search of the current account info for an account ID; returns false when the list
         * is null, and expects mMailAccountInfoList itself to be set.
         */
        private boolean isAccountOnNas(int accountId) {
            ArrayList<MMSMailAccountEntry> mailAccountList = mMailAccountInfoList.getAccountList();
            if (mailAccountList == null) {
                return false;
            } else {
                for (MMSMailAccountEntry account : mailAccountList) {
                    if (account.getAccountID() == accountId) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Compares the server ID with the one stored under "key_sync_nas_id"; on a different
         * server the account models and sync keys are cleared and the new ID is stored, so cached
         * state from another server is not reused.
         */
        private void checkIfLoginNASChanged(final String ServerUniqueID) {
            if (ServerUniqueID == null) {
                DebugLog.log("Error ServerUniqueID, which is null ??");
                return;
            }

            String lastLoginServerUniqueID = CommonUtils.getSharedPreferenceStringValue(mContext, "key_sync_nas_id");
            // A missing stored ID, as on the first run, counts as a change, so the clearing also
            // happens the first time.
            if (lastLoginServerUniqueID == null || !(lastLoginServerUniqueID.equals(ServerUniqueID))) {
                if(mAccountModelList!=null){
                    mAccountModelList.clear();
                }

                clearSyncMailSharedPreferenceKey();

                CommonUtils.putSharedPreferenceValue(mContext, "key_sync_nas_id", ServerUniqueID);
            }
        }

        @Override
        public void run() {
            String ServerUniqueID = null;
            boolean isSelServerNull = false;
            // True only when the cache held no account info; it decides whether the online list is
            // the first thing shown and whether a failed online fetch ends with a message.
            boolean isCacheMailAccountEmpty = false;
            boolean isCnnAvailable = false;
            MMSMailAccountInfo cloudMailAccountInfoList = null;
            MMSMailAccountInfo cacheMailAccountInfoList = null;
            ArrayList<MMSMailAccountEntry> cloudMailAccountList = null;
            ArrayList<MMSMailAccountEntry> cacheMailAccountList = null;
            // Set when the cached and online account lists do not match exactly by ID and name; it
            // chooses between resetting the accounts and querying folders.
            boolean isDifference = false;

            try {

                // One attempt to restore the server info before giving up.
                if (mSelServer == null) {
                    resetServiceInfo();
                }

                if (mSelServer == null) {
                    ServerUniqueID = null;
                    isSelServerNull = true;
                } else {
                    ServerUniqueID = mSelServer.getUniqueID();
                }

                if (mSelServer == null) {
                    DebugLog.log("[DEBUG][QmailService]--QueryMailAccountThread > mSelServer  == null !!!!!!!!!!!!!!!");
                }
                // Without a server or with a null or empty ID there is nothing to key the cache
                // on, so the listener gets a failure with account -1 and the thread ends.
                if (isSelServerNull == true || ServerUniqueID == null || ServerUniqueID.equals("") == true) {
                    mIQmailServiceListener.onTaskComplete(false, null, -1, 0);
                    return;
                }

                // stopSyncMailList runs before onTaskStart; the folder thread calls
                // startSyncMailList when it finishes.
                stopSyncMailList();
                mIQmailServiceListener.onTaskStart();

                //check if login NAS Changed
                checkIfLoginNASChanged(ServerUniqueID);

                long time1 = System.currentTimeMillis();
                // The local copy keeps the cached snapshot for the later comparison even after the
                // shared field is replaced by the online list.
                cacheMailAccountInfoList = mMailAccountInfoList = getCacheMailAccount(ServerUniqueID);
                if (mMailAccountInfoList != null) {
                    isCacheMailAccountEmpty = false;
                    // Cached accounts are shown right away with the success flag set and account
                    // -1.
                    mIQmailServiceListener.onTaskComplete(true, mMailAccountInfoList, -1, 0);
                    // The return value is not used here; the loop below takes each account's
                    // folders from mAccountModelList.
                    getCacheMailFolder(ServerUniqueID,CommonResource.getCurrentZoneType(mContext));
                    // report the cached folders of every account
                    if (mAccountModelList != null && mAccountModelList.size() > 0) {
                        for (AccountsModel accountsModel : mAccountModelList) {
                            if (mCancelController.isCancelled()) {
                                DebugLog.log("QueryMailAccountThread mCancelController.isCancelled");
                                return;
                            }

                            ArrayList<MMSAccountFolderEntry> cloudMMSAccountFolderEntryList = accountsModel.getFolderList();
                            MMSAccountFolderInfo cloudAccountFolderInfo = new MMSAccountFolderInfo();
                            cloudAccountFolderInfo.setFolderList(cloudMMSAccountFolderEntryList);
                            // get(0) assumes the default account's cached folder list has at least
                            // one entry.
                            if (mIsFirstQuery && accountsModel.getAccountNo() == mMailAccountInfoList.getDefaultAccountID()) {
                                CommonUtils.putSharedPreferenceValue(mContext, SystemConfig.KEY_ACCOUNT_ID, mMailAccountInfoList.getDefaultAccountID());
                                CommonUtils.putSharedPreferenceValue(mContext, SystemConfig.KEY_ACCOUNT_SELECTED_FOLDER_NAME, cloudMMSAccountFolderEntryList.get(0).getFolderName());
                            }
                            // Each account's cached folders are wrapped in a new info object and
                            // sent to the folder listener with that account's number.
                            mIQueryFolderListListener.onTaskComplete(true, cloudAccountFolderInfo, accountsModel.getAccountNo(),
                                    0);
                        }
                    } else {
                        // Cached accounts exist but no folder models do, so only progress 0 is
                        // reported.
                        mIQmailServiceListener.onTaskProgress(0);
                    }
                } else {
                    isCacheMailAccountEmpty = true;
                    // With an empty cache, progress is shown only when a network is available,
                    // since only the server can supply accounts.
                    if (CommonResource.checkNetworkAvailable(mContext, mSelServer)) {
                        //show sync progress
                        mIQmailServiceListener.onTaskProgress(0);
                    }
                }
                DebugLog.log("[QMail] Query from db spend time:" + (System.currentTimeMillis() - time1));
                // Progress 100 closes the progress display before the message; the cast requires
                // the listener to implement IQmailQueryAccountListener.
                if (mMailStationAPI == null) {
                    DebugLog.log("MailStationApi is null");
                    mIQmailServiceListener.onTaskProgress(100);
                    ((IQmailServiceListener.IQmailQueryAccountListener) mIQmailServiceListener).showMessageDialogue(R.string.not_found_any_account_in_cache);
                    return;
                }

                if (CommonResource.checkNetworkAvailable(mContext, mSelServer)) {
                    isCnnAvailable = true;
                    // The session manager is set up once, with this API for authentication,
                    // redirect support and no login listener, before a session can be acquired.
                    if (!QBW_SessionManager.getSingletonObject().isInited()) {
                        DebugLog.log("[DEBUG][QmailService]--mContext = " + mContext
                                + ", mMailStationAPI = " + mMailStationAPI);
                        QBW_SessionManager.getSingletonObject().init(
                            new QBW_SessionManagerConfiguration
                                .Builder(mContext)
                                .setAuthenticationAPI(mMailStationAPI)
                                .seLoginStatusListener(null)
                                .setSupportRedirect(true)
                                .build()
                        );
                    }
                    // Acquiring the session comes before the account list request on the same
                    // server.
                    mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);

                    long oldTime = System.currentTimeMillis();
                    // Clears any earlier cancel state on the controller so the request below is
                    // not marked cancelled from the start.
                    mCancelController.reset();
                    if (!QBW_SessionManager.getSingletonObject().isInited()) {
                        DebugLog.log("[DEBUG][QmailService]--mContext = " + mContext
                                + ", mMailStationAPI = " + mMailStationAPI);
                        QBW_SessionManager.getSingletonObject().init(
                            new QBW_SessionManagerConfiguration
                                .Builder(mContext)
                                .setAuthenticationAPI(mMailStationAPI)
                                .seLoginStatusListener(null)
                                .setSupportRedirect(true)
                                .build()
                        );
                    }
                    // This stays null when no network was available, which the branch below treats
                    // the same as a failed fetch.
                    cloudMailAccountInfoList = mMailStationAPI.getAccountList(mCancelController);
                }

                // With no online result and a non-empty cache, neither branch runs and the thread
                // ends showing only cached data.
                if (cloudMailAccountInfoList == null) {
                    if (isCacheMailAccountEmpty == true) {
                        mIQmailServiceListener.onTaskProgress(100);
                        ((IQmailServiceListener.IQmailQueryAccountListener) mIQmailServiceListener).showMessageDialogue(R.string.not_found_any_account_in_cache);
                        return;
                    }
                } else {

                    // 1 when the server reports zero accounts; in that case mMailAccountInfoList
                    // keeps the cached info, so the model check below compares against the cache.
                    int accountListZeroFlag = 0;
                    if (cloudMailAccountInfoList.getTotal() == 0) {
                        accountListZeroFlag = 1;
                    } else {
                        mMailAccountInfoList = cloudMailAccountInfoList;
                        if (isCacheMailAccountEmpty == true) {
                            // With an empty cache this is the first display of accounts, reported
                            // with the success flag cleared.
                            mIQmailServiceListener.onTaskComplete(false, mMailAccountInfoList, -1, 0);
                        }
                    }

                    // Neither the cache nor the server has any account, so the thread ends with
                    // the "no account" message.
                    if (isCacheMailAccountEmpty == true && accountListZeroFlag == 1) {
                        mIQmailServiceListener.onTaskProgress(100);
                        ((IQmailServiceListener.IQmailQueryAccountListener) mIQmailServiceListener).showMessageDialogue(R.string.not_found_any_account);
                        return;
                    } else {
                        // Walks the models backwards so that removing an entry does not shift the
                        // ones not yet visited; a model whose account is missing from the account
                        // info gets its folders cleared, is removed, and the listener gets a null
                        // result for that account ID.
                        if(mAccountModelList!=null&&mMailAccountInfoList!=null) {
                            int mSize = mAccountModelList.size();
                            // Raw list, so each entry is cast to MMSMailAccountEntry below.
                            ArrayList loginedSelectedCloudMailAccountList = mMailAccountInfoList.getAccountList();
                            for (int j = mSize - 1; j >= 0; j--) {
                                if (mCancelController.isCancelled()) {
                                    return;
                                }
                                AccountsModel accountsModel = mAccountModelList.get(j);
                                int selectHave = accountsModel.getAccountNo();
                                boolean isFinded = false;
                                for (int i = 0; i < loginedSelectedCloudMailAccountList.size(); i++) {
                                    if (mCancelController.isCancelled()) {
                                        return;
                                    }
                                    MMSMailAccountEntry temp = (MMSMailAccountEntry) loginedSelectedCloudMailAccountList.get(i);
                                    if (selectHave == temp.getAccountID()) {
                                        isFinded = true;
                                        break;
                                    }
                                }

                                if (!isFinded) {
                                    if (accountsModel.getFolderList() != null) {
                                        accountsModel.getFolderList().clear();
                                    }
                                    mAccountModelList.remove(accountsModel);
                                    mIQmailServiceListener.onTaskComplete(false, null, accountsModel.getAccountNo(), 0);
                                }
                            }
                        }
                    }

                    // database data ready fetch

                    if (cacheMailAccountInfoList != null) {
                        // A copy, so entries can be removed during the comparison without changing
                        // the cached info object.
                        cacheMailAccountList = new ArrayList<MMSMailAccountEntry>();
                        cacheMailAccountList.addAll(cacheMailAccountInfoList.getAccountList());
                    }

                    // database data ready fetch over

                    //online data ready fetch

                    if (isCnnAvailable == true&& cacheMailAccountList != null&&cacheMailAccountList.size()>0) {
                        if (cloudMailAccountInfoList != null) {
                            // A copy of the online entries; matched entries are removed from it as
                            // the comparison goes.
                            cloudMailAccountList = new ArrayList<MMSMailAccountEntry>();
                            cloudMailAccountList.addAll(cloudMailAccountInfoList.getAccountList());
                        }
                        // compare database data with data from server
                        int loopFlag;
                        loopFlag = cacheMailAccountList.size() - 1;
                        // For each cached account, scanned backwards, the online copy is searched
                        // for the same ID and the same name; matches are removed from both copies,
                        // while an unmatched cached account is removed from the database but stays
                        // in the cache copy. Example: cache [1 "a", 2 "b"], online [1 "a", 3 "c"]
                        // leaves cache [2 "b"] and online [3 "c"], which marks a difference below.
                        for (int i = loopFlag; i >= 0; i--) {

                            if (mCancelController.isCancelled()) {
                                return;
                            }

                            MMSMailAccountEntry cacheAccountInfo = cacheMailAccountList.get(i);
                            int oldAccountID = cacheAccountInfo.getAccountID();
                            // With no online entries left the loop stops, so every cached entry
                            // not yet visited stays in the cache copy and counts as a difference.
                            if (cloudMailAccountList == null || cloudMailAccountList.size() == 0) {
                                break;
                            }
                            int loopFlag2;
                            loopFlag2 = cloudMailAccountList.size() - 1;
                            boolean isContainAccount = false;
                            for (int j = loopFlag2; j >= 0; j--) {
                                if (mCancelController.isCancelled()) {
                                    return;
                                }

                                MMSMailAccountEntry cloudAccountInfo = cloudMailAccountList.get(j);
                                int cloudAccountID = cloudAccountInfo.getAccountID();
                                if (oldAccountID == cloudAccountID) {
                                    // Same ID with a different name does not count as a match, so
                                    // a renamed account is treated as removed and re-added.
                                    if (cacheAccountInfo.getAccountName().equals(cloudAccountInfo.getAccountName())) {
                                        isContainAccount = true;
                                        // Removing by index is fine because the inner loop also
                                        // runs backwards; every online entry with the same ID and
                                        // name is removed.
                                        cloudMailAccountList.remove(j);
                                    }
                                }
                            }

                            if (!isContainAccount) {
                                removeCacheMailAccount(cacheAccountInfo.getAccountID(), cacheAccountInfo.getAccountName(), ServerUniqueID);
                                DebugLog.log("Mail account was removed, account name:" + cacheAccountInfo.getAccountName());
                            } else {
                                cacheMailAccountList.remove(i);
                            }
                        }
                        // compare database data with data from server over

                        if ((cacheMailAccountList != null && cacheMailAccountList.size() > 0) ||
                                (cloudMailAccountList != null && cloudMailAccountList.size() > 0)) {
                            // Anything left in either copy means accounts were added, removed or
                            // renamed online.
                            isDifference = true;
                        }

                        // delete remain items in cache database maybe modified in online manager

                        if (cacheMailAccountList != null && cacheMailAccountList.size() > 0) {
                            // Every cached account still left after the comparison is removed from
                            // the database by ID and name, and the listener gets a null result for
                            // its ID.
                            for (MMSMailAccountEntry cacheAccountInfo : cacheMailAccountList) {
                                if (mCancelController.isCancelled()) {   return;}
                                removeCacheMailAccount(cacheAccountInfo.getAccountID(), cacheAccountInfo.getAccountName(), ServerUniqueID);
                                DebugLog.log("Mail account was removed, account name:" + cacheAccountInfo.getAccountName());
                                mIQmailServiceListener.onTaskComplete(false, null, cacheAccountInfo.getAccountID(), 0);

                            }
                        }
                    }
                    // delete remain items in cache database maybe modified in online manager over

                    if (cacheMailAccountList != null) {
                        // The temporary copies are only needed for the comparison above.
                        cacheMailAccountList.clear();
                    }

                    if (cloudMailAccountList != null) {
                        cloudMailAccountList.clear();
                    }

                    // The server reported zero accounts while the cache had some; the listener is
                    // told no account exists and nothing is written back to the cache.
                    if (accountListZeroFlag == 1) {
                        if(null != mIQmailServiceListener)
                            ((IQmailServiceListener.IQmailQueryAccountListener) mIQmailServiceListener).noAccountDetected();
                    } else {

                        //online data ready fetch over

                        //local data save to database
                        insertCacheMailAccount(mMailAccountInfoList.getAccountList(), mMailAccountInfoList.getDefaultAccountID(), ServerUniqueID);
                        //local data save to database over
                        if (!isDifference) {
                            // Uses the selected account only when it is at least 1 and still on
                            // the server, otherwise the default one; for example a selection of
                            // -1, or of an ID not in the list, falls back to the default account
                            // ID.
                            int mailAccountID = mSelectedAccountId >= 1 && isAccountOnNas(mSelectedAccountId) ? mSelectedAccountId : mMailAccountInfoList.getDefaultAccountID();
                            // With no difference, the folder query for the chosen account runs
                            // with the "subscribed" filter and the flag set, and its results go to
                            // the folder listener.
                            queryMailFolder(mailAccountID, "subscribed", true, mIQueryFolderListListener);

                        } else {
                            // After a difference the listener resets its accounts instead of
                            // querying folders, but only when online and not cancelled.
                            if (isCnnAvailable == true && mIQmailServiceListener != null) {
                                if(mCancelController.isCancelled()){
                                    return;
                                }
                                ((IQmailServiceListener.IQmailQueryAccountListener) mIQmailServiceListener).resetAccount();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure ends progress at 100 and is logged; no completion callback follows.
                if (mIQmailServiceListener != null) {
                    mIQmailServiceListener.onTaskProgress(100);
                }
                DebugLog.log(ex);
            }

        }
    }

    /**
     * Fetches folder lists from the server, updates the models and the cache, and reports each
     * account's folders to one listener.
     */
    private class QueryFolderListThread extends Thread {
        private int mAccountID;
        private String mSubscribed;
        /**
         * When true, after the requested account the thread goes on to every other account; when
         * false it returns right after the first result.
         */
        private boolean mIsQueryAllFolders = false;
        private IQmailServiceListener mIQmailServiceListener = null;
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();

        public QueryFolderListThread(int aAccountId,
                                     String subscribed,
                                     boolean isQueryAllFolders,
                                     IQmailServiceListener aIQmailServiceListener) {
            mAccountID = aAccountId;
            mSubscribed = subscribed;
            mIsQueryAllFolders = isQueryAllFolders;

            mIQmailServiceListener = aIQmailServiceListener;
        }

        @Override
        public void interrupt() {
            // Cancels running requests, tells the listener, then calls startSyncMailList through
            // endThread before the normal thread interrupt.
            mCancelController.setCancel();
            mIQmailServiceListener.onTaskInterrupted("");
            endThread();
            super.interrupt();
        }

        /**
         * Calls startSyncMailList, which pairs with the stopSyncMailList at the start of run; the
         * return after a single-account result and the path with no server do not call it.
         */
        private void endThread() {
            startSyncMailList();

        }

        @Override
        public void run() {
            try {
                // Without a server or a non-empty server ID the thread ends with no callback.
                if (mSelServer != null) {

                    String ServerUniqueID = mSelServer.getUniqueID();

                    if (ServerUniqueID != null && !ServerUniqueID.equals("")) {
                        stopSyncMailList();
                        mIQmailServiceListener.onTaskStart();
                        MMSAccountFolderInfo cloudAccountFolderInfo = null;
                        if (CommonResource.checkNetworkAvailable(mContext, mSelServer)) {
                            long timeStart = System.currentTimeMillis();

                            DebugLog.log("QueryTask, getAccountFolderList default start");
                            // Requests only folders matching the subscription filter given to the
                            // thread.
                            cloudAccountFolderInfo = mMailStationAPI.getAccountFolderList(mAccountID, mSubscribed, mCancelController);
                            DebugLog.log("QueryTask, getAccountFolderList default end, during:" + (System.currentTimeMillis() - timeStart));
                        }

                        if (cloudAccountFolderInfo != null) {

                            ArrayList<MMSAccountFolderEntry> cloudMMSAccountFolderEntryList = cloudAccountFolderInfo.getFolderList();
                            // The model for this account receives the online folders before the
                            // cache is updated.
                            addAccountModelItem(mAccountID, cloudMMSAccountFolderEntryList);

                            insertCacheMailFolder(cloudAccountFolderInfo.getFolderList(), mMailAccountInfoList.getDefaultAccountID(), ServerUniqueID);

                            // compare only the folders of the current zone; cached folders missing online are deleted
                            ArrayList<MMSAccountFolderEntry> onlineFolderList = new ArrayList<>();
                            ArrayList<MMSAccountFolderEntry> cacheFolderList = new ArrayList<>();
                            // Cached folders of this account in the current zone, read after the
                            // insert above.
                            MMSAccountFolderInfo info = getCacheMailFolder(ServerUniqueID, mAccountID, CommonResource.getCurrentZoneType(mContext));
                            if (info != null) {
                                cacheFolderList = info.getFolderList();
                            }
                            ArrayList<MMSAccountFolderEntry> onlineEntries = cloudAccountFolderInfo.getFolderList();
                            // Only online folders of the current zone are compared, so cached
                            // folders of other zones are not taken as deleted.
                            for (int j = 0; j < onlineEntries.size(); j++) {
                                if (onlineEntries.get(j).getZone() == CommonResource.getCurrentZoneType(mContext)) {
                                    onlineFolderList.add(onlineEntries.get(j));
                                }
                            }
                            // Lists are matched by folder name; only the DELETE result is handled,
                            // and each folder in it is removed from the cache database under this
                            // account, server and the folder's own zone.
                            CommonUtils.compareLists(cacheFolderList, onlineFolderList, Comparator.comparing(item -> item.getFolderName()), new CommonUtils.compareListsResult<MMSAccountFolderEntry>() {
                                @Override
                                public void onCompareResult(List<MMSAccountFolderEntry> diffList, CommonUtils.compareListsResult.DiffType type) {
                                    if (type == CommonUtils.compareListsResult.DiffType.DELETE && diffList.size() > 0) {
                                        QCL_QMailCacheDatabaseManager databaseManager = new QCL_QMailCacheDatabaseManager(mContext);
                                        for (MMSAccountFolderEntry folder : diffList) {
                                            databaseManager.deleteMailFolder(mAccountID, folder.getFolderName(), ServerUniqueID, folder.getZone(), true);
                                            DebugLog.log("240318 - compare folder deleted:" + folder.getFolderName() + ", zone:" + folder.getZone());
                                        }
                                    }
                                }
                            });

                            // In all-folders mode the first result is sent with the flag cleared
                            // and the thread continues; otherwise it ends with the flag set.
                            if (mIsQueryAllFolders && mMailAccountInfoList != null) {
                                mIQmailServiceListener.onTaskComplete(false, cloudAccountFolderInfo, mAccountID, 0);

                            } else {
                                mIQmailServiceListener.onTaskComplete(true, cloudAccountFolderInfo, mAccountID, 0);
                                return;
                            }
                        }

                        // Reached in all-folders mode or when the online fetch returned null;
                        // mMailAccountInfoList must already be set here.
                        ArrayList<MMSMailAccountEntry> mailAccountList = mMailAccountInfoList.getAccountList();
                        int accountCount = mailAccountList.size();

                        //if at least more than 1 account, keep query account folder
                        if (mailAccountList != null && accountCount >= 2) {
                            for (MMSMailAccountEntry account : mailAccountList) {
                                if (mCancelController.isCancelled()) {
                                    break;
                                }

                                // The requested account was handled above.
                                if (account.getAccountID() == mAccountID) {
                                    continue;
                                }

                                MMSAccountFolderInfo cloudAccountFolderInfo2 = null;
                                // When offline the info stays null: the listener and the model
                                // receive null for this account and the cache insert is skipped.
                                if (CommonResource.checkNetworkAvailable(mContext, mSelServer)) {
                                    long oldTime2 = System.currentTimeMillis();
                                    cloudAccountFolderInfo2 = mMailStationAPI.getAccountFolderList(account.getAccountID(),
                                            mSubscribed, mCancelController);

                                }
                                mIQmailServiceListener.onTaskComplete(false, cloudAccountFolderInfo2, account.getAccountID(), 0);

                                ArrayList<MMSAccountFolderEntry> cloudMMSAccountFolderEntryList2 = null;
                                if (cloudAccountFolderInfo2 != null) {
                                    cloudMMSAccountFolderEntryList2 = cloudAccountFolderInfo2.getFolderList();
                                }
                                addAccountModelItem(account.getAccountID(), cloudMMSAccountFolderEntryList2);
                                if (cloudAccountFolderInfo2 != null) {
                                    insertCacheMailFolder(cloudAccountFolderInfo2.getFolderList(), account.getAccountID(), ServerUniqueID);
                                }

                            }
                            // A success result with null info and account 0 marks the end of the
                            // loop over all accounts.
                            mIQmailServiceListener.onTaskComplete(true, null, 0, 0);

                            endThread();
                            return;
                        }

                        // Reached with a single account, or after a failed fetch when not in
                        // all-folders mode, so the info passed may be null.
                        mIQmailServiceListener.onTaskComplete(true, cloudAccountFolderInfo, mAccountID, 0);

                        endThread();
                        return;
                    }
                }
            } catch (Exception ex) {
                // On any failure the listener still gets a final success-flagged null result and
                // sync is restarted, so callers waiting for completion are not left hanging.
                if (mIQmailServiceListener != null) {
                    mIQmailServiceListener.onTaskComplete(true, null, 0, 0);
                }
                endThread();
                DebugLog.log(ex);
            }

        }
    }

    /**
     * Holds the account, page, page size, filter, folder and source options for one mail-list
     * query, plus its own cancel controller and listener.
     */
    private class QueryMailListThread extends Thread {
        private int mAccountID;
        private int mPage;
        private int mPageSize;
        private int mFilterType;
        private String mFolderName;
        private boolean mOnlyFromWeb;
        private IQmailServiceListener mIQmailServiceListener = null;
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();

        /**
         * Private constructor; only code inside QmailService can create this thread.
         */
        private QueryMailListThread(int aAccountID, int aPage, int aPageSize,
                                    int aFilterType, String aFolderName,
                                    boolean aOnlyFromWeb,
                                    IQmailServiceListener aIQmailServiceListener) {
            mAccountID = aAccountID;
            mPage = aPage;
            mPageSize = aPageSize;
            mFilterType = aFilterType;
            mFolderName = aFolderName;
            mOnlyFromWeb = aOnlyFromWeb;
            mIQmailServiceListener = aIQmailServiceListener;
        }

    }

}
