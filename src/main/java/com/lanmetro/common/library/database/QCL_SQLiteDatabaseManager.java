package com.lanmetro.common.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.debugtools.DebugLog;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Base of the app's SQLite databases. Managers are created freely (per call, per thread), so all
 * managers of one database file share one open connection: SQLite serialises the work on it, and
 * close() of a manager leaves it open for the others. Each manager creates its own tables (with
 * IF NOT EXISTS) the first time it is used on a file.
 */
public abstract class QCL_SQLiteDatabaseManager {

    /** Version of the default database. */
    public static final int DATABASE_VERSION = 4;

    private static final HashMap<String, SharedHelper> sHelpers = new HashMap<String, SharedHelper>();

    private final SharedHelper mHelper;

    protected QCL_SQLiteDatabaseManager(Context context) {
        this(context, getDefaultDatabaseName(context), null, DATABASE_VERSION);
    }

    protected QCL_SQLiteDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String key = appContext.getDatabasePath(name).getAbsolutePath();
        synchronized (sHelpers) {
            SharedHelper helper = sHelpers.get(key);
            if (helper == null) {
                helper = new SharedHelper(appContext, name, factory, version);
                sHelpers.put(key, helper);
            }
            mHelper = helper;
        }
    }

    /**
     * The file name of the app's database: the last part of the package name plus "_db" (for
     * example "qmail_db").
     */
    public static String getDefaultDatabaseName(Context context) {
        String pkg = context.getPackageName();
        return pkg.substring(pkg.lastIndexOf('.') + 1) + "_db";
    }

    /** The CREATE TABLE IF NOT EXISTS (and CREATE INDEX IF NOT EXISTS) statements of this manager. */
    protected abstract String[] getCreateTableStatements();

    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        mHelper.ensureTables(db, getClass().getName(), getCreateTableStatements());
        return db;
    }

    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    /** Releases this manager. The shared connection stays open for the other managers. */
    public void close() {
    }

    private static class SharedHelper extends SQLiteOpenHelper {
        private final HashSet<String> mEnsured = new HashSet<String>();
        /** The connection the tables were checked on; a reopened file is checked again. */
        private SQLiteDatabase mEnsuredDb = null;

        SharedHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables are created by each manager in ensureTables.
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every table is created with IF NOT EXISTS, so an older file only gains what it misses.
            synchronized (mEnsured) {
                mEnsured.clear();
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        void ensureTables(SQLiteDatabase db, String owner, String[] statements) {
            synchronized (mEnsured) {
                if (db != mEnsuredDb) {
                    mEnsured.clear();
                    mEnsuredDb = db;
                }
                if (mEnsured.contains(owner)) {
                    return;
                }
                db.beginTransaction();
                try {
                    for (String sql : statements) {
                        db.execSQL(sql);
                    }
                    db.setTransactionSuccessful();
                    mEnsured.add(owner);
                } catch (RuntimeException e) {
                    DebugLog.log(e);
                    throw e;
                } finally {
                    db.endTransaction();
                }
            }
        }
    }
}
