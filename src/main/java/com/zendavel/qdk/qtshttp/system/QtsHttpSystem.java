/*
 * Wraps one logged-in NAS session: setLoginResult and setEmergencyTry take values from the login
 * step, refreshSystemInfo fills identity and platform flags from sysinfo.cgi, and the app-center
 * methods query or change packages, volumes and pools. Every request puts the session's current
 * SID into its URL, so the login result must be stored first. Most values are kept as strings,
 * admin flag included, and each default stands until an answer gives a value. logout clears the
 * SID, which leaves the other fields as they were.
 */
package com.zendavel.qdk.qtshttp.system;

import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.SYSVolumeInfo;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.StorageSnapshotsPoolInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The NAS system after login: identity (cuid, firmware, model), the user's admin flag and qtoken,
 * the two-step emergency counters, and the app-center and storage calls.
 */
public class QtsHttpSystem {

    /**
     * Posted to with a form body, not formatted; only logout uses it here.
     */
    private static final String AUTH_LOGIN = "/cgi-bin/authLogin.cgi";
    /**
     * The %s is filled with the URL-encoded SID.
     */
    private static final String SYS_INFO = "/cgi-bin/sysinfo.cgi?sid=%s";
    /**
     * The first %s is the encoded SID and the second is the func name, which is inserted
     * unencoded; appCenter appends extra parameters after it.
     */
    private static final String APP_CENTER = "/cgi-bin/appcenter.cgi?sid=%s&func=%s";

    private final QtsHttpSession mSession;
    /**
     * Empty until refreshSystemInfo reads a cuid.
     */
    private String mCuid = "";
    private String mFWversion = "";
    private String mModelName = "";
    private String mDisPlayModelName = "";
    /**
     * Kept as the text "1" or "0", never as a boolean, and set from both the login answer and
     * sysinfo.
     */
    private String mIsAdmin = "0";
    private String mQtoken = "";
    /**
     * Stored as decimal text; setEmergencyTry(3, 5) gives "3" and a limit of "5".
     */
    private String mEmergencyTryCount = "0";
    private String mEmergencyTryLimit = "0";
    /**
     * Final, so getSystemInfo always hands out this one instance, and later refreshes show through
     * it.
     */
    private final QtsHttpSystemInfo mSystemInfo = new QtsHttpSystemInfo();

    public QtsHttpSystem(QtsHttpSession session) {
        mSession = session;
    }

    /**
     * Takes sid, admin flag and qtoken from a successful authLogin answer.
     */
    public void setLoginResult(JSONObject login) {
        mSession.setSID(login.optString("sid", ""));
        // Only an exact 1 counts as admin: is_admin 1 gives "1", while 2, a missing key or a
        // non-number give "0".
        mIsAdmin = login.optInt("is_admin", 0) == 1 ? "1" : "0";
        mQtoken = login.optString("qtoken", "");
    }

    public void setEmergencyTry(int count, int limit) {
        mEmergencyTryCount = Integer.toString(count);
        mEmergencyTryLimit = Integer.toString(limit);
    }

    /**
     * Reads cuid, firmware, model names, admin flag and platform flags into this object.
     */
    public void refreshSystemInfo(QtsHttpCancelController cancelController) throws Exception {
        // The SID is encoded first, so a null SID becomes an empty parameter rather than the text
        // null.
        JSONObject info = QtsHttpConnection.getJson(mSession, mSession.getBaseUrl() + String.format(SYS_INFO, enc(mSession.getSID())), cancelController);
        // Called before any field is read, so a failed status leaves the previous values untouched
        // when it throws.
        QtsHttpConnection.checkStatus(info);
        // Each optString falls back to the current value, so a key missing from this answer keeps
        // what an earlier call stored.
        mCuid = info.optString("cuid", mCuid);
        mFWversion = info.optString("firmware", mFWversion);
        mModelName = info.optString("model", mModelName);
        mDisPlayModelName = info.optString("display_model", mDisPlayModelName);
        // Only overwritten when the key is present, so a sysinfo answer without it keeps the flag
        // from setLoginResult.
        if (info.has("is_admin")) {
            mIsAdmin = info.optInt("is_admin", 0) == 1 ? "1" : "0";
        }
        // Unlike the string fields, hal and zfs are reset to false on every refresh when they are
        // absent or not 1.
        mSystemInfo.setHAL(info.optInt("hal", 0) == 1);
        mSystemInfo.setZfs(info.optInt("zfs", 0) == 1);
    }

    public String getCuid() {
        return mCuid;
    }

