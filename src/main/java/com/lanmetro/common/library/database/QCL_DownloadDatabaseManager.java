package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The download tasks, one row per file: the server it comes from (with its address and account,
 * so a task can run again after a restart), source and target paths, status and policies.
 */
public class QCL_DownloadDatabaseManager extends QCL_SQLiteDatabaseManager {

    public static final String TABLE_DOWNLOAD = "download_task";

    private static final String[] CREATE = {
            "CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "server_id TEXT, server_name TEXT, server_host TEXT, server_local_ip TEXT, server_ddns TEXT, "
                    + "server_external_ip TEXT, server_port TEXT, ssl_login TEXT, user_name TEXT, password TEXT, "
                    + "file_size TEXT, source_file_name TEXT, destination_file_name TEXT, from_path TEXT, to_path TEXT, "
                    + "task_status TEXT, task_action TEXT, content_type TEXT, insert_time TEXT, modify_time TEXT, "
                    + "complete_time TEXT, network_policy TEXT, overwrite_policy TEXT, link_id TEXT)",
    };

    public QCL_DownloadDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    protected String[] getCreateTableStatements() {
        return CREATE;
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public long insert(ContentValues values) {
        return getWritableDatabase().insert(TABLE_DOWNLOAD, null, values);
    }

    /** Updates the rows of this server and file name; complete_time is written only with addCompleteTime. */
    public int update(ContentValues values, String serverId, String fileName, boolean addCompleteTime) {
        ContentValues cv = new ContentValues(values);
        if (!addCompleteTime) {
            cv.remove("complete_time");
        }
        return getWritableDatabase().update(TABLE_DOWNLOAD, cv, "server_id = ? AND source_file_name = ?",
                new String[]{emptyIfNull(serverId), emptyIfNull(fileName)});
    }

    /** The number of rows of this server and file name. */
    public int getCount(String serverId, String fileName) {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_DOWNLOAD
                + " WHERE server_id = ? AND source_file_name = ?", new String[]{emptyIfNull(serverId), emptyIfNull(fileName)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Every task, in the order they were added. */
    public Cursor queryAll() {
        return getReadableDatabase().query(TABLE_DOWNLOAD, null, null, null, null, null, "_id ASC");
    }

    /** Deletes the tasks of one server. */
    public int delete(String serverId) {
        return getWritableDatabase().delete(TABLE_DOWNLOAD, "server_id = ?", new String[]{emptyIfNull(serverId)});
    }

    /** Deletes the task of one file: server, source path and name. */
    public int delete(String serverId, String fromPath, String fileName) {
        return getWritableDatabase().delete(TABLE_DOWNLOAD, "server_id = ? AND from_path = ? AND source_file_name = ?",
                new String[]{emptyIfNull(serverId), emptyIfNull(fromPath), emptyIfNull(fileName)});
    }

    public int deleteAll() {
        return getWritableDatabase().delete(TABLE_DOWNLOAD, null, null);
    }
}
