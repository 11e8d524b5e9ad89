/*
 * Holder of what a login learned about the NAS: its cuid, firmware version, model name and display
 * model name. Each setter turns null into "", so every getter returns a non-null string, and ""
 * until that setter has been called.
 */
package com.lanmetro.common.library.login;

/** What a login learned about the NAS: its cuid, firmware and model names. */
public class QCL_NASRelatedInfo {

    private String mCuid = "";
    private String mFwVersion = "";
    private String mModelname = "";
    private String mDisplayModelname = "";

    public String getCuid() {
        return mCuid;
    }

    public void setCuid(String cuid) {
        mCuid = cuid != null ? cuid : "";
    }

    public String getFwVersion() {
        return mFwVersion;
    }

    public void setFwVersion(String fwVersion) {
        mFwVersion = fwVersion != null ? fwVersion : "";
    }

    public String getModelname() {
        return mModelname;
    }

    public void setModelname(String modelname) {
        mModelname = modelname != null ? modelname : "";
    }

    public String getDisplayModelname() {
        return mDisplayModelname;
    }

    public void setDisplayModelname(String displayModelname) {
        mDisplayModelname = displayModelname != null ? displayModelname : "";
    }
}
