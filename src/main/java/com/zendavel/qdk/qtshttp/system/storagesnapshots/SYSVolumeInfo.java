/*
 * Holds one volume as read from the volumes answer. The values are fixed at construction, and null
 * texts become empty, so neither getter returns null.
 */
package com.zendavel.qdk.qtshttp.system.storagesnapshots;

/**
 * One storage volume (appcenter.cgi func=volumes).
 */
public class SYSVolumeInfo {

    private String mVolumeNumber = "";
    private String mVolumeLabel = "";
    /**
     * Always overwritten by the constructor; the -1 only matches what getVolumeInfo passes when
     * status is missing.
     */
    private int mVolumeStatus = -1;

    public SYSVolumeInfo(String volumeNumber, String volumeLabel, int volumeStatus) {
        mVolumeNumber = volumeNumber == null ? "" : volumeNumber;
        mVolumeLabel = volumeLabel == null ? "" : volumeLabel;
        mVolumeStatus = volumeStatus;
    }

    public String getVolumeNumber() {
        return mVolumeNumber;
    }

    public String getVolumeLabel() {
        return mVolumeLabel;
    }

    /**
     * 0 or more: usable.
     */
    public int getVolumeStatus() {
        return mVolumeStatus;
    }
}
