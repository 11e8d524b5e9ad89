/*
 * Holds one device entry of the cloud device list as plain mutable fields.
 * ParserHelper.cloudDeviceInfoParser fills the id, name and organization id, and, when an "info"
 * object is present, also the type, model and firmware. It never sets belongType, so that stays 0
 * unless a caller sets it.
 */
package com.zendavel.tutkcontroller.definevalue;

/**
 * One device of the cloud device list. belongType tells whose list it came from:
 * 0 own, 1 shared to me, 4 organization.
 */
public class CloudDeviceInfo {
    /**
     * Every string field starts as "", so a device built without the matching key reads back ""
     * rather than null. A setter given null stores null.
     */
    private String mDeviceId = "";
    private String mDeviceName = "";
    private String mDeviceType = "";
    private String mModelName = "";
    private String mFirmwareVersion = "";
    private String mOrganizationId = "";
    private int mBelongType = 0;

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(String deviceType) {
        mDeviceType = deviceType;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        mFirmwareVersion = firmwareVersion;
    }

    public String getOrganizationId() {
        return mOrganizationId;
    }

    public void setOrganizationId(String organizationId) {
        mOrganizationId = organizationId;
    }

    public int getBelongType() {
        return mBelongType;
    }

    public void setBelongType(int belongType) {
        mBelongType = belongType;
    }
}
