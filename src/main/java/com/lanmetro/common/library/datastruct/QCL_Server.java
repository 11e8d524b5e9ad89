/*
 * Holds the saved and learned state of one NAS as plain mutable fields, set one at a time through
 * setters or in bulk through setServerInfo, and copied whole by the copy constructor or through an
 * Android Parcel. Text setters turn null into "", and several port fields use "-1" or -1 for a
 * port not known yet. Address helpers convert between the LAN map, the DDNS list and
 * comma-separated strings, and getDuplicateHostInfoType matches the host against them. During a
 * login the try map and connect list record the addresses attempted, and resetLastConnectionInfo
 * clears them. equals and hashCode identify a server by its unique id, host, account and
 * connection settings.
 */
package com.lanmetro.common.library.datastruct;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One saved NAS: what the user typed (name, host, account, port, SSL), what logins learned about
 * it (firmware, model, ports, LAN/DDNS/external addresses, last working address) and the cloud and
 * push state stored with it. Flags that callers compare as text are kept as the strings "1"/"0".
 * Text fields are never null; a null passed to a setter is stored as "".
 */
public class QCL_Server implements Parcelable {

    // identity and account
    private String mUniqueID = "";
    private String mID = "";
    private String mName = "";
    private String mHost = "";
    private String mUsername = "";
    private String mPassword = "";
    /**
     * Defaults to "1", so a newly made server keeps its password unless the form sets "0".
     */
    private String mRememberPassword = "1";
    private String mPort = "";
    /**
     * Defaults to "0", so a new server is reached over http until SSL is switched on.
     */
    private String mSSL = "0";
    private String mQtoken = "";
    private String mQid = "";
    private String mCuid = "";
    private String mNASUid = "";
    private String mMAC0 = "";
    private String mFWversion = "";
    private String mModelName = "";
    private String mDisplayModelName = "";
    private String mDeviceName = "";
    private String mDeviceId = "";
    private String mVlinkId = "";
    private int mMappedLocalPort = -1;
    private String mLoginRefresh = "";
    private String mModifiedTime = "";

    // ports
    private boolean mUseAutoPort = true;
    /**
     * The text "-1" marks "not typed"; the setters map null and "" to it, so an empty form field
     * never lands here as "".
     */
    private String mUserInputInternalPort = "-1";
    private String mUserInputExternalPort = "-1";
    private int mHostUseInputPortMode = 0;
    private String mSystemPort = "";
    private String mSystemSSLPort = "";
    /**
     * The standard http and https ports serve until a login learns the real web ports.
     */
    private String mWebPort = "80";
    private String mWebSSLPort = "443";
    /**
     * These four stay -1 until a login learns the ports; setServerInfo can reset them to -1 for a
     * new host.
     */
    private int mInternalHttpPort = -1;
    private int mInternalHttpsPort = -1;
    private int mExternalHttpPort = -1;
    private int mExternalHttpsPort = -1;
    private boolean mTryDefaultPort = false;

    // addresses
    private HashMap<String, String> mLocalIP = new HashMap<String, String>();
    private ArrayList<String> mDdnsList = new ArrayList<String>();
    private String mExternalIP = "";
    private String mMycloudnas = "";
    private String mMyqnapCloudFromCloud = "";
    private long mHostType = 0L;
    private int mStationType = -1;
    private boolean mIsQGenie = false;
    private boolean mIsTVRemoteByAuto = false;
    private boolean mIsDemoSite = false;
    private boolean mUnknownDomainIP = false;

    // login state
    private String mLastConnectAddr = "";
    private String mLastConnectPort = "";
    private int mLastConnectType = -1;
    /**
     * A LinkedHashMap, so iterating gives the addresses in the order they were first tried.
     */
    private LinkedHashMap<String, String> mAlreadyTryList = new LinkedHashMap<String, String>();
    /**
     * addAlreadyTryAddress adds each raw address at most once, in first-visit order.
     */
    private ArrayList<String> mConnectList = new ArrayList<String>();
    private boolean mIsNewServer = false;
    private boolean mSameNasConfirmSuccess = false;
    private boolean mSslCertificatePass = false;
    private boolean mHasSSLLoginPass = false;
    private boolean mRememberLoginFirstPriority = false;

    // cloud account, uploads, push
    private int mCloudDeviceBelongType = -1;
    private String mOauthAccessToken = "";
    private String mOauthRefreshToken = "";
    private String mOauthTokenType = "";
    private boolean mEnableAutoUpload = false;
    private String mPhotoAutoUploadPath = "";
    private String mMusicStationAppVersion = "";
    private String mPairID = "";
    private int mPairStatus = 0;
    private int mUnpairStatus = 0;

    /**
     * Every field keeps its declared default: empty text, "-1" user ports, -1 ints, empty
     * collections.
     */
    public QCL_Server() {
    }

