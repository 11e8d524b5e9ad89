/*
 * Reads the login answer once in the constructor and exposes it read-only, since there are no
 * setters. MailStation reads the app version from it to choose between one uid[] request and one
 * request per mail.
 */
package com.zendavel.qdk.qtshttp.mailstation;

import org.json.JSONObject;

/**
 * The mail app login answer: status (1 = logged in), sid, admin flag, app and firmware versions,
 * model names.
 */
public class MMSStationInfo {

    private int mStatus = 0;
    private String mSid = "";
    private int mIsAdmin = 0;
    private String mAppVersion = "";
    private String mBuiltinFirmwareVersion = "";
    private String mModelName = "";
    private String mDisplayModelName = "";

    /**
     * Any missing key falls back to 0 or "", so a reply without status reads as not logged in;
     * optString also turns a non-string value into its text.
     */
    public MMSStationInfo(JSONObject login) {
        mStatus = login.optInt("status", 0);
        mSid = login.optString("sid", "");
        mIsAdmin = login.optInt("is_admin", 0);
        mAppVersion = login.optString("app_version", "");
        mBuiltinFirmwareVersion = login.optString("builtin_firmware_version", "");
        mModelName = login.optString("model_name", "");
        mDisplayModelName = login.optString("display_model_name", "");
    }

    public int getStatus() {
        return mStatus;
    }

    public String getSid() {
        return mSid;
    }

    /**
     * 1 for an admin.
     */
    public int getIsAdmin() {
        return mIsAdmin;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getBuiltinFirmwareVersion() {
        return mBuiltinFirmwareVersion;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getDisplayModelName() {
        return mDisplayModelName;
    }
}
