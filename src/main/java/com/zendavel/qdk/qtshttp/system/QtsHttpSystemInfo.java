package com.zendavel.qdk.qtshttp.system;

/**
 * What sysinfo.cgi says about the platform: whether the app can go to a chosen volume (HAL) and
 * whether storage comes as ZFS pools.
 */
public class QtsHttpSystemInfo {

    private boolean mHAL = false;
    private boolean mZfs = false;

    public boolean isHAL() {
        return mHAL;
    }

    public void setHAL(boolean hal) {
        mHAL = hal;
    }

    public boolean isZfs() {
        return mZfs;
    }

    public void setZfs(boolean zfs) {
        mZfs = zfs;
    }
}
