package com.lanmetro.base.wrapper.loginmanager.datastruct;

/** What probing one NAS address found out (QBW_LoginHelper.checkUrlIsExist). */
public class QBW_QuickLoginInfo {
    private String mNasFirmware = "";
    private String mRedirectIpAddress = "";
    private String mRedirectPort = "";
    private boolean mQNE = false;

    public String getNasFirmware() {
        return mNasFirmware;
    }

    public void setNasFirmware(String firmware) {
        mNasFirmware = firmware != null ? firmware : "";
    }

    /**
     * 0 not checked (1 same NAS as saved, 2 another NAS): the probe does not read the NAS id, the
     * login compares it itself (MailStationAPI).
     */
    public int getCheckCuidStatus() {
        return 0;
    }

    /** The NAS id the probe read: none (see getCheckCuidStatus). */
    public String getCuid() {
        return "";
    }

    public String getRedirectIpAddress() {
        return mRedirectIpAddress;
    }

    public void setRedirectIpAddress(String ip) {
        mRedirectIpAddress = ip != null ? ip : "";
    }

    public String getRedirectPort() {
        return mRedirectPort;
    }

    public void setRedirectPort(String port) {
        mRedirectPort = port != null ? port : "";
    }

    public boolean isQNE() {
        return mQNE;
    }

    public void setQNE(boolean qne) {
        mQNE = qne;
    }
}
