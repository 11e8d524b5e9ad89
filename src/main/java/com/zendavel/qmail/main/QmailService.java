/*
 * Bound Android service that keeps the selected server, a MailStationAPI client and a local mail
 * cache database, and runs background threads that fetch accounts, folders, mail lists, mail
 * content and attachments and that sync mail lists. Clients bind, call getService on the returned
 * binder, then call initControl with a server before using the API client or cache manager;
 * resetServiceInfo can rebuild that state from the "temp_server" shared preference. Each request
 * method keeps one thread reference per kind of request, interrupting and replacing the previous
 * thread, and results go back through IQmailServiceListener callbacks. The insert helpers turn
 * server entries into ContentValues rows for the cache, and onAppIsTerminated ends the login
 * state, stops work and starts cache cleanup.
 */
package com.zendavel.qmail.main;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSSearchFilterEntry;
import com.zendavel.qmail.common.ListComparator;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.model.AccountsModel;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_QMailCacheDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.talraren.filemanager.util.CommonUtils;

public class QmailService extends Service {

    /**
     * Prefix for messages written through DebugLog, so lines from this service can be told apart
     * in the log.
     */
    private static final String DEBUG_TAG = "[DEBUG]" + "[QmailService]" + "--";

    /**
     * Binder for local binding: it hands back the outer service object, so callers in the same
     * process call its public methods directly.
     */
    public class QmailServiceBinder extends Binder {
        public QmailService getService(){
            return QmailService.this;
        }
    }
    
    /**
     * One binder instance is created per service and returned to every client that binds.
     */
    private final IBinder mBinder = new QmailServiceBinder();
    /**
     * Null until initControl or resetServiceInfo supplies a server; the API client and cache
     * manager are only built once this is non-null.
     */
    private QCL_Server mSelServer = null;
    private QCL_Session mSession = null;
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    private MailStationAPI mMailStationAPI = null;
    /**
     * One AccountsModel per account number, filled by addAccountModelItem and read by
     * getMailFolderList.
     */
    private ArrayList<AccountsModel> mAccountModelList = new ArrayList<AccountsModel>();
    private HashMap<String, String> mPrevSyncMailListTableTimestamp = null;
    private ListComparator mListCmp = new ListComparator(1, 32);
    /**
     * Set true by initControl and false by onAppIsTerminated; checkSession does nothing while it
     * is false.
     */
    private boolean isInLoginStatus = false;
    /**
     * Each of these fields holds the latest thread for one kind of request; the matching start
     * method interrupts the old thread and stores the new one.
     */
    private Thread mQueryMailAccountThread = null;
    private Thread mQueryFolderListThread = null;
    private Thread mQueryMailListThread = null;
    private Thread mQueryMailContentThread = null;
    private Thread mQueryMailAttachmentThread = null;
    private Thread mSyncMailListThread = null;
    private Thread mNotifyNASItemChangeThread = null;
    private Thread mDeleteCacheThread = null;
    
    private Thread mInitialPushNotificationThread = null;
    private Thread mCreatePNPairThread = null;
    private Thread mQueryPNPairThread = null;
    private Thread mSetPNPairThread = null;
    private Thread mGetPNAccountConfigThread = null;
    private Thread mSetPNAccountConfigThread = null;
    
    private MMSMailAccountInfo mMailAccountInfoList;
    private int mSelectedAccountId = -1;
    private Context mContext = null;
    private QCL_QMailCacheDatabaseManager mQMailCacheDatabaseManager = null;
    /**
     * Starts true; restartSyncMailThread and resetSyncMailListCompleted set it false,
     * stopSyncMailThread sets it true, and onAppIsTerminated reads it to decide whether to stop
     * the sync thread.
     */
    private boolean mIsSyncMailTaskCompleted = true;
    
    public String pnMailPairId = "";
    public String pnMailAccount = "";
    public String pnMailFolder = "";
    public String pnMailUid = "";
    public int pnRetryCount = 0;
    public MMSMailInfo mMailInfo = null;

