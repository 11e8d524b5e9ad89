package com.lanmetro.base.wrapper.loginmanager.datastruct;

/** What probing one NAS address found out (QBW_LoginHelper.checkUrlIsExist). */
public class QBW_QuickLoginInfo {
    private String mNasFirmware = "";
    private String mCuid = "";
    private int mCheckCuidStatus = 0;
    private String mRedirectIpAddress = "";
    private String mRedirectPort = "";
    private boolean mQNE = false;

    public String getNasFirmware() {
        return mNasFirmware;
    }

    public void setNasFirmware(String firmware) {
        mNasFirmware = firmware != null ? firmware : "";
    }

    /** 0 not checked (an id unknown), 1 the same NAS as the saved server, 2 another NAS. */
    public int getCheckCuidStatus() {
        return mCheckCuidStatus;
    }

    public void setCheckCuidStatus(int status) {
        mCheckCuidStatus = status;
    }

    /** The NAS id the probe read, "" when it read none. */
    public String getCuid() {
        return mCuid;
    }

    public void setCuid(String cuid) {
        mCuid = cuid != null ? cuid : "";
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
