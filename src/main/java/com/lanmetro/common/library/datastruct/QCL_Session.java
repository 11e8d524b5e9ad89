package com.lanmetro.common.library.datastruct;

import java.util.HashMap;

/**
 * A logged-in session on a NAS: the address and port the login went through, the session id, the
 * account and the server it belongs to. Extra objects (for example the mail client of the NAS)
 * ride along under a key, see setExtraInfo.
 */
public class QCL_Session {

    private String mServerName = "";
    private String mServerHost = "";
    private String mUsername = "";
    private String mPassword = "";
    private boolean mIsAdmin = false;
    private String mSid = "";
    private String mSystemSid = "";
    private String mQsyncSid = "";
    private int mPort = 0;
    private String mSSL = "0";
    private String mFirmwareVersion = "";
    private String mNASAppVersion = "";
    private String mDeviceIP = "";
    private String mXForwardIp = "";
    private QCL_Server mServer = null;
    private long mVerifiedPeriod = 0;
    private int mConnectiveType = 0;
    private int mLoginMethod = 0;
    private int mMyQNAPcloudLinkConnectType = 0;
    private int mMyQNAPcloudLinkVersion = 0;
    private String mVlinkId = "";
    private boolean mIsToGoBox = false;
    private String mOauthAccessToken = "";
    private String mOauthRefreshToken = "";
    private String mOauthTokenType = "";
    private HashMap<String, Object> mExtraInfo = new HashMap<String, Object>();

    public QCL_Session() {
    }

    /**
     * @param ssl "1" for https, "0" for http
     * @param deviceIP the address this device had when it logged in
     */
    public QCL_Session(String serverName, String serverHost, String username, String password, boolean isAdmin,
                       String sid, String port, String ssl, String firmwareVersion, String deviceIP) {
        mServerName = emptyIfNull(serverName);
        mServerHost = emptyIfNull(serverHost);
        mUsername = emptyIfNull(username);
        mPassword = emptyIfNull(password);
        mIsAdmin = isAdmin;
        mSid = emptyIfNull(sid);
        mPort = parsePort(port);
        mSSL = emptyIfNull(ssl);
        mFirmwareVersion = emptyIfNull(firmwareVersion);
        mDeviceIP = emptyIfNull(deviceIP);
    }

    /** A copy sharing the server and the extra objects with src (they are the same login). */
    public QCL_Session(QCL_Session src) {
        if (src == null) {
            return;
        }
        mServerName = src.mServerName;
        mServerHost = src.mServerHost;
        mUsername = src.mUsername;
        mPassword = src.mPassword;
        mIsAdmin = src.mIsAdmin;
        mSid = src.mSid;
        mSystemSid = src.mSystemSid;
        mQsyncSid = src.mQsyncSid;
        mPort = src.mPort;
        mSSL = src.mSSL;
        mFirmwareVersion = src.mFirmwareVersion;
        mNASAppVersion = src.mNASAppVersion;
        mDeviceIP = src.mDeviceIP;
        mXForwardIp = src.mXForwardIp;
        mServer = src.mServer;
        mVerifiedPeriod = src.mVerifiedPeriod;
        mConnectiveType = src.mConnectiveType;
        mLoginMethod = src.mLoginMethod;
        mMyQNAPcloudLinkConnectType = src.mMyQNAPcloudLinkConnectType;
        mMyQNAPcloudLinkVersion = src.mMyQNAPcloudLinkVersion;
        mVlinkId = src.mVlinkId;
        mIsToGoBox = src.mIsToGoBox;
        mOauthAccessToken = src.mOauthAccessToken;
        mOauthRefreshToken = src.mOauthRefreshToken;
        mOauthTokenType = src.mOauthTokenType;
        mExtraInfo = new HashMap<String, Object>(src.mExtraInfo);
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    private static int parsePort(String port) {
        try {
            return Integer.parseInt(emptyIfNull(port).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getServerName() { return mServerName; }
    public void setServerName(String name) { mServerName = emptyIfNull(name); }
    /** The address the session was opened on. */
    public String getServerHost() { return mServerHost; }
    public void setServerHost(String host) { mServerHost = emptyIfNull(host); }
    public String getUsername() { return mUsername; }
    public String getPassword() { return mPassword; }
    public boolean isAdmin() { return mIsAdmin; }
    public String getSid() { return mSid; }
    public void setSid(String sid) { mSid = emptyIfNull(sid); }
    public void setSystemSid(String sid) { mSystemSid = emptyIfNull(sid); }
    public String getQsyncSid() { return mQsyncSid; }

    /** The port with its leading colon (":8080"), ready to be put after the host in a URL. */
    public String getPort() { return mPort > 0 ? ":" + mPort : ""; }
    public int getPortInt() { return mPort; }
    public void setPortInt(int port) { mPort = port; }

    /** The URL scheme of the session: "https://" or "http://". */
    public String getSSL() { return "1".equals(mSSL) ? "https://" : "http://"; }

    public String getFirmwareVersion() { return mFirmwareVersion; }
    public void setFirmwareVersion(String version) { mFirmwareVersion = emptyIfNull(version); }
    /** Version of the mail app on the NAS. */
    public String getNASAppVersion() { return mNASAppVersion; }
    public void setNASAppVersion(String version) { mNASAppVersion = emptyIfNull(version); }
    public String getDeviceIP() { return mDeviceIP; }
    public void setDeviceIP(String ip) { mDeviceIP = emptyIfNull(ip); }
    public String getXForwardIp() { return mXForwardIp; }
    public void setXForwardIp(String ip) { mXForwardIp = emptyIfNull(ip); }
    public QCL_Server getServer() { return mServer; }
    public void setServer(QCL_Server server) { mServer = server; }

    /** Uptime (ms) of the last successful check of this session. */
    public long getVerifiedPeriod() { return mVerifiedPeriod; }
    public void setVerifiedPeriod(long uptimeMillis) { mVerifiedPeriod = uptimeMillis; }

    public void setConnectiveType(int type) { mConnectiveType = type; }
    public void setLoginMethod(int method) { mLoginMethod = method; }
    public int getMyQNAPcloudLinkConnectType() { return mMyQNAPcloudLinkConnectType; }
    public void setMyQNAPcloudLinkConnectType(int type) { mMyQNAPcloudLinkConnectType = type; }
    public void setMyQNAPcloudLinkVersion(int version) { mMyQNAPcloudLinkVersion = version; }
    public void setVlinkId(String vlinkId) { mVlinkId = emptyIfNull(vlinkId); }
    public boolean isToGoBox() { return mIsToGoBox; }

    public String getOauth_accessToken() { return mOauthAccessToken; }
    public void setOauth_accessToken(String token) { mOauthAccessToken = emptyIfNull(token); }
    public String getOauth_refreshToken() { return mOauthRefreshToken; }
    public void setOauth_refreshToken(String token) { mOauthRefreshToken = emptyIfNull(token); }
    public String getOauth_tokenType() { return mOauthTokenType; }
    public void setOauth_tokenType(String type) { mOauthTokenType = emptyIfNull(type); }

    /** An object stored with the session under key, or null. */
    public Object getExtraInfo(String key) {
        synchronized (mExtraInfo) {
            return mExtraInfo.get(key);
        }
    }

    public void setExtraInfo(String key, Object value) {
        synchronized (mExtraInfo) {
            mExtraInfo.put(key, value);
        }
    }
}
