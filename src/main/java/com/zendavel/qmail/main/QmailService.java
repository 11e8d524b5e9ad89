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
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;
import com.google.firebase.FirebaseApp;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSPushNotificationInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSSearchFilterEntry;
import com.zendavel.qmail.MyFcmListenerService;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.ListComparator;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.common.ResultValue;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmail.downloadfoldermanager.FileSizeConvert;
import com.zendavel.qmail.main.IQmailServiceListener.IQmailQueryMailListListener;
import com.zendavel.qmail.model.AccountsModel;
import com.zendavel.qmail.serverlogin.ServerLoginActivity;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.database.QCL_QMailCacheDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openintents.filemanager.util.CommonUtils;

/**
 * Bound clients reach this instance through QmailServiceBinder and call its methods directly. The
 * fields below are the state those calls share.
 *
 * Holds the server, session and account state that the inner query threads read and replace while
 * they run.
 *
 * Service fields are read by the worker thread, so mSelServer, mMailStationAPI and mContext must
 * be set before a query thread is started.
 *
 * Fields here are shared by the inner threads and read from their run methods, so any change to
 * them is seen by the thread that runs next.
 */
public class QmailService extends Service {

    /**
     * Prefix for messages written through DebugLog, so lines from this service can be told apart
     * in the log.
     */
    private static final String DEBUG_TAG = "[DEBUG]" + "[QmailService]" + "--";

    /**
     * Binder for local binding: it hands back the outer service object, so callers in the same
     * process call its public methods directly.
     *
     * Lets clients bound in the same process get this service object itself, not a proxy.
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
     *
     * Used for every network check, and its unique ID is part of the key of each queued row, so it
     * must be non-null before the queue methods run.
     *
     * Server whose unique ID keys every cache read and write; when it is null the account thread
     * calls resetServiceInfo once and stops with a failure callback if it is still null.
     *
     * Every thread returns early while this is null, and its getUniqueID keys every cache lookup
     * and cache file name.
     *
     * Server being synced; its unique ID is the sid used to name cache files and to tag cached
     * rows, and the sync thread does nothing while it is null or has an empty ID.
     *
     * Only its unique ID is used: the status threads look the server up again through
     * QBW_ServerController to read its pair ID.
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
     * While this is null, notificationNASItemStatusChange sends nothing and queued rows stay in
     * the database.
     *
     * Serves both as the authentication API when the session manager is initialised and as the
     * client for account and folder list requests; when it is null the account thread shows the
     * "no account in cache" message and stops.
     *
     * Every server call goes through this object; each thread checks it for null before making its
     * first request.
     */
    private MailStationAPI mMailStationAPI = null;
    /**
     * One AccountsModel per account number, filled by addAccountModelItem and read by
     * getMailFolderList.
     *
     * One model per account carrying its folder list; it is cleared when the login server changes
     * and an entry is removed when its account no longer appears in the account list.
     *
     * Only the folder-notify thread reads this. It walks each account's folder list in order.
     *
     * Accounts with their folder lists, which loadSyncProgress flattens into the sync order.
     */
    private ArrayList<AccountsModel> mAccountModelList = new ArrayList<AccountsModel>();
    /**
     * Holds, per curTable key, the last-entry timestamp of the previous synced page; it is created
     * lazily in syncCacheMailList and read there when a later page arrives.
     */
    private HashMap<String, String> mPrevSyncMailListTableTimestamp = null;
    /**
     * Comparator used to sort each incoming mail page before its first and last entries are taken
     * as the time bounds of that page.
     */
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
    /**
     * Set outside the shown code. The notify thread sets it back to null only after a pass that
     * ends without an exception.
     */
    private Thread mNotifyNASItemChangeThread = null;
    /**
     * The worker clears this itself, but only after all three of its cleanup steps finish without
     * an exception.
     */
    private Thread mDeleteCacheThread = null;
    
    /**
     * Each thread field holds the latest worker of one kind; the matching start method interrupts
     * it if alive and then replaces it.
     */
    /**
     * Cleared by initialPushNotificationThread only after a run that raised no exception.
     */
    private Thread mInitialPushNotificationThread = null;
    /**
     * Cleared by createPushNotificationThread only after a run that raised no exception.
     */
    private Thread mCreatePNPairThread = null;
    /**
     * Each of these four fields is set to null by its thread at the end of a run that throws no
     * exception; a run that throws leaves the field as it was.
     */
    private Thread mQueryPNPairThread = null;
    private Thread mSetPNPairThread = null;
    private Thread mGetPNAccountConfigThread = null;
    private Thread mSetPNAccountConfigThread = null;
    
    /**
     * Starts as the cached account info and is replaced by the online list whenever the server
     * reports a non-zero total; folder queries read its default account ID and account list.
     */
    private MMSMailAccountInfo mMailAccountInfoList;
    /**
     * Stays -1 until setSelectedAccountId is called.
     *
     * -1 means no selection; the account thread only uses it when it is at least 1 and the account
     * still exists in the current account list, otherwise it falls back to the default account.
     */
    private int mSelectedAccountId = -1;
    /**
     * Used for zone type, network checks, cache size checks and cache paths, so it must be
     * non-null before any thread runs.
     *
     * Passed to QBW_ServerController when a thread looks up the stored server record.
     */
    private Context mContext = null;
    /**
     * Shared manager used by DeleteCacheBySyncDays; the other methods build their own local
     * manager per call.
     */
    private QCL_QMailCacheDatabaseManager mQMailCacheDatabaseManager = null;
    /**
     * Starts true; restartSyncMailThread and resetSyncMailListCompleted set it false,
     * stopSyncMailThread sets it true, and onAppIsTerminated reads it to decide whether to stop
     * the sync thread.
     *
     * Starts true, and SyncMailListThread returns at once while it is true, so it must be set to
     * false before the sync thread starts. The sync sets it back to true when done, which also
     * stops any content download loop still running.
     */
    private boolean mIsSyncMailTaskCompleted = true;
    
    /**
     * When pnMailPairId matches the selected server's pair ID, the run's finally block searches
     * the latest list for pnMailUid, and all four pn* strings are cleared once it is found or the
     * retry limit is reached.
     */
    public String pnMailPairId = "";
    /**
     * When non-empty, this is parsed as an int and used as the default account id in
     * getCacheMailAccount, overriding the is_default column; a non-numeric value throws there and
     * that method returns null.
     */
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
            
