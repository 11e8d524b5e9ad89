/*
 * Static helpers that keep cloud account data on the device through QCL_QidInfoDatabaseManager.
 * Each method opens its own database helper with openDB, runs one query or write, and closes the
 * helper in its finally block, so no connection is shared between calls and callers need no setup.
 * Failures are logged with DebugLog and come back as an empty list or map, "" or false instead of
 * an exception. Account rows and device rows are both keyed by qid, but deleting an account leaves
 * its device rows until deleteCloudDeviceListFromDB is called.
 */
package com.lanmetro.common.library.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cloud account (QID) data kept on the device: one row per signed-in account in the QID database
 * ("qmail_db": tokens, display name, e-mail, sign-in site, avatar link), the cloud devices stored per account,
 * and the accounts' avatar pictures (files/qid_icon/&lt;qid&gt;.png).
 */
public class QCL_CloudUtil {

    /**
     * Every openDB call passes this name and version, so all methods work on the same database
     * file.
     */
    private static final String DB_NAME = "qmail_db";
    private static final int DB_VERSION = 4;
    private static final String ICON_FOLDER = "qid_icon";

    /** "a,b,c" */
    public static String converDataListToString(ArrayList<String> list) {
        // A null list gives "" rather than "null"; an empty list also gives "" through join.
        if (list == null) {
            return "";
        }
        return TextUtils.join(",", list);
    }

    /**
     * A new helper on each call; the caller owns it and must close it, as every method here does
     * in finally.
     */
    private static QCL_QidInfoDatabaseManager openDB(Context context) {
        return new QCL_QidInfoDatabaseManager(context, DB_NAME, null, DB_VERSION);
    }