    /** A deep copy: the maps and lists of the copy are its own. */
    public QCL_Server(QCL_Server src) {
        // A null source leaves all defaults, giving the same object as new QCL_Server().
        if (src == null) {
            return;
        }
        mUniqueID = src.mUniqueID;
        mID = src.mID;
        mName = src.mName;
        mHost = src.mHost;
        mUsername = src.mUsername;
        mPassword = src.mPassword;
        mRememberPassword = src.mRememberPassword;
        mPort = src.mPort;
        mSSL = src.mSSL;
        mQtoken = src.mQtoken;
        mQid = src.mQid;
        mCuid = src.mCuid;
        mNASUid = src.mNASUid;
        mMAC0 = src.mMAC0;
        mFWversion = src.mFWversion;
        mModelName = src.mModelName;
        mDisplayModelName = src.mDisplayModelName;
        mDeviceName = src.mDeviceName;
        mDeviceId = src.mDeviceId;
        mVlinkId = src.mVlinkId;
        mMappedLocalPort = src.mMappedLocalPort;
        mLoginRefresh = src.mLoginRefresh;
        mModifiedTime = src.mModifiedTime;
        mUseAutoPort = src.mUseAutoPort;
        mUserInputInternalPort = src.mUserInputInternalPort;
        mUserInputExternalPort = src.mUserInputExternalPort;
        mHostUseInputPortMode = src.mHostUseInputPortMode;
        mSystemPort = src.mSystemPort;
        mSystemSSLPort = src.mSystemSSLPort;
        mWebPort = src.mWebPort;
        mWebSSLPort = src.mWebSSLPort;
        mInternalHttpPort = src.mInternalHttpPort;
        mInternalHttpsPort = src.mInternalHttpsPort;
        mExternalHttpPort = src.mExternalHttpPort;
        mExternalHttpsPort = src.mExternalHttpsPort;
        mTryDefaultPort = src.mTryDefaultPort;
        // Maps and lists are copied into new containers, so adding a tried address to the copy
        // leaves the original untouched; strings are immutable and are shared.
        mLocalIP = new HashMap<String, String>(src.mLocalIP);
        mDdnsList = new ArrayList<String>(src.mDdnsList);
        mExternalIP = src.mExternalIP;
        mMycloudnas = src.mMycloudnas;
        mMyqnapCloudFromCloud = src.mMyqnapCloudFromCloud;
        mHostType = src.mHostType;
        mStationType = src.mStationType;
        mIsQGenie = src.mIsQGenie;
        mIsTVRemoteByAuto = src.mIsTVRemoteByAuto;
        mIsDemoSite = src.mIsDemoSite;
        mUnknownDomainIP = src.mUnknownDomainIP;
        mLastConnectAddr = src.mLastConnectAddr;
        mLastConnectPort = src.mLastConnectPort;
        mLastConnectType = src.mLastConnectType;
        mAlreadyTryList = new LinkedHashMap<String, String>(src.mAlreadyTryList);
        mConnectList = new ArrayList<String>(src.mConnectList);
        mIsNewServer = src.mIsNewServer;
        mSameNasConfirmSuccess = src.mSameNasConfirmSuccess;
        mSslCertificatePass = src.mSslCertificatePass;
        mHasSSLLoginPass = src.mHasSSLLoginPass;
        mRememberLoginFirstPriority = src.mRememberLoginFirstPriority;
        mCloudDeviceBelongType = src.mCloudDeviceBelongType;
        mOauthAccessToken = src.mOauthAccessToken;
        mOauthRefreshToken = src.mOauthRefreshToken;
        mOauthTokenType = src.mOauthTokenType;
        mEnableAutoUpload = src.mEnableAutoUpload;
        mPhotoAutoUploadPath = src.mPhotoAutoUploadPath;
        mMusicStationAppVersion = src.mMusicStationAppVersion;
        mPairID = src.mPairID;
        mPairStatus = src.mPairStatus;
        mUnpairStatus = src.mUnpairStatus;
    }

