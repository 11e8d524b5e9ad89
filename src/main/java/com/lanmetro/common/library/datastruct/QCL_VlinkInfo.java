package com.lanmetro.common.library.datastruct;

/** The app's identity towards the cloud services (read from an asset by QCL_VlinkInfoHelper). */
public class QCL_VlinkInfo {
    public String mAppPackageName = "";
    public String mAppName = "";
    public String mRedUrl = "";
    public String mAppId = "";
    public String mAppKey = "";
    public int mFetchQidInfoVerion = 0;
}
