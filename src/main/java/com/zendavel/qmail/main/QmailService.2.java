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
package com.zendavel.qmail.main;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSSearchFilterEntry;
import com.zendavel.qmail.common.ListComparator;
import com.lanmetro.common.library.database.QCL_QMailCacheDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class QmailService extends Service
{
    private QCL_Server mSelServer = null;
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
    private Context mContext = null;
    /**
     * When non-empty, this is parsed as an int and used as the default account id in
     * getCacheMailAccount, overriding the is_default column; a non-numeric value throws there and
     * that method returns null.
     */
    public String pnMailAccount = "";

    /**
     * Prunes cached mails that fall inside the time span of a server page but are absent from it.
     * It is synchronized so the shared timestamp map is read and written by one caller at a time,
     * and each page sync must see what the page before it stored.
     */
    private synchronized void syncCacheMailList(ArrayList<MMSMailEntry> mailList, int sortOrder, int accountId, int zoneType, String folderName, String curTable, String cachedTable, String getMBoxType)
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
                // page ends at 100, the span is 100..300.
                firstTimestamp = mPrevSyncMailListTableTimestamp.get(curTable); // the last sync table record timestamp
                if(firstTimestamp == null)
                {
                    // Without a stored bound from an earlier page the span is unknown, so nothing
                    // is pruned rather than deleting over an open range.
                    return;
                }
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
     * Reads one page of cached mails for a single folder, using start and limit as the window.
     * Each entry takes its folder from mBox, not from the row. An empty page returns null instead
     * of an empty info object.
     */
    protected MMSMailInfo getCacheMailList(String nasId, int accountId, String mBox, int zoneType, int start, int limit)
    {
        QCL_QMailCacheDatabaseManager qmailDb = new QCL_QMailCacheDatabaseManager(mContext);
        ArrayList<MMSMailEntry> entries = new ArrayList<MMSMailEntry>();
        Cursor cursor = null;
        MMSMailInfo mailList = null;
        int total  = 0;
        try {
            cursor = qmailDb.fetchMails(nasId, accountId, mBox, zoneType, start, limit);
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
     * Builds the filter condition from the search entry and text, then quotes the folder name
     * before calling the String-folder overload.
     */
    protected MMSMailInfo getSearchCacheMailList(String nasId, int accountId, String mBox, int zoneType, MMSSearchFilterEntry searchEntry , String filterText, int start, int limit, int searchMode){
        String modeCondition = getSearchConditionStr(searchEntry,filterText);
        mBox = quoteFolderName(mBox);
        return getSearchCacheMailList(nasId,accountId,mBox,zoneType,modeCondition, start, limit,searchMode);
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
    private MMSMailInfo getSearchCacheMailList(String nasId, int accountId, ArrayList<String> mBoxList, int zoneType,String filterCondition,int start, int limit, int searchMode)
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
        return getSearchCacheMailList(nasId,accountId,mBoxArr,zoneType,filterCondition,start,limit, searchMode);
    }

    /**
     * Runs the cached search for the quoted folder text and the filter condition, then maps rows
     * the way getCacheMailList does. Each entry takes its folder from the row's folder_name,
     * because one search can span several folders.
     */
    private MMSMailInfo getSearchCacheMailList(String nasId, int accountId, String mBox, int zoneType,String filterCondition,int start, int limit, int searchMode)
    {
        QCL_QMailCacheDatabaseManager qmailDb = new QCL_QMailCacheDatabaseManager(mContext);
        ArrayList<MMSMailEntry> entries = new ArrayList<MMSMailEntry>();
        Cursor cursor = null;
        MMSMailInfo mailList = null;
        int total  = 0;
        try {
            cursor = qmailDb.fetchSearchedMails(nasId, accountId, mBox, zoneType,filterCondition, start, limit,searchMode);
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
}