    /**
     * The setters route text through here to keep every text field non-null, which equals and
     * hashCode rely on when they call methods on the fields directly.
     */
    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Sets what the edit form holds in one call. A different host means a different NAS, so the
     * caller passes "" and -1 for everything learned about the old one.
     */
    public void setServerInfo(String name, String host, String username, String password, String rememberPassword,
                              String port, String ssl, HashMap<String, String> localIP, String mycloudnas, String ddns,
                              String externalIP, String loginRefresh, boolean enableAutoUpload, String photoAutoUploadPath,
                              String nasUid, String fwVersion, String mac0, int internalHttpPort, int internalHttpsPort,
                              int externalHttpPort, int externalHttpsPort, String lastConnectAddr, String lastConnectPort,
                              HashMap<String, String> alreadyTryList, ArrayList<String> connectList, int lastConnectType) {
        // Fields not among the parameters, such as the unique id, model name, cloud tokens and
        // pairing state, are left as they are.
        setName(name);
        setHost(host);
        setUsername(username);
        setPassword(password);
        setRememberPassword(rememberPassword);
        setPort(port);
        setSSL(ssl);
        setLocalIP(localIP);
        setMycloudnas(mycloudnas);
        // The DDNS text is split on commas, trimmed and de-duplicated, so "nas1, nas2, nas1"
        // becomes [nas1, nas2]; this reads back the form getDDNS produces.
        mDdnsList = converStringToList(ddns);
        setExternalIP(externalIP);
        mLoginRefresh = emptyIfNull(loginRefresh);
        mEnableAutoUpload = enableAutoUpload;
        mPhotoAutoUploadPath = emptyIfNull(photoAutoUploadPath);
        mNASUid = emptyIfNull(nasUid);
        setFWversoin(fwVersion);
        setMAC0(mac0);
        mInternalHttpPort = internalHttpPort;
        mInternalHttpsPort = internalHttpsPort;
        mExternalHttpPort = externalHttpPort;
        mExternalHttpsPort = externalHttpsPort;
        setLastConnectAddr(lastConnectAddr);
        setLastConnectPort(lastConnectPort);
        // Both collections are copied, so later changes by the caller do not reach this server;
        // null gives an empty one, and the copied try map keeps the source's iteration order from
        // here on.
        mAlreadyTryList = alreadyTryList == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(alreadyTryList);
        mConnectList = connectList == null ? new ArrayList<String>() : new ArrayList<String>(connectList);
        mLastConnectType = lastConnectType;
    }

    // ---- identity and account ----

    public String getUniqueID() { return mUniqueID; }
    public void setUniqueID(String uniqueID) { mUniqueID = emptyIfNull(uniqueID); }
    public String getID() { return mID; }
    public void setID(String id) { mID = emptyIfNull(id); }
    public String getName() { return mName; }
    public void setName(String name) { mName = emptyIfNull(name); }
    public String getHost() { return mHost; }
    public void setHost(String host) { mHost = emptyIfNull(host); }
    public String getUsername() { return mUsername; }
    public void setUsername(String username) { mUsername = emptyIfNull(username); }
    public String getPassword() { return mPassword; }
    public void setPassword(String password) { mPassword = emptyIfNull(password); }
    /** "1" when the password is kept, "0" when it is asked at each login. */
    public String getDoRememberPassword() { return mRememberPassword; }
    public void setRememberPassword(String remember) { mRememberPassword = emptyIfNull(remember); }
    public String getPort() { return mPort; }
    public void setPort(String port) { mPort = emptyIfNull(port); }
    /** "1" for https, "0" for http. */
    public String getSSL() { return mSSL; }
    public void setSSL(String ssl) { mSSL = emptyIfNull(ssl); }
    /**
     * Only the exact text "1" counts as SSL; "", "0" or any other value reads as http.
     */
    public boolean isSSL() { return "1".equals(mSSL); }
    public String getQtoken() { return mQtoken; }
    public void setQtoken(String qtoken) { mQtoken = emptyIfNull(qtoken); }
    public String getQid() { return mQid; }
    public void setQid(String qid) { mQid = emptyIfNull(qid); }
    public String getCuid() { return mCuid; }
    public void setCuid(String cuid) { mCuid = emptyIfNull(cuid); }
    public String getNASUid() { return mNASUid; }
    public String getMAC0() { return mMAC0; }
    public void setMAC0(String mac0) { mMAC0 = emptyIfNull(mac0); }
    public String getFWversion() { return mFWversion; }
    public void setFWversoin(String fwVersion) { mFWversion = emptyIfNull(fwVersion); }
    public String getModelName() { return mModelName; }
    public void setModelName(String modelName) { mModelName = emptyIfNull(modelName); }
    public String getDisplayModelName() { return mDisplayModelName; }
    public void setDisplayModelName(String displayModelName) { mDisplayModelName = emptyIfNull(displayModelName); }
    public String getDeviceName() { return mDeviceName; }
    public void setDeviceName(String deviceName) { mDeviceName = emptyIfNull(deviceName); }
    public String getDeviceId() { return mDeviceId; }
    public void setDeviceId(String deviceId) { mDeviceId = emptyIfNull(deviceId); }
    public String getVlinkId() { return mVlinkId; }
    public void setVlinkId(String vlinkId) { mVlinkId = emptyIfNull(vlinkId); }
    /** The local port of the cloud-link tunnel to this NAS, -1 when none is mapped. */
    public int getMappedLocalPort() { return mMappedLocalPort; }
    public void setMappedLocalPort(int port) { mMappedLocalPort = port; }
    public String getLoginRefresh() { return mLoginRefresh; }
    public String getModifiedTime() { return mModifiedTime; }
    public void setModifiedTime(String modifiedTime) { mModifiedTime = emptyIfNull(modifiedTime); }