    @Override
    public void onCreate() {
        // Stores the application context rather than the service, and every object later built
        // from mContext (API client, cache managers, preference reads) uses it.
        mContext = getApplicationContext();        
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        try{
            
            // Any exception from getting the manager or unbinding is only logged, in which case
            // super.onDestroy is not reached.
            QmailServiceManager mSharedMethod = QmailServiceManager.getInstance(mContext);
            
            mSharedMethod.unbindService();
            
            super.onDestroy();
        }catch (Exception e){
            DebugLog.log(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        try{
            // Calling getInstance on each start makes sure the manager singleton exists; the
            // returned value is not kept.
            QmailServiceManager.getInstance(mContext);
            Log.v("QmailService", "onStartCommand");
        }catch (Exception e){
            DebugLog.log(e);
        }
        return super.onStartCommand(intent, flags, startId);
    }
 
    @Override
    public IBinder onBind(Intent intent){
        return mBinder;
    }
    
    @Override
    public boolean onUnbind (Intent intent){
        return super.onUnbind(intent);
    }
    
    
    /**
     * Restores the selected server only when none is set: it reads the server name stored under
     * "temp_server", looks it up through QBW_ServerController and hands it to initControl. A
     * missing key, an empty name or an unknown server leaves mSelServer null, and every exception
     * is logged and swallowed.
     */
    private void resetServiceInfo(){
        try{
            if(mSelServer == null)
            {
                if(mContext == null)
                    mContext = this.getApplicationContext();
                
                if(mContext != null && 
                        CommonUtils.getSharedPreferences(mContext).contains("temp_server")){
                    String tempServerName = "";            
                    tempServerName = CommonUtils.getSharedPreferenceStringValue(mContext, "temp_server");
                    
                    if(tempServerName != null && !tempServerName.isEmpty()){
                        QBW_ServerController mQBW_ServerController = new QBW_ServerController(mContext);
                        QCL_Server tempServer = mQBW_ServerController.getServer(tempServerName);
                        mSelServer = tempServer;
                        
                        // getServer can return null for a name it does not know; initControl is
                        // skipped then, so no API client is created.
                        if(mSelServer != null)
                            initControl(mSelServer);
                    }
                }
            }
            
        } catch(Exception e){
            DebugLog.log(DEBUG_TAG + e);
        }   
    }
    
    /**
     * Stores the server and sets login status before any checks, so a null argument still clears
     * mSelServer while keeping the previous API client and cache manager. A new MailStationAPI is
     * built on every call with a server, but the cache manager is created once and reused. The
     * return value is always 1.
     */
    public int initControl(QCL_Server settingServer){

        // Static setting on the session manager, applied again on every initControl call.
        QBW_SessionManager.setSupportQuickChangeIp(true);
       
       mSelServer = settingServer;
       isInLoginStatus = true;
            
       try{
          if(mContext == null)
          {
          mContext = this.getApplicationContext();
          }
          
          if(mSelServer == null)
          {
             DebugLog.log(DEBUG_TAG + "initControl > mSelServer  == null !!!!!!!!!!!!!!!");
          }
      }
       catch(Exception e){
          DebugLog.log(DEBUG_TAG + e);
       }
       
          if(mSelServer != null) {
              mMailStationAPI = new MailStationAPI(mContext,mSelServer);
            
              if(mQMailCacheDatabaseManager == null){
                  mQMailCacheDatabaseManager =  new QCL_QMailCacheDatabaseManager(mContext); 
                }
          }

       // Interrupts the cache cleanup thread that onAppIsTerminated starts and drops the
       // reference, so the next termination builds a new one.
       if(mDeleteCacheThread != null){
           mDeleteCacheThread.interrupt();
           mDeleteCacheThread = null;
       }
       
       return 1;
    }
    
    /**
     * Runs on its own thread because acquireSession may do network work. It needs login status, a
     * server and a context; otherwise it returns without starting a thread.
     */
    public void checkSession(){
        if(isInLoginStatus && mSelServer != null && mContext != null){
            new Thread(new Runnable(){
                
                @Override
                public void run() {
                    QCL_Session tempSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
                    // Seconds since the session was last verified, taking getVerifiedPeriod to be
                    // on the same uptime clock. Example: verified at 1,000,000 ms and now
                    // 2,900,000 ms gives 1,900,000 / 1000 = 1900 s, which is over the limit, so
                    // login is forced and the session is acquired again. Time the device spends in
                    // deep sleep does not add to uptimeMillis.
                    int duringTime = (int)((SystemClock.uptimeMillis() - tempSession.getVerifiedPeriod())/1000.0f);
                    
                    // Force a new login once the session has gone unverified for more than 1800 seconds
                    if(duringTime > 1800){
                        QBW_SessionManager.getSingletonObject().setForceLogin(true);
                        QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
                    }
                }
            }).start();
        }
    }
    
    public QCL_Session getSession(){
        return mSession;
    }
    
    protected QCL_Server getServer(){
        return mSelServer;
    }
    
    /**
     * Clears login status, then interrupts each query and notify thread and clears its field. The
     * sync thread and the push-notification threads are handled separately or not at all. The
     * cleanup thread is started last, and any exception is logged.
     */
    public void onAppIsTerminated(){
        try{
            isInLoginStatus = false;

            if(mQueryMailAccountThread != null){
                mQueryMailAccountThread.interrupt();
                mQueryMailAccountThread = null;
            }
            if(mQueryFolderListThread != null){
                mQueryFolderListThread.interrupt();
                mQueryFolderListThread = null;
            }
            if(mQueryMailListThread != null){
                mQueryMailListThread.interrupt();
                mQueryMailListThread = null;
            }
            if(mQueryMailContentThread != null){
                mQueryMailContentThread.interrupt();
                mQueryMailContentThread = null;
            }
            if(mQueryMailAttachmentThread != null){
                mQueryMailAttachmentThread.interrupt();
                mQueryMailAttachmentThread = null;
            }
            if(mNotifyNASItemChangeThread != null){
                mNotifyNASItemChangeThread.interrupt();
                mNotifyNASItemChangeThread = null;
            }
            
            // The sync thread is stopped only when the completion flag is true; a sync still
            // marked unfinished is left running.
            if(isSyncMailListCompleted()){
                stopSyncMailList();
            }
            
            // Logged after the query fields were cleared, so those show null and the sync entry
            // shows whether that thread is still referenced.
            DebugLog.log("Thread status, Account:"+mQueryMailAccountThread+", "+
                    "Folder:"+mQueryFolderListThread+", "+
                    "List:"+mQueryMailListThread+", "+
                    "Content:"+mQueryMailContentThread+", "+
                    "Attachment:"+mQueryMailAttachmentThread+", "+
                    "sync:"+mSyncMailListThread);
            
            // A cleanup thread is created only when none is held; initControl clears this field,
            // so each termination that follows a new login builds a fresh one.
            if(mDeleteCacheThread == null){
                mDeleteCacheThread = new DeleteCacheBySyncDays();
            }else{
                mDeleteCacheThread.interrupt();
            }
            mDeleteCacheThread.setName("DeleteCacheThread");
            mDeleteCacheThread.start();
        }catch(Exception e){
            DebugLog.log(e);
        }
    }
    
    protected boolean isSyncMailListCompleted(){
        return mIsSyncMailTaskCompleted;
    }
    /**
     * Marks the sync task as unfinished, which keeps onAppIsTerminated from stopping the sync
     * thread.
     */
    protected void resetSyncMailListCompleted() {
        mIsSyncMailTaskCompleted = false;
    }
    
    /**
     * Synchronized on the service so that concurrent callers do not modify the list at the same
     * time. It does a linear search by account number: if a model exists its folder list is
     * replaced, otherwise a new model is appended. This method therefore never adds a second model
     * for the same account number.
     */
    private synchronized void addAccountModelItem(int accountNo, ArrayList<MMSAccountFolderEntry> folderList){
        try{
            AccountsModel item=null;
            
            for(AccountsModel object: mAccountModelList)
            {
                if(object.getAccountNo() == accountNo)
                {
                    item = object;
                    break;
                }
            }
            if(item == null)
            {
                item = new AccountsModel();
                item.setAccountNo(accountNo);
                item.setFolderList(folderList);
                mAccountModelList.add(item);
            }else{
                item.setAccountNo(accountNo);
                item.setFolderList(folderList);
            }
        }catch(Exception e){
            DebugLog.log(e);
        }
    }
    
    /**
     * Returns a read-only wrapper over the first matching model's folder list. It returns null
     * both when no model has the account number and when that model has no folder list, so callers
     * must handle null.
     */
    public final List<MMSAccountFolderEntry> getMailFolderList(int accountNo){
        for(AccountsModel model:mAccountModelList)
        {
            if(model.getAccountNo() == accountNo)
            {
                if(model.getFolderList() == null)
                {
                    return null;
                }else
                    return Collections.unmodifiableList(model.getFolderList());
            }
        }
        
        return null;
    }
    
    /**
     * Builds an extra SQL WHERE fragment for a cache search. For each field the filter turns on,
     * it appends "column like '%text%' or ". Example: with from and subject on and text ab, the
     * result is " and (mail_from like '%ab%' or mail_subject like '%ab%')". A null filter or a
     * filter with no field on gives an empty string.
     */
    private String getSearchConditionStr(MMSSearchFilterEntry filterEntry, String searchStr){
        String searchCondition = "";
        String result = "";
        // Escape single quotes so the search text stays inside the SQL string literal
        String escapedStr = searchStr == null ? null : searchStr.replace("'", "''");
        
        if(filterEntry != null)
        {   
            if(filterEntry.isSearchBcc())
                searchCondition += "mail_bcc like "+"'%"+escapedStr+"%'"+" or ";
                        
            if(filterEntry.isSearchCc())
                searchCondition += "mail_cc like "+"'%"+escapedStr+"%'"+" or ";
                        
            if(filterEntry.isSearchFrom())
                searchCondition += "mail_from like "+"'%"+escapedStr+"%'"+" or ";
                        
            if(filterEntry.isSearchSubject())
                searchCondition += "mail_subject like "+"'%"+escapedStr+"%'"+" or ";
            
            if(filterEntry.isSearchTo())
                searchCondition += "mail_to like "+"'%"+escapedStr+"%'"+" or ";
            
            // Removes the trailing " or " (4 characters) and wraps the fragment so it can be
            // appended after an existing condition.
            if(!searchCondition.equals(""))
            result=" and ("+searchCondition.substring(0, searchCondition.length()-4)+")";
        }
        
        return result;
    }
    
    /**
     * interrupt only asks the old thread to stop; after its reference is dropped the service no
     * longer tracks it. Both listeners are passed unchanged to the new thread.
     */
    public synchronized void queryMailAccount(boolean forceRefresh, IQmailServiceListener listener, IQmailServiceListener listener2){
        if(mQueryMailAccountThread != null){
            if(mQueryMailAccountThread.isAlive())
            mQueryMailAccountThread.interrupt();
            mQueryMailAccountThread = null;
        }
        mQueryMailAccountThread = new QueryMailAccountThread(forceRefresh,listener,listener2);
        mQueryMailAccountThread.setName("QueryMailAccount");
        mQueryMailAccountThread.start();
    }
    
    /**
     * Same replace-and-start pattern as the account query, with one folder thread at a time.
     */
    public synchronized void queryMailFolder(int accountId, String nasId, boolean forceRefresh, IQmailServiceListener listener){
        if(mQueryFolderListThread != null){
            if(mQueryFolderListThread.isAlive())
            mQueryFolderListThread.interrupt();
            mQueryFolderListThread = null;
        }
        mQueryFolderListThread = new QueryFolderListThread(accountId, nasId, forceRefresh, listener);
        mQueryFolderListThread.setName("QueryMailFolder");
        mQueryFolderListThread.start();
    }
    
    /**
     * Shares mQueryMailListThread with searchMailList, so a list query cancels a running search
     * and the reverse.
     */
    public synchronized void queryMailList(int selAccId, int selFolderIdx, int sortType, int orderType,
                                            String nasId, boolean forceRefresh, IQmailServiceListener listener){
        if(mQueryMailListThread != null){
            if(mQueryMailListThread.isAlive())
            mQueryMailListThread.interrupt();
            mQueryMailListThread = null;
        }
        mQueryMailListThread = new QueryMailListThread(selAccId, selFolderIdx, sortType, orderType, nasId, forceRefresh, listener);
        mQueryMailListThread.setName("QueryMailList");
        mQueryMailListThread.start();
    }

    /**
     * A search replaces any running list query or search, because both use the same thread field.
     */
    public synchronized void searchMailList(int accountNo, String folderName,
            int sortType, String searchCondition,
            MMSSearchFilterEntry searchFilter, int filterType, int filterId,
            int columnType, boolean forceRefresh, IQmailServiceListener listener) {
        if(mQueryMailListThread != null){
            if(mQueryMailListThread.isAlive())
            mQueryMailListThread.interrupt();
            mQueryMailListThread = null;
        }
        mQueryMailListThread = new SearchMailListThread(accountNo, folderName, sortType, searchCondition, 
                                                        searchFilter, filterType, filterId, columnType, forceRefresh, listener);
        mQueryMailListThread.setName("SearchMailList");
        mQueryMailListThread.start();
    }
    
    /**
     * Unlike the other query starters, any exception from creating or starting the thread is
     * caught and logged here.
     */
    public synchronized void queryMailContent(long mailUID, int accountId, String folderName, int categoryType, String queryMode, IQmailServiceListener listener)
    {
        try{
            if(mQueryMailContentThread != null)
            {
                if(mQueryMailContentThread.isAlive())
                mQueryMailContentThread.interrupt();
                mQueryMailContentThread = null;
            }
            mQueryMailContentThread = new QueryMailContentThread(mailUID,accountId,folderName,categoryType,queryMode,listener);
            mQueryMailContentThread.setName("QueryMailContent");
            mQueryMailContentThread.start();
        }catch(Exception e){
            DebugLog.log(e);
        }
    }

    /**
     * The cancel controller is handed to the attachment thread unchanged; only one attachment
     * request is tracked at a time.
     */
    public synchronized void queryMailAttachment(long mailUID, int accountId, String folderName, IQmailServiceListener listener,QtsHttpCancelController getControl) {
        if(mQueryMailAttachmentThread != null)
        {
            if(mQueryMailAttachmentThread.isAlive())
            mQueryMailAttachmentThread.interrupt();
            mQueryMailAttachmentThread = null;
        }
        mQueryMailAttachmentThread = new QueryMailAttachmentThread(mailUID,accountId,folderName,listener,getControl);
        mQueryMailAttachmentThread.setName("QueryMailAttachment");
        mQueryMailAttachmentThread.start();
        
    }
    
    /**
     * Starts a fresh notify thread on each call, interrupting any earlier one.
     */
    public synchronized void notifyNASAfterNetworkEnable(){
        if(mNotifyNASItemChangeThread != null){
            if(mNotifyNASItemChangeThread.isAlive())
                mNotifyNASItemChangeThread.interrupt();
            mNotifyNASItemChangeThread = null;
        }
        mNotifyNASItemChangeThread = new notifyNASNoNetworkProcessThread();
        mNotifyNASItemChangeThread.setName("NotifyNASAfterNetworkEnable");
        mNotifyNASItemChangeThread.start();
    }
    
    
    /*
     * Performs sync mail list task
     */
    private synchronized void startSyncMailList(){
        // The old sync thread is interrupted before the Wi-Fi check, so a restart that the check
        // blocks still leaves no sync running.
        if(mSyncMailListThread != null){
            if(mSyncMailListThread.isAlive())
                mSyncMailListThread.interrupt();
            mSyncMailListThread = null;
            DebugLog.log("SyncMailList, startSyncMailList, mSyncMailListThread is null");
        }
        
        boolean enableThread = true;
        // With "wifi_only" off a sync always starts. With it on, a sync starts only when
        // networkIsAvailable is true and is3GConnected is false; a mobile connection makes the
        // method return and leaves mSyncMailListThread null.
        boolean needProtectByWifi = CommonUtils.getSharedPreferenceBoolValue(mContext, "wifi_only");
        if(needProtectByWifi){
            boolean isWifiConnected = QCL_NetworkCheck.networkIsAvailable(mContext);
            boolean is3GConnected = QCL_NetworkCheck.is3GConnected();
            enableThread = (isWifiConnected && (!is3GConnected));
        }
        
        if(!enableThread){
            DebugLog.log("SyncMailList, blocked by wifi only, isWifiOnly:"+needProtectByWifi+", enableThread:"+enableThread);
            return;
        }
        
        mSyncMailListThread = new SyncMailListThread();
        mSyncMailListThread.setName("SyncMailList");
        mSyncMailListThread.start();
    }
    /**
     * Does not touch the completion flag; stopSyncMailThread sets it before calling this.
     */
    private synchronized void stopSyncMailList(){
        if(mSyncMailListThread != null){
            mSyncMailListThread.interrupt();
            mSyncMailListThread = null;
            DebugLog.log("SyncMailList, stopSyncMailList, mSyncMailListThread is null");
        }
    }
    /**
     * Removes the four stored sync progress keys: account id, folder, page and page size.
     */
    private synchronized void clearSyncMailSharedPreferenceKey(){
        CommonUtils.removeSharedPreferenceEntry(mContext, "key_sync_account_id");
        CommonUtils.removeSharedPreferenceEntry(mContext, "key_sync_mail_folder");
        CommonUtils.removeSharedPreferenceEntry(mContext, "key_sync_mail_list_page");
        CommonUtils.removeSharedPreferenceEntry(mContext, "key_sync_mail_list_pagesize");
    }
    /**
     * Marks the task complete first, so the flag already reads complete when the thread is
     * stopped.
     */
    public void stopSyncMailThread(){
        mIsSyncMailTaskCompleted = true;
        stopSyncMailList();
    }
    /**
     * Marks the task unfinished; when isKeepProgressList is false the stored progress keys are
     * cleared before the new thread starts, and the Wi-Fi rule in startSyncMailList can still stop
     * it from starting.
     */
    public void restartSyncMailThread(boolean isKeepProgressList){
        DebugLog.log("SyncMailList, Restart SyncMailThread");
        mIsSyncMailTaskCompleted = false;
        if(!isKeepProgressList){
            clearSyncMailSharedPreferenceKey();
        }
        startSyncMailList();
    }
    
    
    /**
     * Writes one row per account, one insertMailAccounts call each, with is_active always 1.
     * Example: accounts 3 and 5 with default 5 give is_default 0 and 1. A null list writes
     * nothing, and the method needs mQMailCacheDatabaseManager, which initControl creates.
     */
    private void insertCacheMailAccount(ArrayList<MMSMailAccountEntry> accountList, int defaultAccountId, String nasId){
        if(accountList == null){
            return;
        }
        
        for(MMSMailAccountEntry account : accountList){
            ContentValues cv = new ContentValues();
            cv.put("account_id", account.getAccountID());
            cv.put("account_name", account.getAccountName());
            cv.put("account_display_name", account.getDisplayName());
            cv.put("is_active", 1);
            if(account.getAccountID() == defaultAccountId){
                cv.put("is_default", 1);
            }else{
                cv.put("is_default", 0);
            }
            cv.put("nas_id", nasId);
            // Special folder names are looked up on the entry by these keys and stored in the
            // matching columns.
            cv.put("special_foder_drafts", account.getSpecialFolderName("drafts_mbox"));
            cv.put("special_foder_sent", account.getSpecialFolderName("sent_mbox"));
            cv.put("special_foder_junk", account.getSpecialFolderName("junk_mbox"));
            cv.put("special_foder_trash", account.getSpecialFolderName("trash_mbox"));
            mQMailCacheDatabaseManager.insertMailAccounts(cv);
        }
    }
    /**
     * Every row takes accountId and nasId from the arguments rather than from the entries, and all
     * rows go to the database in one array insert. A null list writes nothing.
     */
    private void insertCacheMailFolder(ArrayList<MMSAccountFolderEntry> folderList, int accountId, String nasId){
        if(folderList == null){
            return;
        }
        
        ContentValues cv = null;
        List<ContentValues> cvList = new ArrayList<ContentValues>();
        for(MMSAccountFolderEntry folderItem : folderList){
            cv = new ContentValues();
            cv.put("account_id", accountId);
            cv.put("nas_id", nasId);
            cv.put("folder_name", folderItem.getFolderName());
            cv.put("folder_diaply_name", folderItem.getDisplayNam());
            cv.put("folder_item_count", folderItem.getSize());
            cv.put("folder_folder_unread_itemCount", folderItem.getUnReadSize());
            cv.put("is_active", 1);
            cv.put("zone_type", folderItem.getZone());

            cvList.add(cv);
        }
        
        // The array is sized to the list, so toArray fills it in place instead of allocating
        // another.
        ContentValues[] cvArray = new ContentValues[cvList.size()];
        cvList.toArray(cvArray);
        mQMailCacheDatabaseManager.insertMailAccountFolders(cvArray);
    }
    
    /**
     * Builds one row per mail and returns what insertMailList returns, or null for a null list.
     * Boolean flags become 1 or 0, and mail_status is always 1.
     */
    private String insertCacheMailList(ArrayList<MMSMailEntry> mailList, int accountId, String folderName, String nasID){
        String result = null;
        
        if(mailList == null){
            return result;
        }
        
        ContentValues cv = null;
        ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
        for(MMSMailEntry mailItem: mailList){
            cv = new ContentValues();
            cv.put("account_id", accountId);
            cv.put("nas_id", nasID);
            cv.put("mail_id", mailItem.getUid());
            // An empty folderName means each mail keeps its own folder: with "" a mail from INBOX
            // is stored under INBOX, while a folderName of Sent stores every row under Sent.
            cv.put("folder_name", folderName.isEmpty() ? mailItem.getFolder() : folderName);
            cv.put("mail_subject", mailItem.getSubject());
            cv.put("mail_from", mailItem.getFrom());
            cv.put("mail_to", mailItem.getTo());
            cv.put("mail_cc", mailItem.getCc());
            cv.put("mail_bcc", mailItem.getBcc());
            cv.put("mail_reply_to", mailItem.getReplyTo());
            cv.put("mail_timestamp", mailItem.getTimeStamp());
            cv.put("mail_encoding", mailItem.getEncoding());
            cv.put("mail_charset", mailItem.getCharset());
            cv.put("mail_content_type", mailItem.getContentType());
            if(mailItem.isSeen()){
                cv.put("is_seen", 1);
            }else{
                cv.put("is_seen", 0);
            }
            
            if(mailItem.isHasAttachment()){
                cv.put("has_attachment", 1);
            }else{
                cv.put("has_attachment", 0);
            }
            if(mailItem.isFlagged()){
                cv.put("is_flagged", 1);
            }else{
                cv.put("is_flagged", 0);
            }
            if(mailItem.isDeleted()){
                cv.put("is_delete", 1);
            }else{
                cv.put("is_delete", 0);
            }
            cv.put("mail_status", 1);
            cv.put("zone_type", mailItem.getZoneType());
            
            cvList.add(cv);
        }
        
        // Uses a new cache manager built from mContext instead of mQMailCacheDatabaseManager, so
        // this insert does not depend on initControl having created one.
        QCL_QMailCacheDatabaseManager cacheMgr = new QCL_QMailCacheDatabaseManager(mContext);
        result = cacheMgr.insertMailList(cvList);
        return result;
    }
}
