/*
 * A mutable value object for one candidate address of a login, with its port, probe result and
 * redirect details. The default constructor and the seven-argument one set the basic fields, and
 * the copy constructor duplicates all fifteen fields. Every string field starts as "", and both
 * the constructors and the setters turn null into "", so string getters never return null.
 * QCL_LoginUtil creates instances with status -1 and port type 1 or 2.
 */
package com.lanmetro.common.library.datastruct;

/**
 * One address (and port) a login can try to reach a NAS through.
 * Connect-IP types: 0 host field, 1 LAN, 2 external IP, 3 cloud name, 4 cloud-link tunnel,
 * 5 cloud-link retry, 7 DDNS, 8 chosen by the user. Port types: 1 LAN, 2 Internet, 3 tunnel.
 */
public class QCL_IPInfoItem {

    /**
     * Never null: the constructors and setAddress pass it through emptyIfNull.
     */
    private String mAddress = "";
    private String mPort = "";
    /** Result of probing the address (an error code of the probe), -1 while not probed. */
    private int mUrlStatus = -1;
    private int mConnectIPType = 0;
    /**
     * Defaults to 1, the LAN port type, when the default constructor is used.
     */
    private int mPortType = 1;
    private boolean mOneTry = false;
    private boolean mUseUserInputPort = false;
    private String mFirmware = "";
    private String mCuid = "";
    private int mCheckCuidStatus = 0;
    /**
     * Redirect address and port default to "" until their setters are called.
     */
    private String mRedirectIpAddress = "";
    private String mRedirectPort = "";
    private boolean mQNELogin = false;
    private int mMyQNAPcloudLinkVersion = 0;
    private int mMyQNAPcloudLinkConnectType = 0;

    public QCL_IPInfoItem() {
    }

    /**
     * Stores the seven arguments as given, apart from null strings, which become "". For example,
     * QCL_LoginUtil passes urlStatus -1 (not probed) and portType 1 for a LAN port or 2 for an
     * Internet port.
     */
    public QCL_IPInfoItem(String address, String port, int urlStatus, int connectIPType, int portType,
                          boolean oneTry, boolean useUserInputPort) {
        mAddress = emptyIfNull(address);
        mPort = emptyIfNull(port);
        mUrlStatus = urlStatus;
        mConnectIPType = connectIPType;
        mPortType = portType;
        mOneTry = oneTry;
        mUseUserInputPort = useUserInputPort;
    }

    /**
     * Copies every field, including the redirect and link values. Sharing the string references is
     * fine because strings are immutable. A null source leaves the defaults: empty address, status
     * -1 and port type 1.
     */
    public QCL_IPInfoItem(QCL_IPInfoItem src) {
        if (src == null) {
            return;
        }
        mAddress = src.mAddress;
        mPort = src.mPort;
        mUrlStatus = src.mUrlStatus;
        mConnectIPType = src.mConnectIPType;
        mPortType = src.mPortType;
        mOneTry = src.mOneTry;
        mUseUserInputPort = src.mUseUserInputPort;
        mFirmware = src.mFirmware;
        mCuid = src.mCuid;
        mCheckCuidStatus = src.mCheckCuidStatus;
        mRedirectIpAddress = src.mRedirectIpAddress;
        mRedirectPort = src.mRedirectPort;
        mQNELogin = src.mQNELogin;
        mMyQNAPcloudLinkVersion = src.mMyQNAPcloudLinkVersion;
        mMyQNAPcloudLinkConnectType = src.mMyQNAPcloudLinkConnectType;
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public String getAddress() { return mAddress; }
    public void setAddress(String address) { mAddress = emptyIfNull(address); }
    public String getPort() { return mPort; }
    public void setPort(String port) { mPort = emptyIfNull(port); }
    public int getUrlStatus() { return mUrlStatus; }
    public void setUrlStatus(int status) { mUrlStatus = status; }
    public int getConnectIPType() { return mConnectIPType; }
    /**
     * Returns the port type (1 LAN, 2 Internet, 3 tunnel). The getter and setter are spelled
     * getPorttype and setPorttype, unlike the field.
     */
    public int getPorttype() { return mPortType; }
    public void setPorttype(int type) { mPortType = type; }
    /** True when the address is tried once only, even if an earlier pass already tried it. */
    public boolean getOneTry() { return mOneTry; }
    public boolean isUseUserInputPort() { return mUseUserInputPort; }
    public void setFirmware(String firmware) { mFirmware = emptyIfNull(firmware); }
    public String getCuid() { return mCuid; }
    public void setCuid(String cuid) { mCuid = emptyIfNull(cuid); }
    public void setCheckCuidStatus(int status) { mCheckCuidStatus = status; }
    public String getRedirectIpAddress() { return mRedirectIpAddress; }
    public void setRedirectIpAddress(String ip) { mRedirectIpAddress = emptyIfNull(ip); }
    public String getRedirectPort() { return mRedirectPort; }
    public void setRedirectPort(String port) { mRedirectPort = emptyIfNull(port); }
    public boolean isQNELogin() { return mQNELogin; }
    public void setQNELogin(boolean qne) { mQNELogin = qne; }
    /**
     * These two values stay 0 unless the item is copied from another one, because neither
     * constructor nor any setter assigns them.
     */
    public int getMyQNAPcloudLinkVersion() { return mMyQNAPcloudLinkVersion; }
    public int getMyQNAPcloudLinkConnectType() { return mMyQNAPcloudLinkConnectType; }
}
