/*
 * Holds where one device can be reached, filled field by field by its callers. The address lists
 * are created once and handed out directly. The ports start at 0, and the string fields start
 * empty and never hold null.
 */
package com.zendavel.tutkcontroller.definevalue;

import java.util.ArrayList;

/**
 * How a cloud-registered device can be reached: its LAN and WAN addresses, DDNS names, the
 * internal and external (SSL) ports, and the P2P tunnel id (empty when there is no tunnel).
 * The lists are live: callers add to them directly.
 */
public class CloudDeviceConnectionInfo {
    /**
     * The lists are final, so each getter always returns the same instance, and callers can fill
     * it but never replace it.
     */
    private final ArrayList<String> mLanIpV4List = new ArrayList<>();
    private final ArrayList<String> mLanIpV6List = new ArrayList<>();
    private final ArrayList<String> mWanIpV4List = new ArrayList<>();
    private final ArrayList<String> mWanIpV6List = new ArrayList<>();
    private final ArrayList<String> mDdnsList = new ArrayList<>();
    /**
     * The ports stay 0 until a setter runs, and the setters store any int without a range check.
     */
    private int mInternalPort = 0;
    private int mInternalSslPort = 0;
    private int mExternalPort = 0;
    private int mExternalSslPort = 0;
    /**
     * The setters of this field and of the public IP turn null into an empty string, so callers
     * can test isEmpty() without a null check.
     */
    private String mVlinkId = "";
    /**
     * It stays false until setConnectByQUTK(true) is called.
     */
    private boolean mConnectByQUTK = false;
    private String mClientPublicIp = "";

    public ArrayList<String> getLanIpV4List() {
        return mLanIpV4List;
    }

    public ArrayList<String> getLanIpV6List() {
        return mLanIpV6List;
    }

    public ArrayList<String> getWanIpV4List() {
        return mWanIpV4List;
    }

    public ArrayList<String> getWanIpV6List() {
        return mWanIpV6List;
    }

    public ArrayList<String> getDdnsList() {
        return mDdnsList;
    }

    public int getInternalPort() {
        return mInternalPort;
    }

    public void setInternalPort(int internalPort) {
        mInternalPort = internalPort;
    }

    public int getInternalSslPort() {
        return mInternalSslPort;
    }

    public void setInternalSslPort(int internalSslPort) {
        mInternalSslPort = internalSslPort;
    }

    public int getExternalPort() {
        return mExternalPort;
    }

    public void setExternalPort(int externalPort) {
        mExternalPort = externalPort;
    }

    public int getExternalSslPort() {
        return mExternalSslPort;
    }

    public void setExternalSslPort(int externalSslPort) {
        mExternalSslPort = externalSslPort;
    }

    public String getVlinkId() {
        return mVlinkId;
    }

    public void setVlinkId(String vlinkId) {
        // A null id is stored as empty, which the class comment reads as no tunnel.
        mVlinkId = vlinkId != null ? vlinkId : "";
    }

    public boolean isConnectByQUTK() {
        return mConnectByQUTK;
    }

    public void setConnectByQUTK(boolean connectByQUTK) {
        mConnectByQUTK = connectByQUTK;
    }

    public String getClientPublicIp() {
        return mClientPublicIp;
    }

    public void setClientPublicIp(String clientPublicIp) {
        mClientPublicIp = clientPublicIp != null ? clientPublicIp : "";
    }
}
