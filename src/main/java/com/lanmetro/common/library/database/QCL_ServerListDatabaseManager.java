/*
 * Keeps the saved NAS servers in one SQLite table whose schema is built once from COLUMNS in a
 * static block and handed to the base class through getCreateTableStatements. toValues flattens a
 * QCL_Server into ContentValues for insert and update, and fromCursor rebuilds one from a row,
 * with str and num turning absent or NULL columns into "" or a per-column default. Rows are
 * addressed by unique_id, while the row id _id only orders getAllServers. cloud_access_permission
 * is left out of toValues and is read and written only through its own pair of methods, so a full
 * rewrite of a server keeps it.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * The saved NAS servers, one row per server keyed by its unique id. The password is kept only
 * while the server remembers it. The login state of a running login (addresses tried so far) is
 * not stored.
 */
public class QCL_ServerListDatabaseManager extends QCL_SQLiteDatabaseManager {

    /**
     * Table name, used by the CREATE statement built below and by every query, insert, update and
     * delete here.
     */
    public static final String TABLE_SERVER = "server_list";

    /**
     * Each entry is {column name, SQL type}, and the order here is the column order of the created
     * table. Only unique_id is NOT NULL UNIQUE, so a second row with the same unique id cannot be
     * inserted. The CREATE statement uses IF NOT EXISTS, so it leaves an existing table as it is,
     * and a column added here exists only in newly created tables. str and num cover that case by
     * returning their defaults when a column is absent from the cursor.
     */
    private static final String[][] COLUMNS = {
            {"unique_id", "TEXT NOT NULL UNIQUE"}, {"id", "TEXT"}, {"name", "TEXT"}, {"host", "TEXT"},
            {"username", "TEXT"}, {"password", "TEXT"}, {"remember_password", "TEXT"}, {"port", "TEXT"},
            {"ssl", "TEXT"}, {"qtoken", "TEXT"}, {"cloud_qid", "TEXT"}, {"cuid", "TEXT"}, {"nas_uid", "TEXT"},
            {"mac0", "TEXT"}, {"fw_version", "TEXT"}, {"model_name", "TEXT"}, {"display_model_name", "TEXT"},
            {"device_name", "TEXT"}, {"device_id", "TEXT"}, {"vlink_id", "TEXT"}, {"mapped_local_port", "INTEGER"},
            {"login_refresh", "TEXT"}, {"modified_time", "TEXT"}, {"use_auto_port", "INTEGER"},
            {"user_input_internal_port", "TEXT"}, {"user_input_external_port", "TEXT"},
            {"host_use_input_port_mode", "INTEGER"}, {"system_port", "TEXT"}, {"system_ssl_port", "TEXT"},
            {"web_port", "TEXT"}, {"web_ssl_port", "TEXT"}, {"internal_http_port", "INTEGER"},
            {"internal_https_port", "INTEGER"}, {"external_http_port", "INTEGER"}, {"external_https_port", "INTEGER"},
            {"try_default_port", "INTEGER"}, {"local_ip", "TEXT"}, {"ddns", "TEXT"}, {"external_ip", "TEXT"},
            {"mycloudnas", "TEXT"}, {"host_type", "INTEGER"}, {"last_connect_addr", "TEXT"},
            {"last_connect_port", "TEXT"}, {"last_connect_type", "INTEGER"}, {"remember_login_first_priority", "INTEGER"},
            {"same_nas_confirm_success", "INTEGER"}, {"ssl_certificate_pass", "INTEGER"}, {"has_ssl_login_pass", "INTEGER"},
            {"cloud_device_belong_type", "INTEGER"}, {"oauth_access_token", "TEXT"}, {"oauth_refresh_token", "TEXT"},
            {"oauth_token_type", "TEXT"}, {"enable_auto_upload", "INTEGER"}, {"photo_auto_upload_path", "TEXT"},
            {"music_station_app_version", "TEXT"}, {"pair_id", "TEXT"}, {"pair_status", "INTEGER"},
            {"unpair_status", "INTEGER"}, {"cloud_access_permission", "INTEGER DEFAULT 0"},
    };

    /**
     * Filled in the same loop that builds the schema, so it always matches COLUMNS. It does not
     * contain _id, and getColumnValueByUniqueId checks against it before a caller's column name is
     * put into a query.
     */
    private static final HashSet<String> COLUMN_NAMES = new HashSet<String>();
    /**
     * A one-element array, because the base class takes the create statements as an array.
     */
    private static final String[] CREATE;

