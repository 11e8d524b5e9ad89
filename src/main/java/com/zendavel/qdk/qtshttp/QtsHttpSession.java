/*
 * Gathers the changeable state of one connection to the NAS: target host, user and agent names,
 * tokens and session ids, ports, SSL and certificate choices, timeout and an Android Context. It
 * is built empty and filled through setters. Each string setter maps null to "", so string getters
 * never return null. getBaseUrl combines the host, the secure flag and the matching port, so the
 * flag and port setters must run before it for the URL to reflect them.
 */
package com.zendavel.qdk.qtshttp;

import android.content.Context;

/**
 * One connection target with its state: host, ports, SSL and certificate choice, timeout,
 * forwarded-for address and the session ids the NAS gave.
 */
public class QtsHttpSession {

    private String mHostName = "";
    private String mComputerName = "";
    private String mUserName = "";
    private String mPassword = "";
    private String mAgentName = "";
    private String mServerID = "";
    private String mQtoken = "";
    private String mAccessToken = "";
    private String mRefreshToken = "";
    private String mTokenType = "";
    private String mSystemSid = "";
    private String mSid = "";
    private String mXForwardIp = "";
    private boolean mSecureConnection = false;
    private boolean mKeepCertificate = false;
    private boolean mRemember = false;
    /**
     * Defaults are 8080 for plain HTTP, 443 for HTTPS and a 30000 ms timeout, used until a setter
     * replaces them; none of them is range-checked.
     */
    private int mPortNum = 8080;
    private int mSSLPortNum = 443;
    private int mTimeOutMilliseconds = 30000;
    /**
     * Stays null until setContext is called.
     */
    private Context mContext = null;

    public QtsHttpSession() {
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * "http://host:port" or "https://host:sslport", by the secure flag.
     */
    public String getBaseUrl() {
        if (mSecureConnection) {
            return "https://" + mHostName + ":" + mSSLPortNum;
        }
        return "http://" + mHostName + ":" + mPortNum;
    }

    public String getHostName() {
        return mHostName;
    }

    public void setHostName(String hostName) {
        mHostName = nonNull(hostName);
    }

    public void setComputerName(String computerName) {
        mComputerName = nonNull(computerName);
    }

    public void setUserName(String userName) {
        mUserName = nonNull(userName);
    }

    public void setPassword(String password) {
        mPassword = nonNull(password);
    }

    public String getAgentName() {
        return mAgentName;
    }

    public void setAgentName(String agentName) {
        mAgentName = nonNull(agentName);
    }

    public String getServerID() {
        return mServerID;
    }

    public void setServerID(String serverID) {
        mServerID = nonNull(serverID);
    }

    public void setQtoken(String qtoken) {
        mQtoken = nonNull(qtoken);
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = nonNull(accessToken);
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = nonNull(refreshToken);
    }

    public void setTokenType(String tokenType) {
        mTokenType = nonNull(tokenType);
    }

    public void setSystemSid(String systemSid) {
        mSystemSid = nonNull(systemSid);
    }

    /**
     * Never null; "" before login.
     */
    public String getSID() {
        return mSid;
    }

    /**
     * A null sid is stored as "", which keeps the getter's promise.
     */
    public void setSID(String sid) {
        mSid = nonNull(sid);
    }

    public String getXForwardIp() {
        return mXForwardIp;
    }

    public void setXForwardIp(String xForwardIp) {
        mXForwardIp = nonNull(xForwardIp);
    }

    public boolean isSecureConnection() {
        return mSecureConnection;
    }

    public void setSecureConnection(boolean secureConnection) {
        mSecureConnection = secureConnection;
    }

    public boolean isKeepCertificate() {
        return mKeepCertificate;
    }

    public void setIsKeepCertificate(boolean keepCertificate) {
        mKeepCertificate = keepCertificate;
    }

    public void setIsRemember(boolean remember) {
        mRemember = remember;
    }

    public int getPortNum() {
        return mPortNum;
    }

    /**
     * getBaseUrl reads this port only while the secure flag is off.
     */
    public void setPortNum(int portNum) {
        mPortNum = portNum;
    }

    public int getSSLPortNum() {
        return mSSLPortNum;
    }

    public void setSSLPortNum(int sslPortNum) {
        mSSLPortNum = sslPortNum;
    }

    public int getTimeOutMilliseconds() {
        return mTimeOutMilliseconds;
    }

    /**
     * The value is in milliseconds and is stored unchecked, so zero or negative values pass
     * through.
     */
    public void setTimeOutMilliseconds(int timeOutMilliseconds) {
        mTimeOutMilliseconds = timeOutMilliseconds;
    }

    public void setContext(Context context) {
        mContext = context;
    }
}
