/*
 * Holds one pool ID as read from the pools answer; a null ID becomes empty text.
 */
package com.zendavel.qdk.qtshttp.system.storagesnapshots;

/**
 * One storage pool (appcenter.cgi func=pools).
 */
public class StorageSnapshotsPoolInfo {

    private String mPoolID = "";

    public StorageSnapshotsPoolInfo(String poolID) {
        mPoolID = poolID == null ? "" : poolID;
    }

    public String getPoolID() {
        return mPoolID;
    }
}