            // Any cleanup thread still held is interrupted, and a fresh one is always built,
            // because a thread cannot be started a second time.
            if(mDeleteCacheThread != null){
                mDeleteCacheThread.interrupt();
            }
            mDeleteCacheThread = new DeleteCacheBySyncDays();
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
     * filter with no field on gives an empty string. The cache keeps no bodies, so a search of the
     * body matches no cached row (" and 0"): only the NAS answers it.
     */
    private String getSearchConditionStr(MMSSearchFilterEntry filterEntry, String searchStr){
        String searchCondition = "";
        String result = "";
        if (filterEntry != null && filterEntry.isSearchContent()) {
            return " and 0";
        }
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
     * Removes the stored sync progress keys: account id, folder, page and page size, and the last
     * folder of the round, so the next round is built from the folders known then.
     */
    private synchronized void clearSyncMailSharedPreferenceKey(){
        CommonUtils.removeSharedPreferenceEntry(mContext, "key_sync_account_id");
        CommonUtils.removeSharedPreferenceEntry(mContext, "key_sync_mail_folder");
        CommonUtils.removeSharedPreferenceEntry(mContext, "key_sync_mail_list_page");
        CommonUtils.removeSharedPreferenceEntry(mContext, "key_sync_mail_list_pagesize");
        CommonUtils.removeSharedPreferenceEntry(mContext, "key_sync_account_id_last_one");
        CommonUtils.removeSharedPreferenceEntry(mContext, "key_sync_mail_folder_last_one");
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

    /*
     * Keeps a local mail cache in step with the mail server and rebuilds server-style result objects
     * from it for accounts, folders, mail lists, search results, message content and attachments.
     * Writers turn server entries into ContentValues rows and pass them to
     * QCL_QMailCacheDatabaseManager, while readers walk a Cursor and map each row back into MMS entry
     * and info objects. mSelServer supplies the NAS id for the sync and content-path writes, and
     * mPrevSyncMailListTableTimestamp carries a timestamp from one page sync to the next for each
     * table key. Readers return null when a query throws, and several also return null when it yields
     * no rows.
     */

    /**
     * Prunes cached mails that fall inside the time span of a server page but are absent from it.
     * It is synchronized so the shared timestamp map is read and written by one caller at a time,
     * and each page sync must see what the page before it stored.
     */
    private synchronized void syncCacheMailList(ArrayList<MMSMailEntry> mailList, int sortOrder, int zoneType, int accountId, String folderName, String curTable, String cachedTable, String getMBoxType)
    {
        // A null list or no selected server leaves both the cache and the timestamp map unchanged.
        if (mailList == null)
            return;

        QCL_QMailCacheDatabaseManager db = new QCL_QMailCacheDatabaseManager(mContext);
        QCL_Server selectedServer = mSelServer;
        if (selectedServer == null)
            return;

        String nasId = selectedServer.getUniqueID();
        // Sorting sorts the caller's list in place, so the caller sees the reordered list
        // afterwards.
        Collections.sort(mailList, mListCmp);
        try {
            // first and last entries of the sorted list
            MMSMailEntry firstEntry = null;
            MMSMailEntry lastEntry = null;
            for (MMSMailEntry mail : mailList) {
                lastEntry = mail;
                if(firstEntry == null)
                    firstEntry = lastEntry;
            }
            // An empty page has no bounds, so nothing is deleted and no timestamp is recorded.
            if(firstEntry == null)
                return;
            String firstTimestamp = "";
            String lastTimestamp = "";
            if(mPrevSyncMailListTableTimestamp == null)
                mPrevSyncMailListTableTimestamp = new HashMap<String, String>();

            lastTimestamp = String.valueOf(lastEntry.getTimeStamp());
            // sortOrder 1 starts a fresh pass: cached items past the page's first timestamp are
            // removed, and any stored bound for this table is dropped. Example: a page whose
            // sorted entries run 500 to 300 deletes items after 500 and then prunes 300..500.
            if(sortOrder == 1)
            {
                firstTimestamp = String.valueOf(firstEntry.getTimeStamp());
                db.deleteMailItemAfterTimestamp(firstTimestamp, zoneType, folderName, nasId, accountId, getMBoxType);

                mPrevSyncMailListTableTimestamp.remove(curTable);
            }
            else
            {
                // Any other sortOrder continues from the previous page, so the bound stored for
                // curTable becomes the start of the span. If a prior page stored "300" and this
                // page ends at 100, the span is 100..299.
                firstTimestamp = mPrevSyncMailListTableTimestamp.get(curTable); // the last sync table record timestamp
                if(firstTimestamp == null)
                {
                    // Without a stored bound from an earlier page the span is unknown, so nothing
                    // is pruned rather than deleting over an open range.
                    return;
                }
                // The previous page's last mail lies on that bound but is not on this page, so the
                // span starts one second below it.
                firstTimestamp = String.valueOf(Long.parseLong(firstTimestamp) - 1);
            }
            // Deletes rows in the given folder, account and zone that lie between the two
            // timestamps and are not in cachedTable.
            db.deleteMailItemNotOnServer(cachedTable, lastTimestamp, firstTimestamp, zoneType, folderName, nasId, accountId, getMBoxType);

            // Storing this page's last timestamp lets the next non-first page start its span where
            // this one ended.
            if(lastEntry != null)
                mPrevSyncMailListTableTimestamp.put(curTable, lastTimestamp);
        }catch(Exception e){
            DebugLog.log(e);
        }
    }

    /**
     * Writes one attachment row per entry in a single batch insert. Every row starts with
     * is_downloaded and is_notified at 0 and status at 1, and the size is stored as a string. An
     * empty list still calls the insert, with a zero-length array.
     */
    private void insertCacheMailAttachmentList(ArrayList<MMSMailAttachmentEntry> attachList, int accountId, String folderName, long mailID, String nasId)
    {
        if (attachList == null)
            return;

        QCL_QMailCacheDatabaseManager qmailDb = new QCL_QMailCacheDatabaseManager(mContext);
        List<ContentValues> insertValueList = new ArrayList<ContentValues>();
        for (MMSMailAttachmentEntry attachEntry : attachList) {
            ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put("nas_id", nasId);
            values.put("folder_name", folderName);
            values.put("mail_id", mailID);
            values.put("attachment_id", attachEntry.getMimeID());
            values.put("mime_type", attachEntry.getMimeType());
            values.put("file_name", attachEntry.getFileName());
            values.put("size", String.valueOf(attachEntry.getSize()));
            values.put("encoding", attachEntry.getEncoding());
            values.put("is_downloaded", 0);
            values.put("is_notified", 0);
            values.put("status", 1);

            insertValueList.add(values);
        }

        ContentValues[] arryValues = new ContentValues[insertValueList.size()];
        insertValueList.toArray(arryValues);
        qmailDb.insertMailAttachments(arryValues);
    }

    /**
     * Records where a message body is stored for one mail in a folder and zone, keyed by the
     * currently selected server's id.
     */
    private void insertCacheMailContentPath(MMSMailEntry mail, long accountId, long mailID, String folderName, String contentPath, int zoneType)
    {
        if (mail == null)
            return;

        QCL_QMailCacheDatabaseManager qmailDb = new QCL_QMailCacheDatabaseManager(mContext);
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("nas_id", mSelServer.getUniqueID());
        values.put("mail_id", mailID);
        values.put("folder_name", folderName);
        values.put("mail_content_path", contentPath);
        values.put("zone_type", zoneType);

        qmailDb.insertMailContent(values);
    }

    /**
     * Sends a row keyed by account, NAS, folder and zone that carries the new folder_item_count to
     * the database manager's folder update.
     */
    private void updateMailFolderItems(String nasId, int accountId, String folderName, int itemCount, int zoneType)
    {
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("nas_id", nasId);
        values.put("folder_name", folderName);
        values.put("folder_item_count", itemCount);
        values.put("zone_type", zoneType);

        QCL_QMailCacheDatabaseManager qmailDb = new QCL_QMailCacheDatabaseManager(mContext);
        qmailDb.updateMailFolderItems(values);
    }
    /**
     * Removes the account row and then every folder row that belongs to that account on the given
     * NAS.
     */
    private void removeCacheMailAccount(int accountId, String accountName, String nasId)
    {
        QCL_QMailCacheDatabaseManager qmailDb = new QCL_QMailCacheDatabaseManager(mContext);
        qmailDb.deleteMailAccount(accountId, accountName, nasId);
        qmailDb.delteMailFolderByAccount(accountId, nasId);
    }

    /**
     * Rebuilds the account list for one NAS from the cache, skipping rows whose account_id is
     * negative. The result is null when the cursor has no rows or when any step throws.
     */
    private MMSMailAccountInfo getCacheMailAccount(String nasId)
    {
        QCL_QMailCacheDatabaseManager qmailDb = new QCL_QMailCacheDatabaseManager(mContext);
        ArrayList<MMSMailAccountEntry>  entries = new ArrayList<MMSMailAccountEntry>();
        Cursor cursor = null;
        MMSMailAccountInfo mailAcctInfo = null;
        int total  = 0;

        try {
            cursor = qmailDb.queryMailAccount(nasId);
            if (null != cursor && cursor.moveToFirst()) {
                mailAcctInfo = new MMSMailAccountInfo();

                do {
                    int accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
                    String accountName = cursor.getString(cursor.getColumnIndex("account_name"));
                    String displayName = cursor.getString(cursor.getColumnIndex("account_display_name"));
                    int isDefault = cursor.getInt(cursor.getColumnIndex("is_default"));
                    String recoredNasId = cursor.getString(cursor.getColumnIndex("nas_id"));
                    // Rows with an invalid id are logged and left out, and they are not counted in
                    // total.
                    if (accountId <= -1) {
                        DebugLog.log("accountId error, value:" + accountId);
                        continue;
                    }

                    MMSMailAccountEntry entry = new MMSMailAccountEntry();
                    entry.setAccountID(accountId);
                    entry.setAccountName(accountName);
                    entry.setDisplayName(displayName);
                    entry.setServerUniqueId(recoredNasId);
                    // drafts_mbox, sent_mbox, junk_mbox, trash_mbox
                    entry.addSpecialInfo("drafts_mbox", cursor.getString(cursor.getColumnIndex("special_foder_drafts")));
                    entry.addSpecialInfo("sent_mbox", cursor.getString(cursor.getColumnIndex("special_foder_sent")));
                    entry.addSpecialInfo("junk_mbox", cursor.getString(cursor.getColumnIndex("special_foder_junk")));
                    entry.addSpecialInfo("trash_mbox", cursor.getString(cursor.getColumnIndex("special_foder_trash")));
                    // Because this check runs on every row, a set pnMailAccount wins over all
                    // is_default flags. Otherwise the last row with is_default 1 becomes the
                    // default.
                    if (pnMailAccount != null && pnMailAccount.length() > 0) {
                        mailAcctInfo.setDefaultAccountID(Integer.parseInt(pnMailAccount));
                    } else if (isDefault == 1) {
                        mailAcctInfo.setDefaultAccountID(accountId);
                    }
                    entries.add(entry);
                    total += 1;
                }while (cursor.moveToNext());

            }
            mailAcctInfo.setAccountList(entries);
            mailAcctInfo.setTotal(total);
        }catch(Exception e){
            return null;
        }finally{
            if(cursor!=null)
                cursor.close();
            cursor= null;
        }

        return mailAcctInfo;
    }

    /**
     * Passes -1 as the account id so the overload below can run the folder query without a
     * specific account.
     */
    private MMSAccountFolderInfo getCacheMailFolder(String nasId, int zoneType){
        return getCacheMailFolder(nasId,-1,zoneType);
    }
    /**
     * Builds folder entries from the cache and groups consecutive rows by account_id, so rows for
     * one account must come out of the query next to each other. Each finished group is passed to
     * addAccountModelItem.
     */
    private MMSAccountFolderInfo getCacheMailFolder(String nasId, int accountID,int zoneType)
    {
        MMSAccountFolderInfo folderInfo = null;
        QCL_QMailCacheDatabaseManager qmailDb = new QCL_QMailCacheDatabaseManager(mContext);
        Cursor cursor = null;
        try {
            cursor = qmailDb.queryMailFolder(nasId, accountID, zoneType);
            if (cursor != null && cursor.moveToFirst()) {
                folderInfo = new MMSAccountFolderInfo();
                int entryAccountId = -1;
                ArrayList<MMSAccountFolderEntry> entryList = null;
                do {
                    int accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
                    String folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
                    String folderDisplayName = cursor.getString(cursor.getColumnIndex("folder_diaply_name"));
                    int itemCount = cursor.getInt(cursor.getColumnIndex("folder_item_count"));
                    int unreadItemCount = cursor.getInt(cursor.getColumnIndex("folder_folder_unread_itemCount"));
                    int zoneNumber = cursor.getInt(cursor.getColumnIndex("zone_type"));
                    // A change of account id closes the previous group. Example: rows for accounts
                    // 3,3,5 give one call for account 3 with two folders here, and the group for 5
                    // is handled after the loop.
                    if(entryAccountId != accountId)
                    {
                        // a account only save on list
                        if (entryList != null && entryList.size() > 0) {
                            addAccountModelItem(entryAccountId, entryList);
                        }
                        entryList = new ArrayList<MMSAccountFolderEntry>();
                        entryAccountId = accountId;
                    }

                    MMSAccountFolderEntry entry = new MMSAccountFolderEntry();
                    entry.setFolderName(folderName);
                    entry.setDisplayNam(folderDisplayName);
                    entry.setSize(itemCount);
                    entry.setUnReadSize(unreadItemCount);
                    entry.setZone(zoneNumber);
                    entryList.add(entry);
                } while (cursor.moveToNext());

                // Only the last group becomes the folder list of the returned info, and the total
                // is set to 0 rather than the row count.
                folderInfo.setFolderList(entryList);
                folderInfo.setTotal(0);
                // The final group never meets an account change inside the loop, so it is handed
                // over here.
                if (entryList != null && entryList.size() > 0) {
                    addAccountModelItem(entryAccountId, entryList);
                }
            }
        }catch (Exception e)
        {
            return null;
        }finally {
            if(cursor!=null)
                cursor.close();
            cursor = null;
        }
        return folderInfo;
    }

    /**
     * Reads the newest count cached mails of one folder and zone that pass the list filter
     * (0 all, 1 flagged, 2 unseen, 3 with attachment, 4 deleted).
     * Each entry takes its folder from mBox, not from the row. An empty page returns null instead
     * of an empty info object.
     */
    protected MMSMailInfo getCacheMailList(String nasId, int accountId, String mBox, int filterType, int count, int zoneType)
    {
        QCL_QMailCacheDatabaseManager qmailDb = new QCL_QMailCacheDatabaseManager(mContext);
        ArrayList<MMSMailEntry> entries = new ArrayList<MMSMailEntry>();
        Cursor cursor = null;
        MMSMailInfo mailList = null;
        int total  = 0;
        try {
            cursor = qmailDb.fetchMails(nasId, accountId, mBox, zoneType, 0, -1);
            if (null != cursor && cursor.moveToFirst()) {
                mailList = new MMSMailInfo();

                do {

                    int mailId = cursor.getInt(cursor.getColumnIndex("mail_id"));
                    String mailSubject = cursor.getString(cursor.getColumnIndex("mail_subject"));
                    String mailFrom = cursor.getString(cursor.getColumnIndex("mail_from"));
                    String mailTo = cursor.getString(cursor.getColumnIndex("mail_to"));
                    String mailCc = cursor.getString(cursor.getColumnIndex("mail_cc"));
                    String mailBcc = cursor.getString(cursor.getColumnIndex("mail_bcc"));
                    String mailTimestamp = cursor.getString(cursor.getColumnIndex("mail_timestamp"));
                    int isSeen = cursor.getInt(cursor.getColumnIndex("is_seen"));
                    int isFlagged = cursor.getInt(cursor.getColumnIndex("is_flagged"));
                    int hasAttachment = cursor.getInt(cursor.getColumnIndex("has_attachment"));
                    int cacheTableZone = cursor.getInt(cursor.getColumnIndex("zone_type"));
                    int isDeleted = cursor.getInt(cursor.getColumnIndex("is_delete"));
                    if ((filterType == 1 && isFlagged != 1) || (filterType == 2 && isSeen == 1) || (filterType == 3 && hasAttachment != 1) || (filterType == 4) != (isDeleted == 1))
                        continue;

                    MMSMailEntry entry = new MMSMailEntry();
                    entry.setUid(mailId);
                    entry.setFolder(mBox);
                    entry.setSubject(mailSubject);
                    entry.setFrom(mailFrom);
                    entry.setTo(mailTo);
                    entry.setCc(mailCc);
                    entry.setBcc(mailBcc);
                    // Timestamps are stored as text; a value that does not parse as a long throws,
                    // and the whole page then comes back null.
                    entry.setTimeStamp(Long.parseLong(mailTimestamp));
                    // Integer flag columns map to true only when they equal exactly 1.
                    entry.setIsSeen(isSeen == 1);
                    entry.setIsFlagged(isFlagged == 1);
                    entry.setHasAttachment(hasAttachment == 1);
                    entry.setZoneType(cacheTableZone);
                    entry.setIsDeleted(isDeleted == 1);

                    entries.add(entry);
                    total += 1;
                }while (total < count && cursor.moveToNext());

                mailList.setMailList(entries);
                mailList.setTotal(total);
            }
        }catch(Exception e){
            DebugLog.log(e);
            return null;
        }finally{
            if(cursor!=null)
                cursor.close();
            cursor= null;
        }

        return mailList;
    }

    /**
     * Builds the filter condition from the search entry and text, then quotes the folder name
     * before calling the String-folder overload.
     */
    protected MMSMailInfo getSearchCacheMailList(String nasId, int accountId, String mBox, int filterType, MMSSearchFilterEntry searchEntry , String filterText, int folderScope, int rowCount, int zoneType){
        String modeCondition = getSearchConditionStr(searchEntry,filterText);
        mBox = quoteFolderName(mBox);
        return getSearchCacheMailList(nasId,accountId,mBox,filterType,modeCondition, folderScope, rowCount,zoneType);
    }

    /**
     * Wraps a folder name in single quotes and doubles any quote inside it, so O'Neil becomes
     * 'O''Neil'. Null or empty names are returned as they are.
     */
    private static String quoteFolderName(String folderName) {
        if (folderName == null || folderName.isEmpty()) {
            return folderName;
        }

        return "'" + folderName.replace("'", "''") + "'";
    }

    /**
     * Joins several folder names into one comma-separated list of quoted names, so Inbox and Sent
     * become 'Inbox','Sent'. An empty list gives an empty string.
     */
    private MMSMailInfo getSearchCacheMailList(String nasId, int accountId, ArrayList<String> mBoxList, int filterType,String filterCondition,int folderScope, int rowCount, int zoneType)
    {
        int count = 0;
        String mBoxArr = "";
        for(String mBox : mBoxList)
        {
            // A comma follows every name except the last, which is found by comparing the running
            // count with the list size.
            if(count != mBoxList.size() - 1)
            {
                mBoxArr = mBoxArr + "'" + mBox.replace("'", "''") + "'" + ',';
            }
            else
            {
                mBoxArr += "'" + mBox.replace("'", "''") + "'";
            }
            count++;
        }
        return getSearchCacheMailList(nasId,accountId,mBoxArr,filterType,filterCondition,folderScope,rowCount, zoneType);
    }

    /**
     * Runs the cached search for the quoted folder text and the filter condition, then maps rows
     * the way getCacheMailList does. Each entry takes its folder from the row's folder_name,
     * because one search can span several folders.
     */
    private MMSMailInfo getSearchCacheMailList(String nasId, int accountId, String mBox, int filterType,String filterCondition,int folderScope, int rowCount, int zoneType)
    {
        QCL_QMailCacheDatabaseManager qmailDb = new QCL_QMailCacheDatabaseManager(mContext);
        ArrayList<MMSMailEntry> entries = new ArrayList<MMSMailEntry>();
        Cursor cursor = null;
        MMSMailInfo mailList = null;
        int total  = 0;
        try {
            cursor = qmailDb.fetchSearchedMails(nasId, accountId, mBox, filterType,filterCondition, folderScope, rowCount,zoneType);
            if (null != cursor && cursor.moveToFirst()) {
                mailList = new MMSMailInfo();

                do {

                    int mailId = cursor.getInt(cursor.getColumnIndex("mail_id"));
                    String mailSubject = cursor.getString(cursor.getColumnIndex("mail_subject"));
                    String mailFrom = cursor.getString(cursor.getColumnIndex("mail_from"));
                    String mailTo = cursor.getString(cursor.getColumnIndex("mail_to"));
                    String mailCc = cursor.getString(cursor.getColumnIndex("mail_cc"));
                    String mailBcc = cursor.getString(cursor.getColumnIndex("mail_bcc"));
                    String mailTimestamp = cursor.getString(cursor.getColumnIndex("mail_timestamp"));
                    int isSeen = cursor.getInt(cursor.getColumnIndex("is_seen"));
                    int isFlagged = cursor.getInt(cursor.getColumnIndex("is_flagged"));
                    int hasAttachment = cursor.getInt(cursor.getColumnIndex("has_attachment"));
                    int cacheTableZone = cursor.getInt(cursor.getColumnIndex("zone_type"));
                    int isDeleted = cursor.getInt(cursor.getColumnIndex("is_delete"));
                    String folderName = cursor.getString(cursor.getColumnIndex("folder_name"));

                    MMSMailEntry entry = new MMSMailEntry();
                    entry.setUid(mailId);
                    entry.setFolder(folderName);
                    entry.setSubject(mailSubject);
                    entry.setFrom(mailFrom);
                    entry.setTo(mailTo);
                    entry.setCc(mailCc);
                    entry.setBcc(mailBcc);
                    entry.setTimeStamp(Long.parseLong(mailTimestamp));
                    entry.setIsSeen(isSeen == 1);
                    entry.setIsFlagged(isFlagged == 1);
                    entry.setHasAttachment(hasAttachment == 1);
                    entry.setZoneType(cacheTableZone);
                    entry.setIsDeleted(isDeleted == 1);

                    entries.add(entry);
                    total += 1;
                }while (cursor.moveToNext());

                mailList.setMailList(entries);
                mailList.setTotal(total);
            }
        }catch(Exception e){
            DebugLog.log(e);
            return null;
        }finally{
            if(cursor!=null)
                cursor.close();
            cursor= null;
        }

        return mailList;
    }

    /**
     * Looks up the stored body path and timestamp for one mail. Only the first matching row is
     * used, and the result is null when there is no match or when reading fails.
     */
    private MMSMailEntry getCacheMailContent(String nasId, long accountId, String folderName, long mailUId)
    {
        QCL_QMailCacheDatabaseManager qmailDb = new QCL_QMailCacheDatabaseManager(mContext);
        MMSMailEntry mail = null;
        Cursor cursor = null;
        try {
            cursor = qmailDb.fetchMailContent(nasId, accountId, folderName, mailUId);
            if(cursor!=null && cursor.moveToFirst())
            {
                String mailContentPath = cursor.getString(cursor.getColumnIndex("mail_content_path"));
                String mailTimestamp = cursor.getString(cursor.getColumnIndex("mail_timestamp"));

                mail = new MMSMailEntry();
                // The entry's id is filled with the account id, so callers can tell which account
                // the content came from.
                mail.setId(accountId);
                mail.setUid(mailUId);
                mail.setMailContentPath(mailContentPath);
                mail.setTimeStamp(Long.parseLong(mailTimestamp));
                mail.setFolder(folderName);
            }

        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }finally {
            if(cursor!=null)
                cursor.close();
            cursor = null;
        }
        return mail;
    }

    /**
     * Rebuilds the attachment list of one mail from cached rows, copying only the name, encoding,
     * id, MIME type and size into each entry. Every entry is stamped with the mail's uid. No rows
     * or any failure yields null.
     */
    private MMSMailAttachmentInfo getCacheMailAttachment(String nasId, long accountId, String folderName, long mailUID)
    {
        QCL_QMailCacheDatabaseManager qmailDb = new QCL_QMailCacheDatabaseManager(mContext);
        ArrayList<MMSMailAttachmentEntry>  entries = new ArrayList<MMSMailAttachmentEntry>();
        Cursor cursor = null;
        MMSMailAttachmentInfo attachmentInfo = null;
        int total  = 0;

        try {
            cursor = qmailDb.fetchMailAttachments(nasId, accountId, folderName, mailUID);

            if(cursor!=null && cursor.moveToFirst())
            {
                attachmentInfo = new MMSMailAttachmentInfo();

                do {
                    int attachId = cursor.getInt(cursor.getColumnIndex("attachment_id"));
                    String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                    String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                    String encoding = cursor.getString(cursor.getColumnIndex("encoding"));
                    long size = cursor.getLong(cursor.getColumnIndex("size"));
                    int isDownloaded = cursor.getInt(cursor.getColumnIndex("is_downloaded"));
                    String isNotified = cursor.getString(cursor.getColumnIndex("is_notified"));
                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    String filePath = cursor.getString(cursor.getColumnIndex("file_path"));

                    MMSMailAttachmentEntry entry = new MMSMailAttachmentEntry();
                    entry.setFileName(fileName);
                    entry.setEncoding(encoding);
                    entry.setAttachmentID(attachId);
                    entry.setMimeType(mimeType);
                    entry.setSize(size);

                    entry.setUid(mailUID);
                    entries.add(entry);
                    total += 1;
                } while (cursor.moveToNext());

                // The entries are stored through setMailList, the setter the attachment info
                // object provides for its list.
                attachmentInfo.setMailList(entries);
                attachmentInfo.setTotal(total);
            }

        }catch(Exception e){
            DebugLog.log(e);
            return null;
        }finally{
            if(cursor!=null)
                cursor.close();
            cursor= null;
        }

        return attachmentInfo;
    }

    /*
     * Keeps the local mail cache in check and syncs read and flag changes that were made while
     * offline. Mail status edits made without a network are queued as rows in the cache database by
     * insertNoNetworkProcessItem. Once connected, notificationNASItemStatusChange reads them back
     * through getNoNetworkProcessList, sends them to the server with markMail and removes each row
     * after its call succeeds. Cache size is judged as the cache folder plus the database file,
     * against a megabyte limit picked in preferences. Push-notification jobs each run on a named
     * worker thread, and starting one interrupts a live one of the same kind. mContext and mSelServer
     * must be set before any of these methods run.
     */

    /**
     * Deletes cached mail content files, in the order given by the " ASC" fetch, until the cache
     * folder plus the database file fit within requestSize megabytes. Only the files are removed;
     * their database rows stay.
     */
    private void reduceCacheByRequestSize(int requestSize){
        QCL_QMailCacheDatabaseManager localDBManager = new QCL_QMailCacheDatabaseManager(mContext);
        // The product is an int, so requestSize must stay below 2048 to fit; for example, 200
        // gives 209,715,200 bytes.
        int requestSizeToByte = 1024*1024*requestSize;
        DebugLog.log("reduceCacheByRequestSize !!!");
        Cursor cursor = null;
        try{
            // Walks every mail content row, and a size check happens only once 100 files have been
            // deleted, so the loop also ends when the cursor runs out first.
            cursor = localDBManager.fetchMailContent(null, 0,null ,0," ASC");
            if (cursor != null && cursor.moveToFirst()){
                long dbsize = 0;
                int i = 0;
                do{
                    // re-check the cache size after every 100 deleted files
                    if (i >= 100){
                        // Resetting the counter spaces the next size check another 100 deletions
                        // apart.
                        i = 0;
                        long folderSize = FileSizeConvert.getFileListSize(new File (FileListManagerUtil.getCachePath(mContext)));
                        File dbPath = mContext.getDatabasePath(QCL_SQLiteDatabaseManager.getDefaultDatabaseName(mContext));
                        if (dbPath.exists()){
                            // If the database file is missing, dbsize keeps its last measured
                            // value, which is 0 on the first check.
                            dbsize = FileSizeConvert.getFileSize(dbPath);
                        }
                        // Stops as soon as the total is at or below the target, e.g. 150 MB of
                        // files plus 10 MB of database meets a 200 MB request.
                        if (requestSizeToByte >= folderSize + dbsize){
                            break;
                        }
                    }

                    // Rows with a null path, or whose file no longer exists, are skipped and do
                    // not count toward the 100.
                    String currentMailContent =  cursor.getString(cursor.getColumnIndex("mail_content_path"));
                    File file = null;
                    if (currentMailContent != null){
                        file = new File(currentMailContent);
                        if (file.exists()){
                            file.delete();
                            i++;
                        }
                    }
                }while(cursor.moveToNext());
            }

        }catch(Exception e){
            // Any exception ends the walk early, and the finally block still closes the cursor.
            DebugLog.log(e);
        }finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns false only when the cache holds at least 500 mail rows and the folder plus database
     * size has reached the preference limit. With fewer rows it returns true without measuring
     * anything.
     */
    private boolean isSpaceAvailable(){
        QCL_QMailCacheDatabaseManager localDBManager = new QCL_QMailCacheDatabaseManager(mContext);
        long cacheLimitSize = getCacheLimitSize();
        Cursor cursor = null;
        try{
            // A null cursor throws on getCount, which lands in the catch and reports true.
            cursor = localDBManager.fetchMails(null, 0, null, 0,  " ASC", 0, -1);
            if (cursor.getCount() >= 500){
                long folderSize = 0;

                folderSize = FileSizeConvert.getFileListSize(new File (FileListManagerUtil.getCachePath(mContext)));
                File dbPath = mContext.getDatabasePath(QCL_SQLiteDatabaseManager.getDefaultDatabaseName(mContext));
                long dbsize = 0;
                if (dbPath.exists()){
                    dbsize = FileSizeConvert.getFileSize(dbPath);
                }

                // The long literal keeps the math in long; a limit of 100 gives 104,857,600 bytes,
                // so 100,000,000 of files plus 5,000,000 of database returns false.
                if (cacheLimitSize*1048576L <= folderSize+dbsize){
                    return false;
                }
            }

        }catch(Exception e){
            DebugLog.log(e);
            // Errors count as space being available, so a failed check never blocks caching.
            return true;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return true;
    }

    /**
     * Reads the stored index, or 0 if none is stored, and maps it through
     * SystemConfig.LIMIT_FOLDER_SIZE. The stored index must lie within that array.
     * isSpaceAvailable treats the result as megabytes.
     */
    private int getCacheLimitSize(){
        int cacheOption;
        SharedPreferences prefs =  CommonUtils.getSharedPreferences(mContext);
        int prefCacheIndex = 0;
        if (prefs.contains("mail_cache_size_index")){
            prefCacheIndex = CommonUtils.getSharedPreferenceIntValue(mContext, "mail_cache_size_index");
        }
        cacheOption = SystemConfig.LIMIT_FOLDER_SIZE[prefCacheIndex];

        return cacheOption;
    }

    private void showCacheSpaceToast(){
        // Posting to the main looper lets worker threads call this, since a Toast has to be shown
        // from a looper thread.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, getString(R.string.alert_no_cache_space_available), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Queues a local status change for later sync, but only when no network is available; when
     * connected it returns without writing. A null entry is ignored.
     */
    public void insertNoNetworkProcessItem(MMSMailEntry entry,int accountId, String folderName){
        if (entry == null){
            return ;
        }
        boolean bConnect = CommonResource.checkNetworkAvailable(mContext, mSelServer);
        if (!bConnect){// cache mode
            DebugLog.log("insertNoNetworkProcessItem: mailid >"+ entry.getUid() +", folderName:"+folderName);
            ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put("nas_id", mSelServer.getUniqueID());
            values.put("mail_id", entry.getUid());
            values.put("folder_name", folderName);
            values.put("mail_subject", entry.getSubject());
            values.put("mail_from", entry.getFrom());
            values.put("mail_to", entry.getTo());
            values.put("mail_cc", entry.getCc());
            values.put("mail_bcc", entry.getBcc());
            values.put("mail_reply_to", entry.getReplyTo());
            values.put("mail_timestamp", entry.getTimeStamp());
            values.put("mail_encoding", entry.getEncoding());
            values.put("mail_charset", entry.getCharset());
            values.put("mail_content_type", entry.getContentType());
            // Flags are stored as 1 or 0, and getNoNetworkProcessList reads them back treating
            // only 1 as true.
            if (entry.isSeen()) values.put("is_seen", 1);
            else values.put("is_seen", 0);
            if (entry.isHasAttachment()) values.put("has_attachment", 1);
            else values.put("has_attachment", 0);
            if (entry.isFlagged()) values.put("is_flagged", 1);
            else values.put("is_flagged", 0);
            if (entry.isDeleted()) values.put("is_delete", 1);
            else values.put("is_delete", 0);
            // Every queued row gets mail_status 1.
            values.put("mail_status", 1);
            values.put("zone_type", entry.getZoneType());
            QCL_QMailCacheDatabaseManager localDBManager = new QCL_QMailCacheDatabaseManager(mContext);
            // The tuple of uid, account, folder, NAS ID and zone type passed here is the same one
            // later used to delete the row after a successful sync.
            localDBManager.insertNoNetworkProcessItem(values, entry.getUid(), accountId, folderName,  mSelServer.getUniqueID(), entry.getZoneType());
        }
    }

    /**
     * Rebuilds MMSMailEntry objects from the queued rows matching the NAS, account, mailbox and
     * status. It returns null both when no rows match and when anything throws, so callers cannot
     * tell the two apart.
     */
    private MMSMailInfo getNoNetworkProcessList(String nasUniqueID, int accountID, String mailbox, int status){
        QCL_QMailCacheDatabaseManager localDBManager = new QCL_QMailCacheDatabaseManager(mContext);
        MMSMailInfo items = null;
        Cursor cursor = null;
        ArrayList<MMSMailEntry> mailList = new ArrayList<MMSMailEntry>();

        try{
            cursor = localDBManager.fetchNoNetworkProcessList(nasUniqueID, accountID, mailbox, 0, status);
            if (cursor != null && cursor.moveToFirst()){
                DebugLog.log("getNoNetworkProcessList cursor != null , foldName : "+ mailbox);
                items = new MMSMailInfo();
                int recordCount = 0;
                do{
                    // Columns are looked up by name on every row; a missing column gives index -1
                    // and the read throws into the catch.
                    String folder_name = cursor.getString(cursor.getColumnIndex("folder_name"));
                    int mail_id = cursor.getInt(cursor.getColumnIndex("mail_id"));
                    String subject = cursor.getString(cursor.getColumnIndex("mail_subject"));
                    String from = cursor.getString(cursor.getColumnIndex("mail_from"));
                    String to = cursor.getString(cursor.getColumnIndex("mail_to"));
                    String cc = cursor.getString(cursor.getColumnIndex("mail_cc"));
                    String bcc = cursor.getString(cursor.getColumnIndex("mail_bcc"));
                    String unixTime = cursor.getString(cursor.getColumnIndex("mail_timestamp"));

                    int seen = cursor.getInt(cursor.getColumnIndex("is_seen"));
                    int flagged = cursor.getInt(cursor.getColumnIndex("is_flagged"));
                    int hasAttachment = cursor.getInt(cursor.getColumnIndex("has_attachment"));
                    int zone_type = cursor.getInt(cursor.getColumnIndex("zone_type"));
                    int isDelete = cursor.getInt(cursor.getColumnIndex("is_delete"));

                    // Only the exact value 1 becomes true; 0 and any other value become false.
                    boolean hasAttachment_boolean = false;
                    if (hasAttachment == 1){
                        hasAttachment_boolean = true;
                    }

                    boolean isFlagged = false;
                    if (flagged == 1){
                        isFlagged = true;
                    }

                    boolean isSeen = false;
                    if (seen == 1){
                        isSeen = true;
                    }

                    boolean isDeleted = false;
                    if (isDelete == 1){
                        isDeleted = true;
                    }

                    MMSMailEntry entry = new MMSMailEntry();
                    entry.setUid(mail_id);
                    entry.setFolder(folder_name);
                    entry.setSubject(subject);
                    entry.setFrom(from);
                    entry.setTo(to);
                    entry.setCc(cc);
                    entry.setBcc(bcc);
                    // A null or non-numeric timestamp throws here, which discards the whole list
                    // and returns null.
                    entry.setTimeStamp(Long.parseLong(unixTime));
                    entry.setIsSeen(isSeen);
                    entry.setIsFlagged(isFlagged);
                    entry.setHasAttachment(hasAttachment_boolean);
                    entry.setZoneType(zone_type);
                    entry.setIsDeleted(isDeleted);
                    mailList.add(entry);
                    recordCount++;
                }while(cursor.moveToNext());
                items.setMailList(mailList);
                // Total is the number of rows read, e.g. three queued rows give getTotal() of 3.
                items.setTotal(recordCount);
            }
        }catch(Exception e){
            DebugLog.log(e);
            return null;
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return items;
    }

    /**
     * Pushes queued offline status changes to the server when a network is available. Every entry
     * goes into exactly one of read or unread and one of flagged or unflagged, so each entry is
     * sent twice. For example, a seen, unflagged mail goes into the read list and the unflagged
     * list.
     */
    void notificationNASItemStatusChange(String nasUniqueID, int accountID, String mailbox, QtsHttpCancelController cancelController){
        boolean bConnect = CommonResource.checkNetworkAvailable(mContext, mSelServer);
        if (bConnect){
            // Status -1 is what this sync asks the queue for.
            MMSMailInfo mmsMailResp = getNoNetworkProcessList(nasUniqueID, accountID, mailbox, -1);
            if (mmsMailResp != null && mmsMailResp.getTotal() != 0) {
                if (mMailStationAPI != null){
                    try{
                        ArrayList<MMSMailEntry> mails = mmsMailResp.getMailList();
                        ArrayList<MMSMailEntry> changeToReadList = new ArrayList<MMSMailEntry>();
                        ArrayList<MMSMailEntry> changeToUnreadList = new ArrayList<MMSMailEntry>();
                        ArrayList<MMSMailEntry> changeToFlaggedList = new ArrayList<MMSMailEntry>();
                        ArrayList<MMSMailEntry> changeToUnFlaggedList = new ArrayList<MMSMailEntry>();

                        for (MMSMailEntry entry : mails){
                            if (entry.isSeen() == true){
                                DebugLog.log("notificationNASItemStatusChange read entry mail is>"+entry.getUid());
                                changeToReadList.add(entry);
                            }else{
                                changeToUnreadList.add(entry);
                            }

                            if (entry.isFlagged() == true){
                                changeToFlaggedList.add(entry);
                            }else{
                                changeToUnFlaggedList.add(entry);
                            }
                        }
                        DebugLog.log("notificationNASItemStatusChange changeToReadList:size>" +changeToReadList.size());
                        // A single controller, created here if the caller passed none, is shared
                        // by all four markMail calls.
                        if(cancelController == null) cancelController = new QtsHttpCancelController();

                        QCL_QMailCacheDatabaseManager localDBManager = new QCL_QMailCacheDatabaseManager(mContext);
                        ArrayList<MMSMailEntry> seenStateSentList = new ArrayList<MMSMailEntry>();
                        // Groups go out in a fixed order: read, unread, flagged, unflagged. A row
                        // is removed only when both its read-state call and its flag call return true.
                        if (!changeToReadList.isEmpty()){
                            if (mMailStationAPI.markMail(changeToReadList, accountID, "read", cancelController)){
                                DebugLog.log("markMail to read success! delete db : "+ mailbox);
                                for (int i = 0 ; i < changeToReadList.size() ; i++){
                                    // The row stays queued until the flag call for the same entry
                                    // also succeeds.
                                    seenStateSentList.add(changeToReadList.get(i));
                                }
                            }
                        }

                        if (!changeToUnreadList.isEmpty()){
                            if (mMailStationAPI.markMail(changeToUnreadList, accountID, "unread", cancelController)){
                                for (int i = 0 ; i < changeToUnreadList.size() ; i++){
                                    seenStateSentList.add(changeToUnreadList.get(i));
                                }
                            }

                        }

                        if (!changeToFlaggedList.isEmpty()){
                            if (mMailStationAPI.markMail(changeToFlaggedList, accountID, "flagged", cancelController)){
                                for (int i = 0 ; i < changeToFlaggedList.size() ; i++){
                                    if (seenStateSentList.contains(changeToFlaggedList.get(i)))
                                        localDBManager.deleteNoNetworkProcessItem(changeToFlaggedList.get(i).getUid(), accountID,mailbox, mSelServer.getUniqueID(), changeToFlaggedList.get(i).getZoneType());
                                }
                            }
                        }

                        if (!changeToUnFlaggedList.isEmpty()){
                            if (mMailStationAPI.markMail(changeToUnFlaggedList, accountID, "unflagged", cancelController)){
                                for (int i = 0 ; i < changeToUnFlaggedList.size() ; i++){
                                    if (seenStateSentList.contains(changeToUnFlaggedList.get(i)))
                                        localDBManager.deleteNoNetworkProcessItem(changeToUnFlaggedList.get(i).getUid(), accountID,mailbox, mSelServer.getUniqueID(),changeToUnFlaggedList.get(i).getZoneType());
                                }
                            }
                        }

                    }catch(Exception e){
                        DebugLog.log(e);
                    }
                }
            }
        }
    }

    /**
     * Prunes cached data tied to the sync-days timestamp from preferences. Attachments and content
     * files are cleared first, because both are located through database rows that the last step
     * deletes. Running the record deletion first would leave those files with nothing pointing to
     * them.
     */
    private class DeleteCacheBySyncDays extends Thread {

        @Override
        public void run() {
            try {
                long ts = CommonUtils.getSyncTimeStamp(mContext);
                clearAttachmentsCacheBySyncDays(ts);
                deleteMailContentCacheBySyncDays(ts);
                mQMailCacheDatabaseManager.deleteEmailRecordsBySyncDays(ts);
                mDeleteCacheThread = null;
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        @Override
        public void interrupt() {
            // Only logs before delegating; run has no interrupt check of its own.
            DebugLog.log("Delete cache thread stopped");
            super.interrupt();
        }

        /**
         * Clears the attachments of each mail the timestamp query returns. An exception stops the
         * rest of the loop, but run still goes on to the next step.
         */
        private void clearAttachmentsCacheBySyncDays(long ts) {
            Cursor cursor = null;
            try {
                cursor = mQMailCacheDatabaseManager.queryMailsHasAttachmentBySyncTimeStamp(ts);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        long mailId = cursor.getLong(cursor.getColumnIndex("mail_id"));
                        mQMailCacheDatabaseManager.clearMailAttachments(cursor.getString(cursor.getColumnIndex("nas_id")),
                                cursor.getString(cursor.getColumnIndex("account_id")), cursor.getString(cursor.getColumnIndex("folder_name")), mailId);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Deletes the content file of each matching row, skipping null paths and files that are
         * already gone; the rows themselves are left for deleteEmailRecordsBySyncDays.
         */
        private void deleteMailContentCacheBySyncDays(long ts) {
            Cursor cursor = null;
            try {
                cursor = mQMailCacheDatabaseManager.queryMailsContentsPathBySyncTimeStamp(ts);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String contentPath = cursor.getString(cursor.getColumnIndex("mail_content_path"));
                        if (contentPath != null) {
                            File file = new File(contentPath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    } //end of DeleteCacheBySyncDays

    /**
     * Interrupting only asks the old worker to stop, so it may still be running while its
     * replacement starts. The listener is handed to the new worker.
     */
    public void initialPushNotification(IQmailServiceListener iQmailServiceListener) {
        if (mInitialPushNotificationThread != null) {
            if (mInitialPushNotificationThread.isAlive()) {
                mInitialPushNotificationThread.interrupt();
            }
            mInitialPushNotificationThread = null;
        }
        mInitialPushNotificationThread = new initialPushNotificationThread(iQmailServiceListener);
        mInitialPushNotificationThread.setName("initialPushNotificationThread");

        mInitialPushNotificationThread.start();
    }

    /**
     * Follows the same replace-and-start pattern, after first reading the push token kept in
     * preferences.
     */
    public void createPNPair(IQmailServiceListener iQmailServiceListener) {
        DebugLog.log("0412 createPNPair:");
        MyFcmListenerService.getTokenFromPrefs(mContext);
        if (mCreatePNPairThread != null) {
            if (mCreatePNPairThread.isAlive()) {
                mCreatePNPairThread.interrupt();
            }
            mCreatePNPairThread = null;
        }
        mCreatePNPairThread = new createPushNotificationThread(iQmailServiceListener);
        mCreatePNPairThread.setName("createPushNotificationThread");

        mCreatePNPairThread.start();
    }

    /**
     * Starts a fresh query worker, interrupting any live one first.
     */
    public void queryPNPair(IQmailServiceListener iQmailServiceListener) {
        if (mQueryPNPairThread != null) {
            if (mQueryPNPairThread.isAlive()) {
                mQueryPNPairThread.interrupt();
            }
            mQueryPNPairThread = null;
        }
        mQueryPNPairThread = new queryPushNotificationThread(iQmailServiceListener);
        mQueryPNPairThread.setName("queryPushNotificationThread");

        mQueryPNPairThread.start();
    }

    /**
     * isEnable is passed to the worker, which carries out the enable or disable request.
     */
    public void setPNPair(IQmailServiceListener iQmailServiceListener, boolean isEnable) {
        if (mSetPNPairThread != null) {
            if (mSetPNPairThread.isAlive()) {
                mSetPNPairThread.interrupt();
            }
            mSetPNPairThread = null;
        }
        mSetPNPairThread = new setPushNotificationThread(iQmailServiceListener, isEnable);
        mSetPNPairThread.setName("setPushNotificationThread");

        mSetPNPairThread.start();
    }

    /**
     * Starts a fresh worker to fetch the per-account push settings, replacing any live one.
     */
    public void getPNAccountConfig(IQmailServiceListener iQmailServiceListener) {
        if (mGetPNAccountConfigThread != null) {
            if (mGetPNAccountConfigThread.isAlive()) {
                mGetPNAccountConfigThread.interrupt();
            }
            mGetPNAccountConfigThread = null;
        }
        mGetPNAccountConfigThread = new getPNAccountConfigThread(iQmailServiceListener);
        mGetPNAccountConfigThread.setName("getPNAccountConfigThread");

        mGetPNAccountConfigThread.start();
    }

    /**
     * The worker receives the given MMSPushNotificationInfo along with the listener.
     */
    public void setPNAccountConfig(IQmailServiceListener iQmailServiceListener, MMSPushNotificationInfo accountIDs) {
        if (mSetPNAccountConfigThread != null) {
            if (mSetPNAccountConfigThread.isAlive()) {
                mSetPNAccountConfigThread.interrupt();
            }
            mSetPNAccountConfigThread = null;
        }
        mSetPNAccountConfigThread = new setPNAccountConfigThread(iQmailServiceListener, accountIDs);
        mSetPNAccountConfigThread.setName("getPNAccountConfigThread");

        mSetPNAccountConfigThread.start();
    }

    public void setSelectedAccountId(int selectedAccountId){
        mSelectedAccountId = selectedAccountId;
    }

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
                    synchronized (QmailService.this) {
                        mAccountModelList.clear();
                    }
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
                        synchronized (QmailService.this) {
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
                            synchronized (QmailService.this) {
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

                            insertCacheMailFolder(cloudAccountFolderInfo.getFolderList(), mAccountID, ServerUniqueID);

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
     * Interrupting it cancels, notifies the listener, reports progress 100 and restarts sync.
     */
    private class QueryMailListThread extends Thread {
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

        /*
         * Loads one page of a mail folder's list in a background thread and reports each stage to a
         * listener. The thread first shows cached mails (unless web-only), then fetches the page from the
         * server, handles validation prompts and missing account or folder codes, and writes non-empty
         * results back to the cache before reporting the re-read cache. The public pn* fields and
         * mMailInfo are shared with the thread. After every run, the thread looks for a pending mail in
         * the latest list and repeats the query once if that mail is not found.
         */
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

                    // Syncing runs only when the insert returned a key, and only for an unfiltered page,
                    // whose time span holds every cached mail of the folder.
                    if(cacheKey != null && mFilterType == 0)
                        syncCacheMailList(webMailList.getMailList(), mPage, CommonResource.getCurrentZoneType(mContext), mAccountID, mFolderName, getName(), cacheKey, "");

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
                    originalLength = mailEntry.getTimeStamp();
                }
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

                // The server result is used when its list holds mails. A missing or empty server
                // list falls through to the cache-only reporting below.
                if (resultList != null && resultList.getMailList() != null && resultList.getMailList().size() != 0) {
                    // When the current zone type is 1, every entry is tagged with zone 1 before
                    // caching.
                    if(CommonResource.getCurrentZoneType(mContext) == 1) {
                        for (MMSMailEntry item : resultList.getMailList()) {
                            item.setZoneType(1);
                        }
                    }
                    //save to db
                    cacheId = insertCacheMailList(resultList.getMailList(), mAccountID, "", pairID);
                    if(cacheId != null && mFilterType == 0) {
                        syncCacheMailList(resultList.getMailList(), mPage, CommonResource.getCurrentZoneType(mContext), mAccountID, "", getName(), cacheId, searchCondition);
                    }
                    searchTotal = resultList.getTotal();
                    // Only the first page updates the folder item count, which uses the server's
                    // total.
                    if (mPage == 1) {
                        updateMailFolderItems(pairID, mAccountID, mFolderName, searchTotal, CommonResource.getCurrentZoneType(mContext));
                    }
                    // A search of the body reports the NAS's hits as they are: the cache keeps no
                    // bodies, so the header columns would drop what matched in the body.
                    if (mFilterEntry != null && mFilterEntry.isSearchContent()) {
                        cachemailList = resultList;
                    } else {
                        // The LinkedHashSet keeps each result folder once, in first-seen order. The
                        // cache is then re-queried with (mPage + 1) * mPageSize, so page 1 of size 20
                        // passes 40.
                        LinkedHashSet<String> folderSet = new LinkedHashSet<>();
                        for (MMSMailEntry resultMail: resultList.getMailList()) {
                            folderSet.add(resultMail.getFolder());
                        }
                        ArrayList<String> folderList = new ArrayList<>();
                        folderList.addAll(folderSet);
                        cachemailList = getSearchCacheMailList(pairID, mAccountID, folderList, mFilterType, searchCondition, mFilterFolderType, (mPage + 1) * mPageSize, CommonResource.getCurrentZoneType(mContext));
                    }
                    // Reported with the server total; a read-back that gives nothing is reported
                    // too, so the page shows its empty notice.
                    mIQmailServiceListener.onTaskComplete(false, cachemailList, mPage, searchTotal);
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
                // This path prints the trace, reports an empty result, then sends progress 100 and
                // restarts sync.
                e.printStackTrace();
                mIQmailServiceListener.onTaskComplete(false, null, mPage, 0);
                endThread();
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
                    synchronized (QmailService.this) {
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
                            bufferedReader.close();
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

                            // Cancelled during the last folder: like any interrupted run, it
                            // neither clears the saved progress nor ends the restarted sync.
                            if (mCancelController.isCancelled()) {
                                endThread();
                                return;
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
                synchronized (QmailService.this) {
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
         * the pages before the next one hold fewer than size mails.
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
                } while ((mMailPage - 1) * mMailPageSize < size);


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
                        // Each mail checked while the network is down is skipped.
                        if (mailEntry == null) continue;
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

    /*
     * Runs push-notification requests for a mail station server on worker threads inside an Android
     * Service. Each inner Thread subclass makes one request through mMailStationAPI: it reads or sets
     * the device push status for the server's pair ID, or reads or writes the account push
     * configuration. Each then reports back through IQmailServiceListener.onTaskComplete on that
     * worker thread. The threads read the shared outer fields mMailStationAPI, mSelServer and
     * mContext. When mMailStationAPI is null they skip the request and the callback, and only clear
     * their own outer thread field.
     */
    /**
     * Fetches the device push-notification status for the selected server's pair ID and hands the
     * returned string to the listener.
     */
    private class queryPushNotificationThread extends Thread {
        /**
         * Only interrupt() touches this controller; it sets the controller to cancelled.
         */
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        private IQmailServiceListener mIQmailServiceListener = null;

        private queryPushNotificationThread(IQmailServiceListener service) {
            DebugLog.log("queryPushNotificationThread()");
            mIQmailServiceListener = service;
        }

        @Override
        public void run() {
            try {
                if (mMailStationAPI != null) {
                    String sDeviceStatus = "";
                    ResultValue nRet = new ResultValue();
                    QtsHttpCancelController controller = new QtsHttpCancelController();
                    QBW_ServerController svrCtr = new QBW_ServerController(mContext);
                    // The server is read back by unique ID, so the pair ID comes from the stored
                    // record rather than from the mSelServer object.
                    QCL_Server server = svrCtr.getServer(mSelServer.getUniqueID());
                    String sPairID = server.getPairID();
                    // A null or empty pair ID skips the request, and the listener still gets
                    // success true with an empty status, e.g. pair ID "" gives
                    // onTaskComplete(true, "", 0, 0).
                    if (sPairID != null && sPairID.length() > 0) {
                        sDeviceStatus = mMailStationAPI.getDeviceStatus(nRet, sPairID, controller);
                    }
                    // This callback runs on the worker thread, so a listener that updates UI must
                    // switch threads itself.
                    mIQmailServiceListener.onTaskComplete(true, sDeviceStatus, 0, 0);
                }
                mQueryPNPairThread = null;

                endThread();
            } catch (Exception e) {
                DebugLog.log(e);
                endThread();
            }

        }

        @Override
        public void interrupt() {
            // The cancel flag is set first, then the log and endThread, and then the normal Thread
            // interrupt flag.
            mCancelController.setCancel();
            DebugLog.log("queryPushNotificationThread, stop");
            endThread();
            super.interrupt();
        }

        /**
         * Only logs; called on normal completion, on exception and on interrupt.
         */
        private void endThread() {
            DebugLog.log("endThread()");
        }
    }

    /**
     * Sends the enabled flag given at construction as the device push status for the server's pair
     * ID, with progress reported around the request.
     */
    private class setPushNotificationThread extends Thread {
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        private IQmailServiceListener mIQmailServiceListener = null;
        private boolean mEnabled = false;

        private setPushNotificationThread(IQmailServiceListener service, boolean enabled) {
            DebugLog.log("setPushNotificationThread()");
            mIQmailServiceListener = service;
            mEnabled = enabled;
        }

        @Override
        public void run() {
            try {
                if (mIQmailServiceListener != null) {
                    // Progress 0 is sent even when mMailStationAPI is null and no request follows.
                    mIQmailServiceListener.onTaskProgress(0);
                }

                if (mMailStationAPI != null) {
                    String sDeviceStatus = "";
                    ResultValue nRet = new ResultValue();
                    QtsHttpCancelController controller = new QtsHttpCancelController();
                    QBW_ServerController svrCtr = new QBW_ServerController(mContext);
                    QCL_Server server = svrCtr.getServer(mSelServer.getUniqueID());
                    String sPairID = server.getPairID();
                    if (sPairID != null && sPairID.length() > 0) {
                        // The string returned by setDeviceStatus is passed unchanged to
                        // onTaskComplete; with no pair ID it stays "".
                        sDeviceStatus = mMailStationAPI.setDeviceStatus(nRet, sPairID, mEnabled, controller);
                    }

                    if (mIQmailServiceListener != null) {
                        // Progress 100 comes after the request, or after skipping it for a missing
                        // pair ID, and before onTaskComplete.
                        mIQmailServiceListener.onTaskProgress(100);
                    }

                    mIQmailServiceListener.onTaskComplete(true, sDeviceStatus, 0, 0);
                }

                mSetPNPairThread = null;

                endThread();
            } catch (Exception e) {
                DebugLog.log(e);
                endThread();
            }

        }

        @Override
        public void interrupt() {
            mCancelController.setCancel();
            DebugLog.log("setPushNotificationThread, stop");
            endThread();
            super.interrupt();
        }

        private void endThread() {
            DebugLog.log("endThread()");
        }
    }

    /**
     * Reads the account push-notification configuration and passes the resulting object to the
     * listener.
     */
    private class getPNAccountConfigThread extends Thread {
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        private IQmailServiceListener mIQmailServiceListener = null;
        private MMSPushNotificationInfo mPushNotificationInfo = null;

        private getPNAccountConfigThread(IQmailServiceListener service) {
            DebugLog.log("getPNAccountConfigThread()");
            mIQmailServiceListener = service;
        }

        @Override
        public void run() {
            try {
                if (mMailStationAPI != null) {
                    ResultValue nRet = new ResultValue();
                    QtsHttpCancelController controller = new QtsHttpCancelController();
                    // The result is also kept in mPushNotificationInfo on this thread object.
                    mPushNotificationInfo = mMailStationAPI.getAccountConfig(nRet, controller);
                    mIQmailServiceListener.onTaskComplete(true, mPushNotificationInfo, 0, 0);
                }
                mGetPNAccountConfigThread = null;

                endThread();
            } catch (Exception e) {
                DebugLog.log(e);
                endThread();
            }

        }

        @Override
        public void interrupt() {
            mCancelController.setCancel();
            DebugLog.log("getPNAccountConfigThread, stop");
            endThread();
            super.interrupt();
        }

        private void endThread() {
            DebugLog.log("endThread()");
        }
    }

    /**
     * Writes the configuration object given at construction to the mail station.
     */
    private class setPNAccountConfigThread extends Thread {
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        private IQmailServiceListener mIQmailServiceListener = null;
        private MMSPushNotificationInfo mPushNotificationInfo = null;

        private setPNAccountConfigThread(IQmailServiceListener service, MMSPushNotificationInfo mmsPushNotificationInfo) {
            DebugLog.log("setPNAccountConfigThread()");
            mIQmailServiceListener = service;
            mPushNotificationInfo = mmsPushNotificationInfo;
        }

        @Override
        public void run() {
            try {
                if (mMailStationAPI != null) {
                    ResultValue nRet = new ResultValue();
                    QtsHttpCancelController controller = new QtsHttpCancelController();
                    // The return value of setAccountConfig is not read; nRet is created here and
                    // not read afterwards.
                    mMailStationAPI.setAccountConfig(nRet, mPushNotificationInfo, controller);
                    // The listener receives the same object that was sent, not data read back from
                    // the server.
                    mIQmailServiceListener.onTaskComplete(true, mPushNotificationInfo, 0, 0);
                }
                mSetPNAccountConfigThread = null;

                endThread();
            } catch (Exception e) {
                DebugLog.log(e);
                endThread();
            }

        }

        @Override
        public void interrupt() {
            mCancelController.setCancel();
            DebugLog.log("setPNAccountConfigThread, stop");
            endThread();
            super.interrupt();
        }

        private void endThread() {
            DebugLog.log("endThread()");
        }
    }
}
