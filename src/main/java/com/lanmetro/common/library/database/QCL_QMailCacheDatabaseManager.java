package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The local mail cache of every NAS: mail accounts, their folders, mail headers (with the path of
 * the downloaded body), attachments, and the queue of read/flag changes made offline. Rows are
 * keyed by the NAS (nas_id = the server's unique id), the account and, for mails, the folder and
 * zone (0 online, 1 backup). Mail timestamps are seconds.
 *
 * In the filters of the read and delete methods a null or empty NAS, an account of 0 or less, a
 * null or empty folder and a zone below 0 mean "any".
 */
public class QCL_QMailCacheDatabaseManager extends QCL_SQLiteDatabaseManager {

    public static final String TABLE_ACCOUNT = "mail_account";
    public static final String TABLE_FOLDER = "mail_folder";
    public static final String TABLE_MAIL = "mail_list";
    public static final String TABLE_ATTACHMENT = "mail_attachment";
    public static final String TABLE_NO_NETWORK_PROCESS = "mail_no_network_process";
    /** The mail ids written by one insertMailList call, named by the key it returns. */
    public static final String TABLE_SYNC_BATCH = "mail_sync_batch";

    /** Sync batches older than this are dropped. */
    private static final long SYNC_BATCH_LIFETIME_MS = 60L * 60 * 1000;

    private static final String MAIL_COLUMNS =
            "account_id INTEGER NOT NULL DEFAULT 0, nas_id TEXT NOT NULL DEFAULT '', mail_id INTEGER NOT NULL DEFAULT 0, "
            + "folder_name TEXT NOT NULL DEFAULT '', mail_subject TEXT, mail_from TEXT, mail_to TEXT, mail_cc TEXT, "
            + "mail_bcc TEXT, mail_reply_to TEXT, mail_timestamp INTEGER NOT NULL DEFAULT 0, mail_encoding TEXT, "
            + "mail_charset TEXT, mail_content_type TEXT, is_seen INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0, "
            + "is_flagged INTEGER DEFAULT 0, is_delete INTEGER DEFAULT 0, mail_status INTEGER DEFAULT 0, "
            + "zone_type INTEGER NOT NULL DEFAULT 0";

    private static final String[] CREATE = {
            "CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account_id INTEGER NOT NULL DEFAULT 0, nas_id TEXT NOT NULL DEFAULT '', account_name TEXT, "
                    + "account_display_name TEXT, is_active INTEGER DEFAULT 1, is_default INTEGER DEFAULT 0, "
                    + "special_foder_drafts TEXT, special_foder_sent TEXT, special_foder_junk TEXT, special_foder_trash TEXT, "
                    + "UNIQUE (nas_id, account_id))",
            "CREATE TABLE IF NOT EXISTS " + TABLE_FOLDER + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account_id INTEGER NOT NULL DEFAULT 0, nas_id TEXT NOT NULL DEFAULT '', folder_name TEXT NOT NULL DEFAULT '', "
                    + "folder_diaply_name TEXT, folder_item_count INTEGER DEFAULT 0, folder_folder_unread_itemCount INTEGER DEFAULT 0, "
                    + "is_active INTEGER DEFAULT 1, zone_type INTEGER NOT NULL DEFAULT 0, "
                    + "UNIQUE (nas_id, account_id, folder_name, zone_type))",
            "CREATE TABLE IF NOT EXISTS " + TABLE_MAIL + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + MAIL_COLUMNS
                    + ", mail_content_path TEXT, UNIQUE (nas_id, account_id, folder_name, mail_id, zone_type))",
            "CREATE INDEX IF NOT EXISTS mail_list_time ON " + TABLE_MAIL + " (nas_id, account_id, folder_name, mail_timestamp)",
            "CREATE TABLE IF NOT EXISTS " + TABLE_ATTACHMENT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account_id INTEGER NOT NULL DEFAULT 0, nas_id TEXT NOT NULL DEFAULT '', folder_name TEXT NOT NULL DEFAULT '', "
                    + "mail_id INTEGER NOT NULL DEFAULT 0, attachment_id INTEGER NOT NULL DEFAULT 0, mime_type TEXT, file_name TEXT, "
                    + "size TEXT, encoding TEXT, is_downloaded INTEGER DEFAULT 0, is_notified INTEGER DEFAULT 0, "
                    + "status INTEGER DEFAULT 0, file_path TEXT, "
                    + "UNIQUE (nas_id, account_id, folder_name, mail_id, attachment_id))",
            "CREATE TABLE IF NOT EXISTS " + TABLE_NO_NETWORK_PROCESS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + MAIL_COLUMNS
                    + ", UNIQUE (nas_id, account_id, folder_name, mail_id, zone_type))",
            "CREATE TABLE IF NOT EXISTS " + TABLE_SYNC_BATCH + " (batch_key TEXT NOT NULL, folder_name TEXT NOT NULL DEFAULT '', "
                    + "mail_id INTEGER NOT NULL DEFAULT 0, created_time INTEGER NOT NULL DEFAULT 0)",
            "CREATE INDEX IF NOT EXISTS mail_sync_batch_key ON " + TABLE_SYNC_BATCH + " (batch_key, folder_name, mail_id)",
    };

    /** The columns of a listed mail, as the list and search readers use them. */
    private static final String[] MAIL_LIST_COLUMNS = {"_id", "account_id", "nas_id", "mail_id", "folder_name",
            "mail_subject", "mail_from", "mail_to", "mail_cc", "mail_bcc", "mail_reply_to", "mail_timestamp",
            "mail_encoding", "mail_charset", "mail_content_type", "is_seen", "is_flagged", "has_attachment",
            "is_delete", "mail_status", "zone_type", "mail_content_path"};

    public QCL_QMailCacheDatabaseManager(Context context) {
        super(context);
    }

    @Override
    protected String[] getCreateTableStatements() {
        return CREATE;
    }

    /** A WHERE clause built from conditions with bound values. */
    private static class Where {
        private final StringBuilder mSql = new StringBuilder();
        private final ArrayList<String> mArgs = new ArrayList<String>();

        Where add(String condition, Object... args) {
            if (mSql.length() > 0) {
                mSql.append(" AND ");
            }
            mSql.append('(').append(condition).append(')');
            for (Object a : args) {
                mArgs.add(String.valueOf(a));
            }
            return this;
        }

        Where nas(String nasId) {
            return nasId == null || nasId.isEmpty() ? this : add("nas_id = ?", nasId);
        }

        Where account(long accountId) {
            return accountId <= 0 ? this : add("account_id = ?", accountId);
        }

        Where folder(String folderName) {
            return folderName == null || folderName.isEmpty() ? this : add("folder_name = ?", folderName);
        }

        Where zone(int zoneType) {
            return zoneType < 0 ? this : add("zone_type = ?", zoneType);
        }

        Where mail(long mailId) {
            return mailId <= 0 ? this : add("mail_id = ?", mailId);
        }

        /** Appends a condition the caller wrote as SQL (" and (...)"), or nothing when it is empty. */
        String sqlWith(String rawCondition) {
            String sql = sql();
            if (rawCondition == null || rawCondition.trim().isEmpty()) {
                return sql;
            }
            return (sql == null ? "1" : sql) + " " + rawCondition;
        }

        String sql() {
            return mSql.length() == 0 ? null : mSql.toString();
        }

        String[] args() {
            return mArgs.isEmpty() ? null : mArgs.toArray(new String[0]);
        }
    }

    private static String orderOf(String order) {
        return order != null && order.trim().equalsIgnoreCase("DESC") ? " DESC" : " ASC";
    }

    private static String limitOf(int start, int limit) {
        if (limit < 0 && start <= 0) {
            return null;
        }
        return Math.max(start, 0) + "," + (limit < 0 ? Integer.MAX_VALUE : limit);
    }

    /** Deletes the body files of the mails a condition selects. */
    private void deleteContentFiles(SQLiteDatabase db, String where, String[] args) {
        Cursor c = db.query(TABLE_MAIL, new String[]{"mail_content_path"},
                (where == null ? "1" : where) + " AND mail_content_path IS NOT NULL AND mail_content_path != ''",
                args, null, null, null);
        try {
            while (c.moveToNext()) {
                File f = new File(c.getString(0));
                if (f.isFile()) {
                    f.delete();
                }
            }
        } finally {
            c.close();
        }
    }

    /** Deletes the mails a condition selects, with their attachment rows and body files. */
    private int deleteMails(String where, String[] args) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            deleteContentFiles(db, where, args);
            // Unqualified columns of the condition resolve to the mail row of the subquery.
            db.execSQL("DELETE FROM " + TABLE_ATTACHMENT + " WHERE EXISTS (SELECT 1 FROM " + TABLE_MAIL + " WHERE "
                    + TABLE_MAIL + ".nas_id = " + TABLE_ATTACHMENT + ".nas_id AND "
                    + TABLE_MAIL + ".account_id = " + TABLE_ATTACHMENT + ".account_id AND "
                    + TABLE_MAIL + ".folder_name = " + TABLE_ATTACHMENT + ".folder_name AND "
                    + TABLE_MAIL + ".mail_id = " + TABLE_ATTACHMENT + ".mail_id AND ("
                    + (where == null ? "1" : where) + "))", args == null ? new String[0] : args);
            int n = db.delete(TABLE_MAIL, where, args);
            db.setTransactionSuccessful();
            return n;
        } finally {
            db.endTransaction();
        }
    }

    // ------------------------------------------------------------------ accounts

    /** Adds or replaces one account row (keyed by nas_id and account_id). */
    public void insertMailAccounts(ContentValues values) {
        getWritableDatabase().insertWithOnConflict(TABLE_ACCOUNT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The accounts of a NAS, by account id. */
    public Cursor queryMailAccount(String nasId) {
        Where w = new Where().nas(nasId);
        return getReadableDatabase().query(TABLE_ACCOUNT, null, w.sql(), w.args(), null, null, "account_id ASC");
    }

    /** The accounts of a NAS (same rows as queryMailAccount). */
    public Cursor fetchAccounts(String nasId) {
        return queryMailAccount(nasId);
    }

    /** Deletes the account row of this id and name on the NAS. */
    public void deleteMailAccount(int accountId, String accountName, String nasId) {
        Where w = new Where().add("nas_id = ?", nasId == null ? "" : nasId).add("account_id = ?", accountId);
        if (accountName != null) {
            w.add("account_name = ?", accountName);
        }
        getWritableDatabase().delete(TABLE_ACCOUNT, w.sql(), w.args());
    }

    /** Deletes the folder rows of one account of the NAS. */
    public void delteMailFolderByAccount(int accountId, String nasId) {
        Where w = new Where().add("nas_id = ?", nasId == null ? "" : nasId).add("account_id = ?", accountId);
        getWritableDatabase().delete(TABLE_FOLDER, w.sql(), w.args());
    }

    /** Deletes every account row. */
    public void clearMailAccounts() {
        getWritableDatabase().delete(TABLE_ACCOUNT, null, null);
    }

    /** Deletes the folder rows of an account id. */
    public void clearMailAccountFolder(int accountId) {
        getWritableDatabase().delete(TABLE_FOLDER, "account_id = ?", new String[]{String.valueOf(accountId)});
    }

    // ------------------------------------------------------------------ folders

    /** Adds or replaces folder rows (keyed by nas_id, account_id, folder_name and zone_type). */
    public void insertMailAccountFolders(ContentValues[] values) {
        if (values == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                if (cv != null) {
                    db.insertWithOnConflict(TABLE_FOLDER, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The folders of a NAS (one account, or all with accountId -1) in a zone, grouped by account. */
    public Cursor queryMailFolder(String nasId, int accountId, int zoneType) {
        Where w = new Where().nas(nasId).account(accountId).zone(zoneType);
        return getReadableDatabase().query(TABLE_FOLDER, null, w.sql(), w.args(), null, null, "account_id ASC, _id ASC");
    }

    /** The folders of one account in a zone. */
    public Cursor fetchAccountFolders(String nasId, int accountId, int zoneType) {
        return queryMailFolder(nasId, accountId, zoneType);
    }

    /** Deletes a folder row; with withMails also its mails (rows, attachments, body files). */
    public void deleteMailFolder(int accountId, String folderName, String nasId, int zoneType, boolean withMails) {
        Where w = new Where().add("nas_id = ?", nasId == null ? "" : nasId).add("account_id = ?", accountId)
                .add("folder_name = ?", folderName == null ? "" : folderName).zone(zoneType);
        getWritableDatabase().delete(TABLE_FOLDER, w.sql(), w.args());
        if (withMails) {
            deleteMails(w.sql(), w.args());
        }
    }

    /** Sets folder_item_count of the folder the values name (account_id, nas_id, folder_name, zone_type). */
    public void updateMailFolderItems(ContentValues values) {
        ContentValues cv = new ContentValues();
        cv.put("folder_item_count", values.getAsInteger("folder_item_count"));
        Where w = new Where().add("nas_id = ?", values.getAsString("nas_id"))
                .add("account_id = ?", values.getAsString("account_id"))
                .add("folder_name = ?", values.getAsString("folder_name"))
                .add("zone_type = ?", values.getAsString("zone_type"));
        getWritableDatabase().update(TABLE_FOLDER, cv, w.sql(), w.args());
    }

    /** The number of mails the server last reported for a folder, 0 when the folder is unknown. */
    public int queryMailFolderItems(String nasId, int accountId, String folderName, int zoneType) {
        Where w = new Where().nas(nasId).account(accountId).add("folder_name = ?", folderName == null ? "" : folderName)
                .zone(zoneType);
        Cursor c = getReadableDatabase().query(TABLE_FOLDER, new String[]{"folder_item_count"}, w.sql(), w.args(),
                null, null, null, "1");
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    // ------------------------------------------------------------------ mails

    private static Where mailKey(ContentValues cv) {
        return new Where().add("nas_id = ?", cv.getAsString("nas_id"))
                .add("account_id = ?", cv.getAsString("account_id"))
                .add("folder_name = ?", cv.getAsString("folder_name"))
                .add("mail_id = ?", cv.getAsString("mail_id"))
                .add("zone_type = ?", cv.containsKey("zone_type") ? cv.getAsString("zone_type") : "0");
    }

    /**
     * Adds or updates mail rows (keyed by nas, account, folder, mail id and zone); a known mail
     * keeps its downloaded body. Returns the key of this set of mails, which
     * deleteMailItemNotOnServer takes to spare them, or null when nothing could be written.
     */
    public String insertMailList(ArrayList<ContentValues> values) {
        if (values == null) {
            return null;
        }
        String key = "batch_" + UUID.randomUUID().toString().replace("-", "");
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_SYNC_BATCH, "created_time < ?", new String[]{String.valueOf(now - SYNC_BATCH_LIFETIME_MS)});
            for (ContentValues cv : values) {
                if (cv == null) {
                    continue;
                }
                Where w = mailKey(cv);
                if (db.update(TABLE_MAIL, cv, w.sql(), w.args()) == 0) {
                    db.insert(TABLE_MAIL, null, cv);
                }
                ContentValues b = new ContentValues();
                b.put("batch_key", key);
                b.put("folder_name", cv.getAsString("folder_name"));
                b.put("mail_id", cv.getAsLong("mail_id"));
                b.put("created_time", now);
                db.insert(TABLE_SYNC_BATCH, null, b);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DebugLog.log(e);
            key = null;
        } finally {
            db.endTransaction();
        }
        return key;
    }

    private Cursor fetchMailRows(Where w, String rawCondition, String orderBy, int start, int limit) {
        w.add("mail_status != 0");
        return getReadableDatabase().query(TABLE_MAIL, MAIL_LIST_COLUMNS, w.sqlWith(rawCondition), w.args(),
                null, null, orderBy, limitOf(start, limit));
    }

    /** Listed mails of a folder and zone, newest first; limit -1 means all from start on. */
    public Cursor fetchMails(String nasId, int accountId, String folderName, int zoneType, int start, int limit) {
        Where w = new Where().nas(nasId).account(accountId).folder(folderName).zone(zoneType);
        return fetchMailRows(w, null, "mail_timestamp DESC, mail_id DESC", start, limit);
    }

    /** Listed mails ordered by time in the given order (" ASC" or " DESC"). */
    public Cursor fetchMails(String nasId, int accountId, String folderName, int zoneType, String order, int start, int limit) {
        Where w = new Where().nas(nasId).account(accountId).folder(folderName).zone(zoneType);
        return fetchMailRows(w, null, "mail_timestamp" + orderOf(order), start, limit);
    }

    /** Parses a list of quoted names ('A','B''s') back into the names. */
    private static List<String> parseQuotedList(String quoted) {
        ArrayList<String> names = new ArrayList<String>();
        if (quoted == null) {
            return names;
        }
        int i = 0;
        int n = quoted.length();
        while (i < n) {
            char ch = quoted.charAt(i);
            if (ch != '\'') {
                i++;
                continue;
            }
            StringBuilder sb = new StringBuilder();
            i++;
            while (i < n) {
                char c = quoted.charAt(i);
                if (c == '\'') {
                    if (i + 1 < n && quoted.charAt(i + 1) == '\'') {
                        sb.append('\'');
                        i += 2;
                        continue;
                    }
                    i++;
                    break;
                }
                sb.append(c);
                i++;
            }
            names.add(sb.toString());
        }
        return names;
    }

    /**
     * Cached search hits of an account, newest first.
     *
     * @param quotedFolders the folders to search as quoted names ("'INBOX','Sent'"), "" for all
     * @param filterType 0 all, 1 flagged, 2 unread, 3 with attachment
     * @param searchCondition the caller's SQL condition on the mail columns (" and (mail_from like ...)"), or ""
     * @param folderScope 0 every folder of the account, 1 the given folders, 2 the given folders and their subfolders
     * @param rowCount the most rows to return, 0 or less for all
     */
    public Cursor fetchSearchedMails(String nasId, int accountId, String quotedFolders, int filterType, String searchCondition,
                                     int folderScope, int rowCount, int zoneType) {
        Where w = new Where().nas(nasId).account(accountId).zone(zoneType);
        List<String> folders = parseQuotedList(quotedFolders);
        if (folderScope != 0 && !folders.isEmpty()) {
            StringBuilder in = new StringBuilder();
            ArrayList<Object> args = new ArrayList<Object>();
            for (String f : folders) {
                if (in.length() > 0) {
                    in.append(" OR ");
                }
                in.append("folder_name = ?");
                args.add(f);
                if (folderScope == 2) {
                    in.append(" OR folder_name LIKE ? ESCAPE '\\' OR folder_name LIKE ? ESCAPE '\\'");
                    String like = f.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                    args.add(like + "/%");
                    args.add(like + ".%");
                }
            }
            w.add(in.toString(), args.toArray());
        }
        addFilter(w, filterType);
        return fetchMailRows(w, searchCondition, "mail_timestamp DESC, mail_id DESC", 0, rowCount > 0 ? rowCount : -1);
    }

    private static void addFilter(Where w, int filterType) {
        if (filterType == 1) {
            w.add("is_flagged = 1");
        } else if (filterType == 2) {
            w.add("is_seen = 0");
        } else if (filterType == 3) {
            w.add("has_attachment = 1");
        }
    }

    private static long parseTime(String ts) {
        try {
            return Long.parseLong(ts.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Deletes the cached mails newer than timestamp (seconds) in a folder ("" for any) and zone,
     * restricted by the caller's SQL condition when it is not empty.
     */
    public void deleteMailItemAfterTimestamp(String timestamp, int zoneType, String folderName, String nasId, int accountId,
                                             String condition) {
        long ts = parseTime(timestamp);
        if (ts < 0) {
            return;
        }
        Where w = new Where().add("nas_id = ?", nasId == null ? "" : nasId).add("account_id = ?", accountId)
                .folder(folderName).zone(zoneType).add("mail_timestamp > ?", ts);
        deleteMails(w.sqlWith(condition), w.args());
    }

    /**
     * Deletes the cached mails whose time lies between the two timestamps (seconds, inclusive) but
     * that the set of insertMailList named cachedKey does not hold: the server no longer has them.
     */
    public void deleteMailItemNotOnServer(String cachedKey, String fromTimestamp, String toTimestamp, int zoneType,
                                          String folderName, String nasId, int accountId, String condition) {
        long a = parseTime(fromTimestamp);
        long b = parseTime(toTimestamp);
        if (cachedKey == null || a < 0 || b < 0) {
            return;
        }
        Where w = new Where().add("nas_id = ?", nasId == null ? "" : nasId).add("account_id = ?", accountId)
                .folder(folderName).zone(zoneType)
                .add("mail_timestamp >= ? AND mail_timestamp <= ?", Math.min(a, b), Math.max(a, b))
                .add("NOT EXISTS (SELECT 1 FROM " + TABLE_SYNC_BATCH + " s WHERE s.batch_key = ? AND s.folder_name = "
                        + TABLE_MAIL + ".folder_name AND s.mail_id = " + TABLE_MAIL + ".mail_id)", cachedKey);
        deleteMails(w.sqlWith(condition), w.args());
    }

    /** Deletes every cached mail of a folder (zone -1 for all zones). */
    public void deleteMailItemByFolder(int accountId, String folderName, String nasId, int zoneType) {
        Where w = new Where().add("nas_id = ?", nasId == null ? "" : nasId).add("account_id = ?", accountId)
                .add("folder_name = ?", folderName == null ? "" : folderName).zone(zoneType);
        deleteMails(w.sql(), w.args());
    }

    private static Where oneMail(long mailId, int accountId, String folderName, String nasId, int zoneType) {
        return new Where().add("nas_id = ?", nasId == null ? "" : nasId).add("account_id = ?", accountId)
                .add("folder_name = ?", folderName == null ? "" : folderName).add("mail_id = ?", mailId)
                .add("zone_type = ?", zoneType);
    }

    /** Deletes one cached mail with its attachments and body. */
    public void deleteMailItem(long mailId, int accountId, String folderName, String nasId, int zoneType) {
        Where w = oneMail(mailId, accountId, folderName, nasId, zoneType);
        deleteMails(w.sql(), w.args());
    }

    /**
     * Changes columns of one cached mail (is_seen, is_flagged, is_delete, folder_name,
     * mail_content_path...). A move onto a mail the target folder already holds replaces it.
     */
    public void updateMailItem(ContentValues values, long mailId, int accountId, String folderName, String nasId, int zoneType) {
        if (values == null || values.size() == 0) {
            return;
        }
        Where w = oneMail(mailId, accountId, folderName, nasId, zoneType);
        getWritableDatabase().updateWithOnConflict(TABLE_MAIL, values, w.sql(), w.args(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ------------------------------------------------------------------ mail bodies

    /**
     * Records the path of a downloaded body (values: account_id, nas_id, mail_id, folder_name,
     * mail_content_path, zone_type) on its mail. A mail not in the list yet gets a row that holds
     * only the path (mail_status 0), which the mail list does not show until the mail is listed.
     */
    public void insertMailContent(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        Where w = mailKey(values);
        ContentValues cv = new ContentValues();
        cv.put("mail_content_path", values.getAsString("mail_content_path"));
        db.beginTransaction();
        try {
            if (db.update(TABLE_MAIL, cv, w.sql(), w.args()) == 0) {
                ContentValues row = new ContentValues(values);
                row.put("mail_status", 0);
                db.insert(TABLE_MAIL, null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The body path (null when not downloaded) and timestamp of one cached mail, any zone. */
    public Cursor fetchMailContent(String nasId, long accountId, String folderName, long mailId) {
        Where w = new Where().add("nas_id = ?", nasId == null ? "" : nasId).add("account_id = ?", accountId)
                .add("folder_name = ?", folderName == null ? "" : folderName).add("mail_id = ?", mailId);
        return getReadableDatabase().query(TABLE_MAIL, new String[]{"mail_id", "folder_name", "zone_type",
                "mail_content_path", "mail_timestamp"}, w.sql(), w.args(), null, null, "mail_status DESC", "1");
    }

    /** The downloaded bodies, ordered by mail time (" ASC" oldest first). */
    public Cursor fetchMailContent(String nasId, long accountId, String folderName, long mailId, String order) {
        Where w = new Where().nas(nasId).account(accountId).folder(folderName).mail(mailId)
                .add("mail_content_path IS NOT NULL AND mail_content_path != ''");
        return getReadableDatabase().query(TABLE_MAIL, new String[]{"nas_id", "account_id", "folder_name", "mail_id",
                "mail_content_path", "mail_timestamp"}, w.sql(), w.args(), null, null, "mail_timestamp" + orderOf(order));
    }

    /** The downloaded bodies of one NAS. */
    public Cursor fetchAllMailContentByServer(String nasId) {
        return getReadableDatabase().query(TABLE_MAIL, new String[]{"mail_id", "mail_content_path"},
                "nas_id = ? AND mail_content_path IS NOT NULL AND mail_content_path != ''",
                new String[]{nasId == null ? "" : nasId}, null, null, null);
    }

    /** Deletes everything cached for one NAS: accounts, folders, mails, attachments, offline queue. */
    public void clearCache(String nasId) {
        String[] args = {nasId == null ? "" : nasId};
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_ATTACHMENT, "nas_id = ?", args);
            db.delete(TABLE_MAIL, "nas_id = ?", args);
            db.delete(TABLE_NO_NETWORK_PROCESS, "nas_id = ?", args);
            db.delete(TABLE_FOLDER, "nas_id = ?", args);
            db.delete(TABLE_ACCOUNT, "nas_id = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ------------------------------------------------------------------ clean-up by sync days

    /** Mail time (seconds) of a cut-off given in milliseconds. */
    private static long toSeconds(long timestampMs) {
        return timestampMs / 1000L;
    }

    /** Body paths of the mails older than the cut-off (ms, as CommonUtils.getSyncTimeStamp gives it). */
    public Cursor queryMailsContentsPathBySyncTimeStamp(long timestampMs) {
        return getReadableDatabase().query(TABLE_MAIL, new String[]{"mail_id", "mail_content_path"},
                "mail_timestamp < ? AND mail_content_path IS NOT NULL AND mail_content_path != ''",
                new String[]{String.valueOf(toSeconds(timestampMs))}, null, null, null);
    }

    /** Ids of the mails with attachments older than the cut-off (ms). */
    public Cursor queryMailsHasAttachmentBySyncTimeStamp(long timestampMs) {
        return getReadableDatabase().query(TABLE_MAIL, new String[]{"mail_id", "nas_id", "account_id", "folder_name"},
                "has_attachment = 1 AND mail_timestamp < ?", new String[]{String.valueOf(toSeconds(timestampMs))},
                null, null, null);
    }

    /** Deletes the cached attachment rows of one mail (nas, account, folder and mail id). */
    public void clearMailAttachments(String nasId, String accountId, String folderName, long mailId) {
        getWritableDatabase().delete(TABLE_ATTACHMENT, "nas_id = ? AND account_id = ? AND folder_name = ? AND mail_id = ?",
                new String[]{nasId, accountId, folderName, String.valueOf(mailId)});
    }

    /** Deletes the mails older than the cut-off (ms), with their attachments and bodies. */
    public void deleteEmailRecordsBySyncDays(long timestampMs) {
        deleteMails("mail_timestamp < ?", new String[]{String.valueOf(toSeconds(timestampMs))});
    }

    // ------------------------------------------------------------------ attachments

    /** Adds or updates attachment rows (keyed by nas, account, folder, mail id and attachment id). */
    public void insertMailAttachments(ContentValues[] values) {
        if (values == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                if (cv == null) {
                    continue;
                }
                Where w = new Where().add("nas_id = ?", cv.getAsString("nas_id"))
                        .add("account_id = ?", cv.getAsString("account_id"))
                        .add("folder_name = ?", cv.getAsString("folder_name"))
                        .add("mail_id = ?", cv.getAsString("mail_id"))
                        .add("attachment_id = ?", cv.getAsString("attachment_id"));
                if (db.update(TABLE_ATTACHMENT, cv, w.sql(), w.args()) == 0) {
                    db.insert(TABLE_ATTACHMENT, null, cv);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The cached attachments of one mail, by attachment id. */
    public Cursor fetchMailAttachments(String nasId, long accountId, String folderName, long mailId) {
        Where w = new Where().add("nas_id = ?", nasId == null ? "" : nasId).add("account_id = ?", accountId)
                .add("folder_name = ?", folderName == null ? "" : folderName).add("mail_id = ?", mailId);
        return getReadableDatabase().query(TABLE_ATTACHMENT, null, w.sql(), w.args(), null, null, "attachment_id ASC");
    }

    // ------------------------------------------------------------------ offline queue

    /** Queues (or re-queues) the offline state change of one mail. */
    public void insertNoNetworkProcessItem(ContentValues values, long mailId, int accountId, String folderName, String nasId,
                                           int zoneType) {
        Where w = oneMail(mailId, accountId, folderName, nasId, zoneType);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_NO_NETWORK_PROCESS, w.sql(), w.args());
            db.insert(TABLE_NO_NETWORK_PROCESS, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The queued changes of a folder, oldest first, from row start on; status -1 returns them
     * whatever their mail_status.
     */
    public Cursor fetchNoNetworkProcessList(String nasId, int accountId, String folderName, int start, int status) {
        Where w = new Where().nas(nasId).account(accountId).folder(folderName);
        if (status != -1) {
            w.add("mail_status = ?", status);
        }
        return getReadableDatabase().query(TABLE_NO_NETWORK_PROCESS, null, w.sql(), w.args(), null, null, "_id ASC",
                limitOf(start, -1));
    }

    /** Removes one mail from the offline queue. */
    public void deleteNoNetworkProcessItem(long mailId, int accountId, String folderName, String nasId, int zoneType) {
        Where w = oneMail(mailId, accountId, folderName, nasId, zoneType);
        getWritableDatabase().delete(TABLE_NO_NETWORK_PROCESS, w.sql(), w.args());
    }
}