    public String getFWversion() {
        return mFWversion;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getDisPlayModelName() {
        return mDisPlayModelName;
    }

    /**
     * "1" for an admin, "0" otherwise.
     */
    public String getIsAdmin() {
        return mIsAdmin;
    }

    public String getQtoken() {
        return mQtoken;
    }

    public String getEmergencyTryCount() {
        return mEmergencyTryCount;
    }

    public String getEmergencyTryLimit() {
        return mEmergencyTryLimit;
    }

    public QtsHttpSystemInfo getSystemInfo() {
        return mSystemInfo;
    }

    public boolean isZfsSupport() {
        return mSystemInfo.isZfs();
    }

    /**
     * Ends the system session.
     */
    public boolean logout() throws Exception {
        // The SID goes in the POST body, encoded; the cancel controller is passed as null, so this
        // call takes no controller.
        JSONObject result = QtsHttpConnection.postFormJson(mSession, mSession.getBaseUrl() + AUTH_LOGIN,
                "action=logout&sid=" + enc(mSession.getSID()), null);
        QtsHttpConnection.checkStatus(result);
        // Reached only after checkStatus returns, so the SID is kept if that check throws.
        mSession.setSID("");
        return true;
    }

    /**
     * The state of the package that entry names (by name or by type).
     */
    public SYSAppCenterQPKGEntry getQPKGStatus(SYSAppCenterQPKGEntry entry, QtsHttpCancelController cancelController) throws Exception {
        // Asks by the entry's name; for a QMAIL-type entry that name is "qmail", set by
        // setQpkgType.
        JSONObject result = appCenter("get_status", "&name=" + enc(entry.getQpkgName()), cancelController);
        SYSAppCenterQPKGEntry status = new SYSAppCenterQPKGEntry();
        // The type must be set before the name: for type 4, setQpkgType overwrites the name with
        // "qmail", and the next line then replaces it with the answer's name, or with the entry's
        // name when the answer has none.
        status.setQpkgType(entry.getQpkgType());
        status.setQpkgName(result.optString("name", entry.getQpkgName()));
        status.setInstalled(result.optInt("installed", 0) == 1);
        status.setEnabled(result.optInt("enabled", 0) == 1);
        // Each of these three defaults to -1 when the answer lacks the key, marking the value as
        // not reported.
        status.setQpkgStatus(result.optInt("qpkg_status", -1));
        status.setQpkgDownloadPercent(result.optInt("download_percent", -1));
        status.setQpkgInstallPercent(result.optInt("install_percent", -1));
        return status;
    }

    /**
     * Asks the NAS to install the package to the volume (or pool) given; true = accepted.
     */
    public boolean installQPKG(SYSAppCenterQPKGEntry entry, String volumeNo, QtsHttpCancelController cancelController) throws Exception {
        // Values are encoded; the url parameter is sent with nothing after it. The answer's fields
        // are not read, and true comes back once appCenter returns.
        appCenter("install", "&name=" + enc(entry.getQpkgName()) + "&volume=" + enc(volumeNo) + "&url=", cancelController);
        return true;
    }

    public boolean enableQPKG(SYSAppCenterQPKGEntry entry, QtsHttpCancelController cancelController) throws Exception {
        appCenter("enable", "&name=" + enc(entry.getQpkgName()), cancelController);
        return true;
    }

    public ArrayList<SYSAvailableAppEntry> getAvailableAppsList(QtsHttpCancelController cancelController) throws Exception {
        // optJSONArray gives null for a missing or non-array key, which the loop guard turns into
        // an empty list.
        JSONArray apps = appCenter("available_apps", "", cancelController).optJSONArray("apps");
        ArrayList<SYSAvailableAppEntry> list = new ArrayList<>();
        for (int i = 0; apps != null && i < apps.length(); i++) {
            // getJSONObject throws if an element is not an object, which ends the whole call
            // rather than skipping that element.
            JSONObject app = apps.getJSONObject(i);
            list.add(new SYSAvailableAppEntry(app.optString("name", ""), app.optInt("install_to_volume_selectable", 0)));
        }
        return list;
    }

    public ArrayList<SYSVolumeInfo> getVolumeInfo(QtsHttpCancelController cancelController) throws Exception {
        JSONArray volumes = appCenter("volumes", "", cancelController).optJSONArray("volumes");
        ArrayList<SYSVolumeInfo> list = new ArrayList<>();
        for (int i = 0; volumes != null && i < volumes.length(); i++) {
            JSONObject volume = volumes.getJSONObject(i);
            list.add(new SYSVolumeInfo(volume.optString("number", ""), volume.optString("label", ""), volume.optInt("status", -1)));
        }
        return list;
    }

    public ArrayList<StorageSnapshotsPoolInfo> getStorageSnapshotsPoolInfoList(QtsHttpCancelController cancelController) throws Exception {
        JSONArray pools = appCenter("pools", "", cancelController).optJSONArray("pools");
        ArrayList<StorageSnapshotsPoolInfo> list = new ArrayList<>();
        for (int i = 0; pools != null && i < pools.length(); i++) {
            list.add(new StorageSnapshotsPoolInfo(pools.getJSONObject(i).optString("pool_id", "")));
        }
        return list;
    }

    private JSONObject appCenter(String func, String params, QtsHttpCancelController cancelController) throws Exception {
        // params is appended raw, so it must start with & and carry values that are already
        // encoded.
        String url = mSession.getBaseUrl() + String.format(APP_CENTER, enc(mSession.getSID()), func) + params;
        JSONObject result = QtsHttpConnection.getJson(mSession, url, cancelController);
        // Logs the status before checking it; optInt reports 0 when the key is missing.
        DebugLog.log("QtsHttpSystem appcenter " + func + ": " + result.optInt("status"));
        QtsHttpConnection.checkStatus(result);
        return result;
    }

    static String enc(String value) throws Exception {
        // null is sent as empty; UTF-8 form encoding turns "a b&c" into "a+b%26c". The checked
        // encoding exception is why the callers declare throws Exception.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