    /** Stamps the server with the current time (ms), which orders the server list by last use. */
    public void updateModifiedTime() {
        // Stored as the decimal text of the epoch millisecond count.
        mModifiedTime = String.valueOf(System.currentTimeMillis());
    }

    // ---- ports ----

    public boolean isUseAutoPort() { return mUseAutoPort; }
    public void setUseAutoPort(boolean useAutoPort) { mUseAutoPort = useAutoPort; }
    /** "-1" while the user never typed a LAN port. */
    public String getUserInputInternalPort() { return mUserInputInternalPort; }
    /**
     * Both null and "" become "-1", so getUserInputInternalPort never returns "".
     */
    public void setUserInputInternalPort(String port) { mUserInputInternalPort = port == null || port.isEmpty() ? "-1" : port; }
    /** "-1" while the user never typed an Internet port. */
    public String getUserInputExternalPort() { return mUserInputExternalPort; }
    public void setUserInputExternalPort(String port) { mUserInputExternalPort = port == null || port.isEmpty() ? "-1" : port; }
    /** 0 LAN port first, 1 Internet port first, 2 LAN port only, 3 Internet port only. */
    public int getHostUseInputPortMode() { return mHostUseInputPortMode; }
    public void setHostUseInputPortMode(int mode) { mHostUseInputPortMode = mode; }
    public String getSystemPort() { return mSystemPort; }
    public void setSystemPort(String port) { mSystemPort = emptyIfNull(port); }
    public String getSystemSSLPort() { return mSystemSSLPort; }
    public void setSystemSSLPort(String port) { mSystemSSLPort = emptyIfNull(port); }
    public String getWebPort() { return mWebPort; }
    public void setWebPort(String port) { mWebPort = emptyIfNull(port); }
    public String getWebSSLPort() { return mWebSSLPort; }
    public void setWebSSLPort(String port) { mWebSSLPort = emptyIfNull(port); }
    public int getInternalHttpPort() { return mInternalHttpPort; }
    public void setInternalHttpPort(int port) { mInternalHttpPort = port; }
    public int getInternalHttpsPort() { return mInternalHttpsPort; }
    public void setInternalHttpsPort(int port) { mInternalHttpsPort = port; }
    public int getExternalHttpPort() { return mExternalHttpPort; }
    public void setExternalHttpPort(int port) { mExternalHttpPort = port; }
    public int getExternalHttpsPort() { return mExternalHttpsPort; }
    public void setExternalHttpsPort(int port) { mExternalHttpsPort = port; }
    public boolean getTryDefaultPort() { return mTryDefaultPort; }
    public void setTryDefaultPort(boolean tryDefaultPort) { mTryDefaultPort = tryDefaultPort; }

    /** True while no login has read the system ports of the NAS (both still unknown). */
    public boolean isSystemCmdProcessFailed() {
        // If either port is known, this returns false; a port stored as "" counts as unknown.
        return mSystemPort.isEmpty() && mSystemSSLPort.isEmpty();
    }

    // ---- addresses ----

    /** LAN addresses of the NAS (usually address → address). */
    public HashMap<String, String> getLocalIP() { return mLocalIP; }
    /**
     * The map is copied, so the caller's map and this server's stay separate; null gives an empty
     * map.
     */
    public void setLocalIP(HashMap<String, String> localIP) {
        mLocalIP = localIP == null ? new HashMap<String, String>() : new HashMap<String, String>(localIP);
    }

