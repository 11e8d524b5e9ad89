package com.lanmetro.common.library.login;

/** Which cloud account (qid) a cloud request runs for, and for which saved server / cloud device name. */
public class QCL_CloudInfo {

    private String mServerUniqueID;
    private String mQid;
    private String mDeviceName;

    public QCL_CloudInfo(String serverUniqueID, String qid, String deviceName) {
        mServerUniqueID = serverUniqueID != null ? serverUniqueID : "";
        mQid = qid != null ? qid : "";
        mDeviceName = deviceName != null ? deviceName : "";
    }

    public String getServerUniqueID() {
        return mServerUniqueID;
    }

    public String getQid() {
        return mQid;
    }

    public String getDeviceName() {
        return mDeviceName;
    }
}
