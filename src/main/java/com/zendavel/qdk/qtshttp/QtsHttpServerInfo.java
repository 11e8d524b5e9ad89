/*
 * Holds the login target and credentials, which are fixed once the object is built, plus two
 * fields a caller may change later: the remember flag and the qtoken. Every String field starts as
 * "" and each string argument or setter value passes through nonNull, so no getter returns null.
 * The computer name is not taken as an argument; it is set to the same value as the host name.
 */
package com.zendavel.qdk.qtshttp;

/**
 * Who and where to log in: host, credentials, SSL choice and the saved remember/qtoken state.
 */
public class QtsHttpServerInfo {

    private String mHostName = "";
    private String mComputerName = "";
    private String mUserName = "";
    private String mPassword = "";
    private boolean mSecureMode = false;
    private String mAgentName = "";
    private String mServerID = "";
    private boolean mKeepCertificate = false;
    private boolean mRemember = false;
    private String mQtoken = "";
    private String mAccessToken = "";
    private String mRefreshToken = "";
    private String mTokenType = "";

    public QtsHttpServerInfo(String hostName, String userName, String password, boolean secureMode, String agentName,
                             String serverID, boolean keepCertificate, boolean setTimeout) {
        mHostName = nonNull(hostName);
        // Copied after nonNull, so a null host name gives "" for both fields.
        mComputerName = mHostName;
        mUserName = nonNull(userName);
        mPassword = nonNull(password);
        mSecureMode = secureMode;
        mAgentName = nonNull(agentName);
        mServerID = nonNull(serverID);
        mKeepCertificate = keepCertificate;
    }

    /**
     * Maps null to "" and returns any other string as is, including empty or blank ones.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public String getHostName() {
        return mHostName;
    }

    public String getComputerName() {
        return mComputerName;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isSecureMode() {
        return mSecureMode;
    }

    public String getAgentName() {
        return mAgentName;
    }

    public String getServerID() {
        return mServerID;
    }

    public boolean shouldKeepCertificate() {
        return mKeepCertificate;
    }

    public boolean isRemember() {
        return mRemember;
    }

    public void setRemember(boolean remember) {
        mRemember = remember;
    }

    public String getQtoken() {
        return mQtoken;
    }

    /**
     * Null becomes "", so a cleared token reads as empty rather than null.
     */
    public void setQtoken(String qtoken) {
        mQtoken = nonNull(qtoken);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public String getTokenType() {
        return mTokenType;
    }
}