    static {
        // For example, the loop turns the first two entries into "CREATE TABLE IF NOT EXISTS
        // server_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, unique_id TEXT NOT NULL UNIQUE, id
        // TEXT, ..." and then closes the parenthesis.
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + TABLE_SERVER + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String[] col : COLUMNS) {
            sb.append(", ").append(col[0]).append(' ').append(col[1]);
            COLUMN_NAMES.add(col[0]);
        }
        sb.append(')');
        CREATE = new String[]{sb.toString()};
    }

    public QCL_ServerListDatabaseManager(Context context) {
        super(context);
    }

    /**
     * Returns the same shared array on every call.
     */
    @Override
    protected String[] getCreateTableStatements() {
        return CREATE;
    }

    /**
     * Puts every column except unique_id and cloud_access_permission. insertServer adds unique_id
     * itself, and updateServer leaves both columns unchanged in the row. Boolean getters are
     * stored as 1 or 0.
     */
    private static ContentValues toValues(QCL_Server s) {
        ContentValues v = new ContentValues();
        v.put("id", s.getID());
        v.put("name", s.getName());
        v.put("host", s.getHost());
        v.put("username", s.getUsername());
        // The password is blanked only when the remember flag is exactly "0". For example, flag
        // "0" with password "abc" stores "". Any other flag, including "" or null, stores the
        // password as given.
        v.put("password", "0".equals(s.getDoRememberPassword()) ? "" : s.getPassword());
        v.put("remember_password", s.getDoRememberPassword());
        v.put("port", s.getPort());
        v.put("ssl", s.getSSL());
        v.put("qtoken", s.getQtoken());
        v.put("cloud_qid", s.getQid());
        v.put("cuid", s.getCuid());
        v.put("nas_uid", s.getNASUid());
        v.put("mac0", s.getMAC0());
        v.put("fw_version", s.getFWversion());
        v.put("model_name", s.getModelName());
        v.put("display_model_name", s.getDisplayModelName());
        v.put("device_name", s.getDeviceName());
        v.put("device_id", s.getDeviceId());
        v.put("vlink_id", s.getVlinkId());
        v.put("mapped_local_port", s.getMappedLocalPort());
        v.put("login_refresh", s.getLoginRefresh());
        v.put("modified_time", s.getModifiedTime());
        v.put("use_auto_port", s.isUseAutoPort() ? 1 : 0);
        v.put("user_input_internal_port", s.getUserInputInternalPort());
        v.put("user_input_external_port", s.getUserInputExternalPort());
        v.put("host_use_input_port_mode", s.getHostUseInputPortMode());
        v.put("system_port", s.getSystemPort());
        v.put("system_ssl_port", s.getSystemSSLPort());
        v.put("web_port", s.getWebPort());
        v.put("web_ssl_port", s.getWebSSLPort());
        v.put("internal_http_port", s.getInternalHttpPort());
        v.put("internal_https_port", s.getInternalHttpsPort());
        v.put("external_http_port", s.getExternalHttpPort());
        v.put("external_https_port", s.getExternalHttpsPort());
        v.put("try_default_port", s.getTryDefaultPort() ? 1 : 0);
        v.put("local_ip", s.getLocalIPstring());
        // Joins the DDNS names with commas, so ["a", "b"] is stored as "a,b". fromCursor hands
        // this joined text to setServerInfo as it is.
        v.put("ddns", TextUtils.join(",", s.getDdnsList()));
        v.put("external_ip", s.getExternalIP());
        v.put("mycloudnas", s.getMycloudnas());
        v.put("host_type", s.getHostType());
        v.put("last_connect_addr", s.getLastConnectAddr());
        v.put("last_connect_port", s.getLastConnectPort());
        v.put("last_connect_type", s.getLastConnectType());
        v.put("remember_login_first_priority", s.isRememberLoginFirstPriority() ? 1 : 0);
        v.put("same_nas_confirm_success", s.isSameNasConfirmSuccess() ? 1 : 0);
        v.put("ssl_certificate_pass", s.isSslCertificatePass() ? 1 : 0);
        v.put("has_ssl_login_pass", s.isHasSSLLoginPass() ? 1 : 0);
        v.put("cloud_device_belong_type", s.getCloudDeviceBelongType());
        v.put("oauth_access_token", s.getOauth_accessToken());
        v.put("oauth_refresh_token", s.getOauth_refreshToken());
        v.put("oauth_token_type", s.getOauth_tokenType());
        v.put("enable_auto_upload", s.isEnableAutoUpload() ? 1 : 0);
        v.put("photo_auto_upload_path", s.getPhotoAutoUploadPath());
        v.put("music_station_app_version", s.getMusicStationAppVersion());
        v.put("pair_id", s.getPairID());
        v.put("pair_status", s.getPairStatus());
        v.put("unpair_status", s.getUnpairStatus());
        return v;
    }

    /**
     * Returns "" both when the cursor has no such column (index -1) and when the value is NULL, so
     * fromCursor never passes a null string from the row.
     */
    private static String str(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        if (i < 0 || c.isNull(i)) {
            return "";
        }
        return c.getString(i);
    }

    /**
     * Same rule as str for integers: returns whenNull for an absent column or a NULL value, and
     * getInt otherwise.
     */
    private static int num(Cursor c, String column, int whenNull) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? whenNull : c.getInt(i);
    }

    /**
     * Reads the current cursor row without moving the cursor. setServerInfo fills most fields at
     * once, then one setter runs per remaining column. Unset ports default to -1, and most flags
     * default to false.
     */
    private static QCL_Server fromCursor(Cursor c) {
        QCL_Server s = new QCL_Server();
        // local_ip is stored as text and turned back into a map by the server's own
        // converStringToIPList before setServerInfo takes it.
        HashMap<String, String> localIP = s.converStringToIPList(str(c, "local_ip"));
        // The last two collection arguments get new empty instances, because the table has no
        // columns for them.
        s.setServerInfo(str(c, "name"), str(c, "host"), str(c, "username"), str(c, "password"),
                str(c, "remember_password"), str(c, "port"), str(c, "ssl"), localIP, str(c, "mycloudnas"),
                str(c, "ddns"), str(c, "external_ip"), str(c, "login_refresh"), num(c, "enable_auto_upload", 0) == 1,
                str(c, "photo_auto_upload_path"), str(c, "nas_uid"), str(c, "fw_version"), str(c, "mac0"),
                num(c, "internal_http_port", -1), num(c, "internal_https_port", -1), num(c, "external_http_port", -1),
                num(c, "external_https_port", -1), str(c, "last_connect_addr"), str(c, "last_connect_port"),
                new HashMap<String, String>(), new ArrayList<String>(), num(c, "last_connect_type", -1));
        s.setUniqueID(str(c, "unique_id"));
        s.setID(str(c, "id"));
        s.setQtoken(str(c, "qtoken"));
        s.setQid(str(c, "cloud_qid"));
        s.setCuid(str(c, "cuid"));
        s.setModelName(str(c, "model_name"));
        s.setDisplayModelName(str(c, "display_model_name"));
        s.setDeviceName(str(c, "device_name"));
        s.setDeviceId(str(c, "device_id"));
        s.setVlinkId(str(c, "vlink_id"));
        s.setMappedLocalPort(num(c, "mapped_local_port", -1));
        s.setModifiedTime(str(c, "modified_time"));
        // Unlike the other flags, use_auto_port reads as true when the value is NULL or the column
        // is absent.
        s.setUseAutoPort(num(c, "use_auto_port", 1) == 1);
        s.setUserInputInternalPort(str(c, "user_input_internal_port"));
        s.setUserInputExternalPort(str(c, "user_input_external_port"));
        s.setHostUseInputPortMode(num(c, "host_use_input_port_mode", 0));
        s.setSystemPort(str(c, "system_port"));
        s.setSystemSSLPort(str(c, "system_ssl_port"));
        s.setWebPort(str(c, "web_port"));
        s.setWebSSLPort(str(c, "web_ssl_port"));
        s.setTryDefaultPort(num(c, "try_default_port", 0) == 1);
        // host_type is read with getLong rather than num, because num only reads an int. It is 0
        // when absent or NULL.
        int i = c.getColumnIndex("host_type");
        s.setHostType(i < 0 || c.isNull(i) ? 0L : c.getLong(i));
        s.setRememberLoginFirstPriority(num(c, "remember_login_first_priority", 0) == 1);
        s.setSameNasConfirmSuccess(num(c, "same_nas_confirm_success", 0) == 1);
        s.setSslCertificatePass(num(c, "ssl_certificate_pass", 0) == 1);
        s.setHasSSLLoginPass(num(c, "has_ssl_login_pass", 0) == 1);
        // -1 when unset, whereas pair_status and unpair_status below default to 0.
        s.setCloudDeviceBelongType(num(c, "cloud_device_belong_type", -1));
        s.setOauth_accessToken(str(c, "oauth_access_token"));
        s.setOauth_refreshToken(str(c, "oauth_refresh_token"));
        s.setOauth_tokenType(str(c, "oauth_token_type"));
        s.setMusicStationAppVersion(str(c, "music_station_app_version"));
        s.setPairID(str(c, "pair_id"));
        s.setPairStatus(num(c, "pair_status", 0));
        s.setUnpairStatus(num(c, "unpair_status", 0));
        return s;
    }

    /** Every saved server, oldest first. */
    public ArrayList<QCL_Server> getAllServers() {
        // Ordering by _id ASC gives insert order, since AUTOINCREMENT never reuses an id. The list
        // is empty when the table is empty, and the finally block closes the cursor even if
        // fromCursor throws.
        ArrayList<QCL_Server> list = new ArrayList<QCL_Server>();
        Cursor c = getReadableDatabase().query(TABLE_SERVER, null, null, null, null, null, "_id ASC");
        try {
            while (c.moveToNext()) {
                list.add(fromCursor(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The saved server with this unique id, or null. */
    public QCL_Server getServer(String uniqueID) {
        // A null id becomes "", which matches no row that insertServer writes, because it replaces
        // an empty id with a random one. unique_id is UNIQUE, so at most one row matches.
        Cursor c = getReadableDatabase().query(TABLE_SERVER, null, "unique_id = ?", new String[]{uniqueID == null ? "" : uniqueID},
                null, null, null);
        try {
            return c.moveToFirst() ? fromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Saves a new server. A server without a unique id gets a new one (the caller reads it back
     * as the latest server). Returns the row id, or -1 when the row could not be written.
     */
    public long insertServer(QCL_Server server) {
        ContentValues v = toValues(server);
        String uid = server.getUniqueID();
        // An empty id is replaced by a random UUID that is only written to the row, not set on the
        // server object. A non-empty id that is already stored breaks the UNIQUE constraint, and
        // insert then returns -1.
        v.put("unique_id", uid.isEmpty() ? UUID.randomUUID().toString() : uid);
        return getWritableDatabase().insert(TABLE_SERVER, null, v);
    }

    /** Rewrites the saved server of this unique id; returns the number of rows written. */
    public int updateServer(String uniqueID, QCL_Server server) {
        // Returns 0 when no row has this id. The row's unique_id and cloud_access_permission stay
        // as they were, because toValues does not put them.
        return getWritableDatabase().update(TABLE_SERVER, toValues(server), "unique_id = ?",
                new String[]{uniqueID == null ? "" : uniqueID});
    }

    public int deleteServer(String uniqueID) {
        // Returns the number of rows removed: 0 when no row has this id, otherwise 1, since
        // unique_id is UNIQUE.
        return getWritableDatabase().delete(TABLE_SERVER, "unique_id = ?", new String[]{uniqueID == null ? "" : uniqueID});
    }

    /** Allows or forbids looking the server up through the cloud services; returns the rows written. */
    public int setCloudAccessPermission(String uniqueID, boolean allowed) {
        ContentValues v = new ContentValues();
        // Stored as 1 or 0, which is the form hasCloudAccessPermission compares against.
        v.put("cloud_access_permission", allowed ? 1 : 0);
        return getWritableDatabase().update(TABLE_SERVER, v, "unique_id = ?", new String[]{uniqueID == null ? "" : uniqueID});
    }

    public boolean hasCloudAccessPermission(String uniqueID) {
        // True only when the stored value reads back as "1". It is false for 0, for a new row
        // (column default 0), for NULL (read as "") and for an unknown server (null).
        return "1".equals(getColumnValueByUniqueId(uniqueID, "cloud_access_permission"));
    }

    /**
     * One stored value of a server (column names as in this table, for example "cloud_qid"), ""
     * when the value is empty, null when there is no such server or column.
     */
    public String getColumnValueByUniqueId(String uniqueID, String column) {
        // Rejects null and any name not in COLUMNS, "_id" included, before the name becomes part
        // of the query.
        if (column == null || !COLUMN_NAMES.contains(column)) {
            return null;
        }
        Cursor c = getReadableDatabase().query(TABLE_SERVER, new String[]{column}, "unique_id = ?",
                new String[]{uniqueID == null ? "" : uniqueID}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // getString on an INTEGER column gives its decimal text, so a stored 1 comes back as
            // "1".
            return c.isNull(0) ? "" : c.getString(0);
        } finally {
            c.close();
        }
    }
}
