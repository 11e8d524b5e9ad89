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
package com.zendavel.qmail.main;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.widget.Toast;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSPushNotificationInfo;
import com.zendavel.qmail.MyFcmListenerService;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmail.downloadfoldermanager.FileSizeConvert;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.common.library.database.QCL_QMailCacheDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import java.io.File;
import java.util.ArrayList;

import org.talraren.filemanager.util.CommonUtils;

/**
 * Bound clients reach this instance through QmailServiceBinder and call its methods directly. The
 * fields below are the state those calls share.
 */
public class QmailService extends Service {

    /**
     * Used for every network check, and its unique ID is part of the key of each queued row, so it
     * must be non-null before the queue methods run.
     */
    private QCL_Server mSelServer = null;
    /**
     * While this is null, notificationNASItemStatusChange sends nothing and queued rows stay in
     * the database.
     */
    private MailStationAPI mMailStationAPI = null;
    /**
     * The worker clears this itself, but only after all three of its cleanup steps finish without
     * an exception.
     */
    private Thread mDeleteCacheThread = null;
    /**
     * Each thread field holds the latest worker of one kind; the matching start method interrupts
     * it if alive and then replaces it.
     */
    private Thread mInitialPushNotificationThread = null;
    private Thread mCreatePNPairThread = null;
    private Thread mQueryPNPairThread = null;
    private Thread mSetPNPairThread = null;
    private Thread mGetPNAccountConfigThread = null;
    private Thread mSetPNAccountConfigThread = null;
    /**
     * Stays -1 until setSelectedAccountId is called.
     */
    private int mSelectedAccountId = -1;
    private Context mContext = null;
    /**
     * Shared manager used by DeleteCacheBySyncDays; the other methods build their own local
     * manager per call.
     */
    private QCL_QMailCacheDatabaseManager mQMailCacheDatabaseManager = null;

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
            values.put("mail_bcc", entry.getCc());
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
                        // Groups go out in a fixed order: read, unread, flagged, unflagged. The
                        // rows of a group are removed only when that group's call returns true.
                        if (!changeToReadList.isEmpty()){
                            if (mMailStationAPI.markMail(changeToReadList, accountID, "read", cancelController)){
                                DebugLog.log("markMail to read success! delete db : "+ mailbox);
                                for (int i = 0 ; i < changeToReadList.size() ; i++){
                                    // Deletion uses mSelServer's unique ID rather than
                                    // nasUniqueID, so rows are removed only when the two match.
                                    // Because a row goes after the first group that succeeds, a
                                    // later group failing for the same entry does not keep it
                                    // queued.
                                    localDBManager.deleteNoNetworkProcessItem(changeToReadList.get(i).getUid(), accountID,mailbox, mSelServer.getUniqueID(), changeToReadList.get(i).getZoneType());
                                }
                            }
                        }

                        if (!changeToUnreadList.isEmpty()){
                            if (mMailStationAPI.markMail(changeToUnreadList, accountID, "unread", cancelController)){
                                for (int i = 0 ; i < changeToUnreadList.size() ; i++){
                                    localDBManager.deleteNoNetworkProcessItem(changeToUnreadList.get(i).getUid(), accountID,mailbox, mSelServer.getUniqueID(),changeToUnreadList.get(i).getZoneType());
                                }
                            }

                        }

                        if (!changeToFlaggedList.isEmpty()){
                            if (mMailStationAPI.markMail(changeToFlaggedList, accountID, "flagged", cancelController)){
                                for (int i = 0 ; i < changeToFlaggedList.size() ; i++){
                                    localDBManager.deleteNoNetworkProcessItem(changeToFlaggedList.get(i).getUid(), accountID,mailbox, mSelServer.getUniqueID(), changeToFlaggedList.get(i).getZoneType());
                                }
                            }
                        }

                        if (!changeToUnFlaggedList.isEmpty()){
                            if (mMailStationAPI.markMail(changeToUnFlaggedList, accountID, "unflagged", cancelController)){
                                for (int i = 0 ; i < changeToUnFlaggedList.size() ; i++){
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
                        mQMailCacheDatabaseManager.clearMailAttachments(mailId);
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

    /**
     * Lets clients bound in the same process get this service object itself, not a proxy.
     */
    public class QmailServiceBinder extends Binder {
        public QmailService getService() {
            return QmailService.this;
        }
    }
}
