/*
 * Holds one app package's identity and its reported install state. QtsHttpSystem.getQPKGStatus
 * builds a new instance from each answer instead of updating the caller's entry. Setting the type
 * can also set the name, so the name must be set after the type.
 */
package com.zendavel.qdk.qtshttp.system.appcenter;

/**
 * An app package on the NAS and its state (appcenter.cgi func=get_status).
 */
public class SYSAppCenterQPKGEntry {

    /** Package type of the mail app. */
    public static final int QPKG_TYPE_QMAIL = 4;

    /**
     * -1 until a type is set, meaning the type is unknown.
     */
    private int mQpkgType = -1;
    private String mQpkgName = "";
    private boolean mInstalled = false;
    private boolean mEnabled = false;
    private int mQpkgStatus = -1;
    /**
     * This and the install percent stay at -1 when the NAS does not report a value.
     */
    private int mQpkgDownloadPercent = -1;
    private int mQpkgInstallPercent = -1;

    public SYSAppCenterQPKGEntry() {
    }

    public void setQpkgType(int qpkgType) {
        mQpkgType = qpkgType;
        // Only type 4 sets a name, replacing any earlier one; other types leave the name as it
        // was.
        if (qpkgType == QPKG_TYPE_QMAIL) {
            mQpkgName = "qmail";
        }
    }

    public int getQpkgType() {
        return mQpkgType;
    }

    public String getQpkgName() {
        return mQpkgName;
    }

    public void setQpkgName(String qpkgName) {
        // null becomes empty text, so getQpkgName never returns null.
        mQpkgName = qpkgName == null ? "" : qpkgName;
    }

    public boolean isInstalled() {
        return mInstalled;
    }

    public void setInstalled(boolean installed) {
        mInstalled = installed;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * -1 none, 0 queued, 1 downloading, 2 downloaded, 3 installing, 5 installed.
     */
    public int getQpkgStatus() {
        return mQpkgStatus;
    }

    public void setQpkgStatus(int qpkgStatus) {
        mQpkgStatus = qpkgStatus;
    }

    public int getQpkgDownloadPercent() {
        return mQpkgDownloadPercent;
    }

    public void setQpkgDownloadPercent(int percent) {
        mQpkgDownloadPercent = percent;
    }

    public int getQpkgInstallPercent() {
        return mQpkgInstallPercent;
    }

    public void setQpkgInstallPercent(int percent) {
        mQpkgInstallPercent = percent;
    }
}