    /** The signed-in accounts, in the order they were stored. */
    public static ArrayList<String> getQidListFromDB(Context context) {
        ArrayList<String> list = new ArrayList<>();
        if (context == null) {
            return list;
        }
        QCL_QidInfoDatabaseManager db = openDB(context);
        Cursor cursor = null;
        try {
            // Ordering by rowid gives insertion order, and because saveQidInfoToDB updates an
            // existing row in place, a re-saved account keeps its first position.
            cursor = db.getReadableDatabase().query(QCL_QidInfoDatabaseManager.TABLE_QID_INFO, new String[]{"qid"},
                    null, null, null, null, "rowid");
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return list;
    }

    /** Stores (or updates) the account's tokens and profile; the avatar link stays as it was. */
    public static boolean saveQidInfoToDB(Context context, String qid, String accessToken, String refreshToken,
                                          String displayName, String email, String site) {
        // No row is written without a context or a non-empty qid.
        if (context == null || TextUtils.isEmpty(qid)) {
            return false;
        }
        ContentValues values = new ContentValues();
        // Nulls are stored as "", so getColumnOfQid returns "" for these fields rather than a
        // missing value.
        values.put("access_token", accessToken != null ? accessToken : "");
        values.put("refresh_token", refreshToken != null ? refreshToken : "");
        values.put("display_name", displayName != null ? displayName : "");
        values.put("email", email != null ? email : "");
        values.put("site", site != null ? site : "");
        QCL_QidInfoDatabaseManager db = openDB(context);
        try {
            SQLiteDatabase sql = db.getWritableDatabase();
            // Update comes first: if a row for the qid exists, the count is above 0 and the method
            // ends here, and because avatar_url is not in values, that column keeps its old value.
            if (sql.update(QCL_QidInfoDatabaseManager.TABLE_QID_INFO, values, "qid=?", new String[]{qid}) > 0) {
                return true;
            }
            // The qid is added only on the insert path, since the update matches it through the
            // where clause; insert returns -1 on failure, which gives false.
            values.put("qid", qid);
            return sql.insert(QCL_QidInfoDatabaseManager.TABLE_QID_INFO, null, values) != -1;
        } catch (Exception e) {
            DebugLog.log(e);
            return false;
        } finally {
            db.close();
        }
    }

    /**
     * The account's display name, or "" when not stored.
     */
    public static String getNickInfo(Context context, String qid) {
        return getColumnOfQid(context, qid, "display_name");
    }

    /** The sign-in site of the account (from its cloud "me" info), "" when not known. */
    public static String getSigninSiteByQid(Context context, String qid) {
        return getColumnOfQid(context, qid, "site");
    }

    /** Where the account's avatar picture can be downloaded, "" when none is known. */
    public static String getQIDAvatarLink(Context context, String qid) {
        return getColumnOfQid(context, qid, "avatar_url");
    }

    /** The local file of the account's avatar picture (it may not exist yet). */
    public static QCL_File getQIDIconPath(Context context, String qid) {
        // Returns null without a context or a non-empty qid, so callers must check the result
        // before use.
        if (context == null || TextUtils.isEmpty(qid)) {
            return null;
        }
        File dir = new File(context.getFilesDir(), ICON_FOLDER);
        // The folder is created here so the returned file can be written at once; the mkdirs
        // result is not checked.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Characters other than letters, digits, '.', '_', '@' and '-' become '_', so for example
        // "a b/c" maps to "a_b_c.png" and a qid never adds a path separator.
        return new QCL_File(context, new File(dir, qid.replaceAll("[^A-Za-z0-9._@-]", "_") + ".png").getAbsolutePath());
    }

    /** Removes the account's row and avatar picture. */
    public static void deleteQidInfoFromDB(Context context, String qid) {
        if (context == null || TextUtils.isEmpty(qid)) {
            return;
        }
        QCL_QidInfoDatabaseManager db = openDB(context);
        try {
            // Only the account row is deleted; the account's cloud device rows stay.
            db.getWritableDatabase().delete(QCL_QidInfoDatabaseManager.TABLE_QID_INFO, "qid=?", new String[]{qid});
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            db.close();
        }
        // The icon is deleted even if the database delete failed, because that exception is caught
        // above.
        QCL_File icon = getQIDIconPath(context, qid);
        if (icon != null && icon.exists()) {
            icon.delete();
        }
    }

    /** Replaces the cloud devices stored for the account with this list. */
    public static void saveCloudDeviceListToDB(Context context, String qid, ArrayList<CloudDeviceInfo> devices) {
        // Unlike the other methods, an empty qid passes this check; only null is refused.
        if (context == null || qid == null) {
            return;
        }
        QCL_QidInfoDatabaseManager db = openDB(context);
        SQLiteDatabase sql = null;
        try {
            sql = db.getWritableDatabase();
            // The delete and the inserts form one transaction: if anything throws before
            // setTransactionSuccessful, endTransaction rolls back and the old list stays.
            sql.beginTransaction();
            sql.delete(QCL_QidInfoDatabaseManager.TABLE_CLOUD_DEVICE, "qid=?", new String[]{qid});
            // A null list just clears the account's stored devices.
            if (devices != null) {
                for (CloudDeviceInfo device : devices) {
                    ContentValues values = new ContentValues();
                    values.put("qid", qid);
                    values.put("device_id", device.getDeviceId());
                    values.put("device_name", device.getDeviceName());
                    values.put("device_type", device.getDeviceType());
                    values.put("model_name", device.getModelName());
                    values.put("firmware_version", device.getFirmwareVersion());
                    values.put("organization_id", device.getOrganizationId());
                    values.put("belong_type", device.getBelongType());
                    // SQLiteDatabase.insert returns -1 instead of throwing, so a row that fails is
                    // skipped while the others are still committed.
                    sql.insert(QCL_QidInfoDatabaseManager.TABLE_CLOUD_DEVICE, null, values);
                }
            }
            sql.setTransactionSuccessful();
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            // If getWritableDatabase or beginTransaction threw, there is no transaction to end.
            if (sql != null && sql.inTransaction()) {
                sql.endTransaction();
            }
            db.close();
        }
    }

    /** The stored cloud devices of every account, by qid. */
    public static HashMap<String, ArrayList<CloudDeviceInfo>> getCloudDeviceListFromDB(Context context) {
        // Keyed by qid; each list keeps rowid order, so devices come back in the order they were
        // saved.
        HashMap<String, ArrayList<CloudDeviceInfo>> lists = new HashMap<>();
        if (context == null) {
            return lists;
        }
        QCL_QidInfoDatabaseManager db = openDB(context);
        Cursor cursor = null;
        try {
            cursor = db.getReadableDatabase().query(QCL_QidInfoDatabaseManager.TABLE_CLOUD_DEVICE,
                    new String[]{"qid", "device_id", "device_name", "device_type", "model_name", "firmware_version",
                            "organization_id", "belong_type"}, null, null, null, null, "rowid");
            while (cursor.moveToNext()) {
                CloudDeviceInfo device = new CloudDeviceInfo();
                // SQL NULL text columns become "", so callers never get null from these getters.
                device.setDeviceId(nonNull(cursor.getString(1)));
                device.setDeviceName(nonNull(cursor.getString(2)));
                device.setDeviceType(nonNull(cursor.getString(3)));
                device.setModelName(nonNull(cursor.getString(4)));
                device.setFirmwareVersion(nonNull(cursor.getString(5)));
                device.setOrganizationId(nonNull(cursor.getString(6)));
                device.setBelongType(cursor.getInt(7));
                // A row whose qid is NULL is grouped under the key "".
                String qid = nonNull(cursor.getString(0));
                ArrayList<CloudDeviceInfo> list = lists.get(qid);
                if (list == null) {
                    list = new ArrayList<>();
                    lists.put(qid, list);
                }
                list.add(device);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return lists;
    }

    /** Removes the cloud devices stored for the account. */
    public static void deleteCloudDeviceListFromDB(Context context, String qid) {
        if (context == null || qid == null) {
            return;
        }
        QCL_QidInfoDatabaseManager db = openDB(context);
        try {
            // Only device rows are removed; the account row and icon are untouched.
            db.getWritableDatabase().delete(QCL_QidInfoDatabaseManager.TABLE_CLOUD_DEVICE, "qid=?", new String[]{qid});
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            db.close();
        }
    }

    /**
     * Reads one column of the account's row. Returns "" when there is no context or qid, no row, a
     * SQL NULL, or an error. The column name goes straight into the projection, so callers pass
     * only fixed column names.
     */
    private static String getColumnOfQid(Context context, String qid, String column) {
        if (context == null || TextUtils.isEmpty(qid)) {
            return "";
        }
        QCL_QidInfoDatabaseManager db = openDB(context);
        Cursor cursor = null;
        try {
            cursor = db.getReadableDatabase().query(QCL_QidInfoDatabaseManager.TABLE_QID_INFO, new String[]{column},
                    "qid=?", new String[]{qid}, null, null, null);
            // isNull is checked so a NULL column gives "" rather than null.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return "";
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }
}