    /** The LAN addresses as one comma-separated string (see converStringToIPList). */
    public String getLocalIPstring() {
        StringBuilder sb = new StringBuilder();
        for (String ip : mLocalIP.values()) {
            if (ip == null || ip.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(ip);
        }
        return sb.toString();
    }

    /** Parses the string of getLocalIPstring back into an address map. */
    public HashMap<String, String> converStringToIPList(String ipString) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String ip : converStringToList(ipString)) {
            map.put(ip, ip);
        }
        return map;
    }

    /**
     * Null gives an empty list; each comma part is trimmed, empty parts and exact repeats are
     * skipped, and first-seen order is kept, so " a,,b , a" gives [a, b].
     */
    private static ArrayList<String> converStringToList(String text) {
        ArrayList<String> list = new ArrayList<String>();
        if (text == null) {
            return list;
        }
        for (String part : text.split(",")) {
            String item = part.trim();
            if (!item.isEmpty() && !list.contains(item)) {
                list.add(item);
            }
        }
        return list;
    }

    /** The DDNS names joined by ", " (the form the edit screen shows and setServerInfo takes). */
    public String getDDNS() {
        // An empty list gives "", and the ", " separator is trimmed away again by
        // converStringToList when the text comes back.
        StringBuilder sb = new StringBuilder();
        for (String ddns : mDdnsList) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(ddns);
        }
        return sb.toString();
    }

    /**
     * Returns the live list, so changes made through it change this server.
     */
    public ArrayList<String> getDdnsList() { return mDdnsList; }
    /**
     * Copies the list as given, without the trimming and de-duplication setAllDdnsToList applies.
     */
    public void setDdnsList(ArrayList<String> ddnsList) {
        mDdnsList = ddnsList == null ? new ArrayList<String>() : new ArrayList<String>(ddnsList);
    }

    /** Replaces the DDNS names with the given ones, dropping empty and repeated names. */
    public void setAllDdnsToList(ArrayList<String> ddnsList) {
        ArrayList<String> list = new ArrayList<String>();
        if (ddnsList != null) {
            for (String ddns : ddnsList) {
                // Names are trimmed before the repeat check, so [" x", "x", "", null, "y"] becomes
                // [x, y].
                if (ddns != null && !ddns.trim().isEmpty() && !list.contains(ddns.trim())) {
                    list.add(ddns.trim());
                }
            }
        }
        mDdnsList = list;
    }

    public String getExternalIP() { return mExternalIP; }
    public void setExternalIP(String externalIP) { mExternalIP = emptyIfNull(externalIP); }
    /** The cloud DDNS name of the NAS. */
    public String getMycloudnas() { return mMycloudnas; }
    public void setMycloudnas(String mycloudnas) { mMycloudnas = emptyIfNull(mycloudnas); }
    /** The cloud DDNS name as the cloud device list reported it; it also fills an empty getMycloudnas. */
    public void setMyqnapCloudFromCloud(String name) {
        // If the cloud reports "abc" while the cloud name is "", both become "abc"; an existing
        // cloud name such as "mine" is kept and only mMyqnapCloudFromCloud changes.
        mMyqnapCloudFromCloud = emptyIfNull(name);
        if (mMycloudnas.isEmpty()) {
            mMycloudnas = mMyqnapCloudFromCloud;
        }
    }
    /** 0 a plain NAS; 32 a device reached as the cloud-account kind. */
    public long getHostType() { return mHostType; }
    public void setHostType(long hostType) { mHostType = hostType; }
    /**
     * An exact match of the whole value, not a bit test.
     */
    public boolean isThisHostType(long hostType) { return mHostType == hostType; }
    /** -1 when the sessions of this server are not split by station. */
    public int getStationType() { return mStationType; }
    /**
     * Either the flag or a model name containing "qgenie" in any case counts; Locale.US keeps the
     * lowercasing independent of the device language (for example the Turkish dotless i).
     */
    public boolean isQGenie() { return mIsQGenie || mModelName.toLowerCase(Locale.US).contains("qgenie"); }
    public boolean isTVRemoteByAuto() { return mIsTVRemoteByAuto; }
    public boolean getIsDemoSite() { return mIsDemoSite; }
    public void setUnknownDomainIP(boolean unknown) { mUnknownDomainIP = unknown; }

    /**
     * Which known address the host field repeats: 1 a LAN address, 2 the external IP, 3 the cloud
     * name, 7 a DDNS name, 0 none of them (the login then guesses from the host's form).
     */
    public int getDuplicateHostInfoType() {
        // The empty-host exit must come first: "" equalsIgnoreCase "" is true, so an empty host
        // would otherwise match an empty external IP and return 2.
        if (mHost.isEmpty()) {
            return 0;
        }
        // The order of the checks sets precedence, so a host that is both a LAN address and the
        // external IP gives 1; all comparisons ignore case, so "NAS.Lan" matches "nas.lan".
        for (String ip : mLocalIP.values()) {
            if (mHost.equalsIgnoreCase(ip)) {
                return 1;
            }
        }
        if (mHost.equalsIgnoreCase(mExternalIP)) {
            return 2;
        }
        if (mHost.equalsIgnoreCase(mMycloudnas)) {
            return 3;
        }
        for (String ddns : mDdnsList) {
            if (mHost.equalsIgnoreCase(ddns)) {
                return 7;
            }
        }
        return 0;
    }

    // ---- login state ----

    public String getLastConnectAddr() { return mLastConnectAddr; }
    public void setLastConnectAddr(String addr) { mLastConnectAddr = emptyIfNull(addr); }
    public String getLastConnectPort() { return mLastConnectPort; }
    public void setLastConnectPort(String port) { mLastConnectPort = emptyIfNull(port); }
    /** The connect-IP type of the last working address (see QCL_IPInfoItem), -1 when none. */
    public int getLastConnectType() { return mLastConnectType; }
    public void setLastConnectType(int type) { mLastConnectType = type; }

    /** The kind of address to try first when isRememberLoginFirstPriority: the last working one. */
    public int getLoginFirstPriority() { return mLastConnectType; }
    public String getLoginFirstPriorityAddress() { return mLastConnectAddr; }
    public boolean isRememberLoginFirstPriority() { return mRememberLoginFirstPriority; }
    public void setRememberLoginFirstPriority(boolean remember) { mRememberLoginFirstPriority = remember; }

    /**
     * The same as resetLastConnectionInfo(true): the tried addresses are forgotten too.
     */
    public void resetLastConnectionInfo() {
        resetLastConnectionInfo(true);
    }

    /** Forgets the last working address; with cleanLists also the addresses tried so far. */
    public void resetLastConnectionInfo(boolean cleanLists) {
        // Address, port and type are cleared together, so getLoginFirstPriority then gives -1 and
        // getLoginFirstPriorityAddress gives "".
        mLastConnectAddr = "";
        mLastConnectPort = "";
        mLastConnectType = -1;
        if (cleanLists) {
            cleanLoginRelatedList();
        }
    }

    /**
     * Only the address is lowercased and the port is kept as typed, so ("NAS.lan", "443") gives
     * "nas.lan:443" and matches ("nas.lan", "443") but not ("nas.lan", "0443"); null parts become
     * "", giving ":".
     */
    private static String tryKey(String addr, String port) {
        return emptyIfNull(addr).toLowerCase(Locale.US) + ":" + emptyIfNull(port);
    }

    /** Addresses tried by the running login: "address:port" → address. */
    public HashMap<String, String> getAlreadytryList() { return mAlreadyTryList; }

    public void addAlreadyTryAddress(String addr, String port) {
        // Putting an existing key again replaces its value but keeps its first position; the
        // connect list check is case-sensitive on the raw address, so "NAS.lan" and "nas.lan" both
        // get listed while the try map holds one key for them.
        mAlreadyTryList.put(tryKey(addr, port), emptyIfNull(addr));
        if (!mConnectList.contains(emptyIfNull(addr))) {
            mConnectList.add(emptyIfNull(addr));
        }
    }

    public boolean isAlreadyTry(String addr, String port) {
        return mAlreadyTryList.containsKey(tryKey(addr, port));
    }

    /**
     * Clears only the try map and leaves the connect list; cleanLoginRelatedList clears both.
     */
    public void cleanAlreadyConnectList() { mAlreadyTryList.clear(); }

    /** Addresses the logins of this server went to. */
    public ArrayList<String> getConnectList() { return mConnectList; }
    public void cleanConnectList() { mConnectList.clear(); }

    public void cleanLoginRelatedList() {
        cleanAlreadyConnectList();
        cleanConnectList();
    }

    public boolean isNewServer() { return mIsNewServer; }
    public void setIsNewServer(boolean isNew) { mIsNewServer = isNew; }
    public boolean isSameNasConfirmSuccess() { return mSameNasConfirmSuccess; }
    public void setSameNasConfirmSuccess(boolean success) { mSameNasConfirmSuccess = success; }
    public boolean isSslCertificatePass() { return mSslCertificatePass; }
    public void setSslCertificatePass(boolean pass) { mSslCertificatePass = pass; }
    public boolean isHasSSLLoginPass() { return mHasSSLLoginPass; }
    public void setHasSSLLoginPass(boolean pass) { mHasSSLLoginPass = pass; }

    // ---- cloud account, uploads, push ----

    /** -1 not a cloud device, 0 the signed-in account's own device, 1 shared with it. */
    public int getCloudDeviceBelongType() { return mCloudDeviceBelongType; }
    public void setCloudDeviceBelongType(int type) { mCloudDeviceBelongType = type; }
    public String getOauth_accessToken() { return mOauthAccessToken; }
    public void setOauth_accessToken(String token) { mOauthAccessToken = emptyIfNull(token); }
    public String getOauth_refreshToken() { return mOauthRefreshToken; }
    public void setOauth_refreshToken(String token) { mOauthRefreshToken = emptyIfNull(token); }
    public String getOauth_tokenType() { return mOauthTokenType; }
    public void setOauth_tokenType(String type) { mOauthTokenType = emptyIfNull(type); }

    /** Unbinds the server from its cloud account. */
    public void resetQIDInfo() {
        mQid = "";
        mOauthAccessToken = "";
        mOauthRefreshToken = "";
        mOauthTokenType = "";
        mCloudDeviceBelongType = -1;
    }

    public boolean isEnableAutoUpload() { return mEnableAutoUpload; }
    public String getPhotoAutoUploadPath() { return mPhotoAutoUploadPath; }
    public String getMusicStationAppVersion() { return mMusicStationAppVersion; }
    public void setMusicStationAppVersion(String version) { mMusicStationAppVersion = emptyIfNull(version); }
    /** The push pairing id this device got from the NAS, "" when not paired. */
    public String getPairID() { return mPairID; }
    public void setPairID(String pairID) { mPairID = emptyIfNull(pairID); }
    public int getPairStatus() { return mPairStatus; }
    public void setPairStatus(int status) { mPairStatus = status; }
    public int getUnpairStatus() { return mUnpairStatus; }
    public void setUnpairStatus(int status) { mUnpairStatus = status; }

    /**
     * Two objects are equal when they are the same saved server reached the same way: same unique
     * id, host, account, password, SSL and port. A session or stored copy therefore matches its
     * server, while an edit of how the NAS is reached makes the edited copy differ.
     */
    @Override
    public boolean equals(Object o) {
        // The host is compared ignoring case and everything else exactly; with the same unique id,
        // account and port, "NAS.lan" equals "nas.lan", while changing the port from "8080" to
        // "443" makes them differ; name and last-connect data are not compared.
        if (this == o) {
            return true;
        }
        if (!(o instanceof QCL_Server)) {
            return false;
        }
        QCL_Server s = (QCL_Server) o;
        return mUniqueID.equals(s.mUniqueID)
                && mHost.equalsIgnoreCase(s.mHost)
                && mUsername.equals(s.mUsername)
                && mPassword.equals(s.mPassword)
                && mSSL.equals(s.mSSL)
                && mPort.equals(s.mPort);
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, lowercasing the host so objects equal
        // under equalsIgnoreCase hash alike; the "\n" separators keep ("a", "bc") apart from
        // ("ab", "c").
        return (mUniqueID + "\n" + mHost.toLowerCase(Locale.US) + "\n" + mUsername).hashCode();
    }

    @Override
    public String toString() {
        // Shows the id, name, host, port and SSL flag only; the username and password are left
        // out.
        return "QCL_Server{" + mUniqueID + ", " + mName + ", " + mHost + ":" + mPort + ", ssl=" + mSSL + "}";
    }

    // ---- Parcelable ----

    protected QCL_Server(Parcel in) {
        mUniqueID = in.readString();
        mID = in.readString();
        mName = in.readString();
        mHost = in.readString();
        mUsername = in.readString();
        mPassword = in.readString();
        mRememberPassword = in.readString();
        mPort = in.readString();
        mSSL = in.readString();
        mQtoken = in.readString();
        mQid = in.readString();
        mCuid = in.readString();
        mNASUid = in.readString();
        mMAC0 = in.readString();
        mFWversion = in.readString();
        mModelName = in.readString();
        mDisplayModelName = in.readString();
        mDeviceName = in.readString();
        mDeviceId = in.readString();
        mVlinkId = in.readString();
        mMappedLocalPort = in.readInt();
        mLoginRefresh = in.readString();
        mModifiedTime = in.readString();
        mUseAutoPort = in.readInt() != 0;
        mUserInputInternalPort = in.readString();
        mUserInputExternalPort = in.readString();
        mHostUseInputPortMode = in.readInt();
        mSystemPort = in.readString();
        mSystemSSLPort = in.readString();
        mWebPort = in.readString();
        mWebSSLPort = in.readString();
        mInternalHttpPort = in.readInt();
        mInternalHttpsPort = in.readInt();
        mExternalHttpPort = in.readInt();
        mExternalHttpsPort = in.readInt();
        mTryDefaultPort = in.readInt() != 0;
        mLocalIP = readMap(in);
        mDdnsList = in.createStringArrayList();
        mExternalIP = in.readString();
        mMycloudnas = in.readString();
        mMyqnapCloudFromCloud = in.readString();
        mHostType = in.readLong();
        mStationType = in.readInt();
        mIsQGenie = in.readInt() != 0;
        mIsTVRemoteByAuto = in.readInt() != 0;
        mIsDemoSite = in.readInt() != 0;
        mUnknownDomainIP = in.readInt() != 0;
        mLastConnectAddr = in.readString();
        mLastConnectPort = in.readString();
        mLastConnectType = in.readInt();
        // readMap already returns a LinkedHashMap; the copy gives the field its declared type
        // while keeping the written order.
        mAlreadyTryList = new LinkedHashMap<String, String>(readMap(in));
        mConnectList = in.createStringArrayList();
        mIsNewServer = in.readInt() != 0;
        mSameNasConfirmSuccess = in.readInt() != 0;
        mSslCertificatePass = in.readInt() != 0;
        mHasSSLLoginPass = in.readInt() != 0;
        mRememberLoginFirstPriority = in.readInt() != 0;
        mCloudDeviceBelongType = in.readInt();
        mOauthAccessToken = in.readString();
        mOauthRefreshToken = in.readString();
        mOauthTokenType = in.readString();
        mEnableAutoUpload = in.readInt() != 0;
        mPhotoAutoUploadPath = in.readString();
        mMusicStationAppVersion = in.readString();
        mPairID = in.readString();
        mPairStatus = in.readInt();
        mUnpairStatus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract the Parcel constructor reads back.
        dest.writeString(mUniqueID);
        dest.writeString(mID);
        dest.writeString(mName);
        dest.writeString(mHost);
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        dest.writeString(mRememberPassword);
        dest.writeString(mPort);
        dest.writeString(mSSL);
        dest.writeString(mQtoken);
        dest.writeString(mQid);
        dest.writeString(mCuid);
        dest.writeString(mNASUid);
        dest.writeString(mMAC0);
        dest.writeString(mFWversion);
        dest.writeString(mModelName);
        dest.writeString(mDisplayModelName);
        dest.writeString(mDeviceName);
        dest.writeString(mDeviceId);
        dest.writeString(mVlinkId);
        dest.writeInt(mMappedLocalPort);
        dest.writeString(mLoginRefresh);
        dest.writeString(mModifiedTime);
        // Booleans go out as 1 or 0 and are read back with != 0.
        dest.writeInt(mUseAutoPort ? 1 : 0);
        dest.writeString(mUserInputInternalPort);
        dest.writeString(mUserInputExternalPort);
        dest.writeInt(mHostUseInputPortMode);
        dest.writeString(mSystemPort);
        dest.writeString(mSystemSSLPort);
        dest.writeString(mWebPort);
        dest.writeString(mWebSSLPort);
        dest.writeInt(mInternalHttpPort);
        dest.writeInt(mInternalHttpsPort);
        dest.writeInt(mExternalHttpPort);
        dest.writeInt(mExternalHttpsPort);
        dest.writeInt(mTryDefaultPort ? 1 : 0);
        writeMap(dest, mLocalIP);
        dest.writeStringList(mDdnsList);
        dest.writeString(mExternalIP);
        dest.writeString(mMycloudnas);
        dest.writeString(mMyqnapCloudFromCloud);
        dest.writeLong(mHostType);
        dest.writeInt(mStationType);
        dest.writeInt(mIsQGenie ? 1 : 0);
        dest.writeInt(mIsTVRemoteByAuto ? 1 : 0);
        dest.writeInt(mIsDemoSite ? 1 : 0);
        dest.writeInt(mUnknownDomainIP ? 1 : 0);
        dest.writeString(mLastConnectAddr);
        dest.writeString(mLastConnectPort);
        dest.writeInt(mLastConnectType);
        writeMap(dest, mAlreadyTryList);
        dest.writeStringList(mConnectList);
        dest.writeInt(mIsNewServer ? 1 : 0);
        dest.writeInt(mSameNasConfirmSuccess ? 1 : 0);
        dest.writeInt(mSslCertificatePass ? 1 : 0);
        dest.writeInt(mHasSSLLoginPass ? 1 : 0);
        dest.writeInt(mRememberLoginFirstPriority ? 1 : 0);
        dest.writeInt(mCloudDeviceBelongType);
        dest.writeString(mOauthAccessToken);
        dest.writeString(mOauthRefreshToken);
        dest.writeString(mOauthTokenType);
        dest.writeInt(mEnableAutoUpload ? 1 : 0);
        dest.writeString(mPhotoAutoUploadPath);
        dest.writeString(mMusicStationAppVersion);
        dest.writeString(mPairID);
        dest.writeInt(mPairStatus);
        dest.writeInt(mUnpairStatus);
    }

    /**
     * The entry count is written first, so readMap knows how many key/value string pairs follow;
     * entries go out in the map's own iteration order.
     */
    private static void writeMap(Parcel dest, Map<String, String> map) {
        dest.writeInt(map.size());
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> e = it.next();
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    private static HashMap<String, String> readMap(Parcel in) {
        int n = in.readInt();
        // A LinkedHashMap, so the restored map keeps the order the entries were written in, which
        // for the try map is the order tried.
        HashMap<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < n; i++) {
            map.put(in.readString(), in.readString());
        }
        return map;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    /**
     * The Android framework looks up this static field to rebuild QCL_Server objects, and arrays
     * of them, from a parcel.
     */
    public static final Creator<QCL_Server> CREATOR = new Creator<QCL_Server>() {
        @Override
        public QCL_Server createFromParcel(Parcel in) {
            return new QCL_Server(in);
        }

        @Override
        public QCL_Server[] newArray(int size) {
            return new QCL_Server[size];
        }
    };
}
