package com.zendavel.qdk.qtshttp.system;

/**
 * One app the NAS can install (appcenter.cgi func=available_apps).
 */
public class SYSAvailableAppEntry {

    private String mQpkgName = "";
    private int mInstallToVolumeSelectable = 0;

    public SYSAvailableAppEntry(String qpkgName, int installToVolumeSelectable) {
        mQpkgName = qpkgName == null ? "" : qpkgName;
        mInstallToVolumeSelectable = installToVolumeSelectable;
    }

    public String getQpkgName() {
        return mQpkgName;
    }

    /**
     * 1 or 3: the user may choose the volume.
     */
    public int getInstallToVolumeSelectable() {
        return mInstallToVolumeSelectable;
    }
}
