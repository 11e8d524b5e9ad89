package com.lanmetro.common.library.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The cloud accounts (QID) signed in on this device, one row each (tokens, profile, sign-in site,
 * avatar link), and the cloud devices stored per account.
 */
public class QCL_QidInfoDatabaseManager extends QCL_SQLiteDatabaseManager {

    public static final String TABLE_QID_INFO = "qid_info";
    public static final String TABLE_CLOUD_DEVICE = "cloud_device";

    private static final String[] CREATE = {
            "CREATE TABLE IF NOT EXISTS " + TABLE_QID_INFO + " (qid TEXT PRIMARY KEY, access_token TEXT DEFAULT '', "
                    + "refresh_token TEXT DEFAULT '', display_name TEXT DEFAULT '', email TEXT DEFAULT '', "
                    + "site TEXT DEFAULT '', avatar_url TEXT DEFAULT '')",
            "CREATE TABLE IF NOT EXISTS " + TABLE_CLOUD_DEVICE + " (qid TEXT NOT NULL, device_id TEXT, device_name TEXT, "
                    + "device_type TEXT, model_name TEXT, firmware_version TEXT, organization_id TEXT, belong_type INTEGER)",
    };

    public QCL_QidInfoDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    protected String[] getCreateTableStatements() {
        return CREATE;
    }

    /** Every signed-in account, in the order they were stored. */
    public Cursor query() {
        return getReadableDatabase().query(TABLE_QID_INFO, null, null, null, null, null, "rowid");
    }

    /** The row of one account (none when it is not signed in). */
    public Cursor query(String qid) {
        return getReadableDatabase().query(TABLE_QID_INFO, null, "qid = ?", new String[]{qid == null ? "" : qid},
                null, null, null);
    }
}
