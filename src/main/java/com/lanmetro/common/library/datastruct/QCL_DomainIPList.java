/*
 * Holds the LAN addresses, DDNS names, external IP, cloud name and ports reported for one NAS, as
 * a plain holder whose only logic is null handling. Each setter turns null into "" or into a new
 * empty list, so no getter returns null. The list setters store the caller's list itself rather
 * than a copy, and the getters return the live list, so changes made through either side show up
 * in this object.
 */
package com.lanmetro.common.library.datastruct;

import java.util.ArrayList;

/** The addresses and ports a NAS reports for itself (LAN, DDNS, external, cloud name). */
public class QCL_DomainIPList {

    /**
     * Both lists start empty, and they are replaced, not copied, by their setters.
     */
    private ArrayList<String> mLanIPs = new ArrayList<String>();
    private ArrayList<String> mDdnsList = new ArrayList<String>();
    private String mExtIP = "";
    private String mMyCloudNas = "";
    private String mMyqnapcloudDeviceName = "";
    /**
     * Ports are kept as text, and "" means none was reported.
     */
    private String mInnerPort = "";
    private String mInnerPortSsl = "";
    private String mExternalPort = "";
    private String mExternalPortSsl = "";

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public ArrayList<String> getLanIPs() { return mLanIPs; }
    public void setLanIPs(ArrayList<String> lanIPs) { mLanIPs = lanIPs == null ? new ArrayList<String>() : lanIPs; }
    public ArrayList<String> getDdnsList() { return mDdnsList; }
    public void setDdnsList(ArrayList<String> ddnsList) { mDdnsList = ddnsList == null ? new ArrayList<String>() : ddnsList; }
    public String getExtIP() { return mExtIP; }
    public void setExtIP(String extIP) { mExtIP = emptyIfNull(extIP); }
    public String getMyCloudNas() { return mMyCloudNas; }
    public void setMyCloudNas(String myCloudNas) { mMyCloudNas = emptyIfNull(myCloudNas); }
    /** The device name the NAS reports for its cloud name, "" when it reports none. */
    public String getMyqnapcloudDeviceName() { return mMyqnapcloudDeviceName; }
    public String getInnerPort() { return mInnerPort; }
    public void setInnerPort(String port) { mInnerPort = emptyIfNull(port); }
    public String getInnerPortSsl() { return mInnerPortSsl; }
    public void setInnerPortSsl(String port) { mInnerPortSsl = emptyIfNull(port); }
    public String getExternalPort() { return mExternalPort; }
    public void setExternalPort(String port) { mExternalPort = emptyIfNull(port); }
    public String getExternalPortSsl() { return mExternalPortSsl; }
    public void setExternalPortSsl(String port) { mExternalPortSsl = emptyIfNull(port); }
}
